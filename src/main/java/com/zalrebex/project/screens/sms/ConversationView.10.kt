package com.zalrebex.project.screens.sms

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.text.TextUtils
import android.view.MenuItem
import android.view.WindowManager
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.UserLastActivity.LastActivity
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.UserLastActivity.LastActivityState
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.TypingObject
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ConversationTitleView.OnlineStatusEnum
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.ChatUtils
import com.zalrebex.project.utils.DateTimeUtils
import java.io.File
import java.util.Date
import java.util.GregorianCalendar

/*
 * This file is one slice of the ConversationView class. The slice covers sending
 * shared files, stickers and message lists to the adapter, online and typing
 * status, recorder state, status bar colour and the voice button and wave view.
 * Members used here but declared in other slices:
 *
 *   private fun getMessages(): List<ZangiMessage>
 *   internal fun hideNotStoredInfo()
 *   fun hideRecorderVisualizerView()
 */
class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate,
    IConversationView,
    ConversationScreen.ConversationScreenDelegate,
    ToolbarSearchView.ToolbarSearchViewDelegate,
    VoiceRecordFragment.VoiceRecordListener,
    ChatStateListener,
    MessageClickHandler,
    ExtendedBar.ExtendedBarDelegate,
        GifPreviewFragment.GifPreviewFragmentDelegate,
        ScreenTabContacts.ScreenTabContactsDelegate,
        FilterableContactsAdapter.FilterableContactsAdapterDelegate,
        ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver {

    private var callItem: MenuItem? = null
    private var bottomSheet: BottomSheet? = null
    private var conversation: Conversation? = null
    internal var conversationAdapter: ConversationAdapter? = null
    private var conversationTitleView: ConversationTitleView? = null
    private var isInSearchMode: Boolean = false;
    private var msgList: List<ZangiMessage>? = null
    internal var presenter: IConversationPresenter? = null
    private var inVisibleMenuFromImageBrowser: Boolean = false
    private var _currentSearchedMessageId: Long = 0L

    private fun sendSingleMessage(list: List<ImageVideoTransferModel>) {
        for (item in list) {
            // Each item is stored and sent with the reply id current at that moment, then the
            // reply view is removed.
            item.setReplyId(bottomSheet?.mReplyMessage?.getMsgId())
            item.createMessageToDBAndSendFile()
            bottomSheet?.deleteReplyView()
        }
    }

    private fun sendSticker(sticker: String) {
        // Without a conversation nothing is sent and the pending reply is kept.
        if(conversation == null) {
            return
        }
        presenter?.sendSticker(sticker, conversation?.isGroup ?: false, ConversationManager.mReplyMessage)
        // Cleared after sending so the next sticker is not sent as a reply too.
        ConversationManager.mReplyMessage = null
        bottomSheet?.deleteReplyView()
    }

    private fun sendUriAsDocument(fileUri : Uri) {
        val newApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        var mimeType: String
        var sourcePath : String
        var name = ""
        var fileSize = 0L
        try {
            // Below KitKat the extension comes from the URI path and the MIME type from it; from
            // KitKat the resolver gives the MIME type and the extension is derived from that, or
            // left empty.
            if (!newApi) {
                sourcePath = MimeTypeMap.getFileExtensionFromUrl(fileUri.path)
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sourcePath).toString()
            } else {
                mimeType = context!!.contentResolver.getType(fileUri) ?: ""
                sourcePath = if (mimeType.isNotEmpty()) {
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: ""
                } else {
                    ""
                }
            }
            val path: String
            val returnCursor =
                context?.contentResolver?.query(fileUri, null, null, null, null)
            /*
            * Get the column indexes of the data in the Cursor,
            * move to the first row in the Cursor and get the data.
            */
            if (returnCursor != null) {
                val nameIndex: Int = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex: Int = returnCursor.getColumnIndex(OpenableColumns.SIZE)
                // An empty cursor leaves name empty and size 0, so the size limit below cannot
                // stop the send.
                if (returnCursor.moveToFirst()) {
                    name = returnCursor.getString(nameIndex)
                    fileSize = returnCursor.getLong(sizeIndex)
                } else {
                    fileSize = 0L
                }
                returnCursor.close()
            } else {
                // Without a cursor the URI path is read as a local file for name and size.
                val file = File(fileUri.path)
                name = file.name
                fileSize = file.length()
            }
            // 300 MB limit for non-premium users
            if (fileSize >= 314572800L && !PremiumManager.isPremium()) {
                // The limit is 300 × 1024 × 1024 = 314572800 bytes.
                showCustomAlertText(getString(R.string.file_size_is_too_big))
                return
            }

            var googleDrive = fileUri.toString().startsWith("content://com.google.android.apps.docs.storage/")
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(sourcePath) && name.endsWith(sourcePath)) {
                // Strips the extension derived from the MIME type from the display name, e.g.
                // "report.pdf" with sourcePath "pdf" becomes "report", so senders get name and
                // extension apart.
                name = name.replace("." + sourcePath, "")
            }

            // Drive URIs take their own send path and return here, before the copy into app
            // storage below.
            if (googleDrive) {
                ChatUtils.sendFileFromGoogleDrive(context, conversation, fileUri, name, sourcePath, bottomSheet?.mReplyMessage)
                bottomSheet?.deleteReplyView()
                return
            }

            // The MIME prefix picks the sender; anything not image, video or audio goes as a
            // document.
            path = ZangiFileUtils.copyFileInAppStorageIfNeededAndReturnPath(fileUri)
            if (mimeType.startsWith("image")) {
                ChatUtils.sendImage(conversation, path)
            } else if (mimeType.startsWith("video")) {
                ChatUtils.sendVideo(conversation, path)
            } else if (mimeType.startsWith("audio")) {
                ChatUtils.sendAudio(conversation, path, name, sourcePath)
            } else {
                ChatUtils.sendDocument(conversation, path, name, sourcePath)
            }
            bottomSheet?.deleteReplyView()

        } catch (e: Exception) {
            e.printStackTrace()
            Log.w("file SHARE", "Can not share the file")
        }
    }

    internal fun setAdapterItems(messagesList: List<ZangiMessage>?, fromChat: Boolean) {
        if (messagesList != null) {
            // A null list changes nothing; a non-empty one hides the not-stored notice even when
            // the fragment is detached, but the adapter is only fed while attached.
            if (messagesList.isNotEmpty()) hideNotStoredInfo()
            if (!isAdded) return

            conversationAdapter?.setItems(messagesList, fromChat)
        }
    }

    private fun setCurrentSearchedMessageId(messageId: Long) {
        _currentSearchedMessageId = messageId
        conversationAdapter?.setCurrentSearchedMessageId(messageId)
    }

    private fun setMessagesToAdapter() {
        // New conversations, and a null isNew, skip loading.
        if (conversation?.isNew == false) {
            // A preloaded msgList is used once, with the unread count; it is cleared so later
            // calls reload through getMessages().
            val messages = if (msgList != null) {
                conversationAdapter?.setUnreadMessagesCount(conversation?.unreadMsgCount ?: 0)
                msgList
            } else {
                getMessages()
            }
            msgList = null
            setAdapterItems(messages, true)
        }
    }

    private fun setOnlineState(model: LastActivity) {
        // System-message conversations show no online status.
        if (conversation == null || !conversation!!.isSystemMessage) {
            if (model.status == LastActivityState.unavalabile) {
                conversationTitleView?.setOnlineStatus(OnlineStatusEnum.TAB_FOR_INFO, -1)
                return
            }
            // Zero means online now; otherwise lastActivity is seconds ago, e.g. 90 gives a time
            // 90000 ms before now.
            if (model.lastActivity == 0L) {
                conversationTitleView?.setOnlineStatus(OnlineStatusEnum.ONLINE, -1)
            } else {
                val gregorianCalendar = GregorianCalendar()
                gregorianCalendar.time =
                    Date(System.currentTimeMillis() - model.lastActivity * 1000)
                var date =
                    DateTimeUtils.getConversationTitleFriendlyOnlineDateString(MainApplication.mainContext, gregorianCalendar)
                conversationTitleView?.setOnlineStatus(OnlineStatusEnum.LAST_VISIT, date)
            }
        }
    }

    private var recordState: ChatSensor.RECORD_STATE? = null
    internal fun setRecordState(newState: ChatSensor.RECORD_STATE) {
        when (newState) {
            ChatSensor.RECORD_STATE.LOCK -> {
                recordState = ChatSensor.RECORD_STATE.LOCK
                bottomSheet?.setRecordState(ChatSensor.RECORD_STATE.LOCK)
            }

            ChatSensor.RECORD_STATE.PROCESS -> {
                recordState = ChatSensor.RECORD_STATE.PROCESS
                bottomSheet?.setRecordState(ChatSensor.RECORD_STATE.PROCESS)
            }

            // Only NONE restores free rotation and re-enables the message input; LOCK and PROCESS
            // leave both as they are.
            ChatSensor.RECORD_STATE.NONE -> {
                recordState = ChatSensor.RECORD_STATE.NONE
                bottomSheet?.setRecordState(ChatSensor.RECORD_STATE.NONE)

                activity?.requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                bottomSheet?.messageInput?.isEnabled = true
            }

            else -> {
            }
        }
    }

    private fun setSearchTheme() {
        activity?.setTheme(R.style.SearchChatTheme)
    }

    private fun setStatusBarColor(color: Int) {
        // Runs only while inVisibleMenuFromImageBrowser is set.
        if (!inVisibleMenuFromImageBrowser) return
        if (Build.VERSION.SDK_INT >= 21) {
            val window = activity?.window;
            // statusBarColor needs API 21 and takes effect only with this flag; color is a colour
            // resource id.
            window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            context?.let { window?.statusBarColor = ContextCompat.getColor(it, color) }
        }
    }

    internal fun setTypingState(value: Int, typingObject: TypingObject? = null) {
        // Only 1 shows typing; 0 and every other value restore the previous status.
        when (value) {
            0 -> {
                conversationTitleView?.setOnlineStatus(OnlineStatusEnum.PREV, -1,
                        typingObject)
            }
            1 -> {
                conversationTitleView?.setOnlineStatus(OnlineStatusEnum.TYPING, -1,
                        typingObject)
            }
            else -> {
                conversationTitleView?.setOnlineStatus(OnlineStatusEnum.PREV, -1,
                        typingObject)
            }
        }
    }

    private fun setVoiceButtonTransparentInActiveSesion(isActive: Boolean) {
        // During an AV session or GSM call the voice button is dimmed to 0.4 whatever isActive is;
        // with no call and isActive false nothing changes.
        if (!AVSession.hasActiveSession() && !ZangiEngine.getInstance().zangiMediaRoutingService.isInGSMCall) {
            if (isActive) {
                // The adapter is refreshed only when the voice layout was not already fully
                // opaque.
                if (bottomSheet?.sendVoiceLayout?.alpha != 1f) {
                    conversationAdapter?.notifyDataSetChanged()
                }
                bottomSheet?.sendImageVoice?.alpha = 1f
                bottomSheet?.sendVoiceLayout?.alpha = 0f
            }
        } else {
            bottomSheet?.sendImageVoice?.alpha = 0.4f
            bottomSheet?.sendVoiceLayout?.alpha = 0f
        }
    }

    internal fun showAudioWaveView() {
        // Without an existing record file no wave view is shown.
        if (BaseScreen.getRecordService().outPutFileName == null || !ZangiFileUtils.isFileExist(BaseScreen.getRecordService().outPutFileName)) return
        val time: String = DateTimeUtils.millisToShortDHMS(
                BaseScreen.getRecordService().getRecordDuration(BaseScreen.getRecordService().outPutFileName))
        val waveList = BaseScreen.getRecordService().waveList
        // The live visualizer is hidden before the recorded wave view takes its place.
        hideRecorderVisualizerView()
        bottomSheet?.showVisualizerBottomView(waveList, time)
    }

    private fun showCallIcon(bool: Boolean) {
        // Does nothing until the menu item exists.
        if (callItem == null) {
            return
        }

        // Search mode, group and personal conversations always hide the call item, whatever bool
        // is.
        if (isInSearchMode || (conversation?.isGroup == true) || (conversation?.isPersonal == true)) {
            callItem?.isVisible = false
        } else {
            callItem?.isVisible = bool
        }

    }
}
