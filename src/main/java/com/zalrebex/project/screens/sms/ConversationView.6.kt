package com.zalrebex.project.screens.sms

import android.text.TextUtils
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.BottomSheetAdapter
import com.zalrebex.project.adapter.BottomSheetAdapter.BottomSheetAdapterItem
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.FileWorker.MessageStatus
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.interfaces.BottomSheetClickListener
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.BottomSheetMenu
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.ShareManger
import java.util.ArrayList

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView,
    ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate,
    VoiceRecordFragment.VoiceRecordListener,
    ChatStateListener, MessageClickHandler, ExtendedBar.ExtendedBarDelegate,
    GifPreviewFragment.GifPreviewFragmentDelegate,
    ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate,
    ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel,
    ZKeyboardHeightObserver {
    var conversationAdapter: ConversationAdapter? = null
    private var bottomSheet: BottomSheet? = null
    private var conversation: Conversation? = null


    private var recordState: ChatSensor.RECORD_STATE? = null
    private var isActionsBottomSheetOpened = false

    /**
     * Builds the action menu for a chosen message or GIF and handles the clicks on its items.
     */
    private fun initActionMenuFragment(
        actionMenuList: List<Int>?, dataObject: Any?,
        contact: Contact?, zn: ContactNumber?
    ) {
        if (actionMenuList == null)
            return
        // The menu opens only while no recording is in progress. A null record state also counts
        // as not NONE and returns here.
        if (recordState != ChatSensor.RECORD_STATE.NONE)
            return
        // Stops a second menu from stacking on one that is still open; the flag is cleared by the
        // dismiss listener below.
        if (isActionsBottomSheetOpened)
            return
        if (dataObject == null)
            return
        val isZangiMessage = dataObject is ZangiMessage
        // A GiphyResult is only checked when the object is not a ZangiMessage, so at most one of
        // the two flags is true.
        val isGiphyResult = !isZangiMessage && dataObject is GiphyResult
        if (isZangiMessage) {
            val message = dataObject as ZangiMessage?
            if (message!!.status.compareTo(MessageStatus.pending) <= 0) {
                return
            }
        }
        val list = ArrayList<BottomSheetAdapterItem>()
        val zangiGroup = conversation?.zangiGroup
        // Counts as owner only when getCount() is 1 and either there is no group, or the group's
        // actual members include the current username with the OWNER role. Edit and reply are left
        // out of the menu in that case.
        val isGroupOwner = (getCount() == 1 && (conversation == null || zangiGroup == null)) ||
                (getCount() == 1 && zangiGroup!!.actualMembers?.contains(ChatMember(username, MemberRole.OWNER)) == true)
        for (i in actionMenuList.indices) {
            val action = actionMenuList[i]
            when (action) {
                R.string.edit -> {
                    if (!isGroupOwner) {
                        list.add(BottomSheetAdapterItem(R.drawable.ic_action_edit, action))
                    }
                }
                R.string.delete -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_delete, action))
                R.string.copy_title_message -> list.add(
                    BottomSheetAdapterItem(R.drawable.ic_action_copy, action)
                )
                R.string.reply -> {
                    if (!isGroupOwner) {
                        list.add(BottomSheetAdapterItem(R.drawable.ic_action_reply, action))
                    }
                }
                R.string.save_to_gallery -> list.add(
                    BottomSheetAdapterItem(R.drawable.ic_save_to_gallery, action)
                )
                R.string.forward_title -> list.add(
                    BottomSheetAdapterItem(R.drawable.ic_action_forward, action)
                )
                R.string.save_gif -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_save, action))
                R.string.send_gif -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_send, action))
                R.string.delete_gif -> list.add(
                    BottomSheetAdapterItem(R.drawable.ic_action_delete, action)
                )
                R.string.share_media -> list.add(
                    BottomSheetAdapterItem(R.drawable.ic_share, action)
                )
                R.string.video_call -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_video, action))
                R.string.call_from_message -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_call, action))
                R.string.invite -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_invite, action))
                R.string.call_back_from_message -> {
                    // The callback item appears only when the callback feature flag is on.
                    if (Constants.IS_CALL_BACK_ENABLED) {
                        list.add(BottomSheetAdapterItem(R.drawable.ic_action_callback, action))
                    }
                }
                R.string.msg_status_info -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_info, action))
                // The out-call item is offered only when AppUserManager reports that the user has
                // no email.
                R.string.call_out -> if (!AppUserManager.isHaveEmail()) {
                    list.add(BottomSheetAdapterItem(R.drawable.ic_action_out_call, action))
                }
                R.string.message_from_message -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_chat, action))
                R.string.add_contact -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_contact, action))
            }
        }

        if (Constants.IS_DEBUG && isZangiMessage) {
            // Debug builds show the message id as an extra item; tapping it copies the id
            list.add(BottomSheetAdapterItem(R.drawable.ic_action_invite, (dataObject as ZangiMessage).msgId))
        }
        // The adapter is built from the activity, so without one no menu is created or shown.
        if (activity == null) {
            return
        }
        val adapter = BottomSheetAdapter(activity, list)
        val menu = BottomSheetMenu()
        menu.setAdapter(adapter)
        menu.setOnItemClickListener(object : BottomSheetClickListener {
            override fun onClick(position: Int) {
                // Item clicks are looked up by position in actionMenuList, not in the filtered
                // item list built above. Any position at or past actionMenuList.size is treated as
                // the debug message-id item, and that message's id is copied to the clipboard.
                if (position >= actionMenuList.size) {
                    if (conversationAdapter != null) {
                        val messageId = (dataObject as ZangiMessage?)!!.msgId
                        conversationAdapter!!.copyToClipboard(messageId)
                    }
                    return
                }
                val action = actionMenuList[position]
                when (action) {
                    R.string.edit -> if (isZangiMessage) {
                        // Search and bottom sheet are reset first, then the keypad opens on the
                        // message input before the message is loaded for editing.
                        closeSerchViewAndBottomSheetBackToFirstState()
                        showKeyPad(getBottomSheet()?.messageInput)
                        if (conversationAdapter != null) {
                            conversationAdapter!!.editSelectedMessage(dataObject as ZangiMessage)
                        }
                    }
                    R.string.copy_title_message -> if (isZangiMessage && conversationAdapter != null) {
                        conversationAdapter!!.copyToClipboard((dataObject as ZangiMessage?)!!.msg)
                    }
                    R.string.share_media -> if (isZangiMessage) {
                        // Falls back to the application context when this screen has no context of
                        // its own.
                        val context = context ?: MainApplication.mainContext
                        ShareManger.share(dataObject as ZangiMessage, context)
                    }
                    R.string.delete -> if (isZangiMessage) {
                        closeSerchViewAndBottomSheetBackToFirstState()
                        if (conversationAdapter != null) {
                            conversationAdapter!!.deleteSelectedMessage(dataObject as ZangiMessage, false)
                        }
                    }
                    R.string.forward_title -> if (isZangiMessage) {
                        // Any edit in progress is dropped, both in the input and in the adapter,
                        // before the message is forwarded.
                        getBottomSheet()?.setEditedMessage(null)
                        if (conversationAdapter != null) {
                            conversationAdapter!!.finishEdit()
                        }
                        if (conversationAdapter != null) {
                            conversationAdapter!!.forwardSelectedMessage(dataObject as ZangiMessage)
                        }
                    }
                    R.string.reply -> if (dataObject == null) {
                        return
                    } else {
                        closeSerchViewAndBottomSheetBackToFirstState()
                        onManuReplyButtonClick(isZangiMessage, dataObject as ZangiMessage)
                    }
                    R.string.save_to_gallery -> if (isZangiMessage) {
                        ZangiFileUtils.saveFile(dataObject as ZangiMessage)
                    }
                    // The callee is chosen in this order: the contact's ppUriSuffix with the
                    // message email, then the ContactNumber's number and email, then the message
                    // text used as the number. The last argument true requests a video call.
                    R.string.video_call -> if (isZangiMessage) {
                        if (contact != null) {
                            CallHelper.call(
                                getActivity(),
                                contact.ppUriSuffix,
                                (dataObject as ZangiMessage?)!!.email,
                                "com.upcosystems.upco.MAKE_CALL_RECIVER",
                                "com.upcosystems.upco.VIDEO_CALL",
                                true
                            )
                        } else if (zn != null) {
                            CallHelper.call(
                                activity,
                                zn.fullNumber,
                                zn.email,
                                "com.upcosystems.upco.MAKE_CALL_RECIVER",
                                "com.upcosystems.upco.VIDEO_CALL",
                                true
                            )
                        } else {
                            val context = activity
                            val msg = (dataObject as ZangiMessage?)!!.msg
                            val email = dataObject.email
                            CallHelper.call(
                                context, msg, email, "com.upcosystems.upco.MAKE_CALL_RECIVER",
                                "com.upcosystems.upco.VIDEO_CALL", true
                            )
                        }
                    }
                    // Uses the same callee order as the video call; the last argument false makes
                    // it a voice call.
                    R.string.call_from_message -> if (isZangiMessage) {
                        if (contact != null) {
                            CallHelper.call(
                                activity,
                                contact.ppUriSuffix,
                                (dataObject as ZangiMessage?)!!.email,
                                "com.upcosystems.upco.MAKE_CALL_RECIVER",
                                "com.upcosystems.upco.VIDEO_CALL",
                                false
                            )
                        } else if (zn != null) {
                            CallHelper.call(
                                activity,
                                zn.fullNumber,
                                zn.email,
                                "com.upcosystems.upco.MAKE_CALL_RECIVER",
                                "com.upcosystems.upco.VIDEO_CALL",
                                false
                            )
                        } else {
                            val context = activity
                            val msg = (dataObject as ZangiMessage?)!!.msg
                            val email = dataObject.email
                            CallHelper.call(
                                context, msg, email, "com.upcosystems.upco.MAKE_CALL_RECIVER",
                                "com.upcosystems.upco.VIDEO_CALL", false
                            )
                        }
                    }
                    R.string.invite -> if (isZangiMessage) {
                        val message = dataObject as ZangiMessage?
                        val text = message!!.msg
                        sendInviteBySMS(text!!)
                    }
                    R.string.call_back_from_message -> if (isZangiMessage) {
                        val callNumber = (dataObject as ZangiMessage?)!!.msg
                        callBack(callNumber!!)
                    }
                    R.string.call_out -> if (isZangiMessage) {
                        CallHelper.CallOut(
                            activity,
                            (dataObject as ZangiMessage?)!!.msg,
                            (dataObject as ZangiMessage?)!!.email
                        )
                    }
                    R.string.add_contact -> if (isZangiMessage) {
                        var name = (dataObject as ZangiMessage?)!!.msgInfo
                        // TextUtils.isEmpty is also true for null, so a missing msgInfo becomes an
                        // empty name.
                        name = if (TextUtils.isEmpty(name)) "" else (dataObject as ZangiMessage?)!!.msgInfo
                        AbstractZangiActivity.startAddContactActivity(
                            activity,
                            (dataObject as ZangiMessage?)!!.msg,
                            (dataObject as ZangiMessage?)!!.email,
                            name
                        )
                    }
                    // Uses the same order as the calls, but no email is passed for the contact or
                    // for the message-text case.
                    R.string.message_from_message -> if (isZangiMessage) {
                        if (contact != null) {
                            CallHelper.StartChat(activity, contact.ppUriSuffix, null)
                        } else if (zn != null) {
                            CallHelper.StartChat(activity, zn.fullNumber, zn.email)
                        } else {
                            CallHelper.StartChat(activity, (dataObject as ZangiMessage?)!!.msg, null)
                        }
                    }
                    // The GIF actions only write a log line here.
                    R.string.send_gif -> if (isGiphyResult) {
                        Log.i("====p", "send_gif")
                    }
                    R.string.delete_gif -> if (isGiphyResult) {
                        Log.i("====p", "delete_gif")
                    }
                    R.string.save_gif -> if (isGiphyResult) {
                        Log.i("====p", "save_gif")
                    }
                    R.string.msg_status_info -> if (isZangiMessage) {
                        conversationAdapter?.showGroupMessageInfo(dataObject as ZangiMessage)
                    }
                }
            }
        })
        if (menu.isAdded)
            return
        if (fragmentManager != null) {
            menu.setOnDismissListener(object : BottomSheetMenu.BottomSheetDismissListener {
                override fun onBottomSheetDismiss() {
                    isActionsBottomSheetOpened = false
                }
            })

            // A finishing activity gets no menu, but the open flag below is still set.
            if (activity != null && !activity.isFinishing) {
                menu.show(fragmentManager, "asd")
            }
            // This is set whenever a fragment manager exists, and only the dismiss listener sets
            // it back to false.
            isActionsBottomSheetOpened = true
        }
    }
}
