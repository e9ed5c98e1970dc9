package com.zalrebex.zangi.core.services.impl

import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.http.RateResponse
import com.zalrebex.zangi.core.model.http.RegistrationResponseWithGoogleAccount
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.google.gson.reflect.TypeToken
import java.io.IOException

/**
 * The backend's account and contact operations, and what the signalling reports about other
 * users. Each request blocks until the server answers; the trailing boolean of each method is the
 * caller's and does not change the request.
 */
class ContactService private constructor() {

    /** Sends credit to another user. FAILED "Not enough credit" when the balance is short. */
    fun transferBalance(number: String?, amount: String?, flag: Boolean): ServiceResult<Boolean> =
        HttpApi.callSignedIn(UrlConfigType.ADD_CREDIT_TRANSFER, java.lang.Boolean::class.java, "to", number, "amount", amount)

    /** The user's balance: {balance, currency}. */
    fun getUserBalance(): ServiceResult<Map<String, Any>> =
        HttpApi.callSignedIn(UrlConfigType.GET_USER_BALANCE, object : TypeToken<Map<String, Any>>() {}.type)

    /** The call rates for a country and the user's own country. */
    @Throws(IOException::class)
    fun getRates(countryIso: String?, myCountryIso: String?, flag: Boolean): ServiceResult<RateResponse> =
        HttpApi.call(UrlConfigType.PRICES, RateResponse::class.java, "countryIso", countryIso, "myCountryIso", myCountryIso)

    /** Accepts the web desk login shown as the scanned QR code. */
    @Throws(IOException::class)
    fun loginWebDesk(code: String?, userName: String?, password: String?, flag: Boolean): ServiceResult<String> =
        HttpApi.callSignedIn(UrlConfigType.QR_CODE, String::class.java, "code", code)

    /** Whether this user's contacts are told when they join. */
    fun setJoinNotification(enabled: Boolean): ServiceResult<Boolean> =
        HttpApi.callSignedIn(UrlConfigType.SET_USER_SETTINGS, java.lang.Boolean::class.java, "joinNotification", enabled)

    /** The numbers among numbers that are users. */
    fun checkNumbers(numbers: List<String>, flag: Boolean): ServiceResult<List<String>> =
        HttpApi.callSignedIn(UrlConfigType.CHECK_NUMBERS, object : TypeToken<List<String>>() {}.type, "numbers", numbers)

    /** action "get", "block" or "unblock"; answers the blocked numbers after the change. */
    fun blockContacts(numbers: List<String>, action: String): ServiceResult<List<String>> =
        HttpApi.callSignedIn(UrlConfigType.BLOCK_CONTACTS, object : TypeToken<List<String>>() {}.type, "numbers", numbers, "action", action)

    /** Has the server call the user and then the number. FAILED "Not enough credit" or "NO_RATE". */
    @Throws(IOException::class)
    fun requestCallback(number: String?, flag: Boolean): ServiceResult<String> =
        HttpApi.callSignedIn(UrlConfigType.CALLBACK, String::class.java, "number", number)

    /** Whether the number is a user, so that calling it needs no invite. */
    @Throws(IOException::class)
    fun checkCallbackBalance(number: String?, flag: Boolean): ServiceResult<Boolean> =
        HttpApi.callSignedIn(UrlConfigType.CHECK_CALL, java.lang.Boolean::class.java, "number", number)

    /** The user's country as the server sees it: {"countryCode": ISO}. */
    fun fetchRegion(flag: Boolean): ServiceResult<Map<String, String>> =
        HttpApi.call(UrlConfigType.LOCATION, object : TypeToken<Map<String, String>>() {}.type)

    /** Signs in with a Google id token; the answer carries the credential and the account. */
    fun registerWithGoogle(token: String?, language: String?, countryName: String?, countryId: String?, deviceId: String?,
                           deviceModel: String?, regionCode: String?, osVersion: String?, appVersion: String?,
                           deviceToken: String?): ServiceResult<RegistrationResponseWithGoogleAccount> =
        HttpApi.call(UrlConfigType.REGISTER_WITH_GOOGLE, RegistrationResponseWithGoogleAccount::class.java, "token", token,
                "language", language, "countryName", countryName, "countryId", countryId, "deviceId", deviceId,
                "deviceModel", deviceModel, "regionCode", regionCode, "osVersion", osVersion, "appVersion", appVersion,
                "deviceToken", deviceToken)

    /** Joins the virtual network that the token names. */
    fun joinNetwork(token: String?): ServiceResult<VirtualNetwork> =
        HttpApi.callSignedIn(UrlConfigType.JOIN_NETWORK, VirtualNetwork::class.java, "token", token)

    /** The services this user has joined: [{serviceId, label, description, nickname, token}]. */
    fun getJoinedServices(): ServiceResult<Any> =
        HttpApi.callSignedIn(UrlConfigType.GET_JOINED_SERVICES, Any::class.java)

    /** The service that an invitation token names. FAILED "VALIDATION_ERROR" for an unknown token. */
    fun getServiceByToken(token: String?): ServiceResult<Any> =
        HttpApi.callSignedIn(UrlConfigType.GET_SERVICES_BY_TOKEN, Any::class.java, "token", token)

    /** Joins the service (an id or a token); already joined gives no body and "ALREADY_JOINED". */
    fun joinService(serviceId: String?): ServiceResult<Any> =
        HttpApi.callSignedIn(UrlConfigType.JOIN_SERVICES, Any::class.java, "serviceId", serviceId)

    /** Leaves the service. FAILED "USER_NOT_JOINED" when not joined. */
    fun leaveService(serviceId: String?): ServiceResult<Any> =
        HttpApi.callSignedIn(UrlConfigType.LEAVE_SERVICES, Any::class.java, "serviceId", serviceId)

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

        /** Who waits for the engine's answer of each type (see MessageReceiver). */
        @JvmField
        val responseWaiters = java.util.concurrent.ConcurrentHashMap<String, ResponseWaiter>()

        @JvmStatic
        fun getInstance(): ContactService = instance
    }
}
