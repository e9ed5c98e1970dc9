package com.zalrebex.zangi.screens.register

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.upcosystems.upco.R
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.services.impl.ConfigurationService
import com.zalrebex.zangi.core.services.impl.HttpApi
import com.zalrebex.zangi.screens.BaseScreenFragment

/**
 * The PIN step of sign-in by number: the PIN that the server sent is checked by signing in with
 * it; the credential the server issues becomes the stored identity. The signalling logs in with it
 * once the permission steps are through (LoginActivity, ADD_PROFILE).
 */
class EnterPinFragment : BaseScreenFragment() {
    var navigator: RegisterNavigator? = null
    var number: String = ""
    /** Set when signing in by e-mail: the PIN is then the code sent to it. */
    var email: String = ""
    /** Set on the password page: what is typed is the account's sign-in password. */
    var password = false
    private lateinit var pinInput: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LinearLayout(inflater.context)
        root.orientation = LinearLayout.VERTICAL
        pinInput = EditText(inflater.context)
        pinInput.inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_NUMBER
        root.addView(pinInput)
        val button = Button(inflater.context)
        button.setText(R.string.continue_txt)
        button.setOnClickListener { submit(pinInput.text.toString().trim()) }
        root.addView(button)
        return root
    }

    /** The PIN that SmsListener read from the server's SMS is entered and sent. */
    private val smsPinReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val pin = intent?.getStringExtra(Constants.PINE_CODE_FROM_SMS) ?: return
            pinInput.setText(pin)
            submit(pin)
        }
    }

    override fun onResume() {
        super.onResume()
        requireContext().registerReceiver(smsPinReceiver, IntentFilter(PIN_FROM_SMS))
    }

    override fun onPause() {
        super.onPause()
        requireContext().unregisterReceiver(smsPinReceiver)
    }

    private fun submit(pin: String) {
        if (pin.isEmpty()) {
            return
        }
        MainApplication.getExecutor().submit {
            val result = if (password) signInByPassword(number, email, pin)
                    else if (email.isEmpty()) signIn(number, pin) else signInByEmail(email, pin)
            MainApplication.getMainHandler().post {
                if (result.isOk && result.body != null) {
                    navigator?.showScreen(LoginActivity.ScreenEnum.REGISTER_OK)
                } else {
                    showToast(result.message ?: getString(R.string.not_connected_server_error))
                }
            }
        }
    }

    companion object {
        const val PIN_FROM_SMS = "com.upcosystems.upco.pin_from_sms_receiver"
        const val USERNAME = "IDENTITY_USERNAME.com.beint.zangi.core.c.b"
        const val PASSWORD = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b"

        /** Signs in with the PIN; on success stores the identity. */
        @JvmStatic
        fun signIn(number: String, pin: String): ServiceResult<SignInResponse> =
            store(ZangiHTTPServices.getInstance().requestSignIn(number, pin, "", android.os.Build.MODEL,
                    android.os.Build.VERSION.RELEASE, "", "", "en", "android", "", "", "", false))

        /** Signs in with the code sent to the e-mail; on success as signIn. */
        @JvmStatic
        fun signInByEmail(email: String, code: String): ServiceResult<SignInResponse> =
            store(HttpApi.call(UrlConfigType.SIGN_IN_BY_EMAIL, SignInResponse::class.java, "email", email, "verifyCode", code))

        /** Signs in with the sign-in password of the e-mail's account, or else the number's; on success as signIn. */
        @JvmStatic
        fun signInByPassword(number: String, email: String, password: String): ServiceResult<SignInResponse> =
            store(if (email.isEmpty()) HttpApi.call(UrlConfigType.SIGN_IN_BY_PASSWORD, SignInResponse::class.java, "username", number, "password", password)
                    else HttpApi.call(UrlConfigType.SIGN_IN_BY_EMAIL_PASSWORD, SignInResponse::class.java, "email", email, "password", password))

        private fun store(result: ServiceResult<SignInResponse>): ServiceResult<SignInResponse> {
            val body = result.body
            if (result.isOk && body != null) {
                val settings = ConfigurationService.getInstance()
                settings.putString(USERNAME, body.username, true)
                settings.putString(PASSWORD, body.password, true)
            }
            return result
        }
    }
}
