/*
 * The calls the sign-in view model makes on the number or e-mail page, which that page implements.
 */
package com.zalrebex.zangi.screens.register

import android.text.TextWatcher

/** The number or e-mail page as its view model drives it. */
interface ContactNumberFactory {
    /**
     * The typed number or e-mail; the view model treats null as empty.
     */
    fun getUserId(): String?
    fun addCountryCodeWatcher(watcher: TextWatcher?)
    fun removeCountryCodeWatcher(watcher: TextWatcher?)
    fun showMessage(resourceId: Int)
    fun updateCountry(countryName: String, countryCode: String)
    fun setCountryName(countryName: String)
    fun hideKeyboard()
    fun showRegistrationDialog(registrationObj: RegistrationObject)
    fun showNotRegisteredDialog()
    fun hideProgressDialog()
    fun showInvalidEmailAlert()
    fun openCountryPicker()
    fun showPinScreen()
    fun showPasswordScreen()
    fun setRegistrationObject(registrationObj: RegistrationObject)
    fun setUserData(regionCode: String, countryCode: String, countryName: String, userNumber: String, userEmail: String)
    fun switchScreen(screenEnum: LoginActivity.ScreenEnum)
    /**
     * Called as each server request starts, with the progress text; hideProgressDialog follows
     * when the answer arrives.
     */
    fun showErrorDialog2(messageResource: Int)
}
