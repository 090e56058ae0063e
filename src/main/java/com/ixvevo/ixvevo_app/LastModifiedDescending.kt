/*
 * Sorts files newest first by comparing modification times in reverse order.
 */
package com.ixvevo.ixvevo_app

import java.io.File
import java.util.Comparator

import kotlin.comparisons.compareValues

class LastModifiedDescending<T> : Comparator<File> {
    override fun compare(o1: File, o2: File): Int = compareValues(o2.lastModified(), o1.lastModified())
}
