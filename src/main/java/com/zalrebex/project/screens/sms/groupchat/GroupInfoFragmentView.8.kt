package com.zalrebex.project.screens.sms.groupchat

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.BottomSheetAdapter
import com.zalrebex.project.adapter.MuteListAdapter
import com.zalrebex.project.core.managers.GroupCommand
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.managers.RoomModel
import com.zalrebex.project.core.model.mute.Mute.MuteType
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.interfaces.BottomSheetClickListener
import com.zalrebex.project.items.MuteListItem
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.contacts.BottomSheetMenu
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.SimpleTextView
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.regex.Pattern

class GroupInfoFragmentView : BaseScreen(), RoomModel {
    private var editItem: MenuItem? = null
    private var leaveItem: MenuItem? = null
    private var confirmItem: MenuItem? = null
    private var actualMembers: MutableList<ChatMember>? = null

    internal open val TAG: String = GroupInfoFragmentView::class.java.getCanonicalName()
    private val EDIT_CONTACT_ITEM: Int
    private val CONFIRM_ITEM: Int
    private val LEAVE_GROUP_ITEM: Int
    private val ROOM_SETTING_EDIT_CONTACT_ITEM: Int
    private val ROOM_SETTING_CONFIRM_ITEM: Int
    private val ROOM_SETTING_LEAVE_GROUP_ITEM: Int

    private lateinit var membersSizeTextView: SimpleTextView

    private var isViewCreated = false

    private var zangiGroup: ZangiGroup? = null

    private var patternsForNumbers: Pattern? = null


    /**
     * Both registrations are removed here so that no notification or room callback reaches this
     * screen after its views are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.removeObserver(this)
        RoomManager.removeModel(this)
    }

    override fun onMembersChanged() {
        super.onMembersChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (editItem != null) {
                    editItem!!.isVisible = false
                }
                back()
            }

            // The plain and room-setting menu ids do the same thing, so either one opens the same
            // leave sheet.
            LEAVE_GROUP_ITEM, ROOM_SETTING_LEAVE_GROUP_ITEM -> {
                // While offline nothing is shown and the tap still counts as handled, because the
                // leave request could not be sent.
                if (!Engine.getInstance().getNetworkService().isOnline()) {
                    this.showInfoMessage(R.string.not_connected)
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
                        // An owner cannot simply leave while other members remain. Ownership has
                        // to be handed over first, so the chosen position is passed along and
                        // nothing is sent yet.
                        val rm = RoomManager
                        if (rm.getConversation()
                                ?.getOwner()?.getMemberJid() == AppUserManager.getUserNumber() && (rm.getConversation()
                                ?.getMembersCount() ?: 0) > 1
                        ) {
                            showSellectOwnerDialog(position)
                            return
                        }

                        // Sheet positions follow the order of the items added above: 0 leaves and
                        // keeps the history, 1 leaves and deletes the group.
                        when (position) {
                            0 -> {
                                zangiGroup = rm.getConversation()?.getZangiGroup()
                                if (zangiGroup?.containsMember(this@GroupInfoFragmentView.getUsername())!!) {
                                    back()
                                    ZangiEngine.getInstance().getMessagingService()
                                        .sendLeaveGroup(rm.getConversation(), false)
                                }
                                setGroupSettingsVisisblity()
                            }
                            1 -> {
                                // Notifications for this conversation are hidden before the group
                                // is deleted, while its jid can still be read.
                                val jid = rm.getConversation()?.getConversationJid()
                                if (jid != null) Engine.getInstance()
                                    .hideMsgNotificationFromDeleteConversation(jid)

                                zangiGroup = rm.getConversation()?.getZangiGroup()
                                if (this@GroupInfoFragmentView.zangiGroup?.containsMember(
                                        this@GroupInfoFragmentView.getUsername()
                                    )!!
                                ) {
                                    back()
                                    ZangiEngine.getInstance().getMessagingService()
                                        .sendLeaveGroup(rm.getConversation(), true)

                                    ConversationManager.closeConversation()
                                }

                                setGroupSettingsVisisblity()
                                BadgeManager.calculateMessageBadges()
                            }
                        }
                    }
                })

                // A bottom sheet cannot be shown on an activity that is finishing, so it is
                // skipped then.
                if (getActivity() != null && !getActivity()?.isFinishing()!!) {
                    btm.show(getChildFragmentManager(), TAG)
                }
            }

            EDIT_CONTACT_ITEM, CONFIRM_ITEM, ROOM_SETTING_EDIT_CONTACT_ITEM, ROOM_SETTING_CONFIRM_ITEM -> {
                val addGroupActivity =
                    Intent(getContext(), GroupAddMemberActivity::class.java)
                addGroupActivity.putExtra(
                    "Key",
                    GroupAddMemberActivity.CreateEnumTypes.GROUP_EDIT
                )
                addGroupActivity.putExtra("conversation", RoomManager.getConversation())
                getActivity()!!.startActivity(addGroupActivity)
            }
            else -> return false
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // When more than one room model is registered, the menu is left alone and the cached items
        // keep their old values.
        if (RoomManager.getModels().size > 1) return
        super.onPrepareOptionsMenu(menu)
        editItem = menu?.findItem(EDIT_CONTACT_ITEM)
        confirmItem = menu?.findItem(CONFIRM_ITEM)
        leaveItem = menu?.findItem(LEAVE_GROUP_ITEM)
    }


    override fun onResume() {
        super.onResume()
        membersSizeTextView.setText(
            (zangiGroup?.getActualMembers()?.size.toString() + " " + resources.getString(
                R.string.members_lowercase_text
            ))
        )
        // The conversation is reloaded from storage by its id, so it reflects changes made while
        // this screen was paused. When there is no conversation, -1 is used as the id.
        RoomManager.setConversation(
            BaseScreen.getStorageService()
                .getConversationItemById(RoomManager.getConversation()?.getConversationFildId() ?: -1L)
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
        // Only role changes alter the members list, so only they rebuild it. The rebuild is posted
        // to the main handler because views may only be changed on the main thread.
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
     * The text is expected in the second child. Rows laid out any other way are left unchanged.
     */
    fun LinearLayout.setPropertyText(textId: Int) {
        val tv = getChildAt(1)
        if (tv is TextView) {
            tv.setText(textId)
        }
    }

    override fun showMuteDialogList(conversation: Conversation?, group: ZangiRecentGroup?) {
        if (conversation == null) {
            return
        }
        val muteList: ArrayList<MuteListItem> = ArrayList<MuteListItem>()
        val mutItemsArray = resources.getStringArray(R.array.mute_array)
        var isEnabledMute = false
        var isEnabledUnMute = false
        val mutedType = getZangiMuteService().getMutedType(conversation)
        // A missing mute type counts as not muted.
        if (mutedType == null || mutedType == MuteType.NOT_MUTED) {
            isEnabledUnMute = true
        } else {
            isEnabledMute = true
        }

        // A muted conversation only gets the unmute alert. The duration list is shown only when
        // nothing is muted.
        if (isEnabledMute) {
            showUnmuteAlert(conversation)
        } else {
            // The first entry is left out while the conversation isn't muted
            for (value in (if (isEnabledUnMute) 1 else 0) until mutItemsArray.size) {
                val item = MuteListItem()
                item.setMuteName(mutItemsArray[value])
                // The array index doubles as the MuteType ordinal, so mute_array must keep the
                // same order as the enum. For example, with five entries and no mute set, entries
                // 1 to 4 are listed.
                item.setMuteType(MuteType.fromOrdinal(value))
                if (isEnabledMute) {
                    item.setActiveMute(mutedType == MuteType.fromOrdinal(value))
                }
                muteList.add(item)
            }

            val adapter = MuteListAdapter(muteList, getActivity())
            val dialogBuilder = AlertDialogUtils.getAlertDialog(getActivity())
            dialogBuilder.setTitle(R.string.mute_button)
            dialogBuilder.setCancelable(true)
            dialogBuilder.setAdapter(adapter, MuteListClickListener(muteList, conversation))
            val dialog = dialogBuilder.create()
            dialog.setCanceledOnTouchOutside(true)
            dialog.show()
            // The dialog size is set after show() because that is when its window is laid out.
            val window = dialog.getWindow()
            window!!.setLayout(AlertDialogUtils.getAlertSize(), WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    companion object {
        /**
         * A weak reference, so this holder never keeps a destroyed fragment in memory.
         */
        var sInstance: WeakReference<GroupInfoFragmentView>? = null
    }

}
