/*
 * Holds an integer span stored both as start/end and as location/length, with contains treating
 * both ends as inside; the fields are independent vars.
 */
package com.zalrebex.project.core.ZFramework

class ZRange {
    var startIndex: Int
    var endIndex: Int
    var location: Int
    var length: Int

    constructor(startIndex: Int, endIndex: Int) {
        this.startIndex = startIndex
        this.endIndex = endIndex
        location = startIndex
        length = endIndex - startIndex
    }

    /**
     * Long inputs are narrowed with toInt; location 10 and length 5 give start 10 and end 15.
     */
    constructor(location: Long, length: Long) {
        this.startIndex = location.toInt()
        this.endIndex = location.plus(length).toInt()
        this.location = location.toInt()
        this.length = length.toInt()
    }

    val lowerBound: Int
        get() = startIndex

    val upperBound: Int
        get() = endIndex

    /**
     * Inclusive at both ends: a range from 2 to 5 contains 5.
     */
    fun contains(index: Int): Boolean {
        return (startIndex <= index && endIndex >= index)
    }
}
