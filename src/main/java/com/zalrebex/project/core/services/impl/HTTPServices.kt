/*
 * Sends the PIN sign-in through Retrofit instead of blocking. requestSignIn builds the same field
 * map as ZangiHTTPServices.requestSignIn, enqueues it, and Retrofit calls the given Callback with
 * the parsed ServiceResult<SignInResponse>.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

/** The backend's sign-in operations through Retrofit: each request is sent in the background and answered to its callback. */
object HTTPServices {
    private interface Api {
        @POST
        fun post(@Url url: String, @Body request: Map<String, @JvmSuppressWildcards Any?>): Call<ServiceResult<SignInResponse>>
    }

    private val api: Api by lazy {
        Retrofit.Builder().baseUrl("http://127.0.0.1/").addConverterFactory(GsonConverterFactory.create()).build().create(Api::class.java)
    }

    /** Signs in with the PIN the server sent, as ZangiHTTPServices.requestSignIn. */
    fun requestSignIn(username: String?, verifyCode: String?, deviceToken: String?, deviceName: String?, platformVersion: String?,
                      appVersion: String?, engineVersion: String?, language: String?, platform: String?, pushToken: String?,
                      countryCode: String?, regionCode: String?, isDebug: Boolean, callback: Callback<ServiceResult<SignInResponse>>) {
        // isDebug is never put in the map, so it does not change the request.
        api.post(ProjectWrapper.getUrlByType(UrlConfigType.SET_VERIFY.ordinal), mapOf("number" to username, "pin" to verifyCode,
                "deviceToken" to deviceToken, "deviceName" to deviceName, "platformVersion" to platformVersion,
                "appVersion" to appVersion, "engineVersion" to engineVersion, "language" to language, "platform" to platform,
                "pushToken" to pushToken, "countryCode" to countryCode, "regionCode" to regionCode)).enqueue(callback)
    }
}
