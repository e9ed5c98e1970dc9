/*
 * Shows one registration page (contacts permission, storage permission, or a success page) and
 * moves the user on when the continue button is pressed. The page comes from a StackEnum in the
 * fragment arguments. Which click handler is used depends on whether screenEnum was set before the
 * view was built. The registration flow is driven through screenManager and the sign-in flow
 * through loginPagesListener. On API 23 and later, the storage step ends with a request to exempt
 * the app from battery optimization, and the return from that request leads to the add-profile
 * page.
 */
package com.zalrebex.project.screens.register

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.zalrebex.zangi.MainApplication
import com.zalrebex.project.R
import com.zalrebex.zangi.core.services.impl.ContactSyncManager
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.zangi.screens.BaseScreenFragment as BaseScreen
import com.zalrebex.zangi.screens.register.LoginActivity
import com.zalrebex.zangi.screens.register.LoginActivity.ScreenEnum
import com.zalrebex.zangi.screens.register.LoginPagesListener
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationManager
import com.zalrebex.zangi.screens.register.RegistrationActivity.StackEnum
import com.zalrebex.project.screens.ui.RegistrationPermissionFragmentUI
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.UIUtils

import java.util.ArrayList

/**
 * <h1>RegistrationPermissionsFragment</h1>
The RegistrationPermissionsFragment class is used for handling permissions
in app
@see BaseScreen
 */
class RegistrationPermissionsFragment : BaseScreen() {
    /**
     * Root UI built in onCreateView; it is returned as the fragment view and repositioned by the
     * layout listener in onViewCreated.
     */
    private var createView: RegistrationPermissionFragmentUI? = null
    /**
     * Must be assigned before onCreateView runs, because the click handler is chosen once there; a
     * later change does not swap the handler.
     */
    internal var screenEnum: LoginActivity.ScreenEnum? = null
    /**
     * Read from the arguments; if there are no arguments it stays null, and
     * continueBtnClickListener then does nothing on a click.
     */
    internal var stackEnum: StackEnum? = null
    private var continueBtn: TextView? = null
    private var headerText: TextView? = null
    private var permissionDescText: TextView? = null
    private var permissionImage: ImageView? = null
    /**
     * Lets onActivityResult recognise the return from the battery-optimization settings request.
     */
    private val WHITE_LIST_REQUEST_CODE = 9417
    /**
     * Drives the sign-in flow, and is the fallback in showAddProfile when screenManager is null.
     */
    var loginPagesListener: LoginPagesListener? = null

    /**
     * Uses MainApplication.mainContext when the fragment has no context yet, so the UI can still
     * be built.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = context
        if (context != null) {
            createView = RegistrationPermissionFragmentUI(context)
        } else {
            createView = RegistrationPermissionFragmentUI(MainApplication.mainContext)
        }
        val view = createView
        screenManager?.setToolbarVisibility(false)
        screenManager?.setBackIconVisibility(false)

        continueBtn = view?.continueBtn
        headerText = view?.titleTextView
        permissionDescText = view?.permissionDesc
        permissionImage = view?.imageView
        // A non-null screenEnum selects the sign-in handler; otherwise the registration handler,
        // which switches on stackEnum.
        continueBtn?.setOnClickListener(if (screenEnum != null) continueButtonClickListenerFromSingleSignOn else continueBtnClickListener)
        UIUtils.setTextViewTint(continueBtn, activity, R.color.app_main_color, R.color.app_main_color_transparent_50)
        val bundle = arguments
        if (bundle != null) {
            // When arguments exist they must hold a StackEnum under this key, because a missing
            // value fails the non-null cast.
            val stack = bundle.getSerializable("reg_permisison_id") as StackEnum
            stackEnum = stack
            // Any other StackEnum value keeps the texts and image the layout was built with.
            if (stack == StackEnum.CONTACTS_PERMISSION_SCREEN) {
                val title = resources.getString(R.string.permission_contact_title)
                val descText = resources.getString(R.string.permission_contact)
                changeUI(title, R.drawable.ic_contacts_permission, descText)
            } else if (stack == StackEnum.STORAGE_PERMISSION_SCREEN) {
                val title = resources.getString(R.string.permission_storage_title)
                val descText = resources.getString(R.string.permission_storage)
                changeUI(title, R.drawable.ic_storage_permission, descText)
            } else if (stack == StackEnum.AUTO_PIN_SUCCESS_SCREEN) {
                val title = resources.getString(R.string.reg_congratulations_title)
                val descText = resources.getString(R.string.reg_congratulations_text)
                changeUI(title, R.drawable.congratulations, descText)
            }
        }
        return view
    }

    private val continueBtnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            if (stackEnum == StackEnum.STORAGE_PERMISSION_SCREEN) {
                // The next step runs in the callback, or directly when the call returns true. For
                // storage the callback ignores the grant flag, so the flow advances even if
                // permission is refused.
                if (ZangiPermissionUtils.hasPermissionForRegistration(context, 1007, object : ZangiPermissionUtils.OnPermissionResult {
                        override fun onResult(reg: ArrayList<Pair<String, Boolean>>, grant: Boolean) {
                            // The battery-exemption settings action exists only from API 23 (M);
                            // older devices go straight to the add-profile page.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                whiteListRequest()
                            } else {
                                screenManager?.show(StackEnum.ADD_PROFILE_SCREEN)
                            }
                        }
                    })) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        whiteListRequest()
                    } else {
                        screenManager?.show(StackEnum.ADD_PROFILE_SCREEN)
                    }
                }
            } else if (stackEnum == StackEnum.CONTACTS_PERMISSION_SCREEN) {
                // The contacts permission is not requested here; it is requested only after the
                // info dialog is dismissed.
                showContactInfoDialog()
            } else if (stackEnum == StackEnum.AUTO_PIN_SUCCESS_SCREEN) {
                // If contacts access is already held, contacts are synced and the contacts page is
                // skipped. Otherwise that page is shown next.
                if (ZangiPermissionUtils.hasPermission(activity, 1006, false, null)) {
                    ContactSyncManager.checkAndSync()
                    screenManager?.show(StackEnum.ADD_PROFILE_SCREEN)
                } else {
                    screenManager?.show(StackEnum.CONTACTS_PERMISSION_SCREEN)
                }
            }
        }
    }

    /**
     * Sign-in order is contacts, then storage, then add profile (with the battery request first on
     * API 23+).
     */
    private val continueButtonClickListenerFromSingleSignOn = object : View.OnClickListener {
        override fun onClick(view: View) {
            if (screenEnum === ScreenEnum.STORAGE_PERMISSION) {
                if (ZangiPermissionUtils.hasPermissionForRegistration(context, 1007, object : ZangiPermissionUtils.OnPermissionResult {
                        override fun onResult(reg: ArrayList<Pair<String, Boolean>>, grant: Boolean) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                whiteListRequest()
                            } else {
                                loginPagesListener?.showScreen(ScreenEnum.ADD_PROFILE)
                            }
                        }
                    })) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        whiteListRequest()
                    } else {
                        loginPagesListener?.showScreen(ScreenEnum.ADD_PROFILE)
                    }
                }
            } else if (screenEnum === ScreenEnum.CONTACTS_PERMISSION) {
                // The grant flag only decides whether contacts are synced; the storage page is
                // shown either way.
                if (ZangiPermissionUtils.hasPermissionForRegistration(context, 1016, object : ZangiPermissionUtils.OnPermissionResult {
                        override fun onResult(reg: ArrayList<Pair<String, Boolean>>, grant: Boolean) {
                            if (grant) {
                                ContactSyncManager.checkAndSync()
                            }
                            loginPagesListener?.showScreen(ScreenEnum.STORAGE_PERMISSION)
                        }
                    })) {
                    ContactSyncManager.checkAndSync()
                    loginPagesListener?.showScreen(ScreenEnum.STORAGE_PERMISSION)
                }
            }
        }
    }

    /**
     * OK has no action of its own, but it closes the dialog, which fires the dismiss listener. The
     * dialog is cancelable, so back and outside taps also trigger the permission request.
     */
    internal fun showContactInfoDialog() {
        val builder = AlertDialogUtils.getAlertDialog(context)
        builder.setMessage(R.string.contact_permission_info_text)
        builder.setCancelable(true)
        builder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, id -> })
        // The contacts permission is requested once the info dialog goes away
        builder.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                if (ZangiPermissionUtils.hasPermissionForRegistration(context, 1016, object : ZangiPermissionUtils.OnPermissionResult {
                        override fun onResult(reg: ArrayList<Pair<String, Boolean>>, grant: Boolean) {
                            if (grant) {
                                ContactSyncManager.checkAndSync()
                            }
                            (activity as RegistrationActivity).show(StackEnum.STORAGE_PERMISSION_SCREEN)
                        }
                    })) {
                    ContactSyncManager.checkAndSync()
                    screenManager?.show(StackEnum.STORAGE_PERMISSION_SCREEN)
                }
            }
        })
        val alert = builder.create()
        alert.show()
        // Width comes from AlertDialogUtils.getAlertSize(); the height wraps the content.
        alert.window!!.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Suppresses the lint warning about asking directly for a battery-optimization exemption.
     */
    @SuppressLint("BatteryLife")
    internal fun whiteListRequest() {

        var packageName: String? = null
        val context = context
        if (context != null) {
            // Falls back to the fixed package name when there is no context or its package name is
            // empty.
            packageName = if (!TextUtils.isEmpty(context.getPackageName())) {
                context.getPackageName()
            } else {
                "com.zalrebex.project"
            }
        } else {
            packageName = "com.zalrebex.project"
        }
        var intent: Intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName"))
        val pm = MainApplication.mainContext.packageManager
        val powerManager = MainApplication.mainContext.getSystemService(PowerManager::class.java)!!
        // The settings screen opens only if the app is not already exempt and some activity can
        // handle the intent. Otherwise the flow moves straight to the add-profile page.
        if (!powerManager.isIgnoringBatteryOptimizations(packageName) && intent.resolveActivity(pm) != null) {
            startActivityForResult(intent, WHITE_LIST_REQUEST_CODE)
        } else {
            showAddProfile()
        }
    }

    /** The step after the battery question, in whichever flow hosts this page. */
    private fun showAddProfile() {
        // The elvis falls back to loginPagesListener when the left side is null, as it is whenever
        // screenManager is null.
        screenManager?.show(StackEnum.ADD_PROFILE_SCREEN) ?: loginPagesListener?.showScreen(ScreenEnum.ADD_PROFILE)
    }

    /**
     * Has an effect only after onCreateView has bound the view fields; before that the null-safe
     * calls do nothing.
     */
    fun changeUI(title: String, imgId: Int, descText: String) {
        headerText?.setText(title)
        permissionImage?.setImageResource(imgId)
        permissionDescText?.setText(descText)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After every layout pass, the root's y is set to the UI's heightView; the `!!` throws if
        // heightView is null.
        createView?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int,
                                        leftWas: Int, topWas: Int, rightWas: Int, bottomWas: Int) {
                if (createView != null) {
                    createView!!.y = createView?.heightView!!.toFloat()
                }
            }
        })
    }

    /**
     * Any result code, including a cancelled or refused request, moves on to the add-profile page.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == WHITE_LIST_REQUEST_CODE) {
            showAddProfile()
        } else {
            super.onActivityResult(requestCode, resultCode, data)

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Null while detached, and in the sign-in flow, whose host (LoginActivity) is driven through
     * loginPagesListener instead.
     */
    val screenManager: RegistrationManager?
        get() = activity as? RegistrationManager

    companion object {
        /**
         * Fixed text name of this fragment class, exposed through the companion object.
         */
        val TAG = "RegistrationPermissionsFragment"
    }


}
