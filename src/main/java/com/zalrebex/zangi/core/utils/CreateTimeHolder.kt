/*
 * Declares a mutable createTime for types that record when they were made.
 */
package com.zalrebex.zangi.core.utils

interface CreateTimeHolder {
    var createTime: Long
}
