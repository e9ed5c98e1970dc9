package com.zalrebex.project.screens.sms.groupchat

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.dataaccess.dao.MemberConfigurationDAO
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.managers.RoomModel
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.AdminState
import com.zalrebex.project.core.model.sms.MemberConfigeState
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiStringUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.hidden
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.utils.InitialsAvatarBitmap
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.AlertObject
import com.zalrebex.project.utils.ProjectUtils
import java.io.File
import java.lang.ref.WeakReference
import java.util.regex.Pattern

class GroupInfoFragmentView : BaseScreen, RoomModel {

    constructor() : super(true)
    constructor(firstMessage: Boolean) : super(firstMessage)

    val TAG = javaClass.canonicalName

    private lateinit var groupSettingsDivider: View
    private lateinit var groupSettingsLayout: LinearLayout
    private lateinit var contactImage: ImageView
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    private var lastClickTime: Long = 0
    private var onlyMember: Boolean = false
    private lateinit var patternsForNumbers: Pattern

    private var editItem: MenuItem? = null
    private var confirmItem: MenuItem? = null
    private var leaveItem: MenuItem? = null
    private var zangiGroup: ZangiGroup? = null

    companion object {
        /**
         * Held weakly so this static field does not keep a closed screen in memory.
         */
        var sInstance: WeakReference<GroupInfoFragmentView>? = null
    }

    internal fun getAvatar(name: String?): Pair<Boolean, Bitmap?>? {
        try {
            // Returns (true, bitmap) for a decoded avatar file and (false, initials tile) when the
            // group has a name. With no file and no name it starts a background load and returns
            // null, so the image arrives later through refreshContactAvatar. Any exception is
            // logged and also gives null.
            val path = PathManager.GROUP_CHAT_DIR + name + "/avatar.png"
            val engine = Engine.getInstance()
            val conversation = engine.storageService.getConversationItemByChat(name)
            val zangiGroup = conversation?.zangiGroup
            if (File(path).exists()) {
                val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options())
                if (bitmap != null) {
                    return Pair(true, bitmap)
                } else {
                    if (zangiGroup != null && !ZangiStringUtils.isNullOrEmpty(zangiGroup.getFiledName())) {
                        val bitmapContact = loadContactInitialsBitmap(zangiGroup.getFiledName(), conversation.getConversationFildId())
                        return Pair(false, bitmapContact)
                    }
                }
            } else {
                if (zangiGroup != null && !ZangiStringUtils.isNullOrEmpty(zangiGroup.getFiledName())) {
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

    /**
     * Title rows follow a layout convention: the title is child 0 and the property value is child
     * 1. A null return means that child is not a TextView.
     */
    private fun getTitleTextView(layout: LinearLayout): TextView? {
        val textView = layout.getChildAt(0)
        if (textView is TextView)
            return textView
        return null
    }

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

    private fun listItemClickHandler(jid: String, email: String?, name: String?){
        // Taps less than 1000 ms after the last accepted one are ignored, so a double tap cannot
        // open the contact screen twice.
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            return
        }
        lastClickTime = System.currentTimeMillis()
        var recentGroup: ZangiRecentGroup? = null
        var number = jid
        number = ZangiEngineUtils.getNumberFromJidWithPlus(number)
        val curentContact = ContactList.getContactByFullNumberOrEmail(jid, email)
        // An existing recent entry with the same number is reused. Its email is overwritten only
        // when a non-empty one is given. Otherwise a new entry is built and stamped with the
        // current time.
        for (rgroup in getRecentService().getRecentGroupList(false)) {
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

    private fun loadContactInitialsBitmap(name: String, conversationId: Long): Bitmap = ProjectUtils.getCroppedBitmap(
            InitialsAvatarBitmap(context, true)
                    .getLetterTile(when {
                        TextUtils.isEmpty(name) -> " "
                        // Initials are used when the first character is a letter or does not match
                        // patternsForNumbers; anything else gets a blank tile. For example, "John
                        // Smith" gives "JS" and "Anna" gives "A".
                        !patternsForNumbers.matcher(name[0].toString()).matches() || Character.isLetter(name[0]) -> {
                            val words = name.split(" ")
                            var a = words[0][0].toString()
                            // A second initial is added only if the second word is non-empty and
                            // starts with a letter. A double space yields an empty second word,
                            // which is skipped here.
                            if (words.size > 1 && words[1] != "" && Character.isLetter(words[1][0])) a += words[1][0].toString()
                            a
                        }
                        else -> " "
                    }, conversationId, CONTACT_TILE_AVATAR_SIZE))

    private fun profileBitmapDoAsync(name: String?) {
        var getContactAvatar: Bitmap? = null
        // Runs the avatar lookup off the calling thread so the caller is not blocked while the
        // bitmap is produced.
        Thread {
            getContactAvatar = getContactAvatar(name!!, true)
            refreshContactAvatar(true, getContactAvatar)
        }.start()
    }

    internal fun refreshContactAvatar(isProfileAvatar: Boolean, bitmap: Bitmap?): Unit {
        // A null bitmap leaves the current image and backgrounds untouched.
        bitmap?.let {
            // A real profile photo fills the header, so the toolbar backgrounds are shown over it.
            // A tile is centred with them hidden.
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

    private fun setGroupSettingsVisisblity() {
        // The configuration is read from the DAO only once, when it is still missing. It is also
        // copied onto the RoomManager conversation's group so both hold the same object.
        if (zangiGroup != null && zangiGroup?.configuration == null) {
            val config = MemberConfigurationDAO.getByJid(zangiGroup!!.filedUid)
            zangiGroup?.configuration = config
            val conversation = RoomManager.getConversation()
            if (conversation != null)
                conversation.zangiGroup?.configuration = config
        }

        // Settings are hidden when there is no configuration, no conversation, or the user was
        // kicked. When all members are admins everyone sees them. Otherwise only non-MEMBER roles
        // see them.
        if (zangiGroup?.configuration == null || RoomManager.getConversation() == null || RoomManager.getConversation()!!.isKicked) {
            groupSettingsDivider.hidden(true)
            groupSettingsLayout.hidden(true)
        } else if (zangiGroup?.configuration?.getAdminState() === AdminState.ALL_ADMIN) {
            groupSettingsDivider.hidden(false)
            groupSettingsLayout.hidden(false)
        } else {
            val conversation = RoomManager.getConversation()
            val me = conversation?.getMe()

            // onlyMember is updated only in this branch and keeps its previous value in the other
            // two.
            onlyMember = me?.memberType === MemberRole.MEMBER
            groupSettingsDivider.hidden(me?.memberType === MemberRole.MEMBER)
            groupSettingsLayout.hidden(me?.memberType === MemberRole.MEMBER)
        }

        checkAddMemberVisability()
        // A kicked user gets no edit, confirm or leave actions.
        if (RoomManager.getConversation() != null && RoomManager.getConversation()!!.isKicked) {
            editItem?.isVisible = false
            confirmItem?.isVisible = false
            leaveItem?.isVisible = false
        } else if (RoomManager.getConversation()?.getMemberType(AppUserManager.getUserNumber()) === MemberRole.MEMBER) {
            // A plain member loses edit only when the configuration is missing, or when the group
            // is not all-admin and both photo and name edits are admin-only. Leave visibility is
            // not changed here.
            val hideEdit = zangiGroup?.configuration == null || (zangiGroup?.configuration?.getAdminState() !== AdminState.ALL_ADMIN && RoomManager.getConversation()?.getEditPhotoState()===MemberConfigeState.ONLY_ADMINS && RoomManager.getConversation()?.getEditNameState() === MemberConfigeState.ONLY_ADMINS)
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
        if (myProfile != null && (myProfile.img != null && myProfile.img.length != 0 && getZangiProfileService().isFileExist(username, true))) {
            val options = BitmapFactory.Options()
            // Setting inTargetDensity to DENSITY_DEFAULT (160) controls how BitmapFactory scales
            // the decoded image.
            options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
            val bitmap = BitmapFactory.decodeFile(filePath, options)
            if (bitmap != null) {
                val newBitmap = ZangiFileUtils.CircleBitmap(bitmap, 0)
                bmImage.setImageBitmap(newBitmap)
                return
            }
        }
        // Reached when there is no profile image, the file is missing, or decoding fails.
        bmImage.setImageResource(R.drawable.ic_default_contact_avatar)
    }

    private fun setTint(layout: LinearLayout, color: Int) {
        // The children are collected first, then tinted. ImageViews get a colour filter and
        // TextViews get a text colour, and other views are left as they are.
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

    private fun showNotificationDialog() {
        AlertDialogUtils.showDialogList(context, Any(), AlertObject.FOR_WHICH_DIALOG_ENUM.NOTIFICATION_PREVIEW, showNotificationDialogListener(this))
    }

    private fun showSellectOwnerDialog(position: Int) {
        // Falls back to the application context when the fragment is detached.
        val builder = AlertDialog.Builder(context ?: MainApplication.mainContext, R.style.CustomAlertDialog)
        builder.setMessage(R.string.member_owner_leave_confirm)
        builder.setTitle(R.string.member_owner_leave_confirm_title)
        builder.setPositiveButton(R.string.confirm, object : DialogInterface.OnClickListener {
            override fun onClick(v: DialogInterface?, i: Int) {
                // The position is stored before SelectOwnerFragment is added, so the fragment can
                // read it when it starts.
                SelectOwnerViewModel.setPosition(position)
                activity?.supportFragmentManager?.beginTransaction()?.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)?.let { transaction ->
                    transaction.addToBackStack(SelectOwnerFragment().tag)?.add(R.id.main_layout_general, SelectOwnerFragment())?.commit()
                }
                activity?.supportFragmentManager?.popBackStack()
                v?.cancel()
            }
        })

        builder.setNegativeButton(R.string.cancel) { dialogInterface, _ -> dialogInterface.cancel() }

        builder.show()
    }

}
