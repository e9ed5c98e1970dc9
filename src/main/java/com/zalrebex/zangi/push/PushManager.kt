/*
 * Picks the push backend and provider once, on first use of PushManager, and enables auto-init.
 * sendTokenIfLoggedIn runs TokenSendTask off the caller's thread. That task checks login and asks
 * the provider for a token, and PushTokenHandler hands the token to another ThreadUtils task that
 * registers it with the server. Only a true server result stores the token under PUSH_TOKEN, which
 * FireBaseListener requires before handling pushes.
 */
package com.zalrebex.zangi.push

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.requests.RegisterPushTokenRequest
import com.zalrebex.zangi.core.utils.DefaultValues
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.ThreadUtils

object PushManager {
    private var pushKit: PushProvider? = null
    private var pushType: PushType = PushType.GOOGLE_SERVICES

    init {
        // Runs once when the object is first accessed, so MainApplication's main context must
        // already be available.
        pushType = PushTypeResolver.resolvePushType(MainApplication.getMainContext())
        pushKit = PushProviderFactory.createProvider(pushType)
        pushKit?.setAutoInitEnabled(true)
    }

    fun getPushType(): PushType {
        return pushType
    }

    fun sendTokenIfLoggedIn() {
        run {
            ThreadUtils.execute(TokenSendTask)
        }
    }

    private fun requestToken(getTokenResult: (token: String) -> Unit) {
        run {
            pushKit?.requestToken(getTokenResult)
        }
    }

    private fun sendTokenToServer(regId: String) {
        // The third argument is true only when the provider reports HUAWEI_SERVICES.
        RegisterPushTokenRequest(regId, "1.4.4", pushKit?.getType() == PushType.HUAWEI_SERVICES).sendRequestAsync { result, e, r_id ->
            result?.let {
                if (it is Boolean && it) {
                    ZangiEngine.getInstance().getConfigurationService().putString(DefaultValues.PUSH_TOKEN, regId, true)
                    Logger.i(PushManagerTag.getTag(), "FCM device ID Successfully registered")
                } else {
                    Logger.i(PushManagerTag.getTag(), "FCM device ID failed to register, server angry")
                }
            } ?: run {
                e?.let {
                    Logger.i(PushManagerTag.getTag(), "FCM Unable register GCM ID to App " + e.message)
                } ?: run {
                    Logger.i(PushManagerTag.getTag(), "FCM device ID failed to register")
                }
            }

        }
    }

    object TokenSendTask : () -> Unit {
        override fun invoke() {
            sendPushTokenIfLoggedIn()
        }

        fun sendPushTokenIfLoggedIn() {
            run {
                // A missing or empty value is treated as logged out, and no token is requested.
                if (ZangiEngine.getInstance().configurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "").isNullOrEmpty()) {
                    Logger.i(PushManagerTag.getTag(), "FCM user is not log in, can't send push token to server")
                    return
                }
                requestToken(PushTokenHandler)
            }
        }
        object PushTokenHandler : (String) -> Unit {
            override fun invoke(newRegId: String) {
                onTokenReceived(newRegId)
            }

            private fun onTokenReceived(newRegId: String) {
                Logger.i(PushManagerTag.getTag(), "FCM PushToken received")
                val recieveTask = { sendTokenToServer(newRegId) }
                ThreadUtils.execute(recieveTask)
            }
        }
    }
}
