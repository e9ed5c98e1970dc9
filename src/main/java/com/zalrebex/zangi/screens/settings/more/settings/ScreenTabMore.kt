/*
 * Builds the settings "More" tab: a header with the user's name, account label and avatar, above a
 * RecyclerView of menu entries whose presence depends on AppConstants feature flags. onCreateView
 * finds the header views, registers two broadcast receivers, builds the entry list with
 * buildMenuItems and hands it to MoreMenuAdapter, which reports clicks back to onMenuItemClick.
 * onMenuItemClick picks the action only by comparing the clicked title with the same strings used
 * to build the list, so the two methods must stay in step. onResume re-reads the stored
 * low-bandwidth and VoIP-blocking settings, refreshes the header and, in testing mode, updates the
 * server-host entry in place. Turning either of those two settings on through the toggle handlers
 * turns the other off.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.BuyCreditActivity
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.WhyZangiFragmentActivity
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.core.utils.ILogView
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NetUtils
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.UserInfoHelper
import com.zalrebex.zangi.core.utils.VirtualNetworkCallName
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.items.ScreenTabMoreItem
import com.zalrebex.zangi.managers.InviteManager
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.project.screens.settings.roaming.ScreenMyRoamings
import com.zalrebex.zangi.screens.settings.premium.PremiumActivity
import com.zalrebex.zangi.StickerMarketActivity
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.LogSender
import com.upcosystems.upco.R
import java.lang.ref.WeakReference

/**
 * This fragment is passed to MoreMenuAdapter.setActionListener in onCreateView, and entry clicks
 * come back to it through onMenuItemClick with the entry's title.
 */
class ScreenTabMore : BaseScreenFragment(), MoreActionListener {

    private var avatarView: ImageView? = null
    private var accountIdView: TextView? = null
    private var accountView: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var menuAdapter: MoreMenuAdapter? = null
    /**
     * Both receivers are created and registered in onCreateView and unregistered, then cleared, in
     * onDestroyView. They stay null when onCreateView found no activity.
     */
    private var profilePictureReceiver: BroadcastReceiver? = null
    private var logUploadReceiver: BroadcastReceiver? = null
    private var logUploadLayout: LinearLayout? = null
    /**
     * Activity captured in onCreateView. buildMenuItems and the open helpers read this field, so
     * before onCreateView they do nothing or return an empty list.
     */
    private var activity: Activity? = null
    /**
     * The last list returned by buildMenuItems, kept so onResume can edit the server-host entry in
     * place and notify the adapter for that row.
     */
    private var menuItems: ArrayList<MoreMenuItem>? = null

    private var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Fully qualified class name, used both as the screen name and as the log tag.
     */
    private val tag = ScreenTabMore::class.java.canonicalName

    /**
     * These are nullable Booleans, but the init blocks and onResume give them non-null values.
     * buildMenuItems and the toggle handlers unwrap them with !!, which would throw if one became
     * null.
     */
    private var lowBandwidthAvailable: Boolean? = false
    private var voipBypassAvailable: Boolean? = false
    /**
     * voipBlockingEnabled and lowBandwidthEnabled mirror the TURN_ON_VOIP_BLOCKING and
     * TURN_ON_LOW_BANDWIDTH_MODE settings. The two setters at the end of the class write both the
     * stored setting and the field.
     */
    private var voipBlockingEnabled: Boolean? = false
    private var lowBandwidthEnabled: Boolean? = false
    private var servicesAvailable: Boolean? = false

    // Weak reference to this screen, set once its view has been posted
    private var instanceRef: WeakReference<ScreenTabMore?> = WeakReference(null)

    /**
     * Init blocks and property initializers run in declaration order: this block, then userNumber,
     * then the second init block. That second block reads the stored toggle settings through the
     * conversation service during construction.
     */
    init {
        lowBandwidthAvailable = AppConstants.lowBandwidthModeEnabled
        voipBypassAvailable = false
        setScreenName(tag)
        setCurrentScreen(BaseScreenFragment.ScreenType.MORE_T)
    }

    /**
     * The user's own number, read once at construction. It locates the avatar file and is matched
     * against incoming profile-picture broadcasts.
     */
    private val userNumber: String? = PhoneUtils.getUsername("")

    /**
     * servicesAvailable copies AppConstants.voipBlockingEnabled, the same flag that adds the two
     * encryption entries in buildMenuItems.
     */
    init {
        lowBandwidthAvailable = AppConstants.lowBandwidthModeEnabled
        voipBypassAvailable = false
        voipBlockingEnabled = getConversationService().getBooleanSetting(AppConstants.TURN_ON_VOIP_BLOCKING, false)
        lowBandwidthEnabled = getConversationService().getBooleanSetting(AppConstants.TURN_ON_LOW_BANDWIDTH_MODE, false)
        servicesAvailable = AppConstants.voipBlockingEnabled
    }

    private fun openStickersTab() {
        activity?.let {
            val intent = Intent(it, StickerMarketActivity::class.java)
            it.startActivity(intent)
        }
    }

    /**
     * Stateless singleton listeners that keep no reference to the fragment, so a dialog that is
     * still open does not hold on to this screen.
     */
    private object RemoveLogsConfirmListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, which: Int) {
            // Logs are cleared on a new thread, so the click handler returns at once. Nothing
            // reports when clearing finishes.
            Thread(ClearLogsTask).start()
        }

        private object ClearLogsTask : Runnable {
            override fun run() {
                Logger.clearLogs()
            }
        }

    }
    private object DismissDialogListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, which: Int) {
            di?.dismiss()
        }
    }

    /**
     * Cancelable confirmation dialog: only the positive button clears logs, while Cancel, back or
     * a touch outside just closes it.
     */
    private fun showRemoveLogsDialog() {
        val builder = DialogUtils.createBuilder(activity)
        builder.setCancelable(true)
        builder.setTitle("Remove Logs")
        builder.setPositiveButton("Remove", RemoveLogsConfirmListener)
        builder.setNegativeButton("Cancel", DismissDialogListener)
        var dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        DialogUtils.styleDialog(dialog)
    }

    /**
     * Both methods switch a global flag in CryptManager. They are reached only from the literal
     * "Encryption turnOff" and "Encryption turnOn" entries.
     */
    private fun disableDecryption(){
        CryptManager.setTurnOffDecryption(true)
    }
    private fun enableDecryption(){
        CryptManager.setTurnOffDecryption(false)
    }

    /**
     * Opens a conversation with the user's own profile key, then finishes the host activity if it
     * is a BaseFragmentActivity. With no profile, nothing happens.
     */
    private fun openPersonalMessages() {
        val current = getProfileService().getMyProfile()
        current?.let {
            val ownNumber = current.getKey()
            startConversationWithNumber(ownNumber)
            activity?.let {
                if(it is BaseFragmentActivity) {
                    it.finish()
                }
            }
        }
    }


    private fun openWebPage(url: String) {
        try {
            // The page opens only when the network is connected; otherwise a "not
            // connected" toast is shown. Any exception, such as no app handling ACTION_VIEW, is
            // logged and swallowed.
            if (SystemServiceManager.isNetworkConnected) {
                var webpage = Uri.parse(url)

                startActivity(Intent(Intent.ACTION_VIEW, webpage))
            } else {
                activity?.let {
                    BaseScreenFragment.showCustomToastRes(it, R.string.not_connected)
                }
            }
        } catch (e: Exception) {
            Logger.error(tag, "openWebPage error = " + e.message)
        }
    }

    /**
     * Without a network connection, only a "not connected" toast is shown.
     */
    private fun openStickersStore() {
        if (SystemServiceManager.isNetworkConnected) {
            val myPreferences = Engine.getInstance().getConfigurationService()
            // A completed-share flag for stickers is reset to false each time the store is opened
            // this way.
            val completeShare = myPreferences.getBoolean(AppConstants.facebookShareCompleteForStickerKey, false)
            if (completeShare) {
                myPreferences.putBoolean(AppConstants.facebookShareCompleteForStickerKey, false, true)
            }

            val confirmListener: PermissionUtils.ConfirmListener =
                object : PermissionUtils.ConfirmListener {
                    override fun onResult(permissions: java.util.ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                        if (granted) {
                            openStickersTab()
                        }
                    }
                }

            // If checkPermissions returns true, the tab opens at once. Otherwise the listener
            // above opens it later, when its result reports granted. 1007 is the request code
            // passed with the check.
            if (PermissionUtils.checkPermissions(getActivity(), 1007, true, confirmListener)) {
                openStickersTab()
            }

        } else {
            showToastRes(R.string.not_connected)
        }
    }

    /**
     * With beta features on, a dedicated activity opens. Otherwise the application link string is
     * opened through openWebPage, which also handles the offline case.
     */
    private fun openWhyZangi() {
        if (AppConstants.betaFeaturesEnabled) {
            activity?.let {
                startActivity(Intent(it, WhyZangiFragmentActivity::class.java))
            }
        } else {
            val url = getString(R.string.application_link)
            openWebPage(url)
        }
    }

    /**
     * Fills the header from the own profile: first the name, through setNameByProfile with a
     * fallback string, then the avatar. With no profile or an empty img, the default drawable is
     * shown. If the cached file exists, it is decoded and rounded. If the file is missing, an
     * upload is requested for profile states 1, 2 or 5, and the view keeps its current image.
     */
    private fun refreshProfileView() {
        val profileService = getProfileService()
        val currentProfile = profileService.getMyProfile()
        if (currentProfile != null) {
            accountIdView?.text = ZangiProfileServiceImpl.setNameByProfile(currentProfile, getString(R.string.your_name))

            // The path is computed before the early returns because both the decode and the upload
            // use it.
            val path = profileService.getProfileAvatarDir(userNumber)

            if (currentProfile.img == null || currentProfile.img!!.isEmpty()) {
                avatarView?.setImageResource(R.drawable.ic_default_contact_avatar)
                return
            }

            // If decoding returns null, the method still returns without touching the view, so the
            // previous avatar or placeholder stays.
            if (getProfileService().isFileExist(userNumber, true)) {
                val options = BitmapFactory.Options()
                options.inTargetDensity = 160
                options.outHeight = avatarView?.layoutParams?.height ?: 0
                options.outWidth = avatarView?.layoutParams?.width ?: 0
                val profileBitmap: Bitmap? = BitmapFactory.decodeFile(path, options)
                if (profileBitmap != null) {
                    avatarView?.setImageBitmap(ScreenUtils.roundBitmap(profileBitmap))
                    return
                }
                return
            }
            // For any other state with no cached file, nothing is done here.
            if (currentProfile.state == 1 || currentProfile.state == 5 || currentProfile.state == 2) {
                getProfileService().uploadProfileImage(currentProfile, path, userNumber, "avatar")
            }
        } else {
            avatarView?.setImageResource(R.drawable.ic_default_contact_avatar)
        }
    }

    /**
     * Builds the entries in display order from feature flags and also stores the list in
     * menuItems. With no activity, the result is empty. Otherwise it always holds the invite entry
     * first, the five settings entries, and exactly one of the two info entries, so at least
     * seven. Titles double as action keys in onMenuItemClick. A title equal to the string of an
     * earlier branch there would run that branch instead.
     */
    fun buildMenuItems(): ArrayList<MoreMenuItem> {
        val items = ArrayList<MoreMenuItem>()
        menuItems = items
        this.activity?.let { activity ->
               items.add(
                        MoreMenuItem(
                                activity.resources.getString(R.string.title_invite_to_zangi),
                                "",
                                R.drawable.menu_invite_friends,
                                View.GONE,
                                0
                        )
                )
            if (AppConstants.webDeskEnabled) {
                items.add(
                        MoreMenuItem(
                                activity.resources.getString(R.string.web_desk_text),
                                "",
                                R.drawable.menu_desktop,
                                View.GONE,
                                0
                        )
                )
            }
            // Uses the value copied from AppConstants.lowBandwidthModeEnabled at construction, not
            // a fresh read of the constant.
            if (lowBandwidthAvailable!!) {
                // Entries with a subtitle pass 0, the value of View.VISIBLE, as the fourth
                // argument, where the others pass View.GONE.
                items.add(MoreMenuItem(activity.resources.getString(R.string.low_bandwidch_mode_title), activity.resources.getString(R.string.low_bandwidch_mode_text), R.drawable.menu_low_data_usage, 0, 0))
            }
            if (AppConstants.multiAccountEnabled) {
                items.add(MoreMenuItem(activity.resources.getString(R.string.title_balance_more), "", R.drawable.menu_balance, View.GONE, 0))
            }
            if (AppConstants.backgroundSyncEnabled) {
                items.add(MoreMenuItem(activity.resources.getString(R.string.personal_messages), "", R.drawable.menu_personal, View.GONE, 0))
            }
            if (voipBypassAvailable!!) {
                items.add(MoreMenuItem(activity.resources.getString(R.string.bypass_voip_blocking_title), activity.resources.getString(R.string.bypass_voip_blocking_text), R.drawable.voip_icon, 0, 0))
            }
            if(AppConstants.soundEnabled){
                items.add(MoreMenuItem(activity.resources.getString(R.string.stickers_store_text), "", R.drawable.menu_stickers, View.GONE, 0))
            }
            items.add(MoreMenuItem(activity.resources.getString(R.string.chat_settings), "", R.drawable.menu_chats, View.GONE, 0))
            items.add(MoreMenuItem(activity.resources.getString(R.string.privacy_settings), "", R.drawable.menu_privacy, View.GONE, 0))
            items.add(MoreMenuItem(activity.resources.getString(R.string.notification_settings), "", R.drawable.menu_notifications, View.GONE, 0))
            items.add(MoreMenuItem(activity.resources.getString(R.string.data_storage), "", R.drawable.menu_data_storage, View.GONE, 0))
            items.add(MoreMenuItem(activity.resources.getString(R.string.font_scale_size_alert_title), "", R.drawable.menu_text_size, View.GONE, 0))

            if (AppConstants.stickerSuggestionsEnabled) {
                items.add(MoreMenuItem(activity.resources.getString(R.string.zangi_language), "", R.drawable.menu_languages, View.GONE, 0))
            }
                if (AppConstants.ledEnabled) {
                items.add(MoreMenuItem(activity.resources.getString(R.string.my_free_Roamings), "", R.drawable.menu_call_forwarding, View.GONE, 0))
            }
            // Both encryption titles are plain literals, matched by the literal branches near the
            // end of onMenuItemClick.
            if (AppConstants.voipBlockingEnabled){
                items.add(MoreMenuItem("Encryption turnOff", activity.resources.getString(R.string.servics_desc), R.drawable.ic_settings_services, 0, 0))
                items.add(MoreMenuItem("Encryption turnOn", activity.resources.getString(R.string.servics_desc), R.drawable.ic_settings_services, 0, 0))
            }
             if (AppConstants.betaFeaturesEnabled) {
                items.add(MoreMenuItem(activity.resources.getString(R.string.why_zangi_title), "", R.drawable.menu_why, View.GONE, 0))
            } else {
                items.add(MoreMenuItem(activity.resources.getString(R.string.about_zangi), "", R.drawable.menu_why, View.GONE, 0))
            }
            if(AppConstants.groupNotificationsEnabled) {
                items.add(MoreMenuItem(activity.resources.getString(R.string.faq_title), "", R.drawable.menu_faq, View.GONE, 0))
            }
            if(AppConstants.locationSharingEnabled) {
                items.add(MoreMenuItem(activity.resources.getString(R.string.how_to_use_zangi_text), "", R.drawable.ic_how_to_use_in_settings_info_icon, View.GONE, 0))
            }
            // Testing mode appends five entries at the very end. onResume finds the server-host
            // entry by its position, fourth from the end, so entries added after it or reordered
            // here would break that lookup.
            if (AppConstants.isTestingMode) {
                items.add(MoreMenuItem("Functionality Switcher", "", R.drawable.default_contact_avatar, View.GONE, 0))
                // The title is the stored server-host preference, defaulting to the SERVER URL
                // from ZangiWrapper. onMenuItemClick matches it by recomputing the same value.
                items.add(MoreMenuItem(getPreferences().getStringPrefDefault("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(UrlConfigType.SERVER.ordinal)), "", R.drawable.default_contact_avatar, View.GONE, 0))
                items.add(MoreMenuItem("send_logs", "", R.drawable.default_contact_avatar, View.GONE, 0))
                items.add(MoreMenuItem("remove_logs", "", R.drawable.default_contact_avatar, View.GONE, 0))
                items.add(MoreMenuItem("Debug Version", "Version Name    1.4.4 (204)", R.drawable.default_contact_avatar, 0, 0))
            }

        }

        return items
    }

    fun getLowBandwidthEnabled(): Boolean? {
        return lowBandwidthEnabled
    }

    fun getVoipBlockingEnabled(): Boolean? {
        return voipBlockingEnabled
    }

    /**
     * Returns null when the fragment has no activity. In that case no views, receivers or adapter
     * are set up, but the LiveData observer is still attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity = getActivity()
        var moreItem: ScreenTabMoreItem? = null
        if (activity != null) {
            moreItem = ScreenTabMoreItem(activity!!)

            avatarView = moreItem.userAvatarImageView
            setHasOptionsMenu(true)

            accountView = moreItem.findViewById<View>(R.id.account) as TextView

            logUploadLayout = moreItem.findViewById<View>(R.id.log_upload_progress) as LinearLayout

            val myAccount = moreItem.findViewById<View>(R.id.my_accaunt) as RelativeLayout
            accountIdView = moreItem.findViewById<View>(R.id.account_id) as TextView

            // The header is filled before the receivers exist, so the first image comes from the
            // cached file or the default drawable.
            refreshProfileView()

            myAccount.setOnClickListener(OpenMyAccountListener)

            // Hides the upload progress row and shows a confirmation message whenever the
            // log-upload broadcast arrives.
            logUploadReceiver = object: BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    logUploadLayout?.visibility = View.GONE
                    DialogUtils.showMessage(activity, "log uploaded successfully to amazon", true)
                }
            }

            // Refreshes only for broadcasts about the user's own number and only when a picture
            // URI extra is present. The number extra is compared with userNumber converted to
            // E.164 without the plus sign, using the default zip code.
            profilePictureReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val userId = intent.getStringExtra("com.upcosystems.upco.PROFILE_PICTURE_USER_NUMBER")
                    if (userId != null && userId == PhoneUtils.toE164WithoutPlus(userNumber, PhoneUtils.getDefaultZipCode(), false)) {
                        if (intent.hasExtra("com.upcosystems.upco.PROFILE_PICTURE_URI")) {
                            refreshProfileView()
                        }
                    }
                }
            }

            // Registered here and unregistered in onDestroyView.
            activity!!.registerReceiver(profilePictureReceiver, IntentFilter("com.upcosystems.upco.PROFILE_PICTURE_INTENT"))
            activity?.registerReceiver(logUploadReceiver,IntentFilter("log_upload_intent_filter"))
            recyclerView = moreItem.screenRecycler

            // buildMenuItems needs the activity field set above. Its result is also kept in
            // menuItems for onResume.
            menuAdapter = MoreMenuAdapter(activity!!, buildMenuItems())
            recyclerView?.adapter = menuAdapter
            menuAdapter!!.setActionListener(this)
            moreItem.post {
                setInstanceRef(this)
            }
        }

        // Observed with the fragment as lifecycle owner, so updates arrive only while it is at
        // least started, and the observer is removed when it is destroyed.
        VirtualNetworkCallName.getNetworkLiveData().observe( this , object: Observer<VirtualNetwork?> {
            override fun onChanged(t: VirtualNetwork?) {
                onVirtualNetworkChanged(t)
            }
        })

        return moreItem
    }

    private fun onVirtualNetworkChanged(t: VirtualNetwork?) {
    }

    /**
     * Receivers are unregistered only while the fragment is still attached to an activity. The
     * fields are nulled in either case.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        getActivity()?.let {
            profilePictureReceiver?.let { r -> it.unregisterReceiver(r) }
            logUploadReceiver?.let { r -> it.unregisterReceiver(r) }
        }
        profilePictureReceiver = null
        logUploadReceiver = null
    }

    override fun onDestroy() {
        super.onDestroy()
        setInstanceRef(null)
        super.onDestroyView()
        getActivity()?.let {
            profilePictureReceiver?.let { r -> it.unregisterReceiver(r) }
            logUploadReceiver?.let { r -> it.unregisterReceiver(r) }
        }
    }

    /**
     * Runs on every return to the tab, so changes made on other screens to the toggles, profile,
     * account or server host show up here.
     */
    override fun onResume() {
        super.onResume()
        refreshProfileView()

        voipBlockingEnabled = getConversationService().getBooleanSetting(AppConstants.TURN_ON_VOIP_BLOCKING, false)
        lowBandwidthEnabled = getConversationService().getBooleanSetting(AppConstants.TURN_ON_LOW_BANDWIDTH_MODE, false)

        // Shows the email only when one is stored and AppConstants.contactPermissionGranted is
        // set. Otherwise it shows the string form of the username.
        accountView?.text = if(UserInfoHelper.hasUserEmail() && AppConstants.contactPermissionGranted) UserInfoHelper.getUserEmail() else UserInfoHelper.getUsername().toString()
        if(AppConstants.isTestingMode) {
            accountView?.setOnLongClickListener {
                DialogUtils.showMessage(activity, UserInfoHelper.getUsername(),true)
                true
            }
        }

        // For a 20-entry list, the five testing entries sit at indexes 15 to 19, so the host entry
        // is index 16 (20 - 4). Only that row is rebound, and only when the stored host has
        // changed.
        if(AppConstants.isTestingMode) {
            val list = menuItems
            if (list != null) {
                // In testing mode the server host entry is the fourth item from the end
                if (list.get(list.size - 4).title != getPreferences().getStringPrefDefault("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(UrlConfigType.SERVER.ordinal))) {
                    list.get(list.size - 4).title = getPreferences().getStringPrefDefault("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(UrlConfigType.SERVER.ordinal))
                    menuAdapter?.notifyItemChanged(list.size - 4)
                }
            }
        }

        // Passes the current network value on each resume, null included, in addition to the
        // observer's own callbacks.
        VirtualNetworkCallName.getNetworkLiveData().value.let {
            if(it == null) onVirtualNetworkChanged(null) else onVirtualNetworkChanged(it)
        }
    }

    override fun onStop() {
        super.onStop()
        // Re-enables sharing on the host activity whenever the tab stops.
        getActivity()?.let {
            BaseScreenFragment.enableShareActivity(it)
        }
    }

    /**
     * Singleton click listener for the account header. It opens ScreenMyAccount through the call
     * controller and keeps no reference to this fragment.
     */
    private object OpenMyAccountListener : View.OnClickListener {
        override fun onClick(view: View) {
            BaseScreenFragment.getCallController().openScreen(ScreenMyAccount::class.java)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Branches are compared with finalMessage in order, and the first equal one runs. A null
     * message, or a title that matches no branch, does nothing. Resource titles come from the
     * activity when present, else from the application context, so they are the same strings
     * buildMenuItems used.
     */
    override fun onMenuItemClick(finalMessage: String?, item: ScreenTabItem?) {
        finalMessage?.let {
            val r = this.activity?.resources ?: MainApplication.getAppContext().resources
            val ctx = this.activity ?: MainApplication.getMainContext()
            when (finalMessage) {
                r.getString(R.string.personal_messages) -> {
                    openPersonalMessages()
                }
                r.getString(R.string.why_zangi_title) -> {
                    openWhyZangi()
                }
                r.getString(R.string.about_zangi) -> {
                    openWhyZangi()
                }
                r.getString(R.string.low_bandwidch_mode_title) -> {
                    getCallController().openScreen(LowBandwidthScreen::class.java)
                }
                r.getString(R.string.bypass_voip_blocking_title) -> {
                    // The currently stored value is passed to the toggle handler.
                    onVoipBlockingToggled(getVoipBlockingEnabled())
                }
                r.getString(R.string.stickers_store_text) -> {
                    openStickersStore()
                }
                r.getString(R.string.web_desk_text) -> {
                    getCallController().openScreen(WebDeskScreen::class.java)
                }
                r.getString(R.string.title_balance_more) -> {
                    val myIntent = Intent(ctx, BuyCreditActivity::class.java)
                    startActivity(myIntent)
                }
                r.getString(R.string.title_invite_to_zangi) -> {
                    // A menu row is not a contact row, so no row is passed.
                    InviteManager.sendInviteForContact(null, null, false, this, null)
                }
                r.getString(R.string.premium) -> {
                    startActivity(Intent(ctx, PremiumActivity::class.java))
                }
                r.getString(R.string.faq_title) -> {
                    openWebPage(getString(R.string.application_link) + "/faq")
                }
                r.getString(R.string.my_free_Roamings) -> {
                    getCallController().openScreen(ScreenMyRoamings::class.java, Intent(MainApplication.getAppContext(), BaseFragmentActivity::class.java), activity, true)
                }
                r.getString(R.string.chat_settings) -> {
                    getCallController().openScreen(ChatSettingsScreen::class.java)
                }
                r.getString(R.string.privacy_settings) -> {
                    getCallController().openScreen(PrivacySettingsScreen::class.java)
                }
                r.getString(R.string.notification_settings) -> {
                    getCallController().openScreen(NotificationSettingsScreen::class.java)
                }
                r.getString(R.string.data_storage) -> {
                    startActivity(Intent(ctx, DataStorageActivity::class.java))
                }
                r.getString(R.string.font_scale_size_alert_title) -> {
                    showFontScaleDialog()
                }
                r.getString(R.string.zangi_language) -> {
                    getCallController().openScreen(LanguageScreen::class.java)
                }
                r.getString(R.string.virtual_network) -> {
                    getCallController().openScreen(VirtualNetworkScreen::class.java)
                }
                r.getString(R.string.servics) -> {
                    getCallController().openScreen(JoinedServicesFragment::class.java)
                }
                "Functionality Switcher" -> {
                    getCallController().openScreen(FunctionalitySwitchFragment::class.java)
                }
                // This branch recomputes the host preference on each click, so it matches the
                // entry title that onResume keeps in sync.
                getPreferences().getStringPrefDefault("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(UrlConfigType.SERVER.ordinal)) -> {
                    getCallController().openScreen(ServerListFragment::class.java)
                }
                "send_logs" -> {
                    // Requires an attached fragment and an item that implements ILogView. The !!
                    // and the cast throw otherwise.
                    LogSender.showLogOptions(this.context!!, item as ILogView)
                }
                "remove_logs" -> {
                    showRemoveLogsDialog()
                }
                "Encryption turnOff" -> {
                    disableDecryption()
                }
                "Encryption turnOn" -> {
                    enableDecryption()
                }
            }
        }
    }

    /**
     * Stores the value and reports the current network type to ZangiWrapper. When turning on, it
     * also turns VoIP blocking off if that was on. enabled must be non-null.
     */
    private fun onLowBandwidthToggled(enabled: Boolean?) {
        setLowBandwidthEnabled(enabled)

        ZangiWrapper.onNetChange(NetUtils.getNetworkType().code)

        if (enabled!!) {
            if (getVoipBlockingEnabled()!!) {
                onVoipBlockingToggled(false)
            }
        }
    }

    /**
     * Counterpart of onLowBandwidthToggled: turning blocking on turns low bandwidth off. The
     * recursion stops after one step because the nested call passes false. For example, blocking
     * true with low bandwidth true sets low bandwidth to false, and that call skips its own check.
     */
    private fun onVoipBlockingToggled(enabled: Boolean?) {
        setVoipBlockingEnabled(enabled)
        if (enabled!!) {
            if (getLowBandwidthEnabled()!!) {
                onLowBandwidthToggled(false)
            }
        }
    }

    /**
     * Persists the string form of the value, "true" or "false", then updates the field the getter
     * returns. setLowBandwidthEnabled does the same for its own setting.
     */
    fun setVoipBlockingEnabled(enabled: Boolean?) {
        getConversationService().putSetting(AppConstants.TURN_ON_VOIP_BLOCKING, enabled.toString())
        this.voipBlockingEnabled = enabled
    }

    fun setLowBandwidthEnabled(enabled: Boolean?) {
        getConversationService().putSetting(AppConstants.TURN_ON_LOW_BANDWIDTH_MODE, enabled.toString())
        this.lowBandwidthEnabled = enabled
    }

    /**
     * Synchronized on this fragment. A null argument is ignored, so the reference only ever
     * changes to a non-null screen.
     */
    @Synchronized
    fun setInstanceRef(item: ScreenTabMore?) {
        if (item != null) {
            instanceRef = WeakReference(item)
        }
    }

}
