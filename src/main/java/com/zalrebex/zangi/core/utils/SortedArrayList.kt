/*
 * ArrayList whose addSorted does one insertion-sort pass, so a list that is already sorted stays
 * sorted.
 */
package com.zalrebex.zangi.core.utils

import java.util.Collections

class SortedArrayList<T> : ArrayList<T>() {
    fun addSorted(item: T) {
        add(item)
        val item = item as Comparable<T>
        // Example: adding 3 to [1, 4, 5] swaps it past 5 and 4 and stops at 1, giving [1, 3, 4,
        // 5]; an equal item stops at once, after the existing equals.
        for (i in (size - 1) downTo 1) {
            if (item.compareTo(this[i - 1]) < 0) {
                Collections.swap(this, i, i - 1)
            } else break
        }
    }
}
