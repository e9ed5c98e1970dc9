/*
 * Sorts chat members for display. The member whose JID contains the stored username comes first,
 * then plain names in case-insensitive order, then numeric-looking names, and names starting with
 * "+" come last.
 */
package com.zalrebex.zangi.utils

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.model.sms.ChatMember
import java.util.Comparator
import java.util.Locale
import java.util.regex.Pattern

class ChatMemberComparator : Comparator<ChatMember> {
    private val username = Engine.getInstance().getStorageService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
    private val numberRegex = "[-+]?\\d*\\.?\\d+"
    /**
     * An optional sign, optional digits and point, then at least one digit: "12", "-3.5" and ".7"
     * match, while "1a" does not.
     */
    private var numberPattern = Pattern.compile(numberRegex)

    private fun eitherIsNumber(object_1: String, object_2: String): Boolean {
        return isNumeric(object_1) || isNumeric(object_2)
    }

    private fun isNumeric(string: String): Boolean {
        return numberPattern.matcher(string).matches()
    }

    override fun compare(str1: ChatMember, str2: ChatMember): Int {
        // If both JIDs contain the username, this check on str2 wins and 1 is returned.
        if (str2.memberJid.contains(username)) {
            return 1
        } else if (str1.memberJid.contains(username)) {
            return -1
        }

        if (str2.displayName.startsWith("+") && !str1.displayName.startsWith("+")) {
            return -1
        } else if (str1.displayName.startsWith("+") && !str2.displayName.startsWith("+")) {
            return 1
        }

        if (isNumeric(str2.displayName.toString())) {
            if (isNumeric(str1.displayName.toString())) {
                // Two numeric names are ordered by their first character only, so "19" and "1"
                // compare as equal (0).
                val object_1_char = str1.displayName!![0]
                val object_2_char = str2.displayName!![0]
                if (object_1_char > object_2_char) return 1
                if (object_1_char == object_2_char) return 0
            }
            return -1
        } else if (eitherIsNumber(str1.displayName.toString(), str2.displayName.toString())) {
            return if (isNumeric(str1.displayName.toString())) {
                1
            } else {
                -1
            }
        }

        // Upper-casing with the default locale makes the final text order ignore case.
        val object1 = str1.displayName.toString().uppercase(Locale.getDefault())
        val object2 = str2.displayName.toString().uppercase(Locale.getDefault())
        return object1.compareTo(object2)
    }
}
