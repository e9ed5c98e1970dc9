package com.zalrebex.project.screens.utils

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import com.zalrebex.project.core.utils.contactutils.ContactList

/**
 * A label for a number or e-mail: after invalidateName it shows the matching contact's name,
 * else the number with "+", else the e-mail.
 */
class NameTextView(context: Context?) : AppCompatTextView(context!!) {
    private var email: String? = null
    private var number: String? = null

    fun setEmail(email: String?) {
        this.email = email
    }

    fun setNumber(number: String?) {
        this.number = number
    }

    fun invalidateName() {
        val contact = ContactList.getContactByFullNumberOrEmail(number, email)
        text = contact?.getDisplayName() ?: if (!number.isNullOrEmpty()) "+$number" else email ?: ""
    }
}
