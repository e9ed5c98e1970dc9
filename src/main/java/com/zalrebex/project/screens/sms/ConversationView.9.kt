package com.zalrebex.project.screens.sms

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.core.FileWorker.ImageTransferModel
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.FileWorker.VoiceTransferModel
import com.zalrebex.project.core.FileWorker.VoiceTransferModelParametrs
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.managers.InviteController
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.AlertDialogUtils
import java.io.File

class ConversationView : BaseScreen(),
        ConversationTitleView.ConversationToolBarDelegate, IConversationView,
        ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate,
        VoiceRecordFragment.VoiceRecordListener, ChatStateListener, MessageClickHandler, ExtendedBar.ExtendedBarDelegate,
        GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate,
        FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener,
        BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver {

    private var conversation: Conversation? = null

    private var bottomSheet: BottomSheet? = null

    private var isOutgoinSMS = false

    private fun sendMessage1() {
        // The body is trimmed before sending, so surrounding whitespace is never sent.
        val body: String = (bottomSheet?.messageInput?.text?.toString() ?: "").trim()
        // Tag ranges come from the tag chooser registered for this conversation. They are null
        // when no chooser exists.
        val tempo = GroupMemberTagChooseViewController.map[conversation] as GroupMemberTagChooseViewController?
        val tagesRanges = tempo?.getTagRanges()
        presenter?.sendMessage(
                conversation?.conversationJid,
                body,
                conversation?.displayEmail,
                conversation!!.isGroup,
                getMessageInfo(body),
                bottomSheet?.mReplyMessage,
                tagesRanges,
                isOutgoinSMS
        )

        // Input text and its tag are cleared only after the send call has been handed off.
        bottomSheet?.setText("")
        bottomSheet?.messageInput?.tag =""
    }

    private fun sendFile(message: ZangiMessage?) {
        // No-op without a conversation or a message. The context!! below throws if the screen is
        // detached.
        if (conversation == null || message == null) {
            return
        }
        presenter?.sendFile(message, null, context!!, bottomSheet?.mReplyMessage)
    }

    private fun sendAudioMessage(path: String, duration: Int, msgId: String?) {
        // A recording with zero or negative duration is discarded without creating a message.
        if (duration <= 0) {
            return
        }
        val item = conversation ?: return
        // Takes 50 waveform samples. msgInfo is their printed array form, e.g. "[0, 3, 7]".
        val amplitudesList = getRecordService().getWaveList(50)
        val msgInfo = amplitudesList.contentToString()

        val params = VoiceTransferModelParametrs()
        params.path = path
        params.duration = duration.toString()
        // Both branches prefix "msgId". A recording without an id gets one from the current time,
        // e.g. "msgId1700000000000".
        if (msgId == null) {
            params.msgId = "msgId" + System.currentTimeMillis()
        } else {
            params.msgId = "msgId" + msgId
        }
        params.amplitudes = amplitudesList
        params.msgInfo = msgInfo
        val m = VoiceTransferModel()
        m.voiceParametrs = params
        m.conversationId = item.conversationId
        // Reply target is taken from the currently shown conversation screen
        m.replyId = ConversationManager.conversationScreenRef?.get()?.bottomSheet?.mReplyMessage?.msgId
        m.createMessageToDBAndSendFile()
    }

    private fun sendInviteBySMS(phoneNumber: String) {
        InviteController.showInviteShareMessage(phoneNumber, null, false, this, null)
    }

    private fun sendSMStoGSM(phoneNumber: String, message: String, pinDATA: String) {
        val positiveBtnListener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        }

        // Listeners follow the button order send, invite, cancel. Send goes out as a paid SMS,
        // invite opens the share flow with its flag set to true, and cancel only dismisses.
        AlertDialogUtils.showAlertWithMessage(activity, R.string.titel_not_zangi_number, R.string.send_GSM_message, R.string.send, R.string.invite_btn, R.string.cancel, DialogInterface.OnClickListener { dialog, which ->
            sendMessageGSM(phoneNumber, message, pinDATA)
        }, DialogInterface.OnClickListener { dialog, which ->
            InviteController.showInviteShareMessage(phoneNumber, null, true, this, null)
        }, positiveBtnListener, true)
    }

    private fun sendMessageGSM(phoneNumber: String, message: String, jsonData: String) {
        @SuppressLint("StaticFieldLeak")
        object : AsyncTask<String, String, ServiceResult<String>>() {
            protected override fun onPreExecute() {
                super.onPreExecute()

            }

            override fun doInBackground(vararg params: String): ServiceResult<String>? {
                return ZangiHTTPServices.getInstance().sendSms(phoneNumber, message, false)
            }

            override fun onPostExecute(res: ServiceResult<String>?) {
                super.onPostExecute(res)
                // A null result and any body other than "OK" both show the generic error. "OK"
                // broadcasts the delivered action instead.
                if (res == null) {
                    showInfoMessage(R.string.error_message)
                } else if (res.body != null) {
                    if (res.body == "OK") {
                        activity?.sendBroadcast(Intent("com.upcosystems.upco.XMPP_MESSAGE_IS_DELIVERED"))
                    } else {
                        showInfoMessage(R.string.error_message)
                    }
                } else {
                    // With no body, only the exact message "Not enough credit" shows the balance
                    // alert. Every other message shows the generic error.
                    if (res.message == "Not enough credit") {
                        noBalanceAlert(R.string.not_enough_credit, R.string.titel_zangi)
                    } else {
                        showInfoMessage(R.string.error_message)
                    }
                }
            }
        }.executeOnExecutor(MainApplication.mainExecutor)
    }

    private fun sendSeveralMessages(items: MutableList<ObjectType>) {
        val groupMessages: MutableList<ZangiMessage> = arrayListOf()
        var mainMessage: ZangiMessage? = null
        // Item 0 becomes the main message and every later item becomes a group message attached to
        // it. A first item that is a rejected video leaves mainMessage null, so the whole batch is
        // dropped below.
        items.forEachIndexed { index, objectType ->
            when (objectType.type) {
                ObjTypesEnum.IMAGE -> {
                    objectType as PhotoEntry
                    if (index == 0) {
                        mainMessage = ZangiMessagingService.generateImageMessage(conversation!!.conversationJid, AppUserManager.userEmail, objectType.path, "", conversation!!.isGroup)
                    } else {
                        val message = ZangiMessagingService.generateGroupMessage(conversation!!.isGroup, MessageType.image.value, objectType.path, conversation!!.conversationJid, index)
                        presenter?.configureFile(message, objectType.path, context!!)
                        groupMessages.add(message)
                    }
                }
                ObjTypesEnum.VIDEO -> {
                    objectType as VideoEntry
                    val file = File(objectType.path)
                    // 314572800 bytes is 300 × 1024 × 1024, so non-premium users are limited to
                    // videos under 300 MiB.
                    if (file.length() >= 314572800 && !PremiumManager.isPremium()) {
                        // Posting to the main looper lets the alert be shown even when this loop
                        // runs off the UI thread. The oversized video is skipped, and the loop
                        // continues with the next item.
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                showCustomAlertText(getString(R.string.file_size_is_too_big))
                            }
                        })
                    } else {
                        if (index == 0) {
                            mainMessage = ZangiMessagingService.generateVideoMessage(conversation!!.conversationJid, AppUserManager.userEmail, objectType.path, "", conversation!!.isGroup)
                        } else {
                            val message = ZangiMessagingService.generateGroupMessage(conversation!!.isGroup, MessageType.video.value, objectType.path,  conversation!!.conversationJid, index)
                            message.galleryVideoId = objectType.videoId
                            presenter?.configureFile(message, objectType.path, context!!)
                            groupMessages.add(message)
                        }
                    }
                }
            }
        }

        // Nothing is sent unless there is a main message and at least one other item, so a
        // single-item list sends nothing here.
        if (mainMessage == null || groupMessages.isEmpty()) {
            return
        }

        // Group messages must be attached before sendFile, because one send call carries the whole
        // set along with the current reply target.
        mainMessage!!.groupMessagesSet = groupMessages
        presenter?.sendFile(mainMessage!!, mainMessage!!.filePath, context!!, bottomSheet?.mReplyMessage)

        bottomSheet?.deleteReplyView()
    }

    private fun sendSeveralMessagesMY(items: MutableList<ImageVideoTransferModel>) {
        val groupMessages: MutableList<ZangiMessage> = arrayListOf()
        var mainMessage: ZangiMessage? = null
        // Follows the same rules as sendSeveralMessages: item 0 is the main message, later items
        // are grouped, and the same size limit applies.
        items.forEachIndexed { index, objectType ->
            when (objectType.messageType) {
                MessageType.image -> {
                    if (index == 0) {
                        mainMessage = ZangiMessagingService.generateImageMessage(conversation!!.conversationJid, AppUserManager.userEmail, (objectType as ImageTransferModel).imageUrl, "", conversation!!.isGroup)
                    } else {
                        val message = ZangiMessagingService.generateGroupMessage(conversation!!.isGroup, MessageType.image.value, objectType.fileRemotePath, conversation!!.conversationJid, index)
                        presenter?.configureFile(message, (objectType as ImageTransferModel).imageUrl, context!!)
                        groupMessages.add(message)
                    }
                }
                MessageType.video -> {
                    objectType as ImageTransferModel
                    val file = File(objectType.imageUrl)
                    // Same 300 MiB limit for non-premium users as in sendSeveralMessages.
                    if (file.length() >= 314572800 && !PremiumManager.isPremium()) {
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                showCustomAlertText(getString(R.string.file_size_is_too_big))
                            }
                        })
                    } else {
                        if (index == 0) {
                            mainMessage = ZangiMessagingService.generateVideoMessage(conversation!!.conversationJid, AppUserManager.userEmail, objectType.imageUrl, "", conversation!!.isGroup)
                        } else {
                            val message = ZangiMessagingService.generateGroupMessage(conversation!!.isGroup, MessageType.video.value, objectType.imageUrl, conversation!!.conversationJid, index)
                            message.galleryVideoId = objectType.galleryId
                            presenter?.configureFile(message, objectType.imageUrl, context!!)
                            groupMessages.add(message)
                        }
                    }
                }
            }
        }

        if (mainMessage == null || groupMessages.isEmpty()) {
            return
        }

        mainMessage!!.groupMessagesSet = groupMessages
        presenter?.sendFile(mainMessage!!, mainMessage!!.filePath, context!!, bottomSheet?.mReplyMessage)

        bottomSheet?.deleteReplyView()
    }

    internal var presenter: IConversationPresenter? = null

}
