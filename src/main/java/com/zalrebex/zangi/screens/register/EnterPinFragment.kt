package com.zalrebex.zangi.screens.register

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.upcosystems.upco.R
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.services.impl.HttpRegistrationServiceImpl
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.services.impl.ConfigurationService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.screens.BaseScreenFragment

/**
 * The PIN step of sign-in by number: the PIN that the server sent is checked by signing in with
 * it (HttpRegistrationServiceImpl); the credential the server issues becomes the stored identity.
 * The signalling logs in with it once the permission steps are through (LoginActivity, ADD_PROFILE).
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
        // The page says what it asks for: the password, the code sent to the e-mail, the call, or the PIN sent by SMS.
        val prompt = TextView(inflater.context)
        prompt.text = when {
            password -> getString(R.string.enter_password_text)
            email.isNotEmpty() -> getString(R.string.enter_email_code_text, email)
            byCall -> getString(R.string.pin_by_call_text, number)
            else -> getString(R.string.enter_sms_pin_text, number)
        }
        root.addView(prompt)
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

    /** With the audio PIN switch on, the server rings the number: CallReceiver hands on the caller's number, which verifies it. */
    private val callReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val caller = intent?.getStringExtra("com.upcosystems.upco.PHONE_NUMBER_FOR_LOGIN") ?: return
            verify(caller, true)
        }
    }

    /** The audio PIN switch (IS_AUDIO_PIN) is on and this is the PIN page of a number. */
    private val byCall get() = AppConstants.darkThemeEnabled && !password && email.isEmpty()

    override fun onResume() {
        super.onResume()
        registerLocal(smsPinReceiver, IntentFilter(PIN_FROM_SMS))
        if (byCall) {
            registerLocal(callReceiver, IntentFilter("com.upcosystems.upco.CALLING_PHONE_NUMBER_FOR_LOGIN"))
        }
    }

    /** Registers a receiver that only this app's own broadcasts reach, where the platform allows it. */
    private fun registerLocal(receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(receiver, filter)
        }
    }

    override fun onPause() {
        super.onPause()
        requireContext().unregisterReceiver(smsPinReceiver)
        if (byCall) {
            requireContext().unregisterReceiver(callReceiver)
        }
    }

    private fun submit(pin: String) {
        if (pin.isEmpty()) {
            return
        }
        val registration = HttpRegistrationServiceImpl.getInstance()
        if (password) {
            registration.loginUserByPassword(number, email, pin, "", Build.MODEL, Build.VERSION.RELEASE, "", "", "en", "android", "", answer)
        } else if (email.isEmpty()) {
            verify(pin, false)
        } else {
            registration.requestSignInByEmail("", Build.MODEL, Build.VERSION.RELEASE, "", "android", "", pin, email, "", "en", answer)
        }
    }

    /** Signs in with the PIN, or with the caller's number when the server rang (isAutoAudio). */
    private fun verify(code: String, isAutoAudio: Boolean) {
        HttpRegistrationServiceImpl.getInstance().setVerify(number, "", code, "", Build.MODEL, Build.VERSION.RELEASE, "", "", "en",
                "android", Build.VERSION.RELEASE, "", isAutoAudio, "", "", "", false, answer)
    }

    /** The server's answer to a sign-in: its credential becomes the stored identity, or its message is shown. */
    private val answer = object : IRegistrationRequestsCallBack {
        override fun onPreExecute() {}

        override fun onPostExecute(result: ServiceResult<*>?) {
            val body = result?.body as? SignInResponse
            if (result?.isOk == true && body != null) {
                val settings = ConfigurationService.getInstance()
                settings.putString(USERNAME, body.username, true)
                settings.putString(PASSWORD, body.password, true)
                navigator?.showScreen(LoginActivity.ScreenEnum.REGISTER_OK)
            } else if (isAdded) {
                showToast(result?.message ?: getString(R.string.not_connected_server_error))
            }
        }
    }

    companion object {
        const val PIN_FROM_SMS = "com.upcosystems.upco.pin_from_sms_receiver"
        const val USERNAME = "IDENTITY_USERNAME.com.beint.zangi.core.c.b"
        const val PASSWORD = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b"
    }
}
