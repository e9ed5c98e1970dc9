/*
 * Supplies the constant log tag that InviteManager passes to Logger when reporting errors.
 */
package com.zalrebex.zangi.managers

internal object InviteControllerTags {
    private val TAG = "InviteController"

    val tag: String
        get() = TAG
}
