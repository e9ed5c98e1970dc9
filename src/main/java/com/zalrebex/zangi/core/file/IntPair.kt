/*
 * Immutable holder of two Int values, named first and second.
 */
package com.zalrebex.zangi.core.file

class IntPair(val first: Int, val second: Int)
