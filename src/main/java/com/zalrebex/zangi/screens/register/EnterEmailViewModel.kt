package com.zalrebex.zangi.screens.register

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import androidx.lifecycle.ViewModel
import android.os.Build
import com.upcosystems.upco.R
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.services.impl.HttpRegistrationServiceImpl
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.country.Country
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.services.impl.ConfigurationService
import com.zalrebex.zangi.core.services.impl.ContactService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PhoneUtils
import java.util.Locale

/**
 * The logic of the number or e-mail page: the country and calling code, and the submit that asks
 * the server to send a PIN (by SMS to a number, or a code to an e-mail) before the PIN page opens;
 * an e-mail whose account has a sign-in password goes to the password page instead.
 */
class EnterEmailViewModel : ViewModel() {
    private var view: ContactNumberFactory? = null
    private var country: Country? = null
    private var callingCode = ""

    private val codeWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            callingCode = s?.toString()?.replace(Regex("\\D"), "") ?: ""
        }
    }

    fun attach(context: Context?, view: ContactNumberFactory) {
        this.view = view
        view.addCountryCodeWatcher(codeWatcher)
        if (country == null) {
            MainApplication.getExecutor().submit {
                val iso = ContactService.getInstance().fetchRegion(false).body?.get("countryCode") ?: return@submit
                MainApplication.getMainHandler().post { selectCountry(Country(0, iso, PhoneUtils.getCountryCodeForRegion(iso), Locale("", iso).displayCountry), false) }
            }
        } else {
            reset()
        }
    }

    /** The page's view is built anew (as after Back from the PIN page): its code field gets the watcher and the country's code. */
    fun reset() {
        view?.addCountryCodeWatcher(codeWatcher)
        country?.let { selectCountry(it, false) }
    }

    fun onCountryClicked() {
        view?.openCountryPicker()
    }

    fun selectCountry(country: Country, fromUser: Boolean) {
        this.country = country
        view?.updateCountry(country.title, if (country.code > 0) "+" + country.code else "+$callingCode")
    }

    fun submitEmail(screenEnum: LoginActivity.ScreenEnum) {
        val view = view ?: return
        val userId = view.getUserId() ?: ""
        val iso = country?.iso ?: ""
        val name = country?.title ?: ""
        if (screenEnum == LoginActivity.ScreenEnum.Phone) {
            val national = userId.replace(Regex("\\D"), "").trimStart('0')
            if (national.isEmpty() || callingCode.isEmpty()) {
                view.showMessage(R.string.invalid_number)
                return
            }
            val number = callingCode + national
            view.hideKeyboard()
            val registration = HttpRegistrationServiceImpl.getInstance()
            registration.checkNumber(number, iso, request(view) { check ->
                val body = check?.body as? Map<*, *>
                if (check?.isOk != true) {
                    view.showMessage(R.string.not_connected_server_error)
                    return@request
                }
                view.setRegistrationObject(RegistrationObject(number, "", body?.get("registered") == true, body?.get("hasPassword") == true))
                ConfigurationService.getInstance().putString(ZIP_CODE, callingCode, true)
                view.setUserData(iso, callingCode, name, number, "")
                if (body?.get("hasPassword") == true) {
                    view.showPasswordScreen()
                    return@request
                }
                // With the audio PIN switch (IS_AUDIO_PIN) on, the server rings the number instead of sending an SMS.
                registration.getVerify(number, iso, Locale.getDefault().language, iso, AppConstants.darkThemeEnabled, request(view) { sent ->
                    if (sent?.isOk == true) view.showPinScreen() else view.showMessage(R.string.not_connected_server_error)
                })
            })
        } else {
            val email = userId.trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                view.showInvalidEmailAlert()
                return
            }
            view.hideKeyboard()
            val registration = HttpRegistrationServiceImpl.getInstance()
            registration.checkNumberV3("", email, iso, request(view) { check ->
                view.setUserData(iso, callingCode, name, "", email)
                if ((check?.body as? Map<*, *>)?.get("hasPassword") == true) {
                    view.showPasswordScreen()
                    return@request
                }
                registration.requestSignInByEmail(iso, Build.MODEL, Build.VERSION.RELEASE, "", "android", "", "", email, "",
                        Locale.getDefault().language, request(view) { sent ->
                    if (sent?.isOk == true) view.showPinScreen() else view.showMessage(R.string.not_connected_server_error)
                })
            })
        }
    }

    /** A request of the page: the progress dialog shows while it runs, then answered has the server's answer. */
    private fun request(view: ContactNumberFactory, answered: (ServiceResult<*>?) -> Unit) = object : IRegistrationRequestsCallBack {
        override fun onPreExecute() = view.showErrorDialog2(R.string.progress_text_set_verify)

        override fun onPostExecute(result: ServiceResult<*>?) {
            view.hideProgressDialog()
            answered(result)
        }
    }

    override fun onCleared() {
        view?.removeCountryCodeWatcher(codeWatcher)
        view = null
    }

    companion object {
        /** Setting: the calling code of the signed-in user's country (read by PhoneUtils). */
        const val ZIP_CODE = "ZIP_CODE.com.beint.zangi.core.c.b"
    }
}
