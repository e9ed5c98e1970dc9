package com.zalrebex.zangi.screens.sms

import android.content.Context
import android.text.TextUtils
import android.view.MenuItem
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.listeners.ContactActionListener
import com.zalrebex.zangi.core.messages.ZangiMessageContainer
import com.zalrebex.zangi.core.utils.BitmapUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.UserInfoHelper
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.InputPanel
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.widget.ScrollDownHelper
import com.zalrebex.zangi.screens.gifs.GifsPanel
import com.zalrebex.zangi.mediabrowser.MediaBrowserFragment
import com.zalrebex.zangi.listeners.BottomSheetItemListener
import com.zalrebex.zangi.listeners.ConversationEventListener
import com.zalrebex.zangi.listeners.MessageEventListener
import com.zalrebex.zangi.utils.ShareHelper
import com.zalrebex.zangi.screens.contacts.ContactTypeBottomSheet
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.actions.CallActions
import com.upcosystems.upco.R
import java.util.ArrayList

class SmsConversationScreen : BaseScreenFragment(), ConversationTitleView.TitleListener, ConversationTitleProvider,
    ConversationScreen.ScreenListener, ScrollDownHelper.Callback, ConversationEventListener, MessageEventListener,
    ExtendedBar.Listener, GifsPanel.Listener, ContactsTabFragment.Listener,
    FilterableContactsAdapter.ItemClickListener, MediaBrowserFragment.Listener, BottomSheet.Listener, ContactActionListener {

    private var conversation: Conversation? = null
    private var recordState: InputPanel.InputMode? = null
    private var actionSheetShown: Boolean = false
    private var contactsFragment: ContactsTabFragment? = null
    private var menuItem: MenuItem? = null

    interface VisibilityListener {
        fun onStateChanged(state: Boolean)
    }

    enum class MenuId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID,
        VIDEO_CALL_MENU_ID
    }

    /**
     * The values are explicit and not in declaration order (FORWARD_BUTTON is 3, INFO_BUTTON is
     * 2). Compare value, never ordinal.
     */
    enum class MessageAction(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    companion object

    /**
     * Builds and shows the sheet of message actions from a list of string resource ids. Nothing is
     * shown when actions or cell is null, when a sheet is already up, or when the activity is
     * gone.
     */
    private fun showMessageActions(actions: List<Int>?, cell: Any?, opponent: Contact?, zangiNumber: ContactNumber?) {
        if (actions == null) {
            return
        }

        // A null recordState also differs from NONE, so no sheet appears until an input mode has
        // been set.
        if (recordState != InputPanel.InputMode.NONE) {
            return
        }
        // This flag is cleared only by the dismiss listener registered below, so a second long
        // press cannot stack another sheet.
        if (actionSheetShown) {
            return
        }

        if (cell == null) return
        // A cell counts as a container only if it is not a ZangiMessage. Any other type leaves
        // both flags false, so the flag-guarded click branches do nothing for it.
        val isZangiMessageCell = cell is ZangiMessage
        val isMediaCell = !isZangiMessageCell && cell is ZangiMessageContainer

        // Messages whose status compares at or below pending get no action sheet.
        if (isZangiMessageCell && (cell as ZangiMessage).status <= MessageStatus.pending) return
        var isOwner = false
        val list = ArrayList<BottomSheetAdapter.Item>()

        // On tab position 1, a conversation without a group always counts as owner. With a group,
        // the user is owner only if actualMembers contains a ChatMember equal to the current
        // identity with the OWNER role.
        if (getTabPosition() == 1 && conversation?.zangiGroup == null) {
            isOwner = true
        } else if (getTabPosition() == 1) {
            val zangiGroup = conversation?.zangiGroup
            val actualMembers = zangiGroup?.actualMembers
            if (actualMembers != null && actualMembers.contains(ChatMember(getIdentityUsername(), MemberRole.OWNER))) {
                isOwner = true
            }
        }
        // Each known resource id maps to one icon. Unknown ids add nothing. Callback, out call,
        // edit and reply rows depend on flags, so the list can be shorter than actions.
        for (value in actions) {
            when (value) {
                R.string.add_contact -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_contact, value!!))
                R.string.call_back_from_message -> {
                    if (AppConstants.callBackEnabled) {
                        list.add(BottomSheetAdapter.Item(R.drawable.ic_action_callback, value!!))
                    }
                }

                R.string.call_from_message -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_call, value!!))

                R.string.call_out -> if (!UserInfoHelper.isOutCallRestricted()) {
                    list.add(BottomSheetAdapter.Item(R.drawable.ic_action_out_call, value!!))
                }
                R.string.copy_title_message -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_copy, value!!))
                R.string.delete, R.string.delete_gif -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_delete, value))
                // Edit and reply rows are offered only when isOwner is false.
                R.string.edit -> if (!isOwner) {
                    list.add(BottomSheetAdapter.Item(R.drawable.ic_action_edit, value!!))
                }
                R.string.forward_title -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_forward, value!!))
                R.string.invite -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_invite, value!!))
                R.string.message_from_message -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_chat, value))
                R.string.msg_status_info -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_info, value!!))
                R.string.reply -> if (!isOwner) {
                    list.add(BottomSheetAdapter.Item(R.drawable.ic_action_reply, value!!))
                }
                R.string.save_gif -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_save, value!!))
                R.string.save_to_gallery -> list.add(BottomSheetAdapter.Item(R.drawable.ic_save_to_gallery, value!!))
                R.string.send_gif -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_send, value!!))
                R.string.share_media -> list.add(BottomSheetAdapter.Item(R.drawable.ic_share, value!!))
                R.string.video_call -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_video, value!!))
            }
        }
        // Extra item past the action list: copies the message id
        if (AppConstants.showMessageIds && isZangiMessageCell) {
            // The message id itself is the row's text, not a resource id.
            list.add(BottomSheetAdapter.Item(R.drawable.ic_action_invite, (cell as ZangiMessage).msgId))
        }
        if (activity == null) {
            return
        }
        val adapter = BottomSheetAdapter(activity, list)
        val actionSheet = ContactTypeBottomSheet()
        actionSheet.setAdapter(adapter)
        // Captured once so the listener keeps the cell type decided when the sheet was built.
        val isContainerFlag = isMediaCell
        actionSheet.setListener(object : BottomSheetItemListener {
            override fun onItemClicked(position: Int) {
                // The clicked position indexes actions, not the filtered list. Any position at or
                // past actions.size is treated as the extra message-id row.
                if (position >= actions.size) {
                    val chatAdapter = getChatAdapter(this@SmsConversationScreen)
                    if (chatAdapter != null) {
                        chatAdapter.copyText((cell as ZangiMessage).msgId)
                    }
                    return
                }
                val intValue = actions[position]
                when (intValue) {
                    R.string.add_contact -> {
                        if (isZangiMessageCell) {
                            val msgInfo = (cell as ZangiMessage).msgInfo
                            // TextUtils.isEmpty is true for null as well as "", so a missing
                            // msgInfo is passed on as "".
                            val info = if (TextUtils.isEmpty(msgInfo)) "" else cell.msgInfo
                            val msg = cell.msg
                            val email = cell.email
                            AbstractZangiActivity.startAddContactActivity(activity, msg, email, info)
                        }
                    }

                    R.string.call_back_from_message -> {
                        if (isZangiMessageCell) {
                            callZangiNumber((cell as ZangiMessage).msg!!)
                        }
                    }
                    // Call target order: the opponent's ppUriSuffix first, then the
                    // ContactNumber's full number and email, then the message text. The last
                    // argument is false here and true in the video_call branch.
                    R.string.call_from_message -> {
                        if (isZangiMessageCell) {
                            if (opponent != null) {
                                CallActions.makeCall(activity, opponent.ppUriSuffix, (cell as ZangiMessage).email, "com.upcosystems.upco.MAKE_CALL_RECIVER", "com.upcosystems.upco.VIDEO_CALL", false)
                            } else if (zangiNumber != null) {
                                CallActions.makeCall(activity, zangiNumber.fullNumber, zangiNumber.email, "com.upcosystems.upco.MAKE_CALL_RECIVER", "com.upcosystems.upco.VIDEO_CALL", false)
                            } else {
                                CallActions.makeCall(activity, (cell as ZangiMessage).msg, cell.email, "com.upcosystems.upco.MAKE_CALL_RECIVER", "com.upcosystems.upco.VIDEO_CALL", false)
                            }
                        }
                    }
                    R.string.call_out -> {
                        if (isZangiMessageCell) {
                            CallActions.makeOutCall(activity, (cell as ZangiMessage).msg, cell.email)
                        }
                    }
                    R.string.copy_title_message -> if (isZangiMessageCell) {
                        val chatAdapter = getChatAdapter(this@SmsConversationScreen)
                        if (chatAdapter != null) {
                            chatAdapter.copyText((cell as ZangiMessage).msg)
                        }
                    }
                    R.string.delete -> if (isZangiMessageCell) {
                        resetInputState(this@SmsConversationScreen)
                        val chatAdapter = getChatAdapter(this@SmsConversationScreen)
                        if (chatAdapter != null) {
                            chatAdapter.deleteMessage(cell as ZangiMessage, false)
                        }
                    }
                    // The gif actions only log, and only for container cells.
                    R.string.delete_gif -> if (isContainerFlag) {
                        Logger.debug("====p", "delete_gif")
                    }
                    // The input is reset and the bottom sheet's input gets the incomplete
                    // spannable before the adapter receives the message to edit.
                    R.string.edit -> if (isZangiMessageCell) {
                        resetInputState(this@SmsConversationScreen)
                        val screen = this@SmsConversationScreen
                        val sheet = screen.getBottomSheet()
                        setIncompleteSpannable(screen, sheet?.messageInput)
                        val chatAdapter = getChatAdapter(this@SmsConversationScreen)
                        if (chatAdapter != null) {
                            chatAdapter.editMessage(cell as ZangiMessage)
                        }
                    }
                    // Any pending edit and the current selection are cleared before the message is
                    // handed over for forwarding.
                    R.string.forward_title -> {
                        if (isZangiMessageCell) {
                            val sheet = this@SmsConversationScreen.getBottomSheet()
                            sheet?.setEditedMessage(null)
                            val chatAdapter = getChatAdapter(this@SmsConversationScreen)
                            if (chatAdapter != null) {
                                chatAdapter.resetSelection()
                            }
                            val forwardAdapter = getChatAdapter(this@SmsConversationScreen)
                            if (forwardAdapter != null) {
                                forwardAdapter.forwardMessage(cell as ZangiMessage)
                            }
                        }
                    }
                    R.string.invite -> if (isZangiMessageCell) {
                        sendInvitation(this@SmsConversationScreen, (cell as ZangiMessage).msg!!)
                    }
                    // Same target order as the call branches. The opponent path passes no email.
                    R.string.message_from_message -> {
                        if (isZangiMessageCell) {
                            if (opponent != null) {
                                CallActions.openConversation(activity, opponent.ppUriSuffix, null)
                            } else if (zangiNumber != null) {
                                CallActions.openConversation(activity, zangiNumber.fullNumber, zangiNumber.email)
                            } else {
                                CallActions.openConversation(activity, (cell as ZangiMessage).msg, null)
                            }
                        }
                    }
                    R.string.msg_status_info -> if (isZangiMessageCell) {
                        val chatAdapter = getChatAdapter(this@SmsConversationScreen)
                        chatAdapter?.showMessageInfo(cell as ZangiMessage)
                    }
                    R.string.reply -> {
                        // Unlike the other branches, this one is not gated on isZangiMessageCell.
                        // startReply receives that flag itself.
                        val message = cell as ZangiMessage?
                        if (message != null) {
                            resetInputState(this@SmsConversationScreen)
                            this@SmsConversationScreen.startReply(isZangiMessageCell, message)
                        }
                    }
                    R.string.save_gif -> if (isContainerFlag) {
                        Logger.debug("====p", "save_gif")
                    }
                    R.string.save_to_gallery -> if (isZangiMessageCell) {
                        BitmapUtils.saveToGallery(cell as ZangiMessage)
                    }
                    R.string.send_gif -> if (isContainerFlag) {
                        Logger.debug("====p", "send_gif")
                    }
                    R.string.share_media -> if (isZangiMessageCell) {
                        // Falls back to the application context when the fragment has none, for
                        // example after detaching.
                        var context: Context? = this@SmsConversationScreen.context
                        if (context == null) {
                            context = MainApplication.getAppContext()
                        }
                        ShareHelper.shareMedia(cell as ZangiMessage, context!!)
                    }
                    R.string.video_call -> {
                        if (isZangiMessageCell) {
                            if (opponent != null) {
                                CallActions.makeCall(activity, opponent.ppUriSuffix, (cell as ZangiMessage).email, "com.upcosystems.upco.MAKE_CALL_RECIVER", "com.upcosystems.upco.VIDEO_CALL", true)
                            } else if (zangiNumber != null) {
                                CallActions.makeCall(activity, zangiNumber.fullNumber, zangiNumber.email, "com.upcosystems.upco.MAKE_CALL_RECIVER", "com.upcosystems.upco.VIDEO_CALL", true)
                            } else {
                                CallActions.makeCall(activity, (cell as ZangiMessage).msg, cell.email, "com.upcosystems.upco.MAKE_CALL_RECIVER", "com.upcosystems.upco.VIDEO_CALL", true)
                            }
                        }
                    }
                }
            }
        })
        val alreadyAdded = actionSheet.isAdded
        if (alreadyAdded) {
            return
        }

        // Without a fragment manager nothing is shown, and actionSheetShown stays false.
        if (fragmentManager != null) {
            // The listener is set before the sheet is shown, so a dismissal always clears the
            // guard checked at the top.
            actionSheet.setDismissListener(object : ContactTypeBottomSheet.DismissListener {
                override fun onDismissed() {
                    actionSheetShown = false
                }
            })
            if (activity != null && !activity!!.isFinishing()) {
                actionSheet.showSheet(fragmentManager!!, "asd")
            }
            actionSheetShown = true
        }

    }
}
