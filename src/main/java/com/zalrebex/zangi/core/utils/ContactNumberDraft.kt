package com.zalrebex.zangi.core.utils

/**
 * Holds one editable phone number or email entry with its type, label, default flag and verified
 * flag, read and changed through plain getters and setters. Number, email and type come from the
 * constructor; the label starts as "home" and both flags start false, and the setters change any
 * of them later.
 */
class ContactNumberDraft(number: String, email: String, type: String, isDefault: Boolean) {
    private var defaultNumber: Boolean = false
    private var email: String
    private var label: String
    private var number: String
    private var type: String
    private var verified: Boolean = false

    init {
        this.label = "home"
        this.verified = false
        this.number = number
        this.email = email
        this.type = type
        this.defaultNumber = false
    }

    fun getEmail(): String {
        return this.email
    }

    fun isVerified(): Boolean {
        return this.verified
    }

    fun getNumber(): String {
        return this.number
    }

    fun getType(): String {
        return this.type
    }

    fun isDefault(): Boolean {
        return this.defaultNumber
    }

    fun getLabel(): String {
        return this.label
    }

    fun setLabel(str: String) {
        this.label = str
    }

    fun setNumber(str: String) {
        this.number = str
    }

    fun setEmail(str: String) {
        this.email = str
    }

    fun setType(str: String) {
        this.type = str
    }

    fun setDefault(z: Boolean) {
        this.defaultNumber = z
    }

    fun setVerified(z: Boolean) {
        this.verified = z
    }
}
