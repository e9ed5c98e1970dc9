/*
 * Offers a checkContext entry point whose body takes no action on the given Context.
 */
package com.zalrebex.zangi.managers

import android.content.Context

internal object ContextGuard {

    fun checkContext(context: Context) {}

}
