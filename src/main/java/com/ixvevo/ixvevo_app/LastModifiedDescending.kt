/*
 * Sorts files newest first by comparing modification times in reverse order.
 */
package com.ixvevo.ixvevo_app

import java.io.File

class LastModifiedDescending : Comparator<File> {
    override fun compare(o1: File, o2: File): Int = compareValues(o2.lastModified(), o1.lastModified())
}
