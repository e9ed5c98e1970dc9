/*
 * Callback contract for turning paging on or off in a view.
 */
package com.zalrebex.zangi.screens.sms.gallery

interface PagingController {
    fun setPagingEnable(enable: Boolean)
}
