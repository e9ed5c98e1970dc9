/*
 * A login screen that works in one of two modes, e-mail or phone, taken from the fragment
 * arguments in onCreate and passed on to the presenter. onCreateView builds an
 * EnterEmailScreenView for the current mode. onActivityCreated then makes that view's delegate an
 * EnterEmailViewModel. The view model calls back through the ContactNumberFactory overrides to
 * fill in the country, show dialogs and move between screens. Navigation and registration data go
 * to the presenter, which is assigned from outside. A KeyboardHeightProvider reports the keyboard
 * height while the fragment is resumed, and the submit button slides to stay above the keyboard.
 */
package com.zalrebex.zangi.screens.register

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.Dimens
import com.zalrebex.zangi.core.model.country.Country
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.keyboard.KeyboardHeightListener
import com.zalrebex.zangi.keyboard.KeyboardHeightProvider
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.register.LoginActivity.ScreenEnum
import com.zalrebex.zangi.screens.utils.CountryPickerFragment
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressUtils
import com.upcosystems.upco.R
import java.util.Locale

/**
 * Login screen where the user enters an e-mail address or a phone number.
 */
@SuppressLint("SetTextI18n")
class EnterEmailFragment : BaseScreenFragment(), ContactNumberFactory, KeyboardHeightListener {

    /**
     * Argument key: an int value of 1 selects phone mode; any other value, or no arguments,
     * selects e-mail mode.
     */
    private val screenEnumKey = "SCREENENUM"

    /**
     * Set in onCreate before the view exists; onCreateView and submitEmail force it non-null, so
     * it must be set before either runs.
     */
    private var screenEnum: LoginActivity.ScreenEnum? = null
    /**
     * Every call goes through ?., so while this is null, navigation and registration updates are
     * silently dropped.
     */
    var presenter: RegisterNavigator? = null

    private lateinit var rootView: EnterEmailScreenView

    /**
     * Replaced in each onCreateView after the previous provider is closed, and closed again in
     * onDestroy.
     */
    private var keyboardListener: KeyboardHeightProvider? = null
    /**
     * Holds a negative height reported while the button still sits at its resting margin;
     * moveButtonForKeyboard subtracts it from later positive heights.
     */
    private var savedKeyboardHeight: Int? = null

    private lateinit var viewModel: EnterEmailViewModel

    override fun getUserId(): String? {
        return rootView.etText.text.toString().trim()
    }

    fun clearEmailText() {
        rootView.etText.setText("")
    }

    // FOR NUMBER LAYOUT
    override fun addCountryCodeWatcher(watcher: TextWatcher?) {
        // The country code field is used only in phone mode; in e-mail mode, adding or removing a
        // watcher does nothing.
        if (screenEnum === ScreenEnum.Phone) {
            rootView.countryCode.addTextChangedListener(watcher)
        }
    }

    override fun showMessage(resourceId: Int) {
        showToastRes(resourceId)
    }

    override fun removeCountryCodeWatcher(watcher: TextWatcher?) {
        if (screenEnum === ScreenEnum.Phone) {
            rootView.countryCode.removeTextChangedListener(watcher)
        }
    }

    override fun updateCountry(countryName: String, countryCode: String) {
        // The country name is always shown, but the dial code is written only in phone mode.
        rootView.tvCountry.text = countryName
        if (screenEnum === ScreenEnum.Phone) {
            rootView.countryCode.setText(countryCode)
        }
    }

    override fun setCountryName(countryName: String) {
        if (screenEnum === ScreenEnum.Phone) {
            rootView.tvCountry.text = countryName
        }
    }

    override fun hideKeyboard() {
        hideSoftInput(rootView.etText)
    }

    fun showKeyboard() {
        showKeyboardFor(rootView.etText)
    }

    /**
     * Shows a centred dialog whose message is formatted with a support address. Confirming stores
     * the registration object with the presenter, opens the PIN screen and closes the dialog.
     */
    override fun showRegistrationDialog(registrationObj: RegistrationObject) {
        val messageText = MainApplication.getMainContext().getString(R.string.login_dialog_info_messsage)
        val spannableBuilder = SpannableString(String.format(messageText ?: "", "support@m.example"))

        if (spannableBuilder.contains("@")) {
            // Colours the span from 7 characters before the first "@" to 10 after it, for example
            // indices 13 to 30 when "@" is at index 20.
            spannableBuilder.setSpan(ForegroundColorSpan(ContextCompat.getColor(MainApplication.getMainContext(), R.color.app_main_color)), spannableBuilder.indexOf("@") - 7, spannableBuilder.indexOf("@") + 10, 0)
        }

        // Uses the application context when the fragment has no context.
        val dialogBuilder = AlertDialog.Builder(context
                ?: MainApplication.getMainContext())
        val alertDialogView = LoginDialogView(context
                ?: MainApplication.getMainContext())
        alertDialogView.infoMessage.text = spannableBuilder


        dialogBuilder.setView(alertDialogView)

        val alertDialog = dialogBuilder.create()
        alertDialog.window?.attributes?.gravity = Gravity.CENTER
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.login_dialog_bg)

        alertDialogView.okButton.setOnClickListener {
            setRegistrationObject(registrationObj)
            showPinScreen()
            alertDialog.dismiss()
        }

        alertDialog.show()
    }

    /**
     * Uses the same styled dialog layout as showRegistrationDialog, with a fixed not-registered
     * message.
     */
    override fun showNotRegisteredDialog() {
        val messageText = MainApplication.getMainContext().getString(R.string.not_previously_been_registered)
        val spannableBuilder = SpannableString(messageText ?: "")

        if (spannableBuilder.contains("@")) {
            spannableBuilder.setSpan(ForegroundColorSpan(ContextCompat.getColor(MainApplication.getMainContext(), R.color.app_main_color)), spannableBuilder.indexOf("@") - 7, spannableBuilder.indexOf("@") + 10, 0)
        }

        val dialogBuilder = AlertDialog.Builder(context
                ?: MainApplication.getMainContext())
        val alertDialogView = LoginDialogView(context
                ?: MainApplication.getMainContext())
        alertDialogView.infoMessage.text = spannableBuilder

        dialogBuilder.setView(alertDialogView)

        val alertDialog = dialogBuilder.create()
        alertDialog.window?.attributes?.gravity = Gravity.CENTER
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.login_dialog_bg)

        alertDialogView.okButton.setOnClickListener {
            val registrationObj: RegistrationObject? = null
            if (registrationObj != null) {
                presenter?.setRegistrationObject(registrationObj)
            }
            alertDialog.dismiss()
        }

        alertDialog.show()
    }

    override fun hideProgressDialog() {
        // Skipped while the activity is missing or finishing.
        if (activity != null && !activity!!.isFinishing) {
            ProgressUtils.hide()
        }
    }

    override fun showInvalidEmailAlert() {
        if (activity != null && !activity!!.isFinishing) {
            DialogUtils.showAlert(activity, R.string.alert_email_title, R.string.alert_message_when_email_not_valid, false)
        }
    }

    override fun openCountryPicker() {
        val intentAction = AppConstants.countryItemClickAction
        val afterCountryItemClickAction = AppConstants.afterCountryItemClickAction

        // Opens the country picker inside BaseFragmentActivity; request code 1915 must match the
        // check in onActivityResult.
        startFragmentForResult(
                CountryPickerFragment::class.java,
                BaseFragmentActivity::class.java,
                Intent(intentAction).putExtra(afterCountryItemClickAction, 0),
                1915
        )
    }

    override fun showPinScreen() {
        presenter?.showScreen(ScreenEnum.PIN)
    }

    override fun showPasswordScreen() {
        presenter?.showScreen(ScreenEnum.PASSWORD)
    }

    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        // Only the height is used; orientation is ignored.
        moveButtonForKeyboard(height)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is created and attached once per fragment instance. If the fragment is
        // attached again, the existing one is reset instead. Either way, the delegate is bound to
        // the freshly built rootView, which onCreateView has already created.
        if (!::viewModel.isInitialized) {
            viewModel = ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(EnterEmailViewModel::class.java)
            viewModel.attach(context, this)
        } else {
            viewModel.reset()
        }

        rootView.delegate = viewModel
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.log(TAG, "onActivityResult")
        // Only successful results of the picker request are handled; data!! throws if that result
        // carries no Intent.
        if (requestCode == 1915 && resultCode == Activity.RESULT_OK) {
            var country: Country? = data!!.getSerializableExtra("com.upcosystems.upco.active_country_new") as? Country
            if (country == null) {
                // If the extra is missing, a Country is rebuilt from the last stored ISO code, for
                // example "DE" with its display name from Locale("", "DE").
                val lastActiveCountryIso = BaseScreenFragment.getStorageService().getString("ACTIVE_COUNTRY_ISO", "")
                country = Country(0, lastActiveCountryIso, PhoneUtils.getCountryCodeForRegion(lastActiveCountryIso), Locale("", lastActiveCountryIso).displayCountry)
            }
            if (country != null) {
                viewModel.selectCountry(country, false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The mode is resolved before super.onCreate so that it is in place before onCreateView.
        var screenEnum = ScreenEnum.Email
        if (arguments != null) {
            if (arguments!!.getInt(screenEnumKey) == 1) {
                screenEnum = ScreenEnum.Phone
            }
        }
        setScreenEnum(screenEnum)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = EnterEmailScreenView(context, screenEnum!!)
        // The screen's toolbar becomes the activity's action bar, with a back arrow as the up
        // indicator.
        val appCompat = activity as AppCompatActivity
        appCompat.setSupportActionBar(rootView.tollBar)
        appCompat.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        appCompat.supportActionBar?.setDisplayShowHomeEnabled(true)
        // ContextCompat is used from Lollipop on; older versions fall back to
        // Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appCompat.supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(MainApplication.getMainContext(), R.drawable.ic_arrow_back))
        } else {
            appCompat.supportActionBar?.setHomeAsUpIndicator(resources.getDrawable(R.drawable.ic_arrow_back))
        }
        keyboardListener?.close()
        keyboardListener = KeyboardHeightProvider(activity, rootView)
        // Start is posted so that it runs on a later main-thread pass, after rootView has been
        // handed back and added.
        rootView.post { keyboardListener?.start() }

        setHasOptionsMenu(true)
        // Each new view clears the presenter's registration object and data.
        presenter?.setRegistrationObject(null)
        presenter?.deleteData()

        rootView.floatingActionButton?.setOnClickListener {
            submitEmail()
        }
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // The provider of the previous view is closed when a new view is created; the current one
        // is closed when the fragment itself is destroyed.
        keyboardListener?.close()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button hides the keyboard and asks the presenter to go back, but the result
        // still comes from super.
        if (item.itemId == android.R.id.home) {
            hideKeyboard()
            presenter?.backFromEmailOrNumberScreen()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Returns the button to rest and stops height events while paused; onResume shows the
        // keyboard and listens again.
        moveButtonForKeyboard(0)
        keyboardListener?.setListener(null)
    }

    override fun onResume() {
        super.onResume()
        showKeyboard()
        keyboardListener?.setListener(this)
    }

    override fun setRegistrationObject(registrationObj: RegistrationObject) {
        presenter?.setRegistrationObject(registrationObj)
    }

    override fun setUserData(regionCode: String, countryCode: String, countryName: String, userNumber: String, userEmail: String) {
        presenter?.setUserData(regionCode, countryCode, countryName, userNumber, userEmail)
    }

    override fun switchScreen(screenEnum: ScreenEnum) {
        // The mode is updated and the field cleared before the remove-and-attach transaction, so
        // onCreateView builds the view for the new mode.
        setScreenEnum(screenEnum)
        rootView.etText.setText("")
        fragmentManager
                ?.beginTransaction()
                ?.remove(this)
                ?.attach(this)
                ?.commit()
    }

    private fun setScreenEnum(screenEnum: LoginActivity.ScreenEnum?) {
        this.screenEnum = screenEnum
        // The presenter is told only about non-null modes.
        if (screenEnum != null) {
            presenter?.setEnum(screenEnum)
        }
    }

    /**
     * Posts to the UI thread and shows the resource text through ProgressUtils.show with an empty
     * title; nothing happens while the activity is missing or finishing.
     */
    override fun showErrorDialog2(messageResource: Int) {
        if (activity != null && !activity!!.isFinishing) {
            ThreadUtils.runOnUiThread {
                val string = MainApplication.getMainContext().getString(messageResource)
                ProgressUtils.show(activity, "", string, true)
            }
        }
    }

    /**
     * Throws if the button is null or its layout params are not FrameLayout.LayoutParams. A height
     * of zero or less moves the button back to its rest position. For a positive height, the
     * button rises by the height minus savedKeyboardHeight. With savedKeyboardHeight of -40 and
     * height 600, it moves up 640; with none saved, it moves up 600. Each move animates over 310
     * ms.
     */
    @SuppressLint("Range")
    private fun moveButtonForKeyboard(height: Int) {
        val floatingActionButton = rootView.floatingActionButton
        val layoutParams = (floatingActionButton?.layoutParams as? FrameLayout.LayoutParams)!!

        // A negative height is stored only while the bottom margin is at most 16dp.
        if (layoutParams.bottomMargin <= Dimens.dp(16) && height < 0) {
            savedKeyboardHeight = height
        }

        val savedHeight = if (height > 0) Math.abs(savedKeyboardHeight ?: 0) else 0

        if (height <= 0) {
            floatingActionButton?.animate()?.translationY(0f)?.setDuration(310)?.setStartDelay(0)?.start()
        } else {
            floatingActionButton?.animate()?.translationY((-(height - (savedKeyboardHeight ?: savedHeight))).toFloat())?.setDuration(310)?.setStartDelay(0)?.start()
        }

        // Reassigns the same, unchanged layout params to the button.
        rootView.floatingActionButton?.layoutParams = layoutParams
    }

    override fun onDestroyView() {
        // Closes any progress still shown when the view goes away.
        super.onDestroyView()
        // The "Verifying…" progress of the page's requests closes with the page.
        hideProgressDialog()
    }

    private fun submitEmail() {
        // Submits with the current mode only when the network is connected; otherwise shows a
        // not-connected toast.
        if (isNetworkConnected()) {
            viewModel.submitEmail(screenEnum!!)
        } else {
            showToastRes(R.string.not_connected)
        }
    }

    companion object {
        /**
         * Exposed read-only through screenTag.
         */
        private var TAG = "EnterEmailScreen"

        val screenTag: String
            get() = TAG
    }
}
