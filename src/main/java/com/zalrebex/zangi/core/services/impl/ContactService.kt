package com.zalrebex.zangi.core.services.impl

import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.http.ServiceResult

/**
 * The backend's account and contact operations, and what the signalling reports about other
 * users. Each request blocks until the server answers; the trailing boolean of each method is the
 * caller's and does not change the request.
 */
class ContactService private constructor() {

    /** Sends credit to another user. FAILED "Not enough credit" when the balance is short. */
    fun transferBalance(number: String?, amount: String?, flag: Boolean): ServiceResult<Boolean> =
        HttpApi.callSignedIn(UrlConfigType.ADD_CREDIT_TRANSFER, java.lang.Boolean::class.java, "to", number, "amount", amount)

    /** Keeps the name and avatar hash that a call event carried for the caller's number. */
    fun updateCallerInfo(firstName: String?, lastName: String?, avatarHash: String?, number: String?) {
        if (number == null) {
            return
        }
        val storage = ZangiEngine.getInstance().messageStorage
        val existing = storage.getProfile(number)
        val profile = existing ?: Profile(number)
        profile.firstName = firstName
        profile.lastName = lastName
        profile.img = avatarHash
        if (existing == null) {
            storage.insertProfile(profile, number)
        } else {
            storage.updateProfile(profile, number)
        }
    }

    /** Requests are made one per call; there is no connection to close. */
    fun stop() {
    }

    companion object {
        @JvmField
        val instance = ContactService()

        @JvmStatic
        fun getInstance(): ContactService = instance
    }
}
