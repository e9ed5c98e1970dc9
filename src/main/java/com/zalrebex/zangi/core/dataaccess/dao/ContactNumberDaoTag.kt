/*
 * Holds the fixed log tag shared by the contact number data-access code.
 */
package com.zalrebex.zangi.core.dataaccess.dao

object ContactNumberDaoTag {

    private val TAG = "ContactNumberDao"

    fun getTag(): String {
        return TAG
    }
}
