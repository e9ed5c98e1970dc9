package com.zalrebex.project.screens.sms.groupchat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.managers.RoomModel
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.dp
import com.zalrebex.project.isHide
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.groupcall.GroupMembersFragment
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.screens.utils.ContactAvatarAndInitialLoder
import com.zalrebex.project.utils.CheckNumbersManager
import com.zalrebex.project.utils.SimpleTextView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.lang.ref.WeakReference

/**
 * Info screen for a group chat, built entirely in code. It registers itself with RoomManager as a
 * RoomModel and reacts to group broadcasts for the room it shows.
 */
class GroupInfoFragmentView : BaseScreen(), RoomModel {

    companion object {
        var sInstance: WeakReference<GroupInfoFragmentView>? = null
    }

    private var actualMembers: List<ChatMember>? = null
    private var addMemeberLayout: Button? = null
    private lateinit var appBarLayout: AppBarLayout
    private var appCompatActivity: AppCompatActivity? = null
    private lateinit var avatarInitialLoader: ContactAvatarAndInitialLoder
    private var buttonsLayoutH: LinearLayout? = null
    private var callButtonLayout: Button? = null
    private lateinit var chatBackgroundDivider: View
    private lateinit var chatBackgroundLayout: LinearLayout
    private var chatButtonLayout: Button? = null
    private lateinit var collapsingToolbarBottomBackground: View
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var contactImage: ImageView
    private lateinit var coordinatorLayout: CoordinatorLayout
    private var editItem: MenuItem? = null
    private var groupContactsLayout: LinearLayout? = null
    private lateinit var groupName: SimpleTextView
    private var groupReceiver: BroadcastReceiver? = null
    private lateinit var groupSettingsDivider: View
    private lateinit var groupSettingsLayout: LinearLayout
    private lateinit var membersSizeTextView: SimpleTextView
    private lateinit var nameStatusLayout: LinearLayout
    private lateinit var nameStatusLayoutParams: CollapsingToolbarLayout.LayoutParams
    lateinit var nestedScrollView: NestedScrollView
    private var newGroupMode = false
    private lateinit var notificationDivider: View
    private lateinit var notificationLayout: LinearLayout
    private lateinit var notificationPreviewDivider: View
    lateinit var notificationPreviewLayout: LinearLayout
    private var outgoingCallsList: ArrayList<ZangiRecent>? = null
    private lateinit var parentLayoutR: RelativeLayout
    private lateinit var parentLayoutV: LinearLayout
    private lateinit var sharedMediaDivider: View
    private lateinit var sharedMediaLayout: LinearLayout
    private lateinit var toolbarLayout: Toolbar
    private var videoCallButtonLayout: Button? = null
    private var zangiGroup: ZangiGroup? = null
    private val TAG: String? = GroupInfoFragmentView::class.java.canonicalName
    private val TEXTS_START_MARGIN: Int
    private val TEXT_SIZE_START: Float
    private val TEXT_SIZE_STATUS: Int
    private val TEXTS_START_MARGIN_BOTTOM: Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Nothing can be built without a context, so no view is returned. The !! uses on context
        // below rely on this check.
        context ?: return null

        // Held weakly so the static field does not keep a destroyed fragment alive. Each new view
        // creation replaces it.
        sInstance = WeakReference(this)

        // The host must be an AppCompatActivity; the cast throws otherwise.
        appCompatActivity = activity as AppCompatActivity
        // Applied to the context before any view below is created from it.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)
        parentLayoutR = RelativeLayout(context)
        parentLayoutR.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Consumes touches on empty areas so they do not reach views underneath.
        parentLayoutR.isClickable = true

        context?.let { coordinatorLayout = CoordinatorLayout(it) }
        coordinatorLayout.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        parentLayoutR.addView(coordinatorLayout)
        appBarLayout = AppBarLayout(context)
        val appBarLayoutParams: CoordinatorLayout.LayoutParams? = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        appBarLayout.layoutParams = appBarLayoutParams
        coordinatorLayout.addView(appBarLayout)
        // Deferred with post until after layout, since the behavior may not be attached before
        // then. The null check skips the step if there is still none.
        appBarLayout.post(object : Runnable {
            override fun run() {
                val layoutParams = appBarLayout.layoutParams as CoordinatorLayout.LayoutParams
                if (layoutParams.f() != null) {
                    val behavior: AppBarLayout.Behavior = (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).f() as AppBarLayout.Behavior
                    behavior.c(-getCOLLAPSING_TOOLAR_OFFSET_END())
                }
            }
        })
        appBarLayout.addOnOffsetChangedListener(getAppBarLayoutOffsetChangeListener())
        collapsingToolbarLayout = CollapsingToolbarLayout(context)
        appBarLayout.addView(collapsingToolbarLayout)
        // The layout params exist only after addView, which supplies AppBarLayout.LayoutParams.
        // Reading them earlier would cast null and throw.
        val layoutParams = collapsingToolbarLayout.layoutParams as AppBarLayout.LayoutParams
        layoutParams.d(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED)
        contactImage = ImageView(context)
        val contactImageLayoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getCONTACT_IMAGE_HEIGHT())
        contactImageLayoutParams.a(2)
        contactImage.layoutParams = contactImageLayoutParams
        contactImage.scaleType = ImageView.ScaleType.CENTER_CROP
        contactImage.setBackgroundColor(ContextCompat.getColor(context!!, R.color.app_main_color))
        collapsingToolbarLayout.addView(contactImage)

        collapsingToolbarTopBackground = View(context)
        collapsingToolbarTopBackground.setBackgroundResource(R.drawable.contact_info_toolbar_top_background)
        // A bare View has no layout params until it is added. The gravity, flag and height
        // assignments below must stay after this addView.
        collapsingToolbarLayout.addView(collapsingToolbarTopBackground)
        (collapsingToolbarTopBackground.layoutParams as (CollapsingToolbarLayout.LayoutParams)).gravity = Gravity.TOP
        (collapsingToolbarTopBackground.layoutParams as (CollapsingToolbarLayout.LayoutParams)).a(2)
        (collapsingToolbarTopBackground.layoutParams as (CollapsingToolbarLayout.LayoutParams)).b(1f)
        collapsingToolbarTopBackground.layoutParams.height = 75.dp
        collapsingToolbarTopBackground.visibility = View.GONE

        collapsingToolbarBottomBackground = View(context)
        collapsingToolbarBottomBackground.setBackgroundResource(R.drawable.contact_info_toolbar_bottom_background)
        // As above, these params are read only after the view has been added.
        collapsingToolbarLayout.addView(collapsingToolbarBottomBackground)
        (collapsingToolbarBottomBackground.layoutParams as (CollapsingToolbarLayout.LayoutParams)).gravity = Gravity.BOTTOM
        collapsingToolbarBottomBackground.layoutParams.height = 75.dp
        collapsingToolbarBottomBackground.visibility = View.GONE

        avatarInitialLoader = ContactAvatarAndInitialLoder(getActivity(), R.drawable.ic_default_contact_avatar)

        toolbarLayout = Toolbar(context)
        val toolbarLayoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 55.dp)
        toolbarLayoutParams.a(1)
        // statusBarColor exists only from API 21. Only there is the toolbar offset by the status
        // bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) {
            activity!!.window.statusBarColor = resources.getColor(R.color.contact_info_status_bar_color)
            toolbarLayoutParams.setMargins(0, getSTATUS_BAR_HEIGHT(), 0, 0)
        }
        toolbarLayout.layoutParams = toolbarLayoutParams
        (appCompatActivity)?.setSupportActionBar(toolbarLayout)
        (appCompatActivity)?.supportActionBar!!.x(true)
        (appCompatActivity)?.supportActionBar!!.w(true)
        // Needed for this fragment to receive options menu callbacks.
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
        // This margin is 5 raw pixels; the other spacings here are converted with .dp.
        statusTextViewLayoutParams.topMargin = 5
        membersSizeTextView.layoutParams = statusTextViewLayoutParams
        nameStatusLayout.addView(membersSizeTextView)

        nestedScrollView = context?.let { NestedScrollView(it) }!!
        val lp = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        lp.o(AppBarLayout.ScrollingViewBehavior())
        nestedScrollView.layoutParams = lp
        nestedScrollView.isClipToPadding = false
        coordinatorLayout.addView(nestedScrollView)

        nestedScrollView.setBackgroundColor(Color.WHITE)
        parentLayoutV = LinearLayout(context)
        parentLayoutV.orientation = LinearLayout.VERTICAL
        val parentLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        parentLayoutV.layoutParams = parentLayoutParams

        // The conversation comes from the launching intent. The as? yields null when the extra is
        // missing or holds another type.
        RoomManager.conversation = activity?.intent?.getSerializableExtra("com.upcosystems.upco.GET_GROUP_CHAT") as? Conversation

        // Stays "0" when no conversation was passed.
        var sharedMediaCount = 0.toString()

        if (RoomManager.conversation != null) {
            sharedMediaCount = Engine.getInstance().storageService.getSharedMediaCountWithoutVoice(RoomManager.conversation?.conversationJid).toString()
        }

        buttonsLayoutH = LinearLayout(activity)
        buttonsLayoutH?.orientation = LinearLayout.HORIZONTAL
        val buttonsLayoutParamsH = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        buttonsLayoutParamsH.setMargins(16.dp, 28.dp, 16.dp, 10.dp)
        buttonsLayoutH?.layoutParams = buttonsLayoutParamsH
        buttonsLayoutH?.gravity = Gravity.CENTER_HORIZONTAL
        parentLayoutV.addView(buttonsLayoutH)

        chatButtonLayout = activity?.let { createCallButton(Button(it), R.drawable.contact_info_chat_button_selector, R.string.message_from_message) }!!
        addMemeberLayout = activity?.let { createCallButton(Button(it), R.drawable.contact_add_member_button_selector, R.string.add_members_text) }!!

        buttonsLayoutH?.addView(chatButtonLayout)
        buttonsLayoutH?.addView(addMemeberLayout)

        callButtonLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (AVSession.size > 0) {
                    showInfoMessage(R.string.is_on_anoter_call)
                    return
                }
                if (!ZangiEngine.getInstance().signallingService.isOnline()) {
                    showInfoMessage(R.string.not_connected_system_error)
                    return
                }

                val list = zangiGroup?.allMembers
                if (list != null && list.size > 4) {
                    if (activity != null) {
                        val groupMembersFragment = GroupMembersFragment()
                        groupMembersFragment.setList(list)
                        val transaction = activity?.supportFragmentManager?.b()
                        transaction?.p(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)
                        transaction?.e(GroupMembersFragment.TAG)
                                ?.c(R.id.main_layout_general, groupMembersFragment, GroupMembersFragment.TAG)
                                ?.h()
                        activity?.supportFragmentManager?.d()
                    }
                } else {
                    zangiGroup?.let { startConferenceCall() }
                }
            }
        })

        // Uses the group's own conversation, or creates or fetches one by the group uid. It then
        // opens that conversation, hides the edit item and leaves this screen.
        chatButtonLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                var conversation: Conversation? = zangiGroup?.getConversation()
                if (conversation == null) {
                    conversation = ZangiEngine.getInstance().storageService.createOrGetConversationForGroup(zangiGroup?.getFiledUid())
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
        // The intent's conversation is replaced by the stored copy, looked up by its field id. The
        // !! throws when the intent carried no Conversation. The group, mute state and everything
        // below read this reloaded copy. The shared-media count above used the intent's copy.
        RoomManager.conversation = BaseScreen.getStorageService().getConversationItemById(RoomManager.conversation!!.conversationFildId)

        zangiGroup = RoomManager.conversation?.zangiGroup
        checkForSharedMedia()

        val zangiMute = getZangiMuteService().getMute(RoomManager.conversation)
        val notificationMuteText = LinearLayout(context)
        // The mute text is empty when the conversation has no mute record.
        notificationLayout = createFunctionalButton(notificationMuteText, R.color.color_black, R.string.notification_settings, true, sharedMediaLayout.isHide(), if (zangiMute != null) textFormatMuteTill(zangiMute.muteType, zangiMute.whenMuteEnding, false) else "")
        notificationLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showMuteDialogList(RoomManager.conversation, null)
            }
        })
        notificationPreviewLayout = createFunctionalButton(LinearLayout(context), R.color.color_black, R.string.notification_preview_text, true, false, resources.getString(R.string.on))
        notificationPreviewLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showNotificationDialog()
            }
        })

        // Members load on a separate thread while the layout below is still being built, so its
        // results can arrive at any point after this.
        Thread(MembersLoadRunnable(this)).start()
        chatBackgroundLayout = createFunctionalButton(LinearLayout(context), R.color.color_black, R.string.chat_bg, false, false, null)
        chatBackgroundLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The !! throws when no conversation or jid is set.
                buttonSheetAction(RoomManager.conversation?.conversationJid!!)
            }
        })

        // A null or empty group name is shown as "Group".
        val groupNameName: String = zangiGroup?.filedName?.takeIf { it != "" } ?: "Group"
        groupName.setText(groupNameName)
        newGroupMode = false

        chatBackgroundDivider = View(context)
        chatBackgroundDivider.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        (chatBackgroundDivider.layoutParams as LinearLayout.LayoutParams).setMargins(25.dp, 0, 25.dp, 25.dp)
        chatBackgroundDivider.setBackgroundColor(ContextCompat.getColor(MainApplication.mainContext, R.color.contact_info_divider_color))
        groupSettingsLayout = createFunctionalButton(LinearLayout(context), R.color.color_black, R.string.group_info_edit, false, false, null)
        groupSettingsLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val transaction = activity?.supportFragmentManager?.b()
                transaction?.p(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)
                transaction?.e(RoomSettingsFragment().tag)
                        ?.b(R.id.main_layout_general, RoomSettingsFragment())
                        ?.h()
                activity?.supportFragmentManager?.d()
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

        // Each divider sits between two rows. chatBackgroundDivider, with its 25dp bottom margin,
        // closes the list above the member rows.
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

        buildMembersLayout()

        // The receiver ignores broadcasts whose room has no stored conversation or whose room id
        // differs from this group's uid. A match first refreshes the member count, the member rows
        // and the group held by RoomManager.conversation. The action-specific step runs after
        // that.
        groupReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val roomId = intent.getStringExtra("com.upcosystems.upco.GROUP_CHAT_ROOMID")
                val conversationItem = BaseScreen.getStorageService().getConversationItemByChat(roomId)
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

                            // LEAVE_ROOM is registered below but has no branch here. It only
                            // triggers the refresh above.
                            when (intent.action) {
                                "com.upcosystems.upco.GROUP_CHAT_CREATED" -> {
                                    if (RoomManager.conversation?.conversationJid == it.conversationJid) {
                                        // Opens the chat only when the created room's conversation
                                        // is the one shown here. The activity!! throws if the
                                        // fragment has been detached.
                                        ConversationManager.openConversationWithJid(RoomManager.conversation?.conversationJid,
                                            RoomManager.conversation?.displayEmail, activity!!)
                                    }
                                }

                                "com.upcosystems.upco.GROUP_CHAT_JOIN_ROOM" -> {
                                    // Sends the membership update for this conversation before the
                                    // join/kick state is redrawn.
                                    if (RoomManager.conversation != null) {
                                        getMessagingService().sendKickOrAddGroupUser(RoomManager.conversation, null)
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
                // Shared media opens for this single group uid. Nothing happens when there is no
                // uid.
                if (zangiGroup != null && zangiGroup?.getFiledUid() != null) {
                    val jids = arrayOf(zangiGroup?.getFiledUid())
                    val intent = Intent(activity, SharedMediaActivity::class.java)
                    intent.putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, jids)
                    startActivity(intent)
                }
            }
        })

        // One receiver is registered four times, once per action. It is registered on the
        // activity, so unregistering must use that same activity. RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(getActivity()!!, groupReceiver, IntentFilter("com.upcosystems.upco.GROUP_CHAT_JOIN_ROOM"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(getActivity()!!, groupReceiver, IntentFilter("com.upcosystems.upco.GROUP_CHAT_LEAVE_ROOM"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(getActivity()!!, groupReceiver, IntentFilter("com.upcosystems.upco.GROUP_CHAT_CREATED"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(getActivity()!!, groupReceiver, IntentFilter("com.upcosystems.upco.GROUP_CHAT_KICK_USER"), ContextCompat.RECEIVER_NOT_EXPORTED)
        addObservers()
        // Work for the group uid runs on its own thread. Without a uid it is only logged.
        val fieldUid = zangiGroup?.filedUid
        if (fieldUid != null) {
            Thread(FiledUidRunnable(this, fieldUid)).start()
        } else {
            Log.d(TAG, "onResume, fieldUid is null")
        }
        // Registers this screen with RoomManager as a RoomModel.
        RoomManager.addModel(this)
        setGroupSettingsVisisblity()
        // The conversation is read again by the group's uid. If its group is marked deleted, the
        // call, chat, video-call and add-member buttons are disabled.
        val conversationWitchCheckIos = ZangiEngine.getInstance().storageService.getConversationItemByChat(zangiGroup?.filedUid)
        CheckNumbersManager.checkNumbers(conversationWitchCheckIos)
        if (conversationWitchCheckIos?.zangiGroup?.isDeleted == true) {
            callButtonLayout?.isEnabled = false
            chatButtonLayout?.isEnabled = false
            videoCallButtonLayout?.isEnabled = false
            addMemeberLayout?.isEnabled = false
        }

        return parentLayoutR
    }

}
