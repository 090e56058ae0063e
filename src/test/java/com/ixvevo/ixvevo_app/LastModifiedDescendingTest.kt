/*
 * Checks that LastModifiedDescending orders files newest first. Three files given modification
 * times of 1000, 3000 and 2000 ms come out as 3000, 2000, 1000.
 */
package com.ixvevo.ixvevo_app

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test

class LastModifiedDescendingTest {
    @Test
    fun newestFileComesFirst() {
        val folder = Files.createTempDirectory("sort").toFile()
        val files = listOf(1_000L, 3_000L, 2_000L).map { time ->
            File(folder, "$time").apply {
                writeText("x")
                setLastModified(time)
            }
        }

        assertEquals(listOf("3000", "2000", "1000"), files.sortedWith(LastModifiedDescending()).map(File::getName))
        folder.deleteRecursively()
    }
}
