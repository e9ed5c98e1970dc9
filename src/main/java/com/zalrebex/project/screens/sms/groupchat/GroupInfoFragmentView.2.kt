package com.zalrebex.project.screens.sms.groupchat

import android.content.Intent
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import com.zalrebex.project.Engine
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.managers.RoomModel
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.utils.SimpleTextView
import com.zalrebex.project.utils.UIUtils
import com.google.android.material.appbar.AppBarLayout
import java.util.ArrayList
import java.util.regex.Pattern

class GroupInfoFragmentView : BaseScreen(), RoomModel {
    internal val TAG: String = GroupInfoFragmentView::class.java.canonicalName
    
    private lateinit var contactImage: ImageView
    private lateinit var groupName: SimpleTextView
    private lateinit var membersSizeTextView: SimpleTextView
    private lateinit var nameStatusLayout: LinearLayout
    private lateinit var notificationLayout: LinearLayout
    
    internal lateinit var notificationPreviewLayout: LinearLayout
    internal lateinit var nestedScrollView: NestedScrollView
    internal lateinit var appBarLayout: AppBarLayout
    
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    
    private val EDIT_CONTACT_ITEM = 91
    private val CONFIRM_ITEM = 92
    private val LEAVE_GROUP_ITEM = 93
    private val ROOM_SETTING_EDIT_CONTACT_ITEM = 94
    private val ROOM_SETTING_CONFIRM_ITEM = 95
    private val ROOM_SETTING_LEAVE_GROUP_ITEM = 96
    
    private val actualContactList = ArrayList<ContactNumber>()
    private var actualMembers: List<ChatMember>? = null
    
    private val TEXTS_START_MARGIN: Int = com.zalrebex.project.getDp(30)
    private val TEXTS_END_MARGIN: Int = com.zalrebex.project.getDp(56)
    
    private val TEXT_SIZE_START = 24f
    private val TEXT_SIZE_END = 17f
    private val TEXT_SIZE_STATUS = 13

    private val CONTACT_IMAGE_PREVIEW_HEIGHT = com.zalrebex.project.getDp(227)
    
    private val isRTL: Boolean by lazy {
        val configuration = resources.configuration
        // layoutDirection exists only from API 17, so older devices are always treated as
        // left-to-right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL else false
    }
    
    // The contact image is as tall as the screen is wide.
    internal val CONTACT_IMAGE_HEIGHT: Int by lazy {
        val metrics = DisplayMetrics()
        // The first read needs the fragment to be attached, because activity!! throws otherwise.
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        metrics.widthPixels
    }
    
    private val COLLAPSING_TOOLAR_OFFSET_END: Int by lazy {
        // This is negative when the screen is narrower than 227dp. At density 3 with a 1080px
        // width it is 1080 - 681 = 399.
        CONTACT_IMAGE_HEIGHT - CONTACT_IMAGE_PREVIEW_HEIGHT
    }
    
    private val COLLAPSING_TOOLAR_OFFSET_START: Int by lazy {
        // On API 21 and up the status bar height is also taken off. For example, 1080 - 168
        // toolbar - 72 status bar = 840. Below that only the toolbar is subtracted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT - STATUS_BAR_HEIGHT).toInt()
        } else {
            (CONTACT_IMAGE_HEIGHT - TOOLBAR_HEIGHT).toInt()
        }
    }
    
    /**
     * These lazy values keep the first reading for the life of the fragment. If one is first read
     * before groupName and nameStatusLayout are laid out, it stays 0 and never updates.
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
    private val NAME_STATUS_LAYOUT_Y: Float by lazy {
        nameStatusLayout.y
    }

    
    private val CONTACT_STATUS_WIDTH: Int by lazy {
        membersSizeTextView.width
    }
    
    private val COLL_BOTTOM_LENGTH: Int by lazy {
        // Capped at 100dp: a quarter of the image height minus 32dp, or 100dp, whichever is
        // smaller. At density 3 with a 1080px image, (1080 - 96) / 4 = 246 and 100dp = 300, so
        // this is 246.
        if ((CONTACT_IMAGE_HEIGHT - com.zalrebex.project.getDp(32)) / 4 > com.zalrebex.project.getDp(100)) com.zalrebex.project.getDp(100) else (CONTACT_IMAGE_HEIGHT - com.zalrebex.project.getDp(32)) / 4
    }
    
    private val STATUS_BAR_HEIGHT: Int by lazy {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        // Falls back to 0 when the platform has no status_bar_height dimension.
        if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }
    
    private val TEXT_SIZE_FUNCTIONAL_BUTTON: Float by lazy {
        resources.getDimension(com.zalrebex.project.R.dimen.contact_info_functional_button_text_size)
    }
    
    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY: Float by lazy {
        resources.getDimension(com.zalrebex.project.R.dimen.contact_info_functional_button_property_text_size)
    }
    
    private val TEXT_SIZE_CALL_BUTTON: Float by lazy {
        resources.getDimension(com.zalrebex.project.R.dimen.contact_info_call_button_text_size)
    }
    
    private val CONTACT_TILE_AVATAR_SIZE: Int by lazy {
        resources.getDimension(com.zalrebex.project.R.dimen.contact_info_avatar_size).toInt()
    }
    
    private val NUMBER_LIST_ITEM_HEIGHT: Int by lazy {
        resources.getDimension(com.zalrebex.project.R.dimen.contact_info_number_list_item_size).toInt()
    }

    
    private val TOOLBAR_HEIGHT: Float by lazy {
        UIUtils.getToolbarHeight(context)
    }
    
    private val TOOLBAR_HEIGHT_FULL_SIZE: Float by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) TOOLBAR_HEIGHT + STATUS_BAR_HEIGHT else TOOLBAR_HEIGHT
    }
    
    private val TEXTS_START_MARGIN_BOTTOM = com.zalrebex.project.getDp(18)
    private val TEXTS_END_PADDING_BOTTOM = com.zalrebex.project.getDp(9.5f).toFloat()
    private val ANIM_DURETION: Long = 230
    private val ANIM_DURETION_END: Long = 230
    
    private val regexWOAlphabet = "[^0-9]*"
    private var patternsForNumbers: Pattern
    
    init {
        setScreenId(TAG)
        setScreenType(BaseScreen.SCREEN_TYPE.TAB_INFO_T)
        patternsForNumbers = Pattern.compile(regexWOAlphabet)
    }
    
    internal fun _addGroupMemberClick() {
        val networkService = Engine.getInstance().networkService
        // The offline check comes first, so an offline user sees the message even when isKicked()
        // would also stop the action. A kicked user gets no message.
        if (!networkService.isOnline()) {
            showInfoMessage(com.zalrebex.project.R.string.not_connected)
            return
        }
        if (isKicked()) {
            return
        }
        val intent = Intent(context, GroupAddMemberActivity::class.java)
        intent.putExtra("Key", GroupAddMemberActivity.CreateEnumTypes.ADD_MEMBERS)
        intent.putExtra("conversation", RoomManager.getConversation())
        // The member lists go through static fields rather than the intent. They are set before
        // startActivity.
        ScreenTabContacts.actualMembers = actualMembers
        ConversationManager.setActualList(actualContactList)
        activity!!.startActivity(intent)
    }
}
