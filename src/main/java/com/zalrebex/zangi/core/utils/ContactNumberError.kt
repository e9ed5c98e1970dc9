/*
 * Exception that carries an optional error number; two instances are equal when their error
 * numbers match, and hashCode follows the same value, with null hashing to 0.
 */
package com.zalrebex.zangi.core.utils

class ContactNumberError : Exception() {
    private var errorNumber: String? = null

    companion object

    fun getErrorNumber(): String? {
        return this.errorNumber
    }

    override fun equals(obj: Any?): Boolean {
        return obj is ContactNumberError && obj.getErrorNumber() == this.errorNumber
    }

    override fun hashCode(): Int {
        return errorNumber?.hashCode() ?: 0
    }
}
