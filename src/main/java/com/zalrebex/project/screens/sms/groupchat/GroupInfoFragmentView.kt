package com.zalrebex.project.screens.sms.groupchat

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Pair
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.project.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.project.adapter.BottomSheetAdapter
import com.zalrebex.zangi.adapter.MuteListAdapter
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.managers.GroupCommand
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.managers.RoomModel
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.mute.MuteSetting as Mute
import com.zalrebex.zangi.core.mute.MuteSetting.MuteType
import com.zalrebex.zangi.core.model.recent.RecentEntry as ZangiRecent
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.notification.BadgeManager
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.dp
import com.zalrebex.project.getDp
import com.zalrebex.project.hidden
import com.zalrebex.project.interfaces.BottomSheetClickListener
import com.zalrebex.project.isHide
import com.zalrebex.zangi.items.MuteItem as MuteListItem
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.zangi.managers.NotificationSettings as NotificationManager
import com.zalrebex.project.managers.OrientationManager
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.zangi.screens.BaseScreenFragment as BaseScreen
import com.zalrebex.zangi.screens.ChatScreenManager as ConversationManager
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.contacts.BottomSheetMenu
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.groupcall.GroupMembersFragment
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader as ContactAvatarAndInitialLoder
import com.zalrebex.project.screens.utils.InitialsAvatarBitmap
import com.zalrebex.project.screens.utils.NameTextView
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SimpleTextView
import com.zalrebex.zangi.utils.ChatMemberComparator as SortedChatMembersArray
import com.zalrebex.project.utils.UIUtils
import com.zalrebex.zangi.core.mute.MuteManager
import com.zalrebex.zangi.core.api.MuteService
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.core.utils.AppConstants
import java.io.File
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref

/**
 * Implements RoomModel so that, once onCreateView has called RoomManager.addModel(this), room
 * callbacks such as requestResponce reach this screen. onDestroyView removes it again, and
 * RoomManager.models.size counts it in back() and in the menu callbacks.
 */
class GroupInfoFragmentView : BaseScreen(), RoomModel {
    /**
     * Used as the screen name, as the log tag and as the tag under which the leave-group bottom
     * sheet is shown.
     */
    val TAG: String = GroupInfoFragmentView::class.java.canonicalName

    companion object {
        private const val LEAVE_AND_KEEP_HISTORY = 0
        private const val LEAVE_AND_DELETE = 1
        /**
         * Held weakly, so this shared reference does not keep the screen alive once nothing else
         * refers to it.
         *
         * Held weakly so this static field does not keep a closed screen in memory.
         *
         * A weak reference, so this holder never keeps a destroyed fragment in memory.
         */
        var sInstance: WeakReference<GroupInfoFragmentView>? = null

        /**
         * Each read yields the MuteManager object, typed as MuteService.
         */
        internal val zangiMuteService: MuteService get() = MuteManager
    }

    /**
     * Contact numbers matched to the member rows. buildMembersLayout clears it, then each
     * createNewContactRow call adds either the matching numbers of a known contact or one stored
     * or newly made number.
     */
    private val actualContactList = ArrayList<ContactNumber>()

    /**
     * Filled by checkNotificationIsOn with the string resource for the default preview state,
     * which is shown when the conversation has no stored preview setting of its own.
     */
    var defaultTextId: Int? = null

    /**
     * A character class of whitespace and ASCII punctuation. loadContactInitialsBitmap matches the
     * first character of a name against it to decide whether the initials tile gets letters or a
     * blank.
     */
    private val regexWOAlphabet = "[\\s`!@#\$%^&*()_+\\-=\\[\\]{};':\"\\\\|,.<>/?~]"
    /**
     * The init block below replaces this with a flagless compile of the same expression; since the
     * class holds no letters, the case flags would not change what matches anyway.
     */
    private var patternsForNumbers = Pattern.compile(regexWOAlphabet, Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)

    /**
     * Read from the fragment's resources on first use, so it needs an attached fragment. Member
     * rows take their direction from OrientationManager.isRtl instead, while createContactStatus
     * and the header animation use this value.
     */
    private val isRTL by lazy { resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL }

    // The contact image is as tall as the screen is wide.
    internal val CONTACT_IMAGE_HEIGHT: Int by lazy {
        val metrics = DisplayMetrics()
        // Needs an attached activity; the first read happens in onCreateView when the header
        // image's layout params are built.
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        metrics.widthPixels
    }

    /**
     * Size of the initial app bar offset, posted in onCreateView as a negative offset so the
     * header opens with CONTACT_IMAGE_PREVIEW_HEIGHT of the image showing. For example, a 1080 px
     * wide screen with getDp(227) = 681 gives 1080 − 681 = 399.
     */
    internal val COLLAPSING_TOOLAR_OFFSET_END: Int by lazy {
        CONTACT_IMAGE_HEIGHT - CONTACT_IMAGE_PREVIEW_HEIGHT
    }

    /**
     * The header height left once the toolbar is subtracted, and on Lollipop and later the status
     * bar above it too. With a 1080 px image, a 168 px toolbar and a 72 px status bar this is 840;
     * onCreateAnimator animates across its difference from the END value, 840 − 399 = 441.
     */
    internal val COLLAPSING_TOOLAR_OFFSET_START: Int by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT - STATUS_BAR_HEIGHT).toInt()
        } else {
            (CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT).toInt()
        }
    }

    /**
     * The four TEXT_VIEW values are snapshots of the group name's size and position, taken the
     * first time the offset listener enters the collapse band. Later changes to the name text or
     * layout are not picked up; the listener always computes from these first values.
     */
    private val TEXT_VIEW_HEIGHT: Float by lazy {
        groupName.height.toFloat()
    }
    private val TEXT_VIEW_WIDTH: Float by lazy {
        groupName.width.toFloat()
    }
    private val TEXT_VIEW_X: Float by lazy {
        groupName.x
    }
    private val TEXT_VIEW_Y: Float by lazy {
        groupName.y
    }
    /**
     * Captured on the first offset callback, since that callback reads it every time; it is the
     * base to which the downward shift translatedValueYric is added.
     */
    private val NAME_STATUS_LAYOUT_Y: Float by lazy {
        nameStatusLayout.y
    }

    private val CONTACT_STATUS_WIDTH: Int by lazy {
        membersSizeTextView.width
    }

    /**
     * Width of each button in the top row: a quarter of the image width less 32dp, capped at
     * 100dp. With 1080 px, getDp(32) = 96 and getDp(100) = 300, (1080 − 96) / 4 = 246 is used.
     * With 1600 px, getDp(32) = 64 and getDp(100) = 200, 384 exceeds the cap and 200 is used.
     */
    private val COLL_BOTTOM_LENGTH: Int by lazy {
        if ((CONTACT_IMAGE_HEIGHT - com.zalrebex.project.getDp(32)) / 4 > com.zalrebex.project.getDp(100)) com.zalrebex.project.getDp(100) else (CONTACT_IMAGE_HEIGHT - com.zalrebex.project.getDp(32)) / 4
    }
    // Height of the system status bar, 0 when the platform does not define it
    private val STATUS_BAR_HEIGHT by lazy {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Pixel margins for the name block: it sits TEXTS_START_MARGIN from the side while expanded
     * and is slid to TEXTS_END_MARGIN as the header collapses.
     */
    private val TEXTS_START_MARGIN: Int = com.zalrebex.project.getDp(30)
    private val TEXTS_END_MARGIN: Int = com.zalrebex.project.getDp(56)

    /**
     * The name is drawn at TEXT_SIZE_START and afterwards only scaled, never resized, so fully
     * collapsed it appears at TEXT_SIZE_END, a scale of 17/24 ≈ 0.708.
     */
    private val TEXT_SIZE_START = 24f
    private val TEXT_SIZE_END = 17f
    private val TEXT_SIZE_STATUS = 13

    /**
     * getDimension returns pixels, which is why each setTextSize call using these three values
     * passes COMPLEX_UNIT_PX.
     */
    private val TEXT_SIZE_FUNCTIONAL_BUTTON: Float by lazy {
        resources.getDimension(com.zalrebex.project.R.dimen.contact_info_functional_button_text_size)
    }

    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY: Float by lazy {
        resources.getDimension(com.zalrebex.project.R.dimen.contact_info_functional_button_property_text_size)
    }

    private val TEXT_SIZE_CALL_BUTTON: Float by lazy {
        resources.getDimension(com.zalrebex.project.R.dimen.contact_info_call_button_text_size)
    }
    /**
     * Pixel size of the generated initials tile in loadContactInitialsBitmap.
     */
    private val CONTACT_TILE_AVATAR_SIZE by lazy { resources.getDimensionPixelOffset(R.dimen.contact_tile_avatar_size) }
    private val NUMBER_LIST_ITEM_HEIGHT by lazy { resources.getDimensionPixelOffset(R.dimen.contact_info_number_list_item_height) }

    private val TOOLBAR_HEIGHT: Float by lazy {
        UIUtils.getToolbarHeight(context).toFloat()
    }

    /**
     * On Lollipop and later, onCreateView pushes the toolbar down by the status bar height, so the
     * fully collapsed header is toolbar plus status bar tall; the offset listener uses this as the
     * height at which t reaches 0.
     */
    private val TOOLBAR_HEIGHT_FULL_SIZE: Float by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) TOOLBAR_HEIGHT + STATUS_BAR_HEIGHT else TOOLBAR_HEIGHT
    }

    /**
     * Visible header height when the screen opens, and the height below which the offset listener
     * starts shrinking the name and fading the image.
     */
    private val CONTACT_IMAGE_PREVIEW_HEIGHT = com.zalrebex.project.getDp(227)

    /**
     * The name block's bottom margin while expanded and its bottom padding when collapsed; their
     * difference is how far the block moves down at full collapse. For example, with getDp(18) =
     * 54 and a padding of 28, the block moves 26 px.
     */
    private val TEXTS_START_MARGIN_BOTTOM = com.zalrebex.project.getDp(18)
    private val TEXTS_END_PADDING_BOTTOM = com.zalrebex.project.getDp(9.5f).toFloat()

    /**
     * The three menu items are null until onCreateOptionsMenu creates them and are re-read in
     * onPrepareOptionsMenu. Every use is null-safe, so visibility changes made before the menu
     * exists are dropped, and onCreateOptionsMenu re-applies the kicked and onlyMember rules
     * itself.
     */
    private var confirmItem: MenuItem? = null
    private var editItem: MenuItem? = null
    private var leaveItem: MenuItem? = null

    private val CONFIRM_ITEM = 0
    private val EDIT_CONTACT_ITEM = 1
    private val LEAVE_GROUP_ITEM = 2

    /**
     * The ROOM_SETTING ids equal the plain ids, so each when branch in onOptionsItemSelected lists
     * the same values twice and matches exactly as it would with the plain ids alone.
     */
    private val ROOM_SETTING_CONFIRM_ITEM = CONFIRM_ITEM
    private val ROOM_SETTING_EDIT_CONTACT_ITEM = EDIT_CONTACT_ITEM
    private val ROOM_SETTING_LEAVE_GROUP_ITEM = LEAVE_GROUP_ITEM
    /**
     * Durations in ms: the enter animator in onCreateAnimator uses 230, closeFragmentWithAnimator
     * uses 250.
     */
    private val ANIM_DURETION = 230L
    private val ANIM_DURETION_END = 250L
    private var isViewCreated = false

    /**
     * The current group's members, sorted by buildMembersLayout; member i is shown in row i + 1 of
     * groupContactsLayout. It is also handed to the add-member screen through
     * ScreenTabContacts.actualMembers, and it keeps its last value when a group has no member
     * list.
     */
    private var actualMembers: List<ChatMember>? = null
    /**
     * The host activity, cast in onCreateView; used to install the toolbar as the support action
     * bar.
     */
    private var appCompatActivity: AppCompatActivity? = null
    private lateinit var coordinatorLayout: CoordinatorLayout
    internal lateinit var appBarLayout: AppBarLayout
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var toolbarLayout: Toolbar
    private lateinit var parentLayoutR: RelativeLayout
    /**
     * Member list container: child 0 is the add-member row, followed by one row per member in
     * actualMembers order.
     */
    private var groupContactsLayout: LinearLayout? = null
    private lateinit var parentLayoutV: LinearLayout
    private lateinit var membersSizeTextView: SimpleTextView
    internal lateinit var nestedScrollView: NestedScrollView

    private lateinit var contactImage: ImageView
    private var avatarInitialLoader: ContactAvatarAndInitialLoder? = null
    private lateinit var groupName: SimpleTextView
    private lateinit var nameStatusLayout: LinearLayout
    private lateinit var nameStatusLayoutParams: CollapsingToolbarLayout.LayoutParams

    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    private lateinit var notificationDivider: View
    private lateinit var notificationPreviewDivider: View

    private lateinit var groupSettingsDivider: View
    private lateinit var sharedMediaDivider: View
    private lateinit var chatBackgroundDivider: View
    private lateinit var notificationLayout: LinearLayout

    internal lateinit var notificationPreviewLayout: LinearLayout
    private lateinit var groupSettingsLayout: LinearLayout
    private lateinit var sharedMediaLayout: LinearLayout
    private lateinit var chatBackgroundLayout: LinearLayout

    /**
     * The add-member button in the top row, next to the chat button. checkAddMemberVisability only
     * enables or disables it, and onCreateView disables it for a deleted group.
     */
    private var addMemeberLayout: Button? = null
    /**
     * The add-member row at the top of the member list. Its visibility also gates removal:
     * userKickDialog returns at once while this row is GONE.
     */
    private var addMemberLinearlayout: LinearLayout? = null

    private var chatButtonLayout: Button? = null
    private var videoCallButtonLayout: Button? = null
    private var callButtonLayout: Button? = null
    /**
     * Horizontal row holding the chat and add-member buttons, centred above the action rows.
     */
    private var buttonsLayoutH: LinearLayout? = null

    /**
     * Set only in the non-all-admin branch of setGroupSettingsVisisblity, to true when the user's
     * role there is MEMBER; otherwise it keeps its last value. onCreateOptionsMenu and
     * setGroupSettingsVisisblity read it to hide the edit and confirm items.
     */
    private var onlyMember: Boolean = false
    private var newGroupMode: Boolean = false

    /**
     * Time of the last accepted member-row tap, used for the one-second debounce in
     * listItemClickHandler.
     */
    private var lastClickTime = 0L
    /**
     * Null until the header first scrolls into the collapse band. From then on, the offset
     * listener sets the name's x on every callback and resets it to TEXT_VIEW_X whenever the
     * header is above the band.
     */
    private var positionX: Float? = null

    private var outgoingCallsList: ArrayList<ZangiRecent>? = null
    /**
     * One receiver registered under four filters in onCreateView; the single unregisterReceiver
     * call in onDestroyView removes all four registrations.
     */
    private var groupReceiver: BroadcastReceiver? = null
    /**
     * Never reset, so closeFragmentWithAnimator runs its animation at most once per instance.
     */
    private var isCloseAnimationStarted = false
    /**
     * The shown group. onCreateView sets it from RoomManager.conversation, and the group
     * broadcast, requestResponce and the leave actions replace it. Most methods read it with safe
     * calls, but the image observers require it to be non-null.
     */
    private var zangiGroup: ZangiGroup? = null

    // The signed-in user's number.
    private val username: String get() = identityUsername

    // The id of the view this screen is shown in; the screens it opens are added there too.
    private val containerId: Int get() = (view?.parent as? View)?.id ?: R.id.main_layout_general

    init {
        setScreenName(TAG)
        setCurrentScreen(BaseScreen.ScreenType.TAB_INFO_T)
        patternsForNumbers = Pattern.compile(regexWOAlphabet)
    }

    /**
     * Start of the add-member flow, with two guards: no network shows a toast, and a kicked user
     * gets no feedback at all. The member list reaches GroupAddMemberActivity through the static
     * ScreenTabContacts.actualMembers, not through the intent, and is set before startActivity.
     */
    internal fun _addGroupMemberClick() {
        if (!isNetworkConnected()) {
            showToastRes(com.zalrebex.project.R.string.not_connected)
            return
        }
        if (isKicked()) {
            return
        }
        val intent = Intent(context, GroupAddMemberActivity::class.java)
        intent.putExtra("Key", GroupAddMemberActivity.CreateEnumTypes.ADD_MEMBERS)
        ScreenTabContacts.actualMembers = actualMembers
        activity!!.startActivity(intent)
    }

    /**
     * Registers four NotificationCenter observers keyed to this instance; onDestroyView drops all
     * of them with one removeObserver(this) call. Each callback writes straight into views, which
     * onCreateView has built by the time addObservers runs.
     */
    private fun addObservers() {
        // The payload must be a Conversation, and only a change to the group with the shown uid is
        // acted on. The name and image are refreshed and RoomManager.conversation's group is
        // replaced, but the shown group field itself is not.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.GROUP_CHANGED) {
            val conversation = it as Conversation
            if (conversation.zangiGroup?.filedUid == zangiGroup?.filedUid) {
                groupName.text = conversation.zangiGroup?.filedName

                RoomManager.conversation?.zangiGroup = conversation.zangiGroup

                // getImage yields a pair of (stored picture?, bitmap). It returns null when there
                // is neither an image file nor a group name, in which case it starts a background
                // load and nothing changes here.
                getImage(zangiGroup?.filedUid!!)?.let {
                    val photoData = it

                    // No stored group image: fall back to the generated avatar
                    if (!photoData.first) {
                        // getAvatar looks for avatar.png in the same group folder: a decodable
                        // file replaces the initials tile as a photo; otherwise it returns another
                        // initials tile or null.
                        getAvatar(zangiGroup?.filedUid!!)?.let {
                            refreshContactAvatar(it.first, it.second)
                        }
                    } else {
                        refreshContactAvatar(photoData.first, photoData.second)
                    }
                }

                // A group change can bring a new configuration or role, so the settings row, the
                // add-member row and the menu items are recomputed.
                setGroupSettingsVisisblity()
            }
        }

        // The payload is an Intent carrying the new mute type and end time. It is formatted with
        // isOn = true, so a permanent mute shows the off text in the notification row; the end
        // time defaults to 0 when absent.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.MUTE_CHANGED) { notification ->
            val mIntent = notification as Intent
            val mutyType = mIntent.getSerializableExtra("com.upcosystems.upco.MUTE_CHANGED_TYPE") as Mute.MuteType
            val augum = mIntent.getLongExtra("com.upcosystems.upco.MUTE_CHANGED_TILL_WHEN", 0L)
            getPropertyTextView(notificationLayout)?.text = textFormatMuteTill(mutyType, augum, true)
        }

        // Payloads that are not a ContactNumber are ignored. For one that is, the preview text is
        // re-read, and every member row whose number equals the contact's number is rebuilt with a
        // fresh name view.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CONTACT_CHANGED) { notification ->
            run {
                (notification as? ContactNumber)?.let { contactNumber ->
                    val rtl = OrientationManager.isRtl

                    checkNotificationIsOn()?.let {
                        getPropertyTextView(notificationPreviewLayout)?.text = it
                    }

                    // Walks actualMembers with a running index and relies on the rows having been
                    // added in the same order. For example, member 2 is removed from position 3
                    // and re-inserted there. If several members share the number, each of their
                    // rows is rebuilt.
                    val iterator = actualMembers?.iterator()
                    var index = 0
                    while (iterator?.hasNext() == true) {
                        val member = iterator.next()
                        if (member.getNumber() == contactNumber.number) {
                            // Row 0 of the layout is the add-member row
                            groupContactsLayout?.removeViewAt(index + 1)
                            groupContactsLayout?.addView(createNewContactRow(member, index, rtl), index + 1)
                        }
                        index++
                    }
                }
            }
        }

        // Ignores the payload and reloads the picture for the shown group's uid, with the same
        // getImage-then-getAvatar fallback as the GROUP_CHANGED observer.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.GROUP_IMAGE_CHANGED) {
            getImage(zangiGroup?.filedUid!!)?.let {
                val photoData = it

                if (!photoData.first) {
                    getAvatar(zangiGroup?.filedUid!!)?.let {
                        refreshContactAvatar(it.first, it.second)
                    }
                } else {
                    refreshContactAvatar(photoData.first, photoData.second)
                }
            }
        }
    }

    /**
     * Rebuilds the whole member list: it clears the rows and actualContactList, adds a fresh
     * add-member row, then adds one row per member. Called from onCreateView, from the group
     * broadcast and from role-change responses, each time after the group field has been set.
     */
    internal fun buildMembersLayout() {
        groupContactsLayout?.removeAllViews()
        val rtl = OrientationManager.isRtl
        actualContactList.clear()
        addMemberLinearlayout = createAddMemberLinearLayout(rtl)
        // The fresh row gets its visibility before being added, so it enters the layout already
        // shown or hidden by the current rules.
        checkAddMemberVisability()
        groupContactsLayout?.addView(addMemberLinearlayout)

        // When there is no group or no member list, only the add-member row is shown and
        // actualMembers keeps its previous value.
        zangiGroup?.actualMembers?.let {
            actualMembers = zangiGroup!!.actualMembers
            // actualMembers holds the group's member list sorted here. Row i then shows member i,
            // and the CONTACT_CHANGED observer depends on that.
            Collections.sort(actualMembers, SortedChatMembersArray())
            // Each row's view id is its index, starting from 0; mapTo is used only for its side
            // effect, and the list of Unit results is discarded.
            actualMembers!!.indices.mapTo(mutableListOf()) { i ->
                groupContactsLayout?.addView(createNewContactRow(actualMembers!![i], i, rtl))
            }
        }
    }

    /**
     * When hasPermission returns true, the background picker opens at once. Otherwise it opens
     * only from the callback, and only if every requested permission was granted.
     */
    private fun buttonSheetAction(jid: String) {
        if (ZangiPermissionUtils.hasPermission(activity, 1007, true,  object : ZangiPermissionUtils.OnPermissionResult {
                    override fun onResult(result: ArrayList<Pair<String, Boolean>>, isAllGranded: Boolean) {
                        if (isAllGranded) {
                            chatBackground(jid)
                        }
                    }
                })) {
            chatBackground(jid)
        }
    }

    private fun chatBackground(jid: String) {
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        intent.putExtra(AppConstants.userIndividualBackgroundKey, jid)
        startActivity(intent)
    }

    /**
     * Shared media needs the group uid, which is also what its click handler sends; without one
     * the row is hidden.
     */
    private fun checkForSharedMedia() {
        sharedMediaLayout.visibility = if (zangiGroup?.filedUid != null) View.VISIBLE else View.GONE
    }

    /**
     * A kicked user loses both notification rows and their dividers, and for a deleted group the
     * member count is replaced by the deleted title; otherwise all four views are shown.
     * Afterwards the add-member state is recomputed, and the menu is invalidated so its callbacks
     * run again and re-apply the kicked rule.
     */
    private fun checkJoinOrKickedUi() {
        if (isKicked()) {
            notificationLayout.visibility = View.GONE
            notificationDivider.visibility = View.GONE
            if (zangiGroup?.isDeleted == true) membersSizeTextView.text = context?.getString(R.string.group_delete_title)
            notificationPreviewDivider.visibility = View.GONE
            notificationPreviewLayout.visibility = View.GONE
        } else {
            notificationLayout.visibility = View.VISIBLE
            notificationPreviewDivider.visibility = View.VISIBLE
            notificationDivider.visibility = View.VISIBLE
            notificationPreviewLayout.visibility = View.VISIBLE
        }
        checkAddMemberVisability()
        activity?.invalidateOptionsMenu()
    }

    /**
     * Returns the text for the preview row. A per-conversation setting stored under NOTIFICATION
     * plus the jid wins: true gives on, false gives off. Without one, or without a conversation,
     * the text follows the global default; for example, show_preview_default_on when the global
     * preview default is true.
     */
    internal fun checkNotificationIsOn(): String {
        val notificationManager = NotificationManager()
        defaultTextId = if (notificationManager.getDefaultNotificationStatus("com.upcosystems.upco.SHOW_PREVIEW") == true) R.string.show_preview_default_on else R.string.show_preview_default_off
        val status = if (RoomManager.conversation != null) {
            notificationManager.getNotificationStatus("NOTIFICATION" + RoomManager.conversation?.conversationJid)
        } else null
        // Uses the application context for the default text when the fragment has no context.
        return if (status == null){
            (context ?: MainApplication.mainContext).getString(defaultTextId!!)
        } else if (status == true) resources.getString(R.string.on) else resources.getString(R.string.off)
    }

    /**
     * Builds the add-member row: a divider view on top, then a horizontal icon and label. When rtl
     * is true, the margins are mirrored through setMargins' left and right slots. The row's view
     * id is the fragment's own id.
     */
    private fun createAddMemberLinearLayout(rtl: Boolean): LinearLayout {
        val linearLayout = LinearLayout(activity)
        val layout = LinearLayout(activity)
        val name = TextView(activity)
        val icon = ImageView(activity)
        val divider = ImageView(activity)
        linearLayout.id = id
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.isClickable = true
        val layoutPrams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        layoutPrams.gravity = Gravity.CENTER
        divider.setBackgroundColor(Color.parseColor("#E8E9F0"))
        val iconLayoutPrams = LinearLayout.LayoutParams(ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40))
        val nameLayoutPrams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        nameLayoutPrams.gravity = Gravity.CENTER_VERTICAL
        if (rtl) {
            iconLayoutPrams.setMargins(0, ProjectUtils.dpToPx(4), ProjectUtils.dpToPx(20), ProjectUtils.dpToPx(4))
            nameLayoutPrams.setMargins(0, 0, ProjectUtils.dpToPx(12), 0)
        } else {
            nameLayoutPrams.setMargins(ProjectUtils.dpToPx(10), 0, 0, 0)
            iconLayoutPrams.setMargins(0, ProjectUtils.dpToPx(4), ProjectUtils.dpToPx(12), ProjectUtils.dpToPx(4))
        }
        name.layoutParams = nameLayoutPrams
        icon.layoutParams = iconLayoutPrams
        layoutPrams.gravity = Gravity.CENTER
        name.setTextColor(Color.BLACK)
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_text_size))
        name.text = resources.getString(R.string.add_members_text)
        layout.addView(icon)
        layout.addView(name)
        // A kicked user's tap does nothing. Unlike _addGroupMemberClick, this path does not check
        // the network before opening the add-member screen.
        linearLayout.setOnClickListener {
            if (isKicked()) return@setOnClickListener
            val intent = Intent(activity, GroupAddMemberActivity::class.java)
            // The current members are passed to the add-member screen through a static field, as
            // in _addGroupMemberClick.
            ScreenTabContacts.actualMembers = actualMembers
            startActivity(intent.putExtra("Key", GroupAddMemberActivity.CreateEnumTypes.ADD_MEMBERS))
        }
        icon.setImageResource(R.drawable.ic_add_members)
        linearLayout.addView(divider)
        linearLayout.addView(layout)
        layoutPrams.setMargins(ProjectUtils.dpToPx(16), 0, 0, 0)
        linearLayout.layoutParams = layoutPrams
        return linearLayout
    }

    /**
     * Styles a top-row button: a fixed size of COLL_BOTTOM_LENGTH by 73dp, the theme's selectable
     * background for touch feedback, the icon on top and a label at least two lines tall.
     */
    private fun createCallButton(button: Button, drawableId: Int, textId: Int): Button {
        val layoutPrams = LinearLayout.LayoutParams(COLL_BOTTOM_LENGTH, getDp(73))
        button.layoutParams = layoutPrams

        val outValue = TypedValue()
        button.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        button.setBackgroundResource(outValue.resourceId)

        val img = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.context.resources.getDrawable(drawableId, button.context.theme)
        } else {
            button.context.resources.getDrawable(drawableId)
        }

        // mutate() gives this button its own drawable state, so changes to it do not reach other
        // users of the same drawable resource.
        img.mutate()

        button.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null)
        // A ColorStateList takes the first state set that matches: enabled buttons get the call
        // button color and disabled ones gray. So when onCreateView disables the buttons of a
        // deleted group, their labels turn gray too.
        val states = arrayOf(intArrayOf(android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_enabled))
        val mInt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            button.resources.getColor(R.color.contact_info_call_button_color, button.context.theme)
        } else {
            ContextCompat.getColor(button.context, R.color.contact_info_call_button_color)
        }
        val enabledStateColor = intArrayOf(mInt)
        val mGrayColorInt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            button.resources.getColor(R.color.color_gray, button.context.theme)
        } else {
            ContextCompat.getColor(button.context, R.color.color_gray)
        }
        val disabledStateColor = intArrayOf(mGrayColorInt)
        val colorList = ColorStateList(states, intArrayOf(enabledStateColor[0], disabledStateColor[0]))
        button.setTextColor(colorList)
        button.text = button.context.resources.getText(textId)
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_CALL_BUTTON)
        // Keeps both labels at least two lines tall, so the buttons line up even when only one
        // label wraps.
        button.minLines = 2

        return button
    }

    private fun createCallButtonView(callButtonLayout: LinearLayout, iconRes: Int, textRes: Int): LinearLayout {
        val buttonMargin = getDp(70)
        callButtonLayout.layoutParams = LinearLayout.LayoutParams(COLL_BOTTOM_LENGTH, buttonMargin)
        callButtonLayout.orientation = LinearLayout.VERTICAL
        callButtonLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        val buttonIcon = ImageView(callButtonLayout.context)
        buttonIcon.layoutParams = LinearLayout.LayoutParams(
            callButtonLayout.resources.getDimension(R.dimen.contact_info_call_button_icon_size).toInt(),
            callButtonLayout.resources.getDimension(R.dimen.contact_info_call_button_icon_size).toInt()
        )
        buttonIcon.scaleType = ImageView.ScaleType.CENTER_INSIDE
        buttonIcon.setImageResource(iconRes)
        (buttonIcon.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
        callButtonLayout.addView(buttonIcon)

        val buttonText = TextView(callButtonLayout.context)
        buttonText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        buttonText.text = callButtonLayout.context.resources.getText(textRes)
        buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_CALL_BUTTON)
        buttonText.setTextColor(callButtonLayout.resources.getColor(R.color.contact_info_call_button_color))
        buttonText.minLines = 2
        try {
            buttonText.setTypeface(Typeface.create("sans_serif_medium", Typeface.NORMAL))
        } catch (e: Exception) {
            Log.e(TAG, "OS has bug in font")
        }
        (buttonText.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
        callButtonLayout.addView(buttonText)

        return callButtonLayout
    }

     /**
      * Builds the role badge at the end of a member row. Zero width with weight 1, beside the
      * name's weight 2, splits the space left after the avatar 2:1; for example, 300 px of
      * leftover space gives the name 200 and the badge 100, before margins. The 35dp margin sits
      * on the row's end side, mirrored by isRTL.
      */
     private fun createContactStatus(): TextView {
        val contactStatus = TextView(getActivity())
        contactStatus.maxLines = 1
        contactStatus.ellipsize = TextUtils.TruncateAt.END
        contactStatus.setTextColor(Color.GRAY)
        contactStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY)
        contactStatus.gravity = Gravity.END
        val contactStatusParams = LinearLayout.LayoutParams(getDp(0), LinearLayout.LayoutParams.WRAP_CONTENT)
        contactStatusParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        contactStatusParams.weight = 1f
        if (isRTL) {
            contactStatusParams.setMargins(getDp(35), 0, 0, 0)
        } else {
            contactStatusParams.setMargins(0, 0, getDp(35), 0)
        }
        contactStatus.layoutParams = contactStatusParams
        return contactStatus
    }

    /**
     * Fills the given layout with a title TextView as child 0 and, when withProperty is true, a
     * value TextView as child 1; getPropertyTextView and setPropertyText depend on that index.
     * Rows are 49dp tall, with 25dp side margins and an optional 25dp top margin.
     */
    private fun createFunctionalButton(layout: LinearLayout, colorRes: Int, textRes: Int, withProperty: Boolean = false, addTopMargin: Boolean = false, contactValue: String = ""): LinearLayout {
        layout.orientation = LinearLayout.HORIZONTAL
        layout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, getDp(49)
        )

        (layout.layoutParams as LinearLayout.LayoutParams).setMargins(
            getDp(25),
            if (addTopMargin) getDp(25) else 0,
            getDp(25),
            0
        )
        layout.gravity = Gravity.CENTER_VERTICAL

        layout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        val text = TextView(layout.context)
        text.layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        text.text = layout.resources.getString(textRes)
        text.setTextColor(layout.resources.getColor(colorRes))
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_FUNCTIONAL_BUTTON)

        layout.addView(text)

        if (withProperty) {
            val rightCorner = TextView(layout.context)
            rightCorner.layoutParams =
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            rightCorner.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY
            )

            rightCorner.gravity = Gravity.END

            // An empty contactValue shows the on text. The notification row passes an empty value
            // when there is no mute setting, while shared media always passes its count, so a
            // count of 0 is shown as 0.
            if (contactValue.isEmpty()) {
                rightCorner.text = layout.resources.getString(R.string.on)
            } else {
                rightCorner.text = contactValue
            }

            rightCorner.setTextColor(layout.resources.getColor(R.color.contact_info_call_button_color))

            layout.addView(rightCorner)
        }

        return layout
    }

    /**
     * Builds one member row and records the member's contact numbers in actualContactList. The
     * user's own row, detected by its jid containing username, gets no click or long-press
     * handler. Other rows open contact info on tap, and for non-owners a long press offers
     * removal.
     */
    private fun createNewContactRow(member: ChatMember, id: Int, isRtl: Boolean): LinearLayout {

        val item = LinearLayout(getActivity())
        val nameStatusLayout = LinearLayout(getActivity())
        val itemTitle = NameTextView(getActivity())
        itemTitle.maxLines = 1
        itemTitle.ellipsize = TextUtils.TruncateAt.END
        itemTitle.setPadding(0, 0, ProjectUtils.dpToPx(20), 0)
        itemTitle.setTextColor(Color.BLACK)
        itemTitle.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.contact_info_functional_button_text_size)
        )

        itemTitle.setEmail(member.getMemberEmail())
        itemTitle.setNumber(member.getNumber())
        itemTitle.invalidateName()
        val itemImage = AvatarImageView(getActivity())
        itemImage.setObservers(true)

        val divider = ImageView(getActivity())

        item.id = id
        val jidSplit = member.getMemberJid().split("|")
        var partNumber = jidSplit[0]
        val email = member.getMemberEmail()
        var contact: Contact? = null


        // Lookup order for other members: first the address book by number or email; then stored
        // numbers by the member's email, if it has one; else stored numbers by the jid's second
        // part. The own row skips all of this and takes the stored-number path below.
        if (!member.getMemberJid().contains(username)) {
            contact = ContactList.getContactByFullNumberOrEmail(partNumber, member.getMemberEmail())
            if (contact == null) {
                if (!email.isNullOrEmpty()) {
                    contact = ZangiEngine.getInstance().messageStorage.getContactNumber(null, member.getMemberEmail())?.getFirstContact()
                } else if (jidSplit.size > 1) {
                    contact = ZangiEngine.getInstance().messageStorage.getContactNumber(null, jidSplit[1])?.getFirstContact()
                }
            }
        }
        item.orientation = LinearLayout.VERTICAL
        item.isClickable = true
        val contactParam = LinearLayout.LayoutParams.MATCH_PARENT ?: LinearLayout.LayoutParams.MATCH_PARENT
        val param = LinearLayout.LayoutParams(
            contactParam, LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f
        )
        param.gravity = Gravity.CENTER
        divider.setBackgroundColor(Color.parseColor("#E8E9F0"))
        val itemAvatarParam =
            LinearLayout.LayoutParams(ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40))
        val itemNameParam =
            LinearLayout.LayoutParams(getDp(0), LinearLayout.LayoutParams.WRAP_CONTENT)
        itemNameParam.gravity = Gravity.CENTER_VERTICAL
        itemNameParam.weight = 2f
        if (isRtl) {
            itemAvatarParam.setMargins(0, ProjectUtils.dpToPx(4), ProjectUtils.dpToPx(20), ProjectUtils.dpToPx(4))
            itemNameParam.setMargins(0, 0, ProjectUtils.dpToPx(12), 0)
        } else {
            itemNameParam.setMargins(ProjectUtils.dpToPx(10), 0, 0, 0)
            itemAvatarParam.setMargins(0, ProjectUtils.dpToPx(4), ProjectUtils.dpToPx(12), ProjectUtils.dpToPx(4))
        }
        itemTitle.layoutParams = itemNameParam
        itemImage.layoutParams = itemAvatarParam
        param.gravity = Gravity.CENTER

        // The avatar always comes from the member's number, whichever contact was found.
        itemImage.loadAvatar(member.getNumber(), false)

        var image: ContactNumber? = null
        // A found contact is flagged with isAddGroup. Each of its numbers whose full number equals
        // the number taken from the jid is linked back to it and recorded. Empty numbers never
        // match, so a contact may add zero or several entries.
        if (contact != null) {
            contact.isAddGroup = true
            val number = ZangiEngineUtils.getNumberFromJid(partNumber)
            for (cNumber in contact.contactNumbers) {
                val contNumber = cNumber.fullNumber
                if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(contNumber)) {
                    if (contNumber == number) {
                        cNumber.addContact(contact)
                        actualContactList.add(cNumber)
                    }
                }
            }
        } else {
            // Without a contact, the stored number for the jid part is used, or a bare one is
            // made. The jid's second part takes precedence over the member email as its email, and
            // the number is saved back to storage on every row build.
            image = ZangiEngine.getInstance().messageStorage.getContactNumber(partNumber)
            if (image == null) {
                image = createSingleZangiNumber(partNumber)
            }

            if (jidSplit.size > 1) {
                image.setEmail(jidSplit[1])
            } else if (!TextUtils.isEmpty(member.getMemberEmail())) image.setEmail(member.getMemberEmail())

            ZangiEngine.getInstance().messageStorage.saveContactNumber(image)
            actualContactList.add(image)
        }

        nameStatusLayout.addView(itemImage)
        nameStatusLayout.addView(itemTitle)
        // Role badges: when the admin state is ALL_ADMIN, only the owner is labelled, as creator.
        // Otherwise admins get the admin label and the owner gets the creator label. A missing
        // configuration falls into the else branch, and plain members get no badge.
        if (zangiGroup?.configuration?.getAdminState() == AdminState.ALL_ADMIN) {
            if (member.getRole() == MemberRole.OWNER) {
                val creator = createContactStatus()
                creator.text = getString(R.string.room_members_creator)
                nameStatusLayout.addView(creator)
            }
        } else {
            if (member.getRole() == MemberRole.ADMIN) {
                val admin = createContactStatus()
                admin.text = getString(R.string.member_status_admin)
                nameStatusLayout.addView(admin)
            } else if (member.getRole() == MemberRole.OWNER) {
                val creator = createContactStatus()
                creator.text = getString(R.string.room_members_creator)
                nameStatusLayout.addView(creator)
            }
        }
        item.addView(divider)
        item.addView(nameStatusLayout)

        param.setMargins(ProjectUtils.dpToPx(16), 0, 0, 0)
        item.layoutParams = param

        // Never null after this: a member without an email passes an empty string to
        // listItemClickHandler.
        var email2: String? = member.getMemberEmail()
        if (TextUtils.isEmpty(email2)) {
            email2 = ""
        }

        // The same substring test as above decides whether listeners are attached, and owners
        // never get the long-press removal.
        if (!member.getMemberJid().contains(username)) {
            item.setOnClickListener {
                listItemClickHandler(partNumber, email2!!, itemTitle.text.toString())
            }

            if (member.getRole() != MemberRole.OWNER) {
                item.setOnLongClickListener {
                    userKickDialog(member)
                    return@setOnLongClickListener true
                }
            }
        }
        return item
    }

    /**
     * A ContactNumber with number and full number both set to the raw jid part, and nothing else.
     */
    private fun createSingleZangiNumber(number: String?): ContactNumber {
        val contactNumber = ContactNumber()
        contactNumber.number = number
        contactNumber.fullNumber = number
        return contactNumber
    }

    // Fades the header image and shrinks and moves the group name while the app bar collapses.
    private fun getAppBarLayoutOffsetChangeListener() = object : AppBarLayout.OnOffsetChangedListener {
        // offset is 0 when fully expanded and grows negative as the bar scrolls up. While more
        // than CONTACT_IMAGE_PREVIEW_HEIGHT of the header is visible, t stays 1; below that, t
        // falls linearly to 0 at TOOLBAR_HEIGHT_FULL_SIZE.
        override fun onOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
            var t = 1f
            var scaled = 1f
            var translatedValueYric = 0f
            var yPos = 0f
            var xPos = TEXTS_START_MARGIN.toFloat()
            if (CONTACT_IMAGE_HEIGHT + offset < CONTACT_IMAGE_PREVIEW_HEIGHT) {
                // Worked example: an image of 1080, a preview of 681 and a full toolbar of 240
                // with offset −600 leave 480 px visible. So t = (480 − 240) / (681 − 240) ≈ 0.544,
                // and the name size is 17 + 7 × 0.544 ≈ 20.8, a scale of 20.8 / 24 ≈ 0.867.
                t = (CONTACT_IMAGE_HEIGHT + offset - TOOLBAR_HEIGHT_FULL_SIZE) / (CONTACT_IMAGE_PREVIEW_HEIGHT - TOOLBAR_HEIGHT_FULL_SIZE)
                scaled = TEXT_SIZE_END + (TEXT_SIZE_START - TEXT_SIZE_END) * t

                scaled /= TEXT_SIZE_START
                // Scaling pivots on the view's centre, so shrinking pulls the left edge right by
                // half the lost width; positionX moves the view back by that half. For a 400 px
                // name the full loss is 400 × 7/24 ≈ 116.7 px, so at t = 0 the x shifts by about
                // 58 px: left in LTR, right in RTL.
                val translationXValue = TEXT_VIEW_WIDTH * (1 - TEXT_SIZE_END / TEXT_SIZE_START)
                val translationYValue = TEXT_VIEW_HEIGHT * (1 - TEXT_SIZE_END / TEXT_SIZE_START)

                positionX = if (isRTL) {
                    TEXT_VIEW_X + (translationXValue - t * translationXValue) / 2f
                } else {
                    TEXT_VIEW_X - (translationXValue - t * translationXValue) / 2f
                }

                // Slides the name block from TEXTS_START_MARGIN to TEXTS_END_MARGIN as t goes from
                // 1 to 0, increasing x in LTR and decreasing it in RTL; at t = 0.5 it is halfway,
                // 43 in dp terms.
                xPos = if (isRTL) {
                    TEXTS_START_MARGIN - ((TEXTS_END_MARGIN - TEXTS_START_MARGIN) * (1 - t))
                } else {
                    TEXTS_START_MARGIN + ((TEXTS_END_MARGIN - TEXTS_START_MARGIN) * (1 - t))
                }
                yPos = TEXT_VIEW_Y + (translationYValue - t * translationYValue) / 2f
                // Grows from 0 to the margin-minus-padding difference as t goes to 0, and is added
                // to the block's y, which moves the block down.
                translatedValueYric = (TEXTS_START_MARGIN_BOTTOM - TEXTS_END_PADDING_BOTTOM) * (1 - t)
            } else if (positionX != null) {
                positionX = TEXT_VIEW_X
            }

            if (positionX != null) {
                groupName.x = positionX ?: TEXT_VIEW_X
            }

            // With no member-count line, the name moves down by an extra half of the shift;
            // toInt() followed by integer division by 2 turns 25.5 into 12.
            if (membersSizeTextView.text.isNullOrEmpty()) {
                yPos += translatedValueYric.toInt() / 2
            }


            groupName.y = yPos
            // The image and both gradient overlays fade with t and are fully transparent at full
            // collapse.
            contactImage.alpha = t
            collapsingToolbarTopBackground.alpha = t
            collapsingToolbarBottomBackground.alpha = t
            nameStatusLayout.x = xPos
            nameStatusLayout.y = NAME_STATUS_LAYOUT_Y + translatedValueYric
            groupName.scaleX = scaled
            groupName.scaleY = scaled
        }
    }

    /**
     * Returns (true, photo) when avatar.png in the group's folder decodes, otherwise (false,
     * initials tile) when the stored conversation has a group name. With no file and no name, it
     * starts a background load and returns null; an undecodable file with no name returns null
     * without starting one. Any exception is logged and yields null.
     */
    internal fun getAvatar(name: String?): Pair<Boolean, Bitmap?>? {
        try {
            val path = PathManager.GROUP_CHAT_DIR + name + "/avatar.png"
            val engine = Engine.getInstance()
            val conversation = ZangiEngine.getInstance().messageStorage.getConversation(name)
            val zangiGroup = conversation?.zangiGroup
            if (File(path).exists()) {
                val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options())
                if (bitmap != null) {
                    return Pair(true, bitmap)
                } else {
                    if (zangiGroup != null && !TextUtils.isEmpty(zangiGroup.getFiledName())) {
                        val bitmapContact = loadContactInitialsBitmap(zangiGroup.getFiledName(), conversation.getConversationFildId())
                        return Pair(false, bitmapContact)
                    }
                }
            } else {
                if (zangiGroup != null && !TextUtils.isEmpty(zangiGroup.getFiledName())) {
                    val bitmapContact = loadContactInitialsBitmap(zangiGroup.getFiledName(), conversation.getConversationFildId())
                    return Pair(false, bitmapContact)
                } else {
                    profileBitmapDoAsync(name)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
        return null
    }

    private fun getTitleTextView(layout: LinearLayout): TextView? {
        val textView = layout.getChildAt(0)
        if (textView is TextView)
            return textView
        return null
    }

    /**
     * Returns child 1 of a row built by createFunctionalButton with withProperty true; rows
     * without a value view, such as chat background and group settings, give null.
     */
    internal fun getPropertyTextView(layout: LinearLayout): TextView? {
        val textView = layout.getChildAt(1)
        if (textView is TextView)
            return textView
        return null
    }

    private fun getTitleText(layout: LinearLayout): String? {
        val textView = layout.getChildAt(0)
        if (textView is TextView)
            return textView.text.toString()
        return null
    }

    /**
     * Opens contact info for a member. Taps within 1000 ms of the last accepted one are dropped:
     * taps at 0 and 800 ms open once, and a third at 1200 ms opens again. The first recent entry
     * whose display number equals the number-with-plus form of jid is reused; otherwise a fresh
     * entry dated now is made. The entry and the looked-up contact, which may be null, are handed
     * to ContactsManagerHelper before the activity starts.
     */
    private fun listItemClickHandler(jid: String, email: String?, name: String?){
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            return
        }
        lastClickTime = System.currentTimeMillis()
        var recentGroup: ZangiRecentGroup? = null
        var number = jid
        number = ZangiEngineUtils.getNumberFromJidWithPlus(number)
        val curentContact = ContactList.getContactByFullNumberOrEmail(jid, email)
        for (rgroup in ZangiEngine.getInstance().messageStorage.getRecentList().map { ZangiRecentGroup(it) }) {
            if (rgroup.displayNumber != number) continue
            recentGroup = rgroup
            recentGroup.displayNumber = number
            if (!TextUtils.isEmpty(email)) {
                recentGroup.displayEmail = email
            }
            break
        }
        if (recentGroup == null) {
            recentGroup = ZangiRecentGroup()
            recentGroup.displayEmail = email
            recentGroup.displayNumber = number
            recentGroup.displayName = name
            recentGroup.date = System.currentTimeMillis()
        }
        ContactsManagerHelper.setZangiCurrentContact(curentContact)
        ContactsManagerHelper.setZangiRecentGroup(recentGroup)
        AbstractZangiActivity.startContactInfoACtivity(activity, false)
    }

    /**
     * Chooses the tile letters. An empty name gives a blank. If the first character is a letter,
     * or any character outside the whitespace and punctuation class, the tile uses the first
     * word's first character, plus the second word's first character when that is a letter. A
     * leading space or symbol gives a blank, which also keeps the first word non-empty. For
     * example, Team Alpha gives TA, Team 5 gives T, 5 Stars gives 5S, and #ops gives a blank.
     */
    private fun loadContactInitialsBitmap(name: String, conversationId: Long): Bitmap = ScreenUtils.roundBitmap(
            InitialsAvatarBitmap(context, true)
                    .getLetterTile(when {
                        TextUtils.isEmpty(name) -> " "
                        !patternsForNumbers.matcher(name[0].toString()).matches() || Character.isLetter(name[0]) -> {
                            val words = name.split(" ")
                            var a = words[0][0].toString()
                            if (words.size > 1 && words[1] != "" && Character.isLetter(words[1][0])) a += words[1][0].toString()
                            a
                        }
                        else -> " "
                    }, conversationId, CONTACT_TILE_AVATAR_SIZE))!!

    private fun profileBitmapDoAsync(name: String?) {
        // Loads the group image off the calling thread so the caller is not blocked while the
        // bitmap is produced; the task posts it to the view.
        Thread(GroupAvatarLoader(this, name!!, Ref.ObjectRef())).start()
    }

    /**
     * A null bitmap leaves the header unchanged. A real photo is cropped to fill and gets the
     * gradient overlays; an initials tile is centred and the overlays are hidden.
     */
    internal fun refreshContactAvatar(isProfileAvatar: Boolean, bitmap: Bitmap?): Unit {
        bitmap?.let {
            if (isProfileAvatar) {
                contactImage.scaleType = ImageView.ScaleType.CENTER_CROP
                collapsingToolbarTopBackground.visibility = View.VISIBLE
                collapsingToolbarBottomBackground.visibility = View.VISIBLE
            } else {
                contactImage.scaleType = ImageView.ScaleType.CENTER
                collapsingToolbarTopBackground.visibility = View.GONE
                collapsingToolbarBottomBackground.visibility = View.GONE
            }
            contactImage.setImageBitmap(bitmap)
        }
    }

    /**
     * Derives the settings row, the add-member state and the menu items. A missing configuration
     * is loaded from MemberConfigurationDao and copied into RoomManager.conversation's group as
     * well.
     */
    private fun setGroupSettingsVisisblity() {
        if (zangiGroup != null && zangiGroup?.configuration == null) {
            val config = MemberConfigurationDao.instance.getConfiguration(zangiGroup!!.filedUid)
            zangiGroup?.configuration = config
            val conversation = RoomManager.conversation
            if (conversation != null)
                conversation.zangiGroup?.configuration = config
        }

        // Settings row: hidden with no configuration, no conversation or a kicked user; shown to
        // everyone in an ALL_ADMIN group; otherwise hidden only for the MEMBER role, which also
        // sets onlyMember.
        if (zangiGroup?.configuration == null || RoomManager.conversation == null || RoomManager.conversation!!.isKicked) {
            groupSettingsDivider.hidden(true)
            groupSettingsLayout.hidden(true)
        } else if (zangiGroup?.configuration?.getAdminState() === AdminState.ALL_ADMIN) {
            groupSettingsDivider.hidden(false)
            groupSettingsLayout.hidden(false)
        } else {
            val conversation = RoomManager.conversation
            val me = conversation?.getMe()

            onlyMember = me?.role === MemberRole.MEMBER
            groupSettingsDivider.hidden(me?.role === MemberRole.MEMBER)
            groupSettingsLayout.hidden(me?.role === MemberRole.MEMBER)
        }

        checkAddMemberVisability()
        // Menu items: a kicked user sees none. A MEMBER, by getMemberType, sees edit and confirm
        // unless there is no configuration, or the group is not ALL_ADMIN and both photo and name
        // editing are ONLY_ADMINS; for example, editPhoto ONLY_ADMINS with editName open keeps
        // them visible. Everyone else follows onlyMember and sees leave. The MEMBER branch leaves
        // the leave item as it was.
        if (RoomManager.conversation != null && RoomManager.conversation!!.isKicked) {
            editItem?.isVisible = false
            confirmItem?.isVisible = false
            leaveItem?.isVisible = false
        } else if (RoomManager.conversation?.getMemberType(username) === MemberRole.MEMBER) {
            val hideEdit = zangiGroup?.configuration == null || (zangiGroup?.configuration?.getAdminState() !== AdminState.ALL_ADMIN && zangiGroup?.configuration?.editPhoto === MemberConfigeState.ONLY_ADMINS && zangiGroup?.configuration?.editName === MemberConfigeState.ONLY_ADMINS)
            editItem?.isVisible = !hideEdit
            confirmItem?.isVisible = !hideEdit
        } else {
            if (onlyMember) {
                editItem?.isVisible = false
                confirmItem?.isVisible = false
            } else {
                editItem?.isVisible = true
                confirmItem?.isVisible = true
            }
            leaveItem?.isVisible = true
        }
    }

    private fun setProfileBitmap(bmImage: ImageView) {
        val engine = Engine.getInstance()
        val filePath = engine.zangiProfileService.getProfileAvatarDir(username)
        val myProfile = ZangiEngine.getInstance().zangiProfileService.myProfile
        if (myProfile != null && (myProfile.img != null && myProfile.img.length != 0 && engine.zangiProfileService.isFileExist(username, true))) {
            val options = BitmapFactory.Options()
            options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
            val bitmap = BitmapFactory.decodeFile(filePath, options)
            if (bitmap != null) {
                val newBitmap = ScreenUtils.roundBitmap(bitmap)
                bmImage.setImageBitmap(newBitmap)
                return
            }
        }
        bmImage.setImageResource(R.drawable.ic_default_contact_avatar)
    }

    private fun setTint(layout: LinearLayout, color: Int) {
        val children = ArrayList<View>()
        for (i in 0 until layout.childCount) {
            val view = layout.getChildAt(i)
            children.add(view)
        }
        for (view in children) {
            if (view is ImageView)
                view.setColorFilter(color)
            else if (view is TextView)
                view.setTextColor(color)
        }
    }

    private fun setTitleText(view: LinearLayout, titleTextId: Int) {
        val titleView = view.getChildAt(0)
        if (titleView is TextView)
            titleView.setText(titleTextId)
    }

    /**
     * setItems reports the tapped index to the listener: 0 for the on item, 1 for off.
     */
    private fun showNotificationDialog() {
        AlertDialogUtils.getAlertDialog(context).setItems(arrayOf(getString(R.string.on), getString(R.string.off)), NotificationOptionClickListener(this)).show()
    }

    /**
     * Shown when the owner leaves a group that still has other members. Confirming stores the
     * chosen leave option in SelectOwnerViewModel: 0 for keep history or 1 for delete, as ordered
     * in the bottom sheet. It then opens SelectOwnerFragment over this screen in the same
     * container, on the back stack.
     */
    private fun showSellectOwnerDialog(position: Int) {
        val builder = AlertDialog.Builder(context ?: MainApplication.mainContext, R.style.CustomAlertDialog)
        builder.setMessage(R.string.member_owner_leave_confirm)
        builder.setTitle(R.string.member_owner_leave_confirm_title)
        builder.setPositiveButton(R.string.confirm, object : DialogInterface.OnClickListener {
            override fun onClick(v: DialogInterface?, i: Int) {
                SelectOwnerViewModel.setPosition(position)
                activity?.supportFragmentManager?.beginTransaction()?.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)?.let { transaction ->
                    transaction.addToBackStack(SelectOwnerFragment().tag)?.add(containerId, SelectOwnerFragment())?.commit()
                }
                v?.cancel()
            }
        })

        builder.setNegativeButton(R.string.cancel) { dialogInterface, _ -> dialogInterface.cancel() }

        builder.show()
    }

  private fun startConferenceCall() {
      if (ZangiPermissionUtils.hasPermission(
              context,
              1001,
              true,
              object : ZangiPermissionUtils.OnPermissionResult {
                  override fun onResult(
                      permissionResults: ArrayList<android.util.Pair<String, Boolean>>,
                      isOk: Boolean
                  ) {
                      if (isOk) {
                          ConferenceManager.startCall(zangiGroup!!, true)
                          Engine.getInstance().screenService.getArguments()
                              .putInt(Constants.CALL_SCREEN_STATE, 4)
                      }
                  }
              }
          )
      ) {
            ConferenceManager.startCall(zangiGroup!!, true)
            Engine.getInstance().screenService.getArguments()
                .putInt(Constants.CALL_SCREEN_STATE, 4)
        }

    }

    /**
     * Formats a mute state as row text; muteTillMillis must not be null. All timed types share the
     * mute_till_text template filled with the end time, and NOT_MUTED gives on.
     */
    private fun textFormatMuteTill(
        muteType: Mute.MuteType,
        muteTillMillis: Long?,
        isOn: Boolean
    ): String {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = muteTillMillis!!
        }
        val date = calendar.time
        // The day comparison builds year × 1000 + day of year for both moments. Day of year is at
        // most 366, so day 365 of year Y gives Y × 1000 + 365, which is below (Y + 1) × 1000 + 1
        // for the first day of the next year, and any later calendar day compares greater.
        var retStr = ""
        // The "tomorrow" prefix is added only when the end falls on a later calendar day than
        // today. For example, today Saturday and ending Sunday gives "tomorrow" plus the short
        // time; the same day gives the time alone.
        val times =
            if (calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR) > Calendar.getInstance().let { it.get(Calendar.YEAR) * 1000 + it.get(Calendar.DAY_OF_YEAR) }) resources.getString(
                R.string.mute_till_tomorrow_text
            ) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                .format(date) else DateFormat.getTimeInstance(
                DateFormat.SHORT,
                Locale.getDefault()
            ).format(date)
        when (muteType) {
            Mute.MuteType.MUTED_15_MIN, Mute.MuteType.MUTED_60_MIN -> {
                val template = resources.getString(R.string.mute_till_text)
                retStr = String.format(template, times)
            }

            Mute.MuteType.MUTED_8_HRS -> {
                val template = resources.getString(R.string.mute_till_text)
                retStr = String.format(template, times)
            }

            Mute.MuteType.MUTED_24_HRS -> {
                val template = resources.getString(R.string.mute_till_text)
                retStr = String.format(template, times)
            }

            // For MUTED_FOREVER the result depends on isOn: true gives the "off" text, false gives "on".
            Mute.MuteType.MUTED_FOREVER -> retStr = if (isOn) resources.getString(R.string.off) else {
                resources.getString(R.string.on)
            }

            Mute.MuteType.NOT_MUTED -> retStr = resources.getString(R.string.on)
        }
        return retStr
    }

    /**
     * Offers to remove a member. It returns at once while the add-member row is hidden, so the
     * rule that stops a user adding members also stops removal; if no row has been built it
     * proceeds. The kicked check is repeated when the button is pressed.
     */
    private fun userKickDialog(member: ChatMember) {
        if (addMemberLinearlayout != null && addMemberLinearlayout!!.visibility == View.GONE) return
        val alertDialog = AlertDialogUtils.getAlertDialog(activity).create()

        alertDialog.setTitle(R.string.kick_dialog_title)


        alertDialog.setMessage(resources.getString(R.string.kick_dialog_message))
        alertDialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(R.string.cancel).uppercase(Locale.getDefault()),
            DialogInterface.OnClickListener { _, _ -> alertDialog.cancel() }
        )
        alertDialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            getString(R.string.kick_button).uppercase(Locale.getDefault()),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    if (isKicked()) {
                        alertDialog.cancel()
                        return
                    }
                    // After the request, the count is lowered locally from the stored list size
                    // without waiting: 5 members show 4, and a missing list counts as 1 and shows
                    // 0. If a group broadcast arrives later, its handler rewrites the text from
                    // the stored group.
                    getMessagingService().kickMember(RoomManager.conversation, member)
                    val s = (((zangiGroup?.actualMembers?.size ?: 1) - 1).toString() + " " + resources.getString(
                        R.string.members_lowercase_text
                    ))
                    membersSizeTextView.text = s
                }
            })
        alertDialog.show()
        // The dialog width is applied after show(), and the dialog is then registered with
        // AlertDialogUtils as the current dialog.
        alertDialog.window!!.setLayout(AlertDialogUtils.getAlertSize(), WindowManager.LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(alertDialog)
    }

    fun back() {
        // While another room model is registered and something is on the back stack, back pops
        // that entry instead of leaving this screen.
        if (RoomManager.models.size > 1 && (activity?.supportFragmentManager?.backStackEntryCount != 0)) {
            activity?.supportFragmentManager?.popBackStack()
            return
        }
        // Nothing to do here while the group members screen is on the activity back stack
        if (activity?.supportFragmentManager?.backStackEntryCount != null && activity?.supportFragmentManager?.backStackEntryCount!! > 0 && activity?.supportFragmentManager?.findFragmentByTag(
                GroupMembersFragment.TAG
            ) != null
        ) {
            return
        }
        // Otherwise the base screen's goBack leaves this screen.
        goBack()
    }

      /**
       * Add-member rule, applied to both the list row and the top button: kicked hides and
       * disables; no configuration hides and disables; ALL_ADMIN shows and enables. Otherwise it
       * is hidden only for a MEMBER when adding is ONLY_ADMINS, so an ADMIN in the same group
       * still sees it.
       */
      fun checkAddMemberVisability() {

              val conversation = RoomManager.conversation
              if (conversation != null && conversation.isKicked) {
                  addMemberLinearlayout?.hidden(true)
                  addMemeberLayout?.isEnabled = false
              } else if (zangiGroup?.configuration != null) {
                  if (zangiGroup?.configuration?.adminState != AdminState.ALL_ADMIN) {
                      // true here means hide.
                      var isVisible =
                          RoomManager.conversation?.me?.role == MemberRole.MEMBER && RoomManager.conversation?.addMemberState == MemberConfigeState.ONLY_ADMINS

                      addMemberLinearlayout?.hidden(isVisible)
                      addMemeberLayout?.isEnabled = !isVisible
                  } else {
                      addMemberLinearlayout?.hidden(false)
                      addMemeberLayout?.isEnabled = true
                  }
              } else {
                  addMemberLinearlayout?.hidden(true)
                  addMemeberLayout?.isEnabled = false
              }
    }

    /**
     * false when there is no conversation.
     */
    fun isKicked(): Boolean {
        return RoomManager.conversation?.isKicked == true
    }

     /**
      * Slides the app bar out, then finishes the whole activity. The value runs from 1 to 0 over
      * 250 ms, and the offset moves from its start by up to the bar's bottom edge: with a start of
      * −399 and a bottom of 681, it ends at −1080.
      */
     fun closeFragmentWithAnimator() {
        if (isCloseAnimationStarted) return
        isCloseAnimationStarted = true
                val valueAnimator = ValueAnimator.ofFloat(1f, 0f)

                // 0 when no behavior is attached yet.
                val startOffset: Int =
                    (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior?.let {
                        (it as AppBarLayout.Behavior).topAndBottomOffset
                    } ?:0
                valueAnimator.setDuration(ANIM_DURETION_END)
                val startInset: Int = appBarLayout.bottom
                valueAnimator.addUpdateListener { animation ->
                    val value = animation.animatedValue as Float
                    // Moves the app bar up as the value runs down to 0
                    ((appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior as? AppBarLayout.Behavior)
                        ?.setTopAndBottomOffset(startOffset - ((1 - value) * startInset).toInt())
                }
                valueAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        activity?.finish()

                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }
                })
                valueAnimator.start()
    }

  /**
   * super<RoomModel> selects the RoomModel implementation.
   */
  override fun destroy() {
        super<RoomModel>.destroy()
    }

    /**
     * Same shape as getAvatar but reads image.png: (true, photo) when it decodes, else (false,
     * initials tile) when the group has a name. An undecodable file without a name returns null
     * with no background load; no file and no name starts one and returns null.
     */
    fun getImage(filedUid: String): Pair<Boolean, Bitmap>? {
        try {
            val item = ZangiEngine.getInstance().messageStorage.getConversation(filedUid)
            val group = item?.getZangiGroup()
            val filePath: String = PathManager.GROUP_CHAT_DIR + filedUid
            val file = File(filePath, "image.png")
            if (file.exists()) {
                val bitmapFactory = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options())
                if (bitmapFactory != null) {
                    return Pair(true, bitmapFactory)
                } else if (group != null && !TextUtils.isEmpty(group.filedName)) {
                    return Pair(false, loadContactInitialsBitmap(group.filedName!!, item.conversationFildId))
                }

            } else if (group != null && !TextUtils.isEmpty(group.filedName)) {
                return Pair(false, loadContactInitialsBitmap(group.filedName!!, item.conversationFildId))
            } else {
                profileBitmapDoAsync(filedUid)
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
        return null
    }

    fun getPatternsForNumbers(): Pattern? {
        return patternsForNumbers
    }

    override fun infoChanged(conversation: Conversation) {
        super<RoomModel>.infoChanged(conversation)
    }

    /**
     * The same animator is returned for every transition, entering or leaving, and nextAnim is
     * ignored. It moves the app bar offset from −OFFESET_DIFF to 0 over 230 ms; with a difference
     * of 441, value 0.5 sets −220.
     */
    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator {
        val sValueAnimator = ValueAnimator.ofFloat(0f, 1f)
        // Lazy, so it is computed on the first update, once the fragment is attached and the sizes
        // can be read.
        val OFFESET_DIFF by lazy {
            COLLAPSING_TOOLAR_OFFSET_START - COLLAPSING_TOOLAR_OFFSET_END
        }
        // Below Lollipop an AccelerateInterpolator replaces the animator's default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            sValueAnimator.interpolator = AccelerateInterpolator()
        }

        sValueAnimator.setDuration(ANIM_DURETION)

        sValueAnimator.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            // Brings the app bar offset from -OFFESET_DIFF back to 0 while the screen enters
            ((appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior as? AppBarLayout.Behavior)
                ?.setTopAndBottomOffset(-(OFFESET_DIFF * (1 - value)).toInt())
            // The behavior moves the bar without telling its offset listeners (the header's image,
            // toolbar and name) or the list under it; a layout pass hands the offset on to them.
            appBarLayout.requestLayout()
        }


        return sValueAnimator
    }

    /**
     * Returns early, creating no items, while another room model exists and the back stack is not
     * empty.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (RoomManager.models.size > 1 && (activity?.supportFragmentManager?.backStackEntryCount != 0)) return
        super.onCreateOptionsMenu(menu, inflater)
        if (menu != null) {
            menu.clear()
            // Three items: edit (group 0, shown as an action if there is room), plus confirm and
            // leave (group 1, overflow only). onOptionsItemSelected sends edit and confirm to the
            // same group-edit screen.
            editItem = menu.add(0, EDIT_CONTACT_ITEM, 100, R.string.next_btn);
            confirmItem = menu.add(1, CONFIRM_ITEM, 100, R.string.edit);
            leaveItem = menu.add(1, LEAVE_GROUP_ITEM, 100, R.string.leave_group_text);

            editItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            confirmItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            leaveItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            editItem?.setIcon(R.drawable.ic_editor);
            confirmItem?.setIcon(R.drawable.list_item_or_button_click_riple_hover)
            leaveItem?.setIcon(R.drawable.list_item_or_button_click_riple_hover)

            // onlyMember and the kicked flag are re-applied here because the items are recreated
            // on every invalidation.
            if (onlyMember) {
                confirmItem?.isVisible = (false);
                editItem?.isVisible = (false);
            }

            val conversation = RoomManager.conversation;
            if (conversation != null && conversation.isKicked) {
                editItem?.isVisible = (false);
                confirmItem?.isVisible = (false);
                leaveItem?.isVisible = (false);
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a context, no view is built and null is returned.
        context ?: return null

        sInstance = WeakReference(this)

        // The host must be an AppCompatActivity; the toolbar is installed through it.
        appCompatActivity = activity as AppCompatActivity
        // Set before any view is created from this context, so all views below are built with the
        // app bar overlay theme.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)
        parentLayoutR = RelativeLayout(context)
        parentLayoutR.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        parentLayoutR.isClickable = true

        context?.let { coordinatorLayout = CoordinatorLayout(it) }
        coordinatorLayout.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        parentLayoutR.addView(coordinatorLayout)
        appBarLayout = AppBarLayout(context!!)
        val appBarLayoutParams: CoordinatorLayout.LayoutParams? = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        appBarLayout.layoutParams = appBarLayoutParams
        coordinatorLayout.addView(appBarLayout)
        // Posted so it runs after the bar has been attached. The initial offset is set only if a
        // behavior is present by then, and it leaves CONTACT_IMAGE_PREVIEW_HEIGHT of the header
        // visible, for example 1080 − 399 = 681 px.
        appBarLayout.post(object : Runnable {
            override fun run() {
                val layoutParams = appBarLayout.layoutParams as CoordinatorLayout.LayoutParams
                if (layoutParams.behavior != null) {
                    val behavior: AppBarLayout.Behavior = (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior
                    behavior.setTopAndBottomOffset(-COLLAPSING_TOOLAR_OFFSET_END)
                }
            }
        })
        appBarLayout.addOnOffsetChangedListener(getAppBarLayoutOffsetChangeListener())
        collapsingToolbarLayout = CollapsingToolbarLayout(context!!)
        appBarLayout.addView(collapsingToolbarLayout)
        val layoutParams = collapsingToolbarLayout.layoutParams as AppBarLayout.LayoutParams
        // SCROLL with EXIT_UNTIL_COLLAPSED lets the header scroll away with the content until only
        // its minimum height remains.
        layoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED)
        contactImage = ImageView(context)
        val contactImageLayoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CONTACT_IMAGE_HEIGHT)
        contactImageLayoutParams.collapseMode = 2
        contactImage.layoutParams = contactImageLayoutParams
        contactImage.scaleType = ImageView.ScaleType.CENTER_CROP
        contactImage.setBackgroundColor(ContextCompat.getColor(context!!, R.color.app_main_color))
        collapsingToolbarLayout.addView(contactImage)

        collapsingToolbarTopBackground = View(context)
        collapsingToolbarTopBackground.setBackgroundResource(R.drawable.contact_info_toolbar_top_background)
        collapsingToolbarLayout.addView(collapsingToolbarTopBackground)
        (collapsingToolbarTopBackground.layoutParams as (CollapsingToolbarLayout.LayoutParams)).gravity = Gravity.TOP
        (collapsingToolbarTopBackground.layoutParams as (CollapsingToolbarLayout.LayoutParams)).collapseMode = 2
        (collapsingToolbarTopBackground.layoutParams as (CollapsingToolbarLayout.LayoutParams)).parallaxMultiplier = 1f
        // Both 75dp gradient overlays start hidden; refreshContactAvatar shows them only for a
        // real photo.
        collapsingToolbarTopBackground.layoutParams.height = 75.dp
        collapsingToolbarTopBackground.visibility = View.GONE

        collapsingToolbarBottomBackground = View(context)
        collapsingToolbarBottomBackground.setBackgroundResource(R.drawable.contact_info_toolbar_bottom_background)
        collapsingToolbarLayout.addView(collapsingToolbarBottomBackground)
        (collapsingToolbarBottomBackground.layoutParams as (CollapsingToolbarLayout.LayoutParams)).gravity = Gravity.BOTTOM
        collapsingToolbarBottomBackground.layoutParams.height = 75.dp
        collapsingToolbarBottomBackground.visibility = View.GONE

        avatarInitialLoader = ContactAvatarAndInitialLoder(getActivity(), R.drawable.ic_default_contact_avatar)

        toolbarLayout = Toolbar(context)
        val toolbarLayoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 55.dp)
        toolbarLayoutParams.collapseMode = 1
        // On Lollipop and later, the status bar is colored and the toolbar is moved down by its
        // height, matching TOOLBAR_HEIGHT_FULL_SIZE and COLLAPSING_TOOLAR_OFFSET_START.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
            activity!!.window.statusBarColor = resources.getColor(R.color.contact_info_status_bar_color)
            toolbarLayoutParams.setMargins(0, STATUS_BAR_HEIGHT, 0, 0)
        }
        toolbarLayout.layoutParams = toolbarLayoutParams
        (appCompatActivity)?.setSupportActionBar(toolbarLayout)
        (appCompatActivity)?.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (appCompatActivity)?.supportActionBar!!.setHomeButtonEnabled(true)
        // The menu comes from onCreateOptionsMenu; the title is cleared because the name is drawn
        // by groupName in the header.
        setHasOptionsMenu(true)
        appCompatActivity?.title = null
        collapsingToolbarLayout.addView(toolbarLayout)
        toolbarLayout.requestLayout()

        nameStatusLayout = LinearLayout(context)
        nameStatusLayout.orientation = LinearLayout.VERTICAL
        collapsingToolbarLayout.addView(nameStatusLayout)

        nameStatusLayoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        nameStatusLayoutParams.gravity = Gravity.BOTTOM
        nameStatusLayoutParams.setMargins(TEXTS_START_MARGIN, 0, TEXTS_START_MARGIN, TEXTS_START_MARGIN_BOTTOM)
        nameStatusLayout.layoutParams = nameStatusLayoutParams

        groupName = context?.let { SimpleTextView(it) }!!
        // Starts at TEXT_SIZE_START; afterwards the offset listener only scales it.
        groupName.setTextSize(TEXT_SIZE_START.toInt())
        val typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        groupName.setTypeface(typeface)
        groupName.setTextColor(Color.WHITE)
        groupName.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        nameStatusLayout.addView(groupName)

        membersSizeTextView = context?.let { SimpleTextView(it) }!!
        membersSizeTextView.setTextSize(TEXT_SIZE_STATUS)
        membersSizeTextView.setTextColor(Color.WHITE)
        val statusTextViewLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // 5 raw pixels, not dp.
        statusTextViewLayoutParams.topMargin = 5
        membersSizeTextView.layoutParams = statusTextViewLayoutParams
        nameStatusLayout.addView(membersSizeTextView)

        nestedScrollView = context?.let { NestedScrollView(it) }!!
        val lp = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // ScrollingViewBehavior lays the scroll view out below the app bar and lets its scrolling
        // collapse and expand the bar.
        lp.behavior = AppBarLayout.ScrollingViewBehavior()
        nestedScrollView.layoutParams = lp
        nestedScrollView.clipToPadding = false
        coordinatorLayout.addView(nestedScrollView)

        nestedScrollView.setBackgroundColor(Color.WHITE)
        parentLayoutV = LinearLayout(context)
        parentLayoutV.orientation = LinearLayout.VERTICAL
        val parentLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        parentLayoutV.layoutParams = parentLayoutParams

        // The conversation is the stored one whose jid the launching intent names; null when the
        // intent names none.
        RoomManager.conversation = ZangiEngine.getInstance().messageStorage.getConversation(activity?.intent?.getStringExtra("com.upcosystems.upco.CURRENT_CONVERSATION"))
        // Opened for the members picked on the contacts screen ("ABC" = "FROM_HOME_ACTIVITY"): a
        // new group of them is created and announced, and this screen shows it.
        val newMembers = ConversationManager.contactNumbers
        if (activity?.intent?.getStringExtra("ABC") == "FROM_HOME_ACTIVITY" && newMembers != null) {
            // Cleared before use, so a later opening of this screen does not create the same group
            // again.
            ConversationManager.contactNumbers = null
            val created = ConferenceManager.newGroupConversation(newMembers, ConferenceManager.getGroupNameByContactsNumber(newMembers))
            getMessagingService().createGroup(created)
            // Re-read from storage by the new jid, so the rest of the screen works on the stored
            // conversation.
            RoomManager.conversation = ZangiEngine.getInstance().messageStorage.getConversation(created.conversationJid)
            // Picked in Home's new-chat picker: the group's chat takes the picker's place, so
            // closing the chat leads back to the chats tab.
            val picker = ConversationManager.conversationScreenRef?.get()
            if (picker?.getConversation()?.isNew == true) {
                ConversationManager.openConversation(RoomManager.conversation, picker.activity, R.id.drawer_layout, null, false, false)
            }
        }

        var sharedMediaCount = 0.toString()

        // The count shown on the shared media row is the sum of the stored files of every media
        // type; it stays 0 without a conversation.
        if (RoomManager.conversation != null) {
            sharedMediaCount = com.zalrebex.project.core.enums.SharedMediaTypes.values().sumOf { ZangiEngine.getInstance().messageStorage.getConversationFiles(RoomManager.conversation?.conversationJid, null, it).size }.toString()
        }

        buttonsLayoutH = LinearLayout(activity)
        buttonsLayoutH?.orientation = LinearLayout.HORIZONTAL
        val buttonsLayoutParamsH = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        buttonsLayoutParamsH.setMargins(16.dp, 28.dp, 16.dp, 10.dp)
        buttonsLayoutH?.layoutParams = buttonsLayoutParamsH
        buttonsLayoutH?.gravity = Gravity.CENTER_HORIZONTAL
        parentLayoutV.addView(buttonsLayoutH)

        // Only these two buttons are added to the top row.
        chatButtonLayout = activity?.let { createCallButton(Button(it), R.drawable.contact_info_chat_button_selector, R.string.message_from_message) }!!
        addMemeberLayout = activity?.let { createCallButton(Button(it), R.drawable.contact_add_member_button_selector, R.string.add_members_text) }!!

        buttonsLayoutH?.addView(chatButtonLayout)
        buttonsLayoutH?.addView(addMemeberLayout)

        callButtonLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (AVSession.getSessionCount() > 0) {
                    showToastRes(R.string.is_on_anoter_call)
                    return
                }
                if (!ZangiEngine.getInstance().signalingService.isConnected()) {
                    showToastRes(R.string.not_connected_system_error)
                    return
                }

                val list = zangiGroup?.allMembers
                if (list != null && list.size > 4) {
                    if (activity != null) {
                        val groupMembersFragment = GroupMembersFragment()
                        groupMembersFragment.setList(list)
                        val transaction = activity?.supportFragmentManager?.beginTransaction()
                        transaction?.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)
                        transaction?.addToBackStack(GroupMembersFragment.TAG)
                                ?.add(containerId, groupMembersFragment, GroupMembersFragment.TAG)
                                ?.commit()
                        activity?.supportFragmentManager?.executePendingTransactions()
                    }
                } else {
                    zangiGroup?.let { startConferenceCall() }
                }
            }
        })

        chatButtonLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the group's chat in the home activity's drawer layout, creating the stored
                // conversation if needed, then hides the edit item and leaves this screen through
                // back().
                var conversation: Conversation? = ZangiEngine.getInstance().messageStorage.getConversation(zangiGroup?.getFiledUid())
                if (conversation == null) {
                    conversation = ZangiEngine.getInstance().messageStorage.getOrCreateConversation(zangiGroup?.getFiledUid()!!, null, true, false)
                }
                ConversationManager.openConversation(conversation, HomeActivity.getInstance(), R.id.drawer_layout, null, false, false)
                editItem?.run {
                    isVisible = false
                }
                back()
            }
        })
        addMemeberLayout?.setOnClickListener(AddMemberClickListener(this))

        sharedMediaLayout = createFunctionalButton(LinearLayout(context), R.color.color_black, R.string.shared_media_text, true, true, sharedMediaCount)
        nestedScrollView.addView(parentLayoutV)

        // Set here from the conversation resolved above, before checkForSharedMedia and everything
        // below reads it.
        zangiGroup = RoomManager.conversation?.zangiGroup
        checkForSharedMedia()

        val zangiMute = getMuteManager().getMuteSettingFor(RoomManager.conversation)
        val notificationMuteText = LinearLayout(context)
        // The notification row's top gap depends on sharedMediaLayout.isHide(), which
        // checkForSharedMedia has just decided. Its value text uses isOn = false, so a permanent
        // mute reads on here; with no mute setting, the empty value shows on.
        notificationLayout = createFunctionalButton(notificationMuteText, R.color.color_black, R.string.notification_settings, true, sharedMediaLayout.isHide(), if (zangiMute != null) textFormatMuteTill(zangiMute.muteType, zangiMute.muteEnd, false) else "")
        notificationLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Reads RoomManager.conversation at tap time, so a conversation replaced in
                // onResume is the one used.
                showMuteDialogList(RoomManager.conversation, null)
            }
        })
        // Starts with the on text as its value.
        notificationPreviewLayout = createFunctionalButton(LinearLayout(context), R.color.color_black, R.string.notification_preview_text, true, false, resources.getString(R.string.on))
        notificationPreviewLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showNotificationDialog()
            }
        })

        // The notification-preview state is read on a separate thread while the layout below is
        // still being built, so its text can arrive at any point after this.
        Thread(NotificationPreviewLoader(this)).start()
        chatBackgroundLayout = createFunctionalButton(LinearLayout(context), R.color.color_black, R.string.chat_bg, false, false)
        chatBackgroundLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Needs a conversation at tap time.
                buttonSheetAction(RoomManager.conversation?.conversationJid!!)
            }
        })

        // An empty or missing name shows the literal Group.
        val groupNameName: String = zangiGroup?.filedName?.takeIf { it != "" } ?: "Group"
        groupName.setText(groupNameName)
        newGroupMode = false

        chatBackgroundDivider = View(context)
        chatBackgroundDivider.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        (chatBackgroundDivider.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp, 0, 25.dp, 25.dp)
        chatBackgroundDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.mainContext, R.color.contact_info_divider_color))
        // Opens RoomSettingsFragment in this screen's container, on the back stack, and runs the
        // transaction at once.
        groupSettingsLayout = createFunctionalButton(LinearLayout(context), R.color.color_black, R.string.group_info_edit, false, false)
        groupSettingsLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val transaction = activity?.supportFragmentManager?.beginTransaction()
                transaction?.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)
                transaction?.addToBackStack(RoomSettingsFragment().tag)
                        ?.add(containerId, RoomSettingsFragment())
                        ?.commit()
                activity?.supportFragmentManager?.executePendingTransactions()
            }
        })

        sharedMediaDivider = View(context)
        sharedMediaDivider.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        (sharedMediaDivider.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp, 0, 25.dp, 0)
        sharedMediaDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.mainContext, R.color.contact_info_divider_color))

        notificationDivider = View(context)
        notificationDivider.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        (notificationDivider.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp, 0, 25.dp, 0)
        notificationDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.mainContext, R.color.contact_info_divider_color))

        notificationPreviewDivider = View(context)
        notificationPreviewDivider.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        (notificationPreviewDivider.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp, 0, 25.dp, 0)
        notificationPreviewDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.mainContext, R.color.contact_info_divider_color))

        groupSettingsDivider = View(context)
        groupSettingsDivider.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        (groupSettingsDivider.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp, 0, 25.dp, 0)
        groupSettingsDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.mainContext, R.color.contact_info_divider_color))

        // Row order down the column: shared media, notifications, preview, chat background, group
        // settings, then a divider with a 25dp bottom margin before the member list.
        parentLayoutV.addView(sharedMediaLayout)
        parentLayoutV.addView(sharedMediaDivider)
        parentLayoutV.addView(notificationLayout)
        parentLayoutV.addView(notificationDivider)
        parentLayoutV.addView(notificationPreviewLayout)
        parentLayoutV.addView(notificationPreviewDivider)
        parentLayoutV.addView(chatBackgroundLayout)
        parentLayoutV.addView(groupSettingsDivider)
        parentLayoutV.addView(groupSettingsLayout)
        parentLayoutV.addView(chatBackgroundDivider)

        groupContactsLayout = LinearLayout(context)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        groupContactsLayout?.orientation = LinearLayout.VERTICAL
        groupContactsLayout?.layoutParams = params
        parentLayoutV.addView(groupContactsLayout)

        toolbarLayout.popupTheme = R.style.AppTheme_PopupOverlay

        outgoingCallsList = ArrayList<ZangiRecent>()

        // Needs groupContactsLayout, created just above, and the group field set earlier.
        buildMembersLayout()

        groupReceiver = object : BroadcastReceiver() {
            // Acts only when the broadcast's room id has a stored conversation and equals the
            // shown group's uid. The stored group then replaces the shown one, and the count,
            // member rows and visibility are rebuilt before the action-specific step; a leave
            // broadcast gets only this common refresh.
            override fun onReceive(context: Context, intent: Intent) {
                val roomId = intent.getStringExtra("com.upcosystems.upco.GROUP_CHAT_ROOMID")
                val conversationItem = BaseScreen.getMessageStorage().getConversation(roomId)
                conversationItem?.let {
                    zangiGroup?.let { group ->
                        if (group.filedUid == roomId) {
                            val newGroup = it.zangiGroup
                            if (newGroup != null) {
                                zangiGroup = newGroup
                                membersSizeTextView.setText(zangiGroup?.getActualMembers()?.size.toString() + " " + resources.getString(R.string.members_lowercase_text))
                                buildMembersLayout()
                                val conversation = RoomManager.conversation
                                conversation?.zangiGroup = zangiGroup
                                setGroupSettingsVisisblity()
                            }

                            when (intent.action) {
                                "com.upcosystems.upco.GROUP_CHAT_CREATED" -> {
                                    // Opens the chat only when the created room is the one shown.
                                    if (RoomManager.conversation?.conversationJid == it.conversationJid) {
                                        ConversationManager.openConversationByJid(RoomManager.conversation?.conversationJid,
                                            RoomManager.conversation?.displayEmail, activity!!)
                                    }
                                }

                                "com.upcosystems.upco.GROUP_CHAT_JOIN_ROOM" -> {
                                    if (RoomManager.conversation != null) {
                                        // On a join broadcast, kickMember is called with a null
                                        // member before the kicked state is re-read for the UI.
                                        getMessagingService().kickMember(RoomManager.conversation, null)
                                    }
                                    checkJoinOrKickedUi()
                                }

                                "com.upcosystems.upco.GROUP_CHAT_KICK_USER" -> {
                                    checkJoinOrKickedUi()
                                }

                            }
                        }
                    }
                }
            }
        }

        sharedMediaLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (zangiGroup != null && zangiGroup?.getFiledUid() != null) {
                    val jids = arrayOf(zangiGroup?.getFiledUid())
                    val intent = Intent(activity, SharedMediaActivity::class.java)
                    intent.putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, jids)
                    startActivity(intent)
                }
            }
        })

        // Registered with RECEIVER_NOT_EXPORTED, so broadcasts from other apps are not delivered
        // to it.
        getActivity()!!.registerReceiver(groupReceiver, IntentFilter("com.upcosystems.upco.GROUP_CHAT_JOIN_ROOM"), Context.RECEIVER_NOT_EXPORTED)
        getActivity()!!.registerReceiver(groupReceiver, IntentFilter("com.upcosystems.upco.GROUP_CHAT_LEAVE_ROOM"), Context.RECEIVER_NOT_EXPORTED)
        getActivity()!!.registerReceiver(groupReceiver, IntentFilter("com.upcosystems.upco.GROUP_CHAT_CREATED"), Context.RECEIVER_NOT_EXPORTED)
        getActivity()!!.registerReceiver(groupReceiver, IntentFilter("com.upcosystems.upco.GROUP_CHAT_KICK_USER"), Context.RECEIVER_NOT_EXPORTED)
        addObservers()
        val fieldUid = zangiGroup?.filedUid
        if (fieldUid != null) {
            // The avatar load runs on its own thread, and only when the group uid is known.
            Thread(ContactAvatarLoader(this, fieldUid)).start()
        } else {
            Log.d(TAG, "onResume, fieldUid is null")
        }
        // From here on, RoomManager callbacks reach this screen, and RoomManager.models counts it
        // in back() and in the menu callbacks.
        RoomManager.addModel(this)
        setGroupSettingsVisisblity()
        val conversationWitchCheckIos = ZangiEngine.getInstance().messageStorage.getConversation(zangiGroup?.filedUid)
        // A deleted group disables the buttons, and their color state lists turn the labels gray.
        if (conversationWitchCheckIos?.zangiGroup?.isDeleted == true) {
            callButtonLayout?.isEnabled = false
            chatButtonLayout?.isEnabled = false
            videoCallButtonLayout?.isEnabled = false
            addMemeberLayout?.isEnabled = false
        }

        return parentLayoutR
    }

    /**
     * The registrations are removed here so that no notification, room or broadcast callback
     * reaches this screen after its views are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.removeObserver(this)
        RoomManager.removeModel(this)
        // One unregisterReceiver call removes all four filter registrations of this receiver.
        groupReceiver?.let { activity?.unregisterReceiver(it) }
        groupReceiver = null
    }

    override fun onMembersChanged() {
        super.onMembersChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home hides edit and runs back(); leave shows a two-option sheet; edit and confirm open
        // the group-edit screen; any other id returns false, so other handlers may take it.
        when (item.itemId) {
            android.R.id.home -> {
                if (editItem != null) {
                    editItem!!.isVisible = false
                }
                back()
            }

            LEAVE_GROUP_ITEM, ROOM_SETTING_LEAVE_GROUP_ITEM -> {
                // Leaving needs the network; without it, a toast is shown and the item still
                // counts as handled.
                if (!isNetworkConnected()) {
                    this.showToastRes(R.string.not_connected)
                    return true
                }

                val btm = BottomSheetMenu()
                btm.setHasTitle(false)
                val bottomMenuItems = ArrayList<BottomSheetAdapter.BottomSheetAdapterItem>()
                bottomMenuItems.add(
                    BottomSheetAdapter.BottomSheetAdapterItem(
                        0,
                        R.string.leave_and_keep_history
                    )
                )
                bottomMenuItems.add(BottomSheetAdapter.BottomSheetAdapterItem(0, R.string.leave_and_delete_group))
                btm.setAdapter(BottomSheetAdapter(getActivity(), bottomMenuItems))
                btm.setOnItemClickListener(object : BottomSheetClickListener {
                    override fun onClick(position: Int) {
                        val rm = RoomManager
                        // The owner, matched by exact jid equality with username, may not leave a
                        // group with more than one member without handing over ownership; the
                        // dialog carries the chosen option along.
                        if (rm.conversation
                                ?.getOwner()?.getMemberJid() == username && (rm.conversation
                                ?.zangiGroup?.actualMembers?.size ?: 0) > 1
                        ) {
                            showSellectOwnerDialog(position)
                            return
                        }

                        when (position) {
                            0 -> {
                                zangiGroup = rm.conversation?.getZangiGroup()
                                // Leaves only if the user is still a member; back() runs before
                                // leaveGroup is called.
                                if (zangiGroup?.containsMember(this@GroupInfoFragmentView.username)!!) {
                                    back()
                                    getMessagingService()
                                        .leaveGroup(rm.conversation, false)
                                }
                                setGroupSettingsVisisblity()
                            }
                            1 -> {
                                val jid = rm.conversation?.getConversationJid()
                                // Delete path: the conversation's message notifications are hidden
                                // first, then the group is left with deletion, the open
                                // conversation is closed and the badge is refreshed.
                                if (jid != null) Engine.getInstance()
                                    .hideMsgNotificationFromDeleteConversation(jid)

                                zangiGroup = rm.conversation?.getZangiGroup()
                                if (this@GroupInfoFragmentView.zangiGroup?.containsMember(
                                        this@GroupInfoFragmentView.username
                                    )!!
                                ) {
                                    back()
                                    getMessagingService()
                                        .leaveGroup(rm.conversation, true)

                                    ConversationManager.closeConversation()
                                }

                                setGroupSettingsVisisblity()
                                BadgeManager.refreshBadge()
                            }
                        }
                    }
                })

                // Shown on the child fragment manager, and only while the activity is not
                // finishing.
                if (getActivity() != null && !getActivity()?.isFinishing()!!) {
                    btm.show(getChildFragmentManager(), TAG)
                }
            }

            // All four ids map to the same GROUP_EDIT screen.
            EDIT_CONTACT_ITEM, CONFIRM_ITEM, ROOM_SETTING_EDIT_CONTACT_ITEM, ROOM_SETTING_CONFIRM_ITEM -> {
                val addGroupActivity =
                    Intent(getContext(), GroupAddMemberActivity::class.java)
                addGroupActivity.putExtra(
                    "Key",
                    GroupAddMemberActivity.CreateEnumTypes.GROUP_EDIT
                )
                getActivity()!!.startActivity(addGroupActivity)
            }
            else -> return false
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Unlike onCreateOptionsMenu, this skips whenever more than one model exists, whether or
        // not the back stack is empty. Otherwise the fields are pointed at the items of the menu
        // being shown.
        if (RoomManager.models.size > 1) return
        super.onPrepareOptionsMenu(menu)
        editItem = menu?.findItem(EDIT_CONTACT_ITEM)
        confirmItem = menu?.findItem(CONFIRM_ITEM)
        leaveItem = menu?.findItem(LEAVE_GROUP_ITEM)
    }

    /**
     * Refreshes on every resume. It sets the count from the current group and re-reads the
     * conversation from storage by its id, using −1 when there is none. It then updates the kicked
     * UI and the shared media row; checkJoinOrKickedUi runs after the count is set, so a deleted
     * group's title replaces it.
     */
    override fun onResume() {
        super.onResume()
        membersSizeTextView.setText(
            (zangiGroup?.getActualMembers()?.size.toString() + " " + resources.getString(
                R.string.members_lowercase_text
            ))
        )
        RoomManager.conversation = (
            BaseScreen.getMessageStorage()
                .getConversationById(RoomManager.conversation?.getConversationFildId() ?: -1L)
        )
        checkJoinOrKickedUi()
        checkForSharedMedia()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.isViewCreated = true
    }

    override fun requestFaild(comand: GroupCommand, to_jid: String, message: String?) {
        super.requestFaild(comand, to_jid, message)
    }

    override fun requestResponce(comand: GroupCommand, conversation: Conversation, message: String?) {
        // Only role changes rebuild the list, since the badges depend on roles. The group swap and
        // rebuild are posted through MainApplication.getMainHandler() rather than run inline.
        if (comand === GroupCommand.changeRole || comand === GroupCommand.changeRoleAll) {
            MainApplication.getMainHandler().post(object : Runnable {
                override fun run() {
                    zangiGroup = conversation.getZangiGroup()
                    buildMembersLayout()
                }
            })
        }
    }

    override fun rollChanged(jid: String) {
        super.rollChanged(jid)
    }

    fun setPatternsForNumbers(patternsForNumbers: Pattern?) {
        this.patternsForNumbers = patternsForNumbers
    }

    /**
     * Member extension, usable only inside this class: sets child 1's text from a resource and
     * does nothing when the row has no value view.
     */
    fun LinearLayout.setPropertyText(textId: Int) {
        val tv = getChildAt(1)
        if (tv is TextView) {
            tv.setText(textId)
        }
    }

    /**
     * A null conversation does nothing. A muted conversation goes to showMuteConfirm instead of
     * the list.
     */
    fun showMuteDialogList(conversation: Conversation?, group: ZangiRecentGroup?) {
        if (conversation == null) {
            return
        }
        val muteList: ArrayList<MuteListItem> = ArrayList<MuteListItem>()
        val mutItemsArray = resources.getStringArray(R.array.mute_array)
        var isEnabledMute = false
        var isEnabledUnMute = false
        val mutedType = getMuteManager().getConversationMuteType(conversation)
        if (mutedType == null || mutedType == MuteType.NOT_MUTED) {
            isEnabledUnMute = true
        } else {
            isEnabledMute = true
        }

        if (isEnabledMute) {
            showMuteConfirm(conversation)
        } else {
            // The first entry is left out while the conversation isn't muted
            for (value in (if (isEnabledUnMute) 1 else 0) until mutItemsArray.size) {
                val item = MuteListItem()
                item.setTitle(mutItemsArray[value])
                item.setMuteType(MuteType.fromCode(value))
                if (isEnabledMute) {
                    item.setSelected(mutedType == MuteType.fromCode(value))
                }
                muteList.add(item)
            }

            val adapter = MuteListAdapter(muteList, getActivity())
            val dialogBuilder = AlertDialogUtils.getAlertDialog(getActivity())
            dialogBuilder.setTitle(R.string.mute_button)
            dialogBuilder.setCancelable(true)
            // The click listener is given the same list the adapter displays.
            dialogBuilder.setAdapter(adapter, MuteOptionClickListener(muteList, conversation))
            val dialog = dialogBuilder.create()
            dialog.setCanceledOnTouchOutside(true)
            dialog.show()
            val window = dialog.getWindow()
            // The width is applied after show(), as in userKickDialog.
            window!!.setLayout(AlertDialogUtils.getAlertSize(), WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }
}
