package com.zalrebex.project.screens.sms.groupchat

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.util.Pair
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.managers.RoomModel
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.mute.Mute
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.NotificationManager
import com.zalrebex.project.managers.OrientationManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.sms.ScreenChooseBackground
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SimpleTextView
import com.zalrebex.project.utils.SortedChatMembersArray
import com.google.android.material.appbar.AppBarLayout
import java.util.Collections

class GroupInfoFragmentView : BaseScreen(), RoomModel {

    private var zangiGroup: ZangiGroup? = null
    internal var nestedScrollView: NestedScrollView? = null
    internal lateinit var notificationPreviewLayout: LinearLayout
    private lateinit var notificationPreviewDivider: View
    internal var defaultTextId: Int? = null
    internal var appBarLayout: AppBarLayout? = null
    private var nameStatusLayout: LinearLayout? = null
    private var groupContactsLayout: LinearLayout? = null
    private var addMemberLinearlayout: LinearLayout? = null
    private var actualMembers: MutableList<ChatMember>? = null
    private val actualContactList = ArrayList<ContactNumber>()
    private lateinit var sharedMediaLayout: LinearLayout

    private var editItem: MenuItem? = null
    private lateinit var groupName: SimpleTextView
    private lateinit var membersSizeTextView: SimpleTextView
    private lateinit var notificationLayout: LinearLayout
    private lateinit var notificationDivider: View

    private var contactImage: ImageView? = null
    private var collapsingToolbarBottomBackground: View? = null
    private var collapsingToolbarTopBackground: View? = null

    private fun addObservers() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.GROUP_CHANGED) {
            val conversation = it as Conversation
            if (conversation.zangiGroup?.filedUid == zangiGroup?.filedUid) {
                groupName.text = conversation.zangiGroup?.filedName

                // Keeps the conversation held by RoomManager pointing at the updated group.
                RoomManager.conversation?.zangiGroup = conversation.zangiGroup

                // The group must have a uid by now, otherwise the !! throws.
                getImage(zangiGroup?.filedUid!!)?.let {
                    val photoData = it

                    // No stored group image: fall back to the generated avatar
                    if (!photoData.first) {
                        getAvatar(zangiGroup?.filedUid!!)?.let {
                            refreshContactAvatar(it.first, it.second)
                        }
                    } else {
                        refreshContactAvatar(photoData.first, photoData.second)
                    }
                }

                setGroupSettingsVisisblity()
            }
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.MUTE_CHANGED) { notification ->
            val mIntent = notification as Intent
            val mutyType = mIntent.getSerializableExtra("com.upcosystems.upco.MUTE_CHANGED_TYPE") as Mute.MuteType
            // Defaults to 0 when the extra is missing.
            val augum = mIntent.getLongExtra("com.upcosystems.upco.MUTE_CHANGED_TILL_WHEN", 0L)
            getPropertyTextView(notificationLayout)?.text = textFormatMuteTill(mutyType, augum, true)
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.CONTACT_CHANGED) { notification ->
            run {
                (notification as? ContactNumber)?.let { contactNumber ->
                    val rtl = OrientationManager.isRtl()

                    checkNotificationIsOn()?.let {
                        getPropertyTextView(notificationPreviewLayout)?.text = it
                    }

                    val iterator = actualMembers?.iterator()
                    var index = 0
                    while (iterator?.hasNext() == true) {
                        val member = iterator.next()
                        // Rows are matched by position, so this index must follow the same sorted
                        // order that buildMembersLayout used to add the rows.
                        if (member.phone == contactNumber.`jid`) {
                            // Row 0 of the layout is the add-member row
                            groupContactsLayout?.removeViewAt(index + 1)
                            // Remove and re-add at the same index so that only this member's row
                            // is rebuilt and the order of the other rows stays the same.
                            groupContactsLayout?.addView(createNewContactRow(member, index, rtl), index + 1)
                        }
                        index++
                    }
                }
            }
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.GROUP_IMAGE_CHANGED) {
            getImage(zangiGroup?.filedUid!!)?.let {
                val photoData = it

                // Same fallback as in GROUP_CHANGED: when there is no stored image, the generated
                // avatar is shown.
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
     * Rebuilds the member list: the add-member row first, then one row per member in sorted order.
     */
    internal fun buildMembersLayout() {
        // All rows are cleared first, so the add-member row is always child 0 and member rows
        // start at 1.
        groupContactsLayout?.removeAllViews()
        val rtl = OrientationManager.isRtl()
        actualContactList.clear()
        addMemberLinearlayout = createAddMemberLinearLayout(rtl)
        checkAddMemberVisability()
        groupContactsLayout?.addView(addMemberLinearlayout)

        zangiGroup?.actualMembers?.let {
            actualMembers = zangiGroup!!.actualMembers
            // This sorts the group's own member list in place, because actualMembers refers to
            // that same list. Row i then shows member i, and the CONTACT_CHANGED observer depends
            // on that.
            Collections.sort(actualMembers, SortedChatMembersArray())
            // The list this returns is not kept. The loop runs only to add one row per member, in
            // sorted order.
            actualMembers!!.indices.mapTo(mutableListOf()) { i ->
                groupContactsLayout?.addView(createNewContactRow(actualMembers!![i], i, rtl))
            }
        }
    }

    private fun buttonSheetAction(jid: String) {
        // When the permission is already granted, hasPermission returns true and the screen opens
        // at once. Otherwise the callback opens it later, and only if every requested permission
        // was granted.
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
        intent.putExtra(Constants.USER_INDIVIDUAL_BACKGROUND, jid)
        startActivity(intent)
    }

    private fun checkForSharedMedia() {
        // Shared media is offered only once the group has a uid.
        sharedMediaLayout.visibility = if (zangiGroup?.filedUid != null) View.VISIBLE else View.GONE
    }

    private fun checkJoinOrKickedUi() {
        // A removed member gets no notification settings. For a deleted group, the member-count
        // text is replaced with the deletion title.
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
        // Rebuilds the options menu so it reflects the joined or kicked state.
        activity?.invalidateOptionsMenu()
    }

    internal fun checkNotificationIsOn(): String {
        val notificationManager = NotificationManager()
        // defaultTextId is set here as a side effect. It is the fallback text when this
        // conversation has no status of its own.
        defaultTextId = if (notificationManager.getDefaultNotificationStatus("com.upcosystems.upco.SHOW_PREVIEW") == true) R.string.show_preview_default_on else R.string.show_preview_default_off
        val status = if (RoomManager.conversation != null) {
            // Per-conversation status is stored under "NOTIFICATION" followed by the conversation
            // jid. With no current conversation, the status stays null and the default text is
            // used.
            notificationManager.getNotificationStatus("NOTIFICATION" + RoomManager.conversation?.conversationJid)
        } else null
        return if (status == null){
            (context ?: MainApplication.mainContext).getString(defaultTextId!!)
        } else if (status == true) resources.getString(R.string.on) else resources.getString(R.string.off)
    }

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
        // Margins are mirrored by hand for right-to-left layouts.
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
        linearLayout.setOnClickListener {
            // Checked at click time because the user can be removed from the group after this row
            // was built.
            if (isKicked()) return@setOnClickListener
            val intent = Intent(activity, ScreenConversationGroupAddMember::class.java)
            // The current members are passed to the add-member screen. Its result comes back under
            // the EXTRA_MY_ARRAY_LIST_ID request code.
            intent.putParcelableArrayListExtra(Constants.EXTRA_MY_ARRAY_LIST, ArrayList(chatMemberToContactNumber(actualMembers)))
            startActivityForResult(intent, Constants.EXTRA_MY_ARRAY_LIST_ID)
        }
        icon.setImageResource(R.drawable.ic_add_members)
        linearLayout.addView(divider)
        linearLayout.addView(layout)
        layoutPrams.setMargins(ProjectUtils.dpToPx(16), 0, 0, 0)
        linearLayout.layoutParams = layoutPrams
        return linearLayout
    }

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
        // users of the same resource.
        img.mutate()

        button.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null)
        // ColorStateList takes the first state that matches. Enabled comes first, and the colors
        // below are listed in the same order as these states.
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
        // The size is in pixels, not sp, so it does not follow the user's font scale.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_CALL_BUTTON)
        // Two lines are always reserved, so buttons with one-line and two-line labels have the
        // same height.
        button.minLines = 2

        return button
    }
}
