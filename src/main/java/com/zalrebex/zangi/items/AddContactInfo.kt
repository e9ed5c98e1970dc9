package com.zalrebex.zangi.items

/** What the add-contact screen starts with: the numbers to fill in (an empty one gives a blank field). */
class AddContactInfo {
    var numbers: ArrayList<String>? = null
}
