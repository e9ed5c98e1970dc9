/*
 * Runs sign-in as one activity whose pages are fragments swapped in a single container built in
 * code. Each page reports back through the RegisterNavigator methods, and onAttachFragment wires
 * each page to this activity as it attaches, handing the PIN page the number, e-mail and password
 * flag gathered so far. showScreen maps a ScreenEnum to the next page and pushes it. REGISTER_OK
 * and ADD_PROFILE do work instead of showing a page of their own.
 */
package com.zalrebex.zangi.screens.register

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.zalrebex.project.screens.register.RegistrationPermissionsFragment
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.managers.SignalingEventManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/**
 * The sign-in flow: the first page offers phone, e-mail or Google; then the number or e-mail, the
 * PIN, the permission pages, and the home screen. It keeps what the pages gathered.
 */
class LoginActivity : AppModeNotifierActivity(), RegisterNavigator {

    enum class ScreenEnum {
        Phone,
        Email,
        PIN,
        PASSWORD,
        REGISTER_OK,
        CONTACTS_PERMISSION,
        STORAGE_PERMISSION,
        ADD_PROFILE
    }

    /**
     * The container's id is generated once and saved, so fragments restored after recreation find
     * a view with the same id.
     */
    private var containerId = View.generateViewId()
    private var screenEnum: ScreenEnum? = null
    private var registrationObject: RegistrationObject? = null
    var regionCode = ""
        private set
    var countryCode = ""
        private set
    var countryName = ""
        private set
    var userNumber = ""
        private set
    var userEmail = ""
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // Restored before super.onCreate, which re-attaches saved fragments, so a restored PIN
        // page gets the saved number and e-mail rather than empty strings.
        savedInstanceState?.let {
            containerId = it.getInt(CONTAINER_ID, containerId)
            userNumber = it.getString(USER_NUMBER, "")
            userEmail = it.getString(USER_EMAIL, "")
        }
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        container.id = containerId
        setContentView(container)
        // Only a fresh start adds the first page; after recreation the fragment manager brings the
        // pages back itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(containerId, SignInScreen()).commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(CONTAINER_ID, containerId)
        outState.putString(USER_NUMBER, userNumber)
        outState.putString(USER_EMAIL, userEmail)
    }

    /**
     * Runs for each page attached, whether pushed or restored, so setUserData must come before
     * showScreen(PIN) for the PIN page to get the number and e-mail.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        when (fragment) {
            is SignInScreen -> fragment.listener = this
            is EnterEmailFragment -> fragment.presenter = this
            is EnterPinFragment -> {
                fragment.navigator = this
                fragment.number = userNumber
                fragment.email = userEmail
                // The flag comes back from the arguments that showScreen stored, so a recreated
                // password page stays one; without arguments the field keeps its value.
                fragment.arguments?.let { fragment.password = it.getBoolean("PIN_PASSWORD", fragment.password) }
            }
            is RegistrationPermissionsFragment -> fragment.loginPagesListener = this
        }
    }

    override fun showScreen(screen: ScreenEnum) {
        when (screen) {
            ScreenEnum.Phone, ScreenEnum.Email -> {
                val fragment = EnterEmailFragment()
                // Phone is passed as 1 and Email as 0.
                fragment.arguments = Bundle().apply { putInt("SCREENENUM", if (screen == ScreenEnum.Phone) 1 else 0) }
                push(fragment)
            }
            ScreenEnum.PIN, ScreenEnum.PASSWORD -> push(EnterPinFragment().apply {
                password = screen == ScreenEnum.PASSWORD
                arguments = (arguments ?: Bundle()).apply { putBoolean("PIN_PASSWORD", password) }
            })
            ScreenEnum.REGISTER_OK -> {
                // Signed in: the contact sync and the resend of pending messages may run from now on.
                BaseScreenFragment.getConfigurationService().putBoolean("continue", true, true)
                // REGISTER_OK has no page of its own; it goes straight on to the contacts
                // permission page.
                showScreen(ScreenEnum.CONTACTS_PERMISSION)
            }
            ScreenEnum.CONTACTS_PERMISSION, ScreenEnum.STORAGE_PERMISSION -> {
                val fragment = RegistrationPermissionsFragment()
                fragment.screenEnum = screen
                val step = if (screen == ScreenEnum.CONTACTS_PERMISSION) RegistrationActivity.StackEnum.CONTACTS_PERMISSION_SCREEN
                        else RegistrationActivity.StackEnum.STORAGE_PERMISSION_SCREEN
                fragment.arguments = Bundle().apply { putSerializable(RegistrationActivity.PERMISSION_STEP, step) }
                push(fragment)
            }
            ScreenEnum.ADD_PROFILE -> {
                // A new sign-in: home opens on the contacts tab (HomeActivity reads it).
                BaseScreenFragment.getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", true, true)
                // Signalling starts after the permission pages, then home opens and this flow
                // closes.
                SignalingEventManager.startSignaling()
                Engine.getInstance().screenService.openMainScreen(true)
                finish()
            }
        }
    }

    private fun push(fragment: Fragment) {
        // Each page replaces the last and goes on the back stack, so Back or
        // backFromEmailOrNumberScreen returns to the page before.
        supportFragmentManager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commit()
    }

    override fun setEnum(screen: ScreenEnum) {
        screenEnum = screen
    }

    override fun setRegistrationObject(registrationObj: RegistrationObject?) {
        registrationObject = registrationObj
    }

    override fun setUserData(regionCode: String, countryCode: String, countryName: String, userNumber: String, userEmail: String) {
        this.regionCode = regionCode
        this.countryCode = countryCode
        this.countryName = countryName
        this.userNumber = userNumber
        this.userEmail = userEmail
    }

    /** Google sign-in gave the credential: it becomes the stored identity. */
    override fun setUserDataWithGoogleSignIn(password: String?, login: String, email: String) {
        val settings = BaseScreenFragment.getConfigurationService()
        settings.putString(EnterPinFragment.USERNAME, login, true)
        settings.putString(EnterPinFragment.PASSWORD, password ?: "", true)
        // The Google login takes the number's place for anything that reads userNumber.
        userNumber = login
        userEmail = email
    }

    /**
     * Region, country code and country name are left as they were.
     */
    override fun deleteData() {
        registrationObject = null
        userNumber = ""
        userEmail = ""
    }

    override fun backFromEmailOrNumberScreen() {
        supportFragmentManager.popBackStack()
    }

    /**
     * The invitation link is not used; this goes straight to ADD_PROFILE.
     */
    override fun goToInviteContactsScreen(invitationLink: String?) {
        showScreen(ScreenEnum.ADD_PROFILE)
    }

    companion object {
        private const val CONTAINER_ID = "login_container_id"
        private const val USER_NUMBER = "login_user_number"
        private const val USER_EMAIL = "login_user_email"
    }
}
