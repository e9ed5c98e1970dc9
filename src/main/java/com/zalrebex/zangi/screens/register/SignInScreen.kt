/*
 * Runs a sign-in screen that offers email, phone and Google sign-in, and registers a Google
 * account with the server. The view forwards button taps through SignInActions. Google sign-in
 * starts an activity whose result arrives in onActivityResult, which shows a progress dialog and
 * passes the account to onGoogleAccount. If the fragment arguments gave no region code, the region
 * is fetched on a background thread first. The region fields are then copied into deviceData
 * before GoogleRegistrationTask posts the registration, hides the progress dialog, and either
 * moves to the success screen or shows a connection error.
 */
package com.zalrebex.zangi.screens.register

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.zangi.core.model.http.RegistrationResponseWithGoogleAccount
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.country.Country
import com.zalrebex.zangi.core.services.impl.ContactService
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.ProgressUtils
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.upcosystems.upco.R
import java.lang.ref.WeakReference
import java.util.Locale

class SignInScreen : BaseScreenFragment(), SignInActions {
    /**
     * Receives the navigation and user-data calls; when it is null, those calls are silently
     * dropped.
     */
    var listener: RegisterNavigator? = null
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Stays 0, so the same value is used to launch the Google intent and to recognise its result
     * in onActivityResult.
     */
    private var requestCode = 0
    /**
     * Is assigned in initDeviceData during onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var deviceData: DeviceData
    /**
     * An empty string means the region is still unknown; onGoogleAccount checks for it to decide
     * whether to fetch the region first.
     */
    private var regionCode: String = ""
    private var countryId: String = ""
    private var countryName: String = ""
    private var googleAccount: GoogleSignInAccount? = null

    override fun onCreate(otherArguments: Bundle?) {
        // Reads the region before super.onCreate so that it is already set when the view and
        // device data are built.
        regionCode = arguments?.getString("regionCode") ?: ""
        super.onCreate(otherArguments)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, otherArguments: Bundle?): View {
        val view = SignInScreenView(context!!, this)
        // Runs before the Google client is built, so a missing region starts loading as early as
        // possible.
        initDeviceData()

        if (context != null) {
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(ZangiWrapper.getUrlByType(UrlConfigType.GOOGLE_SIGN_ID_TOKEN.ordinal))
                    .requestEmail()
                    .build()
            googleSignInClient = GoogleSignIn.getClient(context!!, gso)
        }
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Ignores results for other request codes, including those meant for other fragments of
        // the same activity.
        if (requestCode == this.requestCode) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Throws ApiException when sign-in failed or was cancelled, so the progress dialog
                // is shown only for a signed-in account.
                val acct = task.getResult(ApiException::class.java)
                activity?.let {
                    ProgressUtils.show(it, "",
                            resources.getString(R.string.progress_text_set_verify), true)
                }
                onGoogleAccount(acct)
            } catch (e: ApiException) {
                Logger.e(TAG, "signInResult:failed code=" + e.statusCode)
            }
        }
    }

    override fun showEmailScreen() {
        listener?.showScreen(LoginActivity.ScreenEnum.Email)
    }

    override fun showPhoneScreen() {
        listener?.showScreen(LoginActivity.ScreenEnum.Phone)
    }

    override fun startGoogleSignIn() {
        // When offline, no intent is started and only the error dialog appears.
        if (isNetworkConnected()) {
            startActivityForResult(googleSignInClient?.signInIntent, requestCode)
        } else {
            showErrorDialog(R.string.not_connected_server_error)
        }
    }

    private fun initDeviceData() {
        deviceData = DeviceData()
        deviceData.language = getCurrentLanguage()
        if (regionCode == "") {
            loadRegion()
        }
    }

    // Fetches the region on a background thread, then runs the optional callback on that thread.
    private fun loadRegion(loadContactRequest: (() -> Unit)? = null) {
        Thread {
            val serviceResult = ContactService.getInstance().fetchRegion(false)
            handler(serviceResult, loadContactRequest)
        }.start()
    }

    /**
     * Runs on the worker thread started by loadRegion. It invokes the callback even when the
     * result or its countryCode is null, so the callback then sees an empty regionCode and reports
     * the error.
     */
    private fun handler(serviceResult: ServiceResult<Map<String, String>>?, loadContactRequest: (() -> Unit)?) {
        if (serviceResult != null && serviceResult.body != null) {
            serviceResult.body?.get("countryCode")?.let {
                // regionCode, countryId and countryName are set here on the worker thread before
                // the callback runs, and the posted applyCountry sets them again on the main thread.
                regionCode = it
                // Builds the country name from the ISO code in the default locale; for example,
                // code "FR" gives "France" on an English-language device.
                val country = Country(0, it, 0, Locale("", it).displayCountry)
                countryId = country.id.toString()
                countryName = country.title
                MainApplication.getMainHandler().post {
                    applyCountry(country)
                }
            }
        }
        loadContactRequest?.invoke()
    }

    /**
     * A null country leaves all three region fields unchanged.
     */
    private fun applyCountry(country: Country?) {
        if (country != null) {
            countryId = country.id.toString()
            countryName = country.title
            regionCode = country.iso
        }
    }

    /**
     * Registration goes ahead only when both the account and its ID token are non-null.
     */
    private fun onGoogleAccount(account: GoogleSignInAccount?) {
        googleAccount = account
        account?.let {
            account.idToken?.let {
                if (regionCode == "") {
                    loadRegion {
                        // Runs on the worker thread after handler, so an empty code here means the
                        // region fetch failed and UI work has to be posted to the main thread.
                        if (regionCode == "") {
                            ThreadUtils.runOnUiThread {
                                ProgressUtils.hide()
                                showErrorDialog(R.string.not_connected_server_error)
                            }
                        } else {
                            listener?.setUserData(regionCode, countryId, countryName, "", account.email ?: "")
                            // Copies the region into deviceData, because the task reads these
                            // values from deviceData rather than from the fragment fields.
                            deviceData.countryId = countryId
                            deviceData.countryName = countryName
                            deviceData.regionCode = regionCode
                            GoogleRegistrationTask(WeakReference(account), WeakReference(deviceData), WeakReference(this)).execute()
                        }
                    }
                } else {
                    listener?.setUserData(regionCode, countryId, countryName, "", account.email ?: "")
                    deviceData.countryId = countryId
                    deviceData.countryName = countryName
                    deviceData.regionCode = regionCode
                    GoogleRegistrationTask(WeakReference(account), WeakReference(deviceData), WeakReference(this)).execute()
                }
            }
        }
    }

    /**
     * Holds its inputs through weak references so that a running request does not keep the
     * fragment alive; any value whose referent has been collected reaches registerWithGoogle as
     * null.
     */
    private class GoogleRegistrationTask(private val account: WeakReference<GoogleSignInAccount>, private val deviceData: WeakReference<DeviceData>, private val parentInstance: WeakReference<SignInScreen>) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg params: Void): Boolean? {
            val serverResult = ContactService.getInstance().registerWithGoogle(account.get()?.idToken,
                    deviceData.get()?.language,
                    deviceData.get()?.countryName,
                    deviceData.get()?.countryId,
                    deviceData.get()?.deviceId,
                    deviceData.get()?.deviceModel,
                    deviceData.get()?.regionCode,
                    deviceData.get()?.osVersion,
                    deviceData.get()?.appVersion,
                    deviceData.get()?.deviceToken)
            // A null result or one of the known error messages fails at once, without checking
            // isOk.
            if (serverResult == null || isErrorCode(serverResult.message)) {
                return false
            }
            val code = serverResult.body
            // Reports success only when the server accepted the request and returned a body, and
            // only after that body has been saved.
            return if (serverResult.isOk && code != null) {
                saveRegistration(code)
                true
            } else {
                false
            }
        }

        /**
         * Runs on the main thread; it hides the progress dialog on both success and failure before
         * navigating or showing the error.
         */
        override fun onPostExecute(result: Boolean?) {
            ProgressUtils.hide()
            if (result == true) {
                parentInstance.get()?.listener?.showScreen(LoginActivity.ScreenEnum.REGISTER_OK)
            } else {
                parentInstance.get()?.showErrorDialog(R.string.not_connected_server_error)
            }
        }

        /**
         * Matches the exact message strings; a null or any other message counts as no error.
         */
        private fun isErrorCode(code: String?): Boolean {
            return code == "CUSTOMER_DOES_NOT_EXIST" ||
                    code == "COUNTRY_DOES_NOT_EXIST" ||
                    code == "TOKEN_VALIDATION_ERROR" ||
                    code == "USER_CREATION_ERROR" ||
                    code == "USER_BLOCKED" ||
                    code == "INTERNAL_ERROR"

        }

        /**
         * Called from doInBackground, so the storage writes and the listener call run on the
         * worker thread. It stores the access token under a fixed key and clears two other entries
         * by writing null.
         */
        private fun saveRegistration(account: RegistrationResponseWithGoogleAccount) {
            val token = account.accessToken
            val pass = account.profile
            val login = account.number
            val email = account.email
            ZangiEngine.getInstance().storage.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", token, true)
            Engine.getInstance().storage.putString("REGISTRATION_OBJACT", null, true)
            Engine.getInstance().storage.putString("KILL_TIMER_TIME", null, true)
            parentInstance.get()?.listener?.setUserDataWithGoogleSignIn(pass, login ?: "", email ?: "")
        }
    }

    companion object {
        /**
         * Readable from anywhere, but only the class itself can reassign it.
         */
        var TAG: String = "SignInScreen"
            private set
    }
}
