package com.zalrebex.project.screens.sms.groupchat

import android.content.BroadcastReceiver
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.RoomModel
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.utils.ContactAvatarAndInitialLoder
import com.zalrebex.project.utils.SimpleTextView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.regex.Pattern

class GroupInfoFragmentView : BaseScreen(), RoomModel {
    val TAG: String = GroupInfoFragmentView::class.java.canonicalName

    companion object {
        /**
         * The two leave modes must stay distinct from each other.
         */
        private const val LEAVE_AND_KEEP_HISTORY = 0
        private const val LEAVE_AND_DELETE = 1
        /**
         * Held weakly, so this shared reference does not keep the screen alive once nothing else
         * refers to it.
         */
        var sInstance: WeakReference<GroupInfoFragmentView>? = null

    }

    private val actualContactList = ArrayList<ContactNumber>()

    var defaultTextId: Int? = null

    /**
     * A character class that matches exactly one whitespace or ASCII punctuation character.
     * Letters and digits never match it.
     */
    private val regexWOAlphabet = "[\\s`!@#\$%^&*()_+\\-=\\[\\]{};':\"\\\\|,.<>/?~]"
    /**
     * Declared var, so the pattern can be replaced. The case flags do not change what the class
     * above matches.
     */
    private var patternsForNumbers = Pattern.compile(regexWOAlphabet, Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)

    /**
     * Computed on first use and cached. A later change of layout direction is not seen by this
     * instance.
     */
    private val isRTL by lazy { resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL }
    private val CONTACT_IMAGE_HEIGHT by lazy { resources.getDimensionPixelOffset(R.dimen.contact_info_image_height) }
    private val COLLAPSING_TOOLAR_OFFSET_END by lazy { resources.getDimensionPixelOffset(R.dimen.contact_info_collapsing_offset_end) }
    private val COLLAPSING_TOOLAR_OFFSET_START by lazy { resources.getDimensionPixelOffset(R.dimen.contact_info_collapsing_offset_start) }
    private val TEXT_VIEW_HEIGHT by lazy { resources.getDimension(R.dimen.contact_info_text_view_height) }
    private val TEXT_VIEW_WIDTH by lazy { resources.getDimension(R.dimen.contact_info_text_view_width) }
    private val TEXT_VIEW_X by lazy { resources.getDimension(R.dimen.contact_info_text_view_x) }
    private val TEXT_VIEW_Y by lazy { resources.getDimension(R.dimen.contact_info_text_view_y) }
    private val NAME_STATUS_LAYOUT_Y by lazy { resources.getDimension(R.dimen.contact_info_name_status_layout_y) }
    private val CONTACT_STATUS_WIDTH by lazy { resources.getDimensionPixelOffset(R.dimen.contact_info_status_width) }
    private val COLL_BOTTOM_LENGTH by lazy { resources.getDimensionPixelOffset(R.dimen.contact_info_coll_bottom_length) }
    // Height of the system status bar, 0 when the platform does not define it
    private val STATUS_BAR_HEIGHT by lazy {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }
    /**
     * Unlike the lazy values, these non-lazy sizes are read while the object is being constructed,
     * so resources must already be reachable then.
     */
    private val TEXTS_START_MARGIN = resources.getDimensionPixelOffset(R.dimen.contact_info_texts_start_margin)
    private val TEXTS_END_MARGIN = resources.getDimensionPixelOffset(R.dimen.contact_info_texts_end_margin)
    /**
     * Dividing by density turns the pixel dimension back into a density-independent size. For
     * example, 48 px at density 2.0 gives 24.
     */
    private val TEXT_SIZE_START = resources.getDimension(R.dimen.contact_info_text_start) / resources.displayMetrics.density
    private val TEXT_SIZE_END = resources.getDimension(R.dimen.contact_info_text_end) / resources.displayMetrics.density
    private val TEXT_SIZE_STATUS = resources.getDimensionPixelSize(R.dimen.contact_info_status)

    private val TEXT_SIZE_FUNCTIONAL_BUTTON by lazy { resources.getDimension(R.dimen.contact_info_functional_button_text_size) / resources.displayMetrics.density }
    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY by lazy { resources.getDimension(R.dimen.contact_info_functional_button_property_text_size) / resources.displayMetrics.density }
    private val TEXT_SIZE_CALL_BUTTON by lazy { resources.getDimension(R.dimen.contact_info_call_button_text_size) / resources.displayMetrics.density }
    private val CONTACT_TILE_AVATAR_SIZE by lazy { resources.getDimensionPixelOffset(R.dimen.contact_tile_avatar_size) }
    private val NUMBER_LIST_ITEM_HEIGHT by lazy { resources.getDimensionPixelOffset(R.dimen.contact_info_number_list_item_height) }
    private val TOOLBAR_HEIGHT by lazy { resources.getDimension(R.dimen.contact_info_toolbar_height) }
    private val TOOLBAR_HEIGHT_FULL_SIZE by lazy { resources.getDimension(R.dimen.contact_info_toolbar_height_full_size) }

    private val CONTACT_IMAGE_PREVIEW_HEIGHT = resources.getDimensionPixelOffset(R.dimen.contact_info_image_preview_size)

    /**
     * Read once, when the object is constructed, since it is not lazy; it also forces
     * TOOLBAR_HEIGHT at that moment. For example, a toolbar height of 168, an end margin of 16 and
     * an end text size of 20 give 132, truncated toward zero by toInt().
     */
    private val TEXTS_START_MARGIN_BOTTOM = (TOOLBAR_HEIGHT - TEXTS_END_MARGIN - TEXT_SIZE_END).toInt()
    /**
     * Space left under the expanded title. For example, a toolbar height of 168, a start margin of
     * 16 (counted twice), a start margin bottom of 132 and a start text size of 10 give 168 - (32
     * + 132 + 10) = -6. The result stays a Float and is not clamped, so it can go below zero.
     */
    private val TEXTS_END_PADDING_BOTTOM = TOOLBAR_HEIGHT - (TEXTS_START_MARGIN * 2 + TEXTS_START_MARGIN_BOTTOM + TEXT_SIZE_START)

    private var confirmItem: MenuItem? = null
    private var editItem: MenuItem? = null
    private var leaveItem: MenuItem? = null

    private val CONFIRM_ITEM = 0
    private val EDIT_CONTACT_ITEM = 1
    private val LEAVE_GROUP_ITEM = 2

    /**
     * The room-settings menu reuses the same three values, 0, 1 and 2, as the regular menu items.
     */
    private val ROOM_SETTING_CONFIRM_ITEM = CONFIRM_ITEM
    private val ROOM_SETTING_EDIT_CONTACT_ITEM = EDIT_CONTACT_ITEM
    private val ROOM_SETTING_LEAVE_GROUP_ITEM = LEAVE_GROUP_ITEM

    private val ANIM_DURETION = 500L
    private val ANIM_DURETION_END = 250L
    private var isViewCreated = false

    private var actualMembers: List<ChatMember>? = null
    private var appCompatActivity: AppCompatActivity? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    var appBarLayout: AppBarLayout? = null
    private var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    private var toolbarLayout: Toolbar? = null
    private var parentLayoutR: RelativeLayout? = null
    private var groupContactsLayout: LinearLayout? = null
    private var parentLayoutV: LinearLayout? = null
    private var membersSizeTextView: SimpleTextView? = null
    var nestedScrollView: NestedScrollView? = null
    private var contactImage: ImageView? = null
    private var avatarInitialLoader: ContactAvatarAndInitialLoder? = null
    private var groupName: SimpleTextView? = null
    private var nameStatusLayout: LinearLayout? = null
    private var nameStatusLayoutParams: CollapsingToolbarLayout.LayoutParams? = null
    private var collapsingToolbarTopBackground: View? = null
    private var collapsingToolbarBottomBackground: View? = null

    private var notificationDivider: View? = null
    private var notificationPreviewDivider: View? = null
    private var groupSettingsDivider: View? = null
    private var sharedMediaDivider: View? = null
    private var chatBackgroundDivider: View? = null

    private var notificationLayout: LinearLayout? = null
    var notificationPreviewLayout: LinearLayout? = null
    private var groupSettingsLayout: LinearLayout? = null
    private var sharedMediaLayout: LinearLayout? = null
    private var chatBackgroundLayout: LinearLayout? = null

    private var addMemeberLayout: Button? = null
    private var addMemberLinearlayout: LinearLayout? = null

    private var chatButtonLayout: Button? = null
    private var videoCallButtonLayout: Button? = null
    private var callButtonLayout: Button? = null
    private var buttonsLayoutH: LinearLayout? = null

    private var onlyMember: Boolean = false
    private var newGroupMode: Boolean = false

    private var lastClickTime = 0L
    /**
     * Null until a position has been recorded.
     */
    private var positionX: Float? = null

    private var outgoingCallsList: ArrayList<ZangiRecent>? = null
    private var groupReceiver: BroadcastReceiver? = null
    private var isCloseAnimationStarted = false
    private var zangiGroup: ZangiGroup? = null

}
