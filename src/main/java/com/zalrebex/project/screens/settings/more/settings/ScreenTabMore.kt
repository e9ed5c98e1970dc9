/*
 * Builds the settings tab: a header with the user's avatar, name and account text, and a list of
 * menu rows that open other screens or run actions when tapped. onCreateView builds the header
 * view and fills the row list with createArray. It hands the list to ScreenTabAdapter and sets
 * this fragment as its click delegate, so taps come back to itemOnClick. itemOnClick picks the
 * action by comparing the row's text with the same localized strings used to build the rows. Two
 * broadcast receivers follow the fragment lifecycle: one refreshes the avatar when this user's
 * profile picture arrives, the other hides the log-upload progress bar. The low-bandwidth and
 * VoIP-blocking flags are cached in fields and saved through the storage service, and the private
 * toggle methods turn one off when the other is switched on.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.DisplayMetrics
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.BuyCreditActivity
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.WhyZangiFragmentActivity
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.setTextWithDividerIfNeeded
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ILogView
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NetUtils
import com.zalrebex.project.core.utils.VirtualNetworkManager
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.items.ILoadingView
import com.zalrebex.project.items.ScreenTabMoreItem
import com.zalrebex.project.managers.InviteController
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.settings.premium.PremiumActivity
import com.zalrebex.project.screens.settings.roaming.ScreenMyRoamings
import com.zalrebex.project.screens.stikers.StickersTabActivity
import com.zalrebex.project.screens.utils.ContactAvatarAndInitialLoder
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.LogManager

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar

class ScreenTabMore : BaseScreen(), ScreenItemsOnClick{
    private val TAG: String = ScreenTabMore::class.java.canonicalName!!
    private var recyclerView: RecyclerView? = null
    private var account: TextView? = null
    private var activity: Activity? = null
    /**
     * Created in onCreateView and registered only while the fragment is resumed. It hides
     * logUploadProgressBar, which sendLog shows before an upload, and then shows a confirmation
     * alert.
     */
    private var logUpdateToAWSReceiver: BroadcastReceiver? = null
    private var userName: TextView? = null
    /**
     * Shared by createArray, the adapter and onResume. onResume rewrites the debug server row in
     * place and notifies the adapter of that index, so the adapter must keep using this same list
     * instance.
     */
    private var itemsList: ArrayList<ScreenTabItemModel>? = null
    private val checkerTransferClick = true
    private val handler = Handler(Looper.getMainLooper())
    private var transferRelativeLayout: RelativeLayout? = null
    private var adapter: ScreenTabAdapter? = null
    private var avatarIcon: ImageView? = null
    private var logUploadProgressBar: LinearLayout? = null
    private var photoUri: Uri? = null
    private var serverName: TextView? = null
    /**
     * The user id read once at construction. It locates the avatar file and download, and its
     * E.164 form without plus is compared with the user number in profile-picture broadcasts.
     */
    private var owner_number: String? = null
    private var imageLoader: ContactAvatarAndInitialLoder? = null
    private var isLowBandwidthModeEnable: Boolean = false
    private var isVoipBlockingEnable: Boolean = false
    /**
     * Cached copies of the stored flags, read in init and again on every onResume. The public
     * properties below read from and write through these fields.
     */
    private var mVoipBlockingSettings: Boolean? = false
    private var mLowBandwidthSettings: Boolean? = false
    private var mIsEncryptionTest: Boolean? = false

    /**
     * Reading returns the cached field without touching storage. Writing stores the value as a
     * string under TURN_ON_LOW_BANDWIDTH_MODE first and then updates the cache, so later storage
     * reads see the new value.
     */
    var lowBandwidthSettings: Boolean?
        get() = mLowBandwidthSettings
        set(isOn) {
            getStorageService().setSettings(Constants.TURN_ON_LOW_BANDWIDTH_MODE, isOn.toString())
            mLowBandwidthSettings = isOn
        }

    /**
     * Same pattern as lowBandwidthSettings, under the TURN_ON_VOIP_BLOCKING key.
     */
    var voipBlockingSettings: Boolean?
        get() = mVoipBlockingSettings
        set(isOn) {
            getStorageService().setSettings(Constants.TURN_ON_VOIP_BLOCKING, isOn.toString())
            mVoipBlockingSettings = isOn
        }

    /**
     * Runs before any view exists, so it uses only the storage and utility services.
     * isVoipBlockingEnable is set false here and never assigned elsewhere, so createArray does not
     * add the VoIP-blocking row.
     */
    init {
        isLowBandwidthModeEnable = Constants.IS_LOW_BANDWIDTH_ENABLED
        isVoipBlockingEnable = false
        screenId = TAG
        screenType = SCREEN_TYPE.MORE_T
        owner_number = ZangiEngineUtils.getCurrentRegisteredUserId("")
        isLowBandwidthModeEnable = Constants.IS_LOW_BANDWIDTH_ENABLED
        isVoipBlockingEnable = false
        mVoipBlockingSettings = getStorageService().getBooleanSetting(Constants.TURN_ON_VOIP_BLOCKING, false)
        mLowBandwidthSettings = getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false)
        mIsEncryptionTest = Constants.IS_ENCRYPTION_TEST
    }

    /**
     * Rebuilds itemsList from scratch on each call, in the order the rows appear. When activity is
     * null the run block is skipped and an empty list is returned. Feature flags in Constants
     * decide which optional rows are present. Rows with a second line of text pass 0 as the fourth
     * argument, the others pass 8.
     */
    internal fun createArray(): ArrayList<ScreenTabItemModel>? {
        itemsList = ArrayList()
        activity?.run {
            itemsList!!.add(ScreenTabItemModel(activity?.getResources()!!.getString(R.string.title_invite_to_zangi), "", R.drawable.menu_invite_friends, 8, 0))
            if (Constants.IS_DESKTOP_WEB_ENABLED) {
                itemsList!!.add(ScreenTabItemModel(activity?.getResources()!!.getString(R.string.web_desk_text), "", R.drawable.menu_desktop, 8, 0))
            }
            if (isLowBandwidthModeEnable) {
                itemsList!!.add(
                        ScreenTabItemModel(activity?.getResources()!!.getString(R.string.low_bandwidch_mode_title),
                                activity?.getResources()!!.getString(R.string.low_bandwidch_mode_text), R.drawable.menu_low_data_usage, 0, 0))
            }
            if (Constants.IS_BALANCE_ENABLE) {
                itemsList!!.add(ScreenTabItemModel(activity?.getResources()!!.getString(R.string.title_balance_more), "", R.drawable.menu_balance, 8, 0))

            }
            if (Constants.IS_PERSONAL_MESSAGES_ENABLED) {
                itemsList!!.add(ScreenTabItemModel(activity?.getResources()!!.getString(R.string.personal_messages), "", R.drawable.menu_personal, 8, 0))
            }
            if (isVoipBlockingEnable) {
                itemsList!!.add(
                        ScreenTabItemModel(activity?.getResources()!!.getString(R.string.bypass_voip_blocking_title),
                                activity?.getResources()!!.getString(R.string.bypass_voip_blocking_text), R.drawable.voip_icon, 0, 0))
            }
            if (Constants.IS_STICKER_MARKET_ENABLED) {
                itemsList!!.add(ScreenTabItemModel(activity?.getResources()!!.getString(R.string.stickers_store_text), "", R.drawable.menu_stickers, 8, 0))
            }
            itemsList!!.add(ScreenTabItemModel(activity?.getResources()!!.getString(R.string.chat_settings), "", R.drawable.menu_chats, 8, 0))
            itemsList!!.add(ScreenTabItemModel(activity?.getResources()!!.getString(R.string.privacy_settings), "", R.drawable.menu_privacy, 8, 0))
            itemsList!!.add(ScreenTabItemModel(activity?.getResources()!!.getString(R.string.notification_settings), "", R.drawable.menu_notifications, 8, 0))
            itemsList!!.add(ScreenTabItemModel(activity?.getResources()!!.getString(R.string.data_storage), "", R.drawable.menu_data_storage, 8, 0))
            itemsList!!.add(ScreenTabItemModel(activity?.getResources()!!.getString(R.string.font_scale_size_alert_title), "", R.drawable.menu_text_size, 8, 0))
            if (Constants.IS_LANGUAGE) {
                itemsList!!.add(ScreenTabItemModel(activity?.getResources()!!.getString(R.string.zangi_language), "", R.drawable.menu_languages, 8, 0))
            }
            if (Constants.IS_CALL_FORWARDING_ENABLED) {
                itemsList!!.add(ScreenTabItemModel(activity?.getResources()!!.getString(R.string.my_free_Roamings), "", R.drawable.menu_call_forwarding, 8, 0))
            }
            if (Constants.IS_ENCRYPTION_TEST) {
                // The two encryption rows use fixed English titles; itemOnClick matches those
                // exact strings.
                itemsList!!.add(ScreenTabItemModel("Encryption turnOff", activity?.getResources()!!.getString(R.string.servics_desc), R.drawable.ic_settings_services, 0, 0))
                itemsList!!.add(ScreenTabItemModel("Encryption turnOn", activity?.getResources()!!.getString(R.string.servics_desc), R.drawable.ic_settings_services, 0, 0))
            }

            // Exactly one of these two rows is added. Both use the same icon, and both lead to
            // openWhyZangi, which checks the same flag again.
            if (Constants.IS_WHY_APP_ENABLED) {
                itemsList!!.add(ScreenTabItemModel(activity?.getResources()!!.getString(R.string.why_zangi_title), "", R.drawable.menu_why, 8, 0))
            } else {
                itemsList!!.add(ScreenTabItemModel(activity?.getResources()!!.getString(R.string.about_zangi), "", R.drawable.menu_why, 8, 0))
            }
            if (Constants.IS_FAQ_ENABLED) {
                itemsList!!.add(ScreenTabItemModel(activity?.getResources()!!.getString(R.string.faq_title), "", R.drawable.menu_faq, 8, 0))
            }

            if (Constants.IS_HOW_TO_USE_ZANGI_ENABLED) {
                itemsList!!.add(ScreenTabItemModel(activity?.getResources()!!.getString(R.string.how_to_use_zangi_text),
                        "",
                        R.drawable.ic_how_to_use_in_settings_info_icon, 8, 0))
            }
            // Debug rows are always appended last and always five in number. onResume relies on
            // this to find the server row at size minus 4.
            if (Constants.IS_DEBUG) {
                itemsList!!.add(ScreenTabItemModel("Functionality Switcher", "", R.drawable.default_contact_avatar, 8, 0))
                // The row title is the server setting read live from configuration, with the
                // SERVER url as the default. itemOnClick compares a tap against that same live
                // value.
                val string: String = getConfigurationService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ProjectWrapper.getUrlByType(UrlConfigType.SERVER.ordinal))
                itemsList!!.add(ScreenTabItemModel(string, "", R.drawable.default_contact_avatar, 8, 0))

                itemsList!!.add(ScreenTabItemModel("send_logs", "", R.drawable.default_contact_avatar, 8, 0))
                itemsList!!.add(ScreenTabItemModel("remove_logs", "", R.drawable.default_contact_avatar, 8, 0))
                itemsList!!.add(
                        ScreenTabItemModel("Debug Version", "Version Name    2.0.5 (205)",
                        R.drawable.default_contact_avatar, 0, 0))

            }
        }
        return itemsList
    }

    /**
     * Returns null when the fragment has no activity. In that case no receivers or adapter are set
     * up, but the network observer below is still attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.activity = getActivity()
        var view: View? = null;


        if (this.activity != null) {
            val moreView = ScreenTabMoreItem(activity!!)
            view = moreView
            val myAccaunt: RelativeLayout
            avatarIcon = moreView.userAvatarImageView
            setHasOptionsMenu(true)
            account = moreView.findViewById<View>(R.id.account) as TextView
            logUploadProgressBar = moreView.findViewById<View>(R.id.log_upload_progress) as LinearLayout
            myAccaunt = moreView.findViewById<View>(R.id.my_accaunt) as RelativeLayout
            userName = moreView.findViewById<View>(R.id.account_id) as TextView
            // Fills name and avatar from the current profile as soon as the header views are
            // bound; onResume does it again.
            setProfilePicture()
            myAccaunt.setOnClickListener(View.OnClickListener { view ->
                getScreenService().showFragment(ScreenMyAccount::class.java)

            })

            logUpdateToAWSReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, data: Intent) {
                    logUploadProgressBar?.visibility = View.GONE
                    AlertDialogUtils.showAlertWithMessage(activity, "log uploaded successfully to amazon", true)
                }
            }
            // Any receiver left from an earlier view is unregistered before a new one replaces it.
            // Re-creating the view therefore does not leave two profile receivers registered.
            profileBroadcastReceiver?.let { this.activity?.unregisterReceiver(it) }
            profileBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val ownerID = intent.getStringExtra("com.upcosystems.upco.PROFILE_PICTURE_USER_NUMBER")
                    // Only pictures for this user refresh the header. The sender's number must
                    // equal owner_number in E.164 form without the plus, using the current zip
                    // code, and the intent must also carry the picture uri extra.
                    if (ownerID != null && ownerID == ZangiEngineUtils.getE164WithoutPlus(owner_number, ZangiEngineUtils.getZipCode(), false)) {
                        if (intent.hasExtra("com.upcosystems.upco.PROFILE_PICTURE_URI")) {
                            setProfilePicture()
                        }
                    }
                }
            }

            // The profile receiver is registered here, once per created view; the log receiver is
            // registered in onResume. The profile receiver is unregistered in onDestroy, the log
            // receiver in onPause.
            this.activity?.registerReceiver(profileBroadcastReceiver, IntentFilter("com.upcosystems.upco.PROFILE_PICTURE_INTENT"))

            recyclerView = moreView.screenRecycler

            val itemList = createArray()
            adapter = ScreenTabAdapter(activity!!, itemList)
            recyclerView?.setAdapter(adapter)
            // The delegate is set after the adapter is attached; taps before this line would have
            // no receiver.
            adapter!!.setDelegate(this)
            // The post delays setInstance until the view's message queue runs, so getInstance
            // returns this fragment only after the view is created.
            moreView.post {
                setInstance(this@ScreenTabMore)
            }
        }

        // Observed with the fragment as lifecycle owner, so updates stop when it is destroyed.
        // onResume also pushes the current value once.
        VirtualNetworkManager.getVirtualNetworkData().observe(this, Observer { networkData -> configureNetworkLayout(networkData) })

        return view
    }

    private fun configureNetworkLayout(network: VirtualNetwork?) {
    }

    /**
     * Unregisters the profile receiver registered in onCreateView. setInstance(null) leaves the
     * weak reference unchanged, because setInstance ignores null.
     */
    override fun onDestroy() {
        super.onDestroy()
        setInstance(null)
        super.onDestroyView()
        val a = getActivity()
        if (a != null) {
            a.unregisterReceiver(profileBroadcastReceiver)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * A weak reference so this holder does not keep the fragment alive. Both accessors are
     * synchronized on the fragment itself.
     */
    private var thisWeak: WeakReference<ScreenTabMore> = WeakReference(null)
    @Synchronized
    fun getInstance(): ScreenTabMore? {
        return this.thisWeak.get()
    }

    /**
     * A null argument is ignored, so once set the reference only changes when another non-null
     * instance is passed.
     */
    @Synchronized
    fun setInstance(instance: ScreenTabMore?) {
        if (instance != null)
            this.thisWeak = WeakReference(instance)
    }

    /**
     * Refreshes everything that other screens may have changed while this one was hidden: the
     * avatar, both cached flags and the account line.
     */
    override fun onResume() {
        super.onResume()
        setProfilePicture()
        mVoipBlockingSettings = getStorageService().getBooleanSetting(Constants.TURN_ON_VOIP_BLOCKING, false)
        mLowBandwidthSettings = getStorageService().getBooleanSetting(Constants.TURN_ON_LOW_BANDWIDTH_MODE, false)

        val appUser = AppUserManager
        // Shows the email only when the user has one and the display flag is on; otherwise it
        // shows the user number converted to text.
        val text =
                if (appUser.isHaveEmail() && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                    appUser.getUserEmail()
                } else {
                    appUser.getUserNumber().toString()
                }

        account?.setTextWithDividerIfNeeded(text)

        if (Constants.IS_DEBUG) {
            account?.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View): Boolean {
                    val text = AppUserManager.getUserNumber()
                    AlertDialogUtils.showAlertWithMessageForCopy(activity, text, true)
                    return true
                }
            })
        }

        // in debug builds the server item is the fourth from the end
        if (Constants.IS_DEBUG && itemsList != null && itemsList!![itemsList!!.size - 4].text != getConfigurationService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ProjectWrapper.getUrlByType(
                        UrlConfigType.SERVER.ordinal))) {
            itemsList!![itemsList!!.size - 4].text = getConfigurationService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ProjectWrapper.getUrlByType(UrlConfigType.SERVER.ordinal))
            adapter?.notifyItemChanged(itemsList!!.size - 4)
        }
        // Registered on every resume and unregistered in onPause.
        activity?.registerReceiver(logUpdateToAWSReceiver, IntentFilter("log_upload_intent_filter"))

        // Applies the latest network value at once instead of waiting for the observer.
        configureNetworkLayout(VirtualNetworkManager.getVirtualNetworkData().value)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so the log receiver is registered at most once
        // at a time.
        activity?.unregisterReceiver(logUpdateToAWSReceiver)
    }

    override fun onStop() {
        super.onStop()
        val activity = getActivity()
        if (activity != null) {
            BaseScreen.enableMyAppForShare(activity)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Null text is ignored. Matching is by exact string, so a row's title must equal its branch's
     * localized string in the current locale, and when two branches produce the same string the
     * earlier one wins. r and a fall back to application-wide objects when the fragment has no
     * activity.
     */
    override fun itemOnClick(text: String?, screenTabItem: ScreenTabItem?) {
        text?.let {
            val r: Resources = activity?.resources ?: MainApplication.mainContext.resources
            val a = activity ?: Engine.getInstance().mainActivity
            when (it) {
                r.getString(R.string.personal_messages) -> {
                    openPersonallMessage()
                }
                r.getString(R.string.why_zangi_title) -> {
                    openWhyZangi()
                }
                r.getString(R.string.about_zangi) -> {
                    openWhyZangi()
                }
                r.getString(R.string.low_bandwidch_mode_title) -> {
                    getScreenService().showFragment(LowDataUsageFragment::class.java)
                }
                r.getString(R.string.bypass_voip_blocking_title) -> {
                    // Passes the current cached value, not its negation.
                    turnOnOffVoipBlocking(voipBlockingSettings)
                }
                r.getString(R.string.stickers_store_text) -> {
                    openSticker()
                }

                r.getString(R.string.web_desk_text) -> {
                    getScreenService().showFragment(WebDeskFragment::class.java)
                }
                r.getString(R.string.title_balance_more) -> {
                    val balance = Intent(a, BuyCreditActivity::class.java)
                    startActivity(balance)
                }

                r.getString(R.string.title_invite_to_zangi) -> {
                    // The tapped row is handed over as the loading view, so it can show progress
                    // while the invite message is prepared.
                    InviteController.showInviteShareMessage(
                            null,
                            null,
                            false,
                            this@ScreenTabMore,
                            screenTabItem as ILoadingView?
                    )
                }
                r.getString(R.string.premium) -> {
                    val balance = Intent(a, PremiumActivity::class.java)
                    startActivity(balance)
                }
                r.getString(R.string.faq_title) -> {
                    // Built from the application link plus the faq path; openWebPage handles the
                    // offline case.
                    val appLink = getString(R.string.application_link) + "/faq"
                    openWebPage(appLink)
                }

                r.getString(R.string.my_free_Roamings) -> {
                    val intent = Intent(MainApplication.mainContext, BaseFragmentActivity::class.java)
                    // The intent targets BaseFragmentActivity, and the screen service shows the
                    // roaming screen inside it.
                    getScreenService().showFragment(ScreenMyRoamings::class.java, intent, this.activity, true)
                }
                r.getString(R.string.chat_settings) -> {
                    getScreenService().showFragment(ChatSettingsFragment::class.java)

                }
                r.getString(R.string.privacy_settings) -> {
                    getScreenService().showFragment(PrivacySettingsFragment::class.java)
                }
                r.getString(R.string.notification_settings) -> {
                    getScreenService().showFragment(NotificationSettingsFragment::class.java)
                }
                r.getString(R.string.data_storage) -> {
                    val balance = Intent(a, DataStorageActivity::class.java)
                    startActivity(balance)
                }
                r.getString(R.string.font_scale_size_alert_title) -> {
                    showFontAlertDialog()
                }
                r.getString(R.string.zangi_language) -> {
                    getScreenService().showFragment(ChooseLanguageFragment::class.java)
                }

                r.getString(R.string.virtual_network) -> {
                    getScreenService().showFragment(VirtualNetworkFragment::class.java)
                }
                r.getString(R.string.servics) -> {
                    getScreenService().showFragment(ServicesFragment::class.java)
                }

                "Functionality Switcher" -> {
                    getScreenService().showFragment(AppFunctionalitySwitcher::class.java)
                }
                // This branch compares against the server setting read at tap time. It matches the
                // debug server row only while that row's text is still current, which onResume
                // keeps up to date.
                getConfigurationService().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ProjectWrapper.getUrlByType(UrlConfigType.SERVER.ordinal)) -> {
                    getScreenService().showFragment(ServerFragment::class.java)
                }
                "send_logs" -> {
                    // context is force-unwrapped, so this branch expects the fragment to be
                    // attached; the row is passed on as the log view.
                    LogManager.sendLogs(this.context!!, screenTabItem as ILogView)
                }
                "remove_logs" -> {
                    deleteLogs()
                }
                "Encryption turnOff" -> {
                    encryptionTurnOff()
                }
                "Encryption turnOn" -> {
                    encryptionTurnOn()
                }
            }
        }
    }

    /**
     * Saves the new value, then reports the current network type to ProjectWrapper. Turning low
     * bandwidth on also turns VoIP blocking off if it is on. The nested call passes false, so the
     * two methods cannot call each other endlessly.
     */
    private fun turnOnOffLowBandwithMode(value: Boolean?) {
        lowBandwidthSettings = value
        var netInfo: Int? = NetUtils.getNetworkType().value
        ProjectWrapper.onNetChange(netInfo!!)
        if (value!!) {
            if (voipBlockingSettings!!) {
                turnOnOffVoipBlocking(false)
            }
        }
    }

    /**
     * Example: with low bandwidth on, turning blocking on stores true here and then calls
     * turnOnOffLowBandwithMode(false). That call stores false and stops, leaving only blocking on.
     * A null value throws at the force-unwrap.
     */
    private fun turnOnOffVoipBlocking(value: Boolean?) {
        voipBlockingSettings = value
        if (value!!) {
            if (lowBandwidthSettings!!) {
                turnOnOffLowBandwithMode(false)
            }
        }
    }

    /**
     * Offline taps only show a message. When online, the sticker share flag is cleared if set.
     */
    private fun openSticker() {
        val service = Engine.getInstance().networkService
        if (service.isOnline()) {
            if (Engine.getInstance().configurationService.getBoolean(Constants.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER, false)) {
                Engine.getInstance().configurationService.putBoolean(Constants.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER, false, true)
            }

            // When the permission is already held, hasPermission returns true and the tab opens
            // right away. Otherwise the callback opens it only if every requested permission is
            // granted.
            val ok = ZangiPermissionUtils.hasPermission(getActivity(), 1007, true, object : ZangiPermissionUtils.OnPermissionResult {
                override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, allGranted: Boolean) {
                    if (allGranted) {
                        _openStickersTab()
                    }
                }
            })
            if (ok) {
                _openStickersTab()
            }
        } else {
            showInfoMessage(R.string.not_connected)
        }
    }

    private fun _openStickersTab() {
        // Returns quietly when the fragment has lost its activity, since the intent needs a
        // context.
        val activity = activity ?: return
        val i = Intent(activity, StickersTabActivity::class.java)
        activity.startActivity(i)
    }

    private fun openWhyZangi() {
        // The in-app screen needs the activity; without the flag the application link opens in a
        // browser instead.
        if (Constants.IS_WHY_APP_ENABLED) {
            activity?.let {
                val intent = Intent(it, WhyZangiFragmentActivity::class.java)
                startActivity(intent)
            }
        } else {
            val appLink = getString(R.string.application_link)
            openWebPage(appLink)
        }
    }

    /**
     * Offline, a toast is shown only if an activity exists. Any exception from parsing or starting
     * the view intent, such as no app to handle it, is logged and not rethrown.
     */
    private fun openWebPage(url: String) {
        try {
            if (Engine.getInstance().networkService.isOnline()) {
                val webpage = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, webpage)
                startActivity(intent)
            } else {
                activity?.let {
                    showCustomToast(it, R.string.not_connected)
                }
            }
        } catch (e: Exception) {
            Log.i(TAG, "openWebPage error = " + e.message)
        }
    }

    /**
     * Offers two ways to send the log. Choice 0 shows the progress bar first; it stays visible
     * until the upload broadcast reaches logUpdateToAWSReceiver. The dialog is registered with
     * AlertDialogUtils as the current dialog.
     */
    private fun sendLog() {
        val aDialod = AlertDialogUtils.getAlertDialog(activity)
        aDialod.setCancelable(true)
        aDialod.setItems(arrayOf("send server log", "send email")) { dialog, which ->
            when (which) {
                0 -> {
                    logUploadProgressBar?.visibility = View.VISIBLE
                    sendLogViaAmazon()
                }
                1 -> {
                    sendLogViaEmail()
                }
            }
        }
        val dialog = aDialod.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        AlertDialogUtils.setCurrentDialog(dialog)
    }

    private fun sendLogViaAmazon() {
        // Runs off the main thread. Today's log is copied to a "tmp" file and that copy is sent.
        // If the copy fails the thread returns without sending, and a null message is also
        // skipped.
        Thread {
            try {
                ZangiFileUtils.copyFile(File(Log.getTodayLogName()), File(Log.getTodayLogName("tmp")))
            } catch (e: IOException) {
                Log.i(TAG, "IOException!!!!")
                return@Thread
            }
            val file = File(Log.getTodayLogName("tmp"))
            val message = ZangiMessagingService.generateAmazonLogMessage(file.absolutePath, file.name, "", false, "")
            if (message != null) {
                ZangiEngine.getInstance().messagingService.sendDocumentFile(message, null)
            }
        }.start()
    }

    private fun sendLogViaEmail() {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "text/html"
        val to = arrayOf(ProjectWrapper.getUrlByType(UrlConfigType.DEVELOPER_EMAIL.ordinal))
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to)
        // The subject combines a fixed prefix, the current time as Date text and the device model
        // string.
        val cal = Calendar.getInstance()
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ZANGI LOG_" + cal.time + " " + DeviceManager.getModelSDKString())
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("zangi log"))
        // the log file is attached as a file uri on old platforms, through the file provider otherwise
        var uri: Uri? = null;
        // When the activity is null on newer platforms, uri stays null and the email is sent with
        // no attachment.
        if (Build.VERSION.SDK_INT <= 23) {
            uri = Uri.parse("file://" + Log.getTodayLogName())
        } else if (activity != null) {
            uri = FileProvider.getUriForFile(getActivity()!!, "com.upcosystems.upco.provider", File(Log.getTodayLogName()))
        }
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(emailIntent)
    }

    private fun deleteLogs() {
        val aDialod = AlertDialogUtils.getAlertDialog(activity)
        aDialod.setCancelable(true)
        aDialod.setTitle("Remove Logs")
        // Deletion runs on a new background thread after Remove is pressed; Cancel only dismisses
        // the dialog.
        aDialod.setPositiveButton("Remove") { _, which ->
            Thread {
                Log.deleteAllLogsFile()
            }.start()
        }
        aDialod.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        val dialog = aDialod.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        AlertDialogUtils.setCurrentDialog(dialog)

    }

    /**
     * Passes true to turn decryption off; encryptionTurnOn passes false to turn it back on.
     */
    private fun encryptionTurnOff(){
        CryptManager.setTurnOffDecryption(true)
    }

    private fun encryptionTurnOn(){
        CryptManager.setTurnOffDecryption(false)
    }

    /**
     * Opens a chat with the user's own profile key. When the host is a BaseFragmentActivity it is
     * finished afterwards. Nothing happens when there is no profile.
     */
    private fun openPersonallMessage() {
        val zangiProfileService = Engine.getInstance().zangiProfileService
        val profile = zangiProfileService.getMyProfile()
        if (profile != null) {
            startConversation(profile.getKey())
            activity?.let {
                if (it is BaseFragmentActivity) {
                    it.finish()
                }
            }
        }
    }

    /**
     * Sets the name, then picks the avatar. A null profile or an empty image field shows the
     * default picture. A stored file is decoded and cropped to a circle, and a failed decode
     * leaves the old image. When the file is missing, a download is started for some states and
     * the image is left as is otherwise. The profile broadcast calls this again once the picture
     * arrives.
     */
    private fun setProfilePicture() {
        val profile = getZangiProfileService().getMyProfile()
        if (profile != null) {
            this.userName?.setText(ZangiProfileServiceImpl.setNameByProfile(profile, getString(R.string.your_name)))
            val path = Engine.getInstance().zangiProfileService.getProfileAvatarDir(owner_number)
            if (profile.getImg() != null && profile.getImg()!!.length != 0) {
                if (getZangiProfileService().isFileExist(owner_number, true)) {
                    val options = BitmapFactory.Options()
                    options.inTargetDensity = DisplayMetrics.DENSITY_MEDIUM
                    options.outHeight = avatarIcon?.layoutParams?.height ?: 0
                    options.outWidth = avatarIcon?.layoutParams?.width ?: 0
                    val bitmap = BitmapFactory.decodeFile(path, options)
                    if (bitmap != null) {
                        avatarIcon?.setImageBitmap(ZangiFileUtils.CircleBitmap(bitmap, 0))
                    }
                } else {
                    // the avatar is fetched only for profiles in these states
                    if (profile.getState() == 1 || profile.getState() == 5 || profile.getState() == 2) {
                        getZangiProfileService().downloadProfilesBucketFromAmazon(profile, owner_number, "avatar")
                    }
                }
            } else {
                avatarIcon?.setImageResource(R.drawable.ic_default_contact_avatar)
            }

        } else {
            avatarIcon?.setImageResource(R.drawable.ic_default_contact_avatar)
        }
    }

    /**
     * Replaced in onCreateView after the old one is unregistered, and unregistered again in
     * onDestroy.
     */
    private var profileBroadcastReceiver: BroadcastReceiver? = null
}
