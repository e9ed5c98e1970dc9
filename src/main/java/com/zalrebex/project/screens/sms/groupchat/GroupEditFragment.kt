/*
 * Builds the edit form in code from the conversation RoomManager holds: the current avatar, a
 * gallery button, a name field and Save. Whether a plain member may touch the photo or name is
 * read from the group's configuration once, when the view is made. Save sends a changed name and
 * goes back. A picked photo is written over the group's avatar file in onActivityResult, then
 * changeGroupAvatar runs and GROUP_IMAGE_CHANGED is posted.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.upcosystems.upco.R
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.ScreenUtils
import java.io.File

/**
 * Group info's edit screen (GroupAddMemberActivity as GROUP_EDIT): the group's name and its photo
 * picked from the gallery, each sent to the other members. A plain member changes only what the
 * group's settings leave to members.
 */
class GroupEditFragment : BaseScreenFragment() {

    /**
     * Read again on each access, so it throws whenever RoomManager holds no conversation.
     */
    private val conversation get() = RoomManager.conversation!!
    /**
     * Set only in onCreateView, which must run before onActivityResult uses it.
     */
    private lateinit var photo: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        activity?.setTitle(R.string.edit)
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        val pad = ScreenUtils.dpToPx(16)
        root.setPadding(pad, pad, pad, pad)
        val config = conversation.zangiGroup?.configuration
        // True only for a MEMBER whose group is not ALL_ADMIN, and a null configuration counts as
        // not ALL_ADMIN; for anyone else both controls below stay enabled.
        val member = conversation.getMemberType(getIdentityUsername()) === MemberRole.MEMBER && config?.getAdminState() !== AdminState.ALL_ADMIN
        photo = ImageView(ctx)
        photo.setImageResource(R.drawable.group_chat_default_avatar)
        // A missing or undecodable file yields null, leaving the default avatar.
        BitmapFactory.decodeFile(conversation.groupAvatarPath)?.let { photo.setImageBitmap(it) }
        root.addView(photo, LinearLayout.LayoutParams(ScreenUtils.dpToPx(96), ScreenUtils.dpToPx(96)))
        val gallery = Button(ctx)
        gallery.setText(R.string.choose_from_gallery)
        gallery.isEnabled = !member || config?.editPhoto !== MemberConfigeState.ONLY_ADMINS
        gallery.setOnClickListener { startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO) }
        root.addView(gallery)
        val name = EditText(ctx)
        name.setText(conversation.zangiGroup?.filedName ?: "")
        name.isEnabled = !member || config?.editName !== MemberConfigeState.ONLY_ADMINS
        root.addView(name)
        val save = Button(ctx)
        save.setText(R.string.save)
        save.setOnClickListener {
            val text = name.text.toString().trim()
            // The trimmed text is sent only when it is non-empty and different; e.g. "  Team "
            // becomes "Team" and sends nothing if the name is already Team. goBack runs in every
            // case.
            if (text.isNotEmpty() && text != conversation.zangiGroup?.filedName) getMessagingService().changeGroupName(conversation, text)
            goBack()
        }
        root.addView(save)
        return root
    }

    /** The picked photo becomes the group's avatar file, which is uploaded and announced to the members. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != PICK_PHOTO || resultCode != Activity.RESULT_OK || uri == null) return
        val file = File(conversation.groupAvatarPath)
        file.parentFile?.mkdirs()
        // The picked content replaces the avatar file; a null stream returns before anything is
        // announced.
        requireContext().contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return
        BitmapFactory.decodeFile(file.path)?.let { photo.setImageBitmap(it) }
        // Announced only after the new file is in place and shown.
        getMessagingService().changeGroupAvatar(conversation, false)
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.GROUP_IMAGE_CHANGED, conversation)
    }

    companion object {
        private const val PICK_PHOTO = 1022
    }
}
