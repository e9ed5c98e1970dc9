package com.zalrebex.zangi.screens.sms

import android.content.pm.ActivityInfo
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.provider.OpenableColumns
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.callbacks.ConversationCallback
import com.zalrebex.zangi.callbacks.MessageCallback
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModel
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModelParametrs
import com.zalrebex.zangi.core.interfaces.ContactActionListener
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatController
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.zangi.core.utils.BitmapUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.ZangiEngineUtils
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.zangi.managers.ConversationDrawableCache
import com.zalrebex.zangi.mediabrowser.ImageAnimationView
import com.zalrebex.zangi.mediabrowser.MediaBrowserFragment
import com.zalrebex.zangi.mediabrowser.MediaBrowserUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.RecordingPanel
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GifsPanel
import com.zalrebex.zangi.screens.widget.ConversationWidget
import com.zalrebex.zangi.utils.MediaSender
import com.zalrebex.zangi.media.model.PlaybackModel
import com.upcosystems.upco.R
import java.io.File
import java.lang.ref.WeakReference
import java.util.Arrays

class SmsConversationScreen : BaseScreen(), ConversationTitleView.StatusListener, ConversationTitleProvider, ConversationScreen.Callback, BottomSheet.Listener, ConversationWidget.Listener, MessageCallback, ConversationCallback,
        ExtendedBar.Listener, GifsPanel.Listener, ContactsTabFragment.TitleController, FilterableContactsAdapter.ContactClickListener, MediaBrowserFragment.Callback, ContactActionListener {

    private var conversation: Conversation? = null
    private var replyMessageId: Long = -1
    private var messageAdapter: ConversationAdapter? = null

    private var menuItem: MenuItem? = null

    private var titleView: ConversationTitleView? = null
    private var isPaused = false

    private var mediaBrowser: MediaBrowserFragment? = null
    private var selectedMessages: MutableList<ZangiMessage>? = null
    private var foundInvisibleMessage: Boolean = false

    private var conversationScreen: ConversationScreen? = null
    private var isEditable: Boolean = false

    private var lastContextMenuId: Int = 0

    private var chatService: ChatController? = null
    private var bottomSheet: BottomSheet? = null

    private val logTag: String = javaClass.simpleName
    private var recordState: RecordingPanel.InputMode = RecordingPanel.InputMode.NONE
    private var actionListener: RecordingPanel.TouchMode? = null

    fun onRecordingEvent(type: PlaybackModel.PlaybackStatus) {
        when (type) {
            PlaybackModel.PlaybackStatus.RECORDING -> if (actionListener == RecordingPanel.TouchMode.CLICK) {
                startRecordTimer()
            }
            PlaybackModel.PlaybackStatus.STOP_RECORDING -> {
                if (isPaused) {
                    conversationScreen?.getScrollButton()?.visibility = View.VISIBLE
                }
                if (actionListener == RecordingPanel.TouchMode.CLICK) {
                    stopRecordTimer()
                    // In click mode a recording that stops while a call session is active or the
                    // speaker is on is discarded rather than kept.
                    if (AVSession.hasActiveSessions() || ZangiEngine.getInstance().zangiMediaRoutingService.isSpeakerOn) {
                        cancelVoiceRecord()
                        resetVoiceRecordView()
                    }
                }
            }
            else -> {
            }
        }
    }

    fun updateSendVoiceButton(show: Boolean, pressed: Boolean) {
        // A mic icon (white when pressed, grey otherwise) when show is true, else the send icon.
        val pic = if (show) {
            if (pressed) ConversationDrawableCache.getMicIconWhiteBitmap() else ConversationDrawableCache.getMicIconGreyBitmap()
        } else {
            ConversationDrawableCache.getSendBlueBitmap()
        }

        bottomSheet?.getSendImageVoice()?.setImageBitmap(pic)

        // Throws if the bottom sheet or its send layout is null.
        bottomSheet!!.getSendVoiceLayout()!!.setBackgroundResource(if (pressed) {
            R.drawable.send_and_mic_icon_background_blue
        } else {
            R.drawable.send_and_mic_icon_background_white
        })
    }

    private fun setRecordState(state: RecordingPanel.InputMode) {
        when (state) {
            RecordingPanel.InputMode.LOCK -> {
                recordState = RecordingPanel.InputMode.LOCK
                bottomSheet?.setRecordState(RecordingPanel.InputMode.LOCK)
            }
            RecordingPanel.InputMode.PROCESS -> {
                recordState = RecordingPanel.InputMode.PROCESS
                bottomSheet?.setRecordState(RecordingPanel.InputMode.PROCESS)
            }
            // NONE also releases any orientation lock and re-enables the text input, which the
            // other states leave as they are.
            RecordingPanel.InputMode.NONE -> {
                recordState = RecordingPanel.InputMode.NONE
                bottomSheet?.setRecordState(RecordingPanel.InputMode.NONE)
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                bottomSheet?.getMessageInput()?.isEnabled = true
            }
            else -> {
            }
        }
    }

    /**
     * Action codes: 0 text or edit, 1 prepared message, 2 voice, 3 GIF, 4 location, -1 not-Zangi
     * dialog; any other code is ignored. -1 needs message with non-null msg and msgId.
     */
    fun onBottomSheetAction(action: Int, message: ZangiMessage?, path: String, duration: Int, msgId: String, gifUrl: String, lat: Double, lng: Double) {
        when (action) {
            0 -> {
                val length = bottomSheet?.getMessageInput()?.length() ?: 0
                // input longer than 15000 characters is not sent
                if (length > 15000) {
                    Toast.makeText(context, resources.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
                    return
                }
                // In edit mode the input replaces the edited message's text instead of sending a
                // new one.
                if (bottomSheet != null && bottomSheet!!.isEditMode() && bottomSheet?.getEditedMessage() != null) {
                    editMessage(bottomSheet?.getEditedMessage()!!, bottomSheet?.getMessageInput()?.text.toString())
                    return
                }
                sendInputText()
            }
            1 -> sendMessage(message)
            2 -> sendVoiceMessage(path, duration, msgId)
            3 -> sendGif(gifUrl)
            4 -> sendLocation(lat, lng)
            -1 -> showNotZangiDialog(ZangiEngineUtils.getNumberFromJid(message!!.to), message.msg!!, message.msgId!!)
        }
    }

    override fun onMediaSelected(files: List<ImageVideoTransferModel>) {
        if (conversation == null && files.size == 0) {
            return
        }
        sendSelectedMedia(files)
    }

    fun sendLocation(lat: Double, lng: Double) {
        var message: ZangiMessage? = null
        if (chatService != null) {
            // Coordinates are joined with '*', e.g. 40.18 and 44.51 give "40.18*44.51".
            val coordinates = String.format("%s*%s", lat, lng)
            message =
                    chatService!!.createMessage(coordinates, conversation!!.isGroup, "", ChatScreenManager.replyMessage)
        }
        // The pending reply is cleared even when no message was created.
        ChatScreenManager.replyMessage = null
        messageAdapter?.addMessage(message)
    }

    private fun sendVoiceMessage(path: String, duration: Int, msgId: String?) {
        // Zero or negative durations are not sent.
        if (duration <= 0) return
        if (conversation == null) return
        // 50 amplitude samples are stored both as an array and as their Arrays.toString form, e.g.
        // "[0, 12, 7, ...]".
        val amplitudes = BaseScreen.getRecordService().amplitudes(50)
        val stringJson = Arrays.toString(amplitudes)
        val voiceParametrs = VoiceTransferModelParametrs()
        voiceParametrs.path = path
        voiceParametrs.duration = duration.toString()
        if (msgId == null) {
            // Ids are prefixed with "msgId": a supplied "42" becomes "msgId42", otherwise the
            // current time in milliseconds is used.
            voiceParametrs.msgId = "msgId" + System.currentTimeMillis()
        } else {
            voiceParametrs.msgId = "msgId$msgId"
        }
        voiceParametrs.amplitudes = amplitudes
        voiceParametrs.msgInfo = stringJson
        val voiceTransferModel = VoiceTransferModel()
        voiceTransferModel.voiceParametrs = voiceParametrs
        voiceTransferModel.conversationId = conversation!!.conversationId
        // The reply comes from the screen registered in ChatScreenManager, not from this
        // instance's bottom sheet.
        val screen = ChatScreenManager.conversationScreenRef?.get()
        val msg = screen?.bottomSheet?.mReplyMessage
        voiceTransferModel.replyId = msg?.msgId
        voiceTransferModel.createMessageToDBAndSendFile()
    }

    // without a number the user has to pick one first
    private fun sendMessageText(number: Any?, messageText: Any?) {
        if (number == null) {
            showNumberChooser("", messageText as String?)
        } else {
            sendMessageToNumber(number as String?, messageText as String?)
        }
    }

    private fun shareFile(fileUri: Uri) {
        val build = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        var mimeType: String
        var ext = ""
        var msg: ZangiMessage? = null
        var isGDoc = false
        try {
            // Below KitKat the extension is guessed from the URI path; from KitKat on the MIME
            // type comes from the content resolver and the extension is derived from it.
            if (!build) {
                ext = MimeTypeMap.getFileExtensionFromUrl(fileUri.path)
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext).toString()
            } else {
                if (context == null) throw NullPointerException()
                val cR = context!!.contentResolver
                mimeType = cR.getType(fileUri) ?: ""
                if (!mimeType.isEmpty()) {
                    ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: ""
                }
            }
            val c: Cursor? = context?.contentResolver?.query(fileUri, null, null, null, null)
            var filename = ""
            var size: Long = 0
            if (c != null) {
                val nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = c.getColumnIndex(OpenableColumns.SIZE)
                if (c.moveToFirst()) {
                    filename = c.getString(nameIndex)
                    size = c.getLong(sizeIndex)
                }
                c.close()
            } else {
                val file = File(fileUri.path)
                filename = file.getName()
                size = file.length()
            }
            // Files of 300 MiB (314,572,800 bytes) or more are refused unless the user is premium;
            // smaller files are sent for everyone.
            if (size >= 300 * 1024 * 1024 && !PremiumManager.isPremium()) {
                showToast(getString(R.string.file_size_is_too_big))
                return
            }
            val uriString = fileUri.toString()
            // Google Docs storage URIs go out as documents through the URI itself rather than a
            // file path, and skip the MIME-based routing below.
            isGDoc = uriString.startsWith("content://com.google.android.apps.docs.storage/")

            // Strips the extension from the display name, e.g. "report.pdf" with ext "pdf" becomes
            // "report".
            if (!TextUtils.isEmpty(filename) && !TextUtils.isEmpty(ext) && filename.contains(ext)) {
                filename = filename.replace(".$ext", "")
            }

            if (isGDoc) {
                // msg is never assigned, so the reply is the bottom sheet's pending reply or null.
                MediaSender.sendDocument(context, conversation, fileUri, filename, ext, if (bottomSheet?.getMReplyMessage() == null) msg else bottomSheet?.getMReplyMessage())
                bottomSheet?.deleteReplyView()
                return
            }

            val path = BitmapUtils.getPathFromUri(fileUri)
            when {
                mimeType.startsWith("image") -> {
                    MediaSender.sendImage(conversation, path)
                }
                mimeType.startsWith("video") -> {
                    MediaSender.sendVideo(conversation, path)
                }
                mimeType.startsWith("audio") -> {
                    MediaSender.sendAudio(conversation, path, filename, ext)
                }
                else -> {
                    MediaSender.sendGenericFile(conversation, path, filename, ext)
                }
            }
            bottomSheet?.deleteReplyView()
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e("file SHARE", "Can not share the file")
        }

    }

    override fun onContactSelected(type: List<Int>?, `object`: Any?, item: Contact?, contactNumber: ContactNumber?) {
        if(!isEditable) {
            prepareSend()
            showMessageActions(type, `object`, item, contactNumber)
        }
    }

    private fun prepareSend() {
    }

    private fun replaceMessage(messageId: String, message: ZangiMessage?) {
        requestConversationUpdate()
        messageAdapter?.replaceMessage(messageId, message)
        Logger.debug(logTag, "!!!!!Replace Message ")
    }

    override fun showSubtitle(type: ConversationTitleView.StatusType?, `object`: Any?) {
        // A status is shown only when both the type and its payload are present.
        if (type == null || `object` == null) {
            return
        }
        titleView?.setOnlineStatus(type, `object`)
    }

    fun handleBackPress(activity: FragmentActivity?): Boolean {
        if (activity == null) return false
        // With more than one back stack entry an open media browser is closed first and the press
        // is consumed.
        if (activity.supportFragmentManager.backStackEntryCount > 1) {
            val browser = mediaBrowser
            if (browser != null) {
                markConversationRead()
                MediaBrowserUtils.closeBrowser(browser, false)
                mediaBrowser = null
                return true
            }
        }
        // The stack is popped here but false is still returned, so the caller goes on handling the
        // press.
        if (activity.supportFragmentManager.backStackEntryCount > 1) {
            activity.supportFragmentManager.popBackStack()
        }
        return false
    }

    override fun findImageAnimationView(messageId: Long, animationId: Long): ImageAnimationView? {
        val recordView = conversationScreen?.getRecyclerView()?.layoutManager ?: return null
        // An unknown message falls back to position 0; null is returned if that row is not laid
        // out or is not a ConversationItemView.
        val index = messageAdapter?.positionFor(messageId) ?: 0
        val view = recordView.findViewByPosition(index)
        if (view is ConversationItemView) {
            val it = view.getImageVideoItem()
            return it?.getCurrentAnimationView(animationId)
        }
        return null
    }


    fun scrollToMessage(messageId: Long) {
        // Runs once per pending reply jump; replyMessageId is reset to -1 so later calls do
        // nothing until it is set again.
        if (replyMessageId >= 0) {
            conversationScreen?.let { view ->
                view.getRecyclerView().post {
                    val position = messageAdapter?.positionFor(messageId) ?: return@post
                    view.getRecyclerView().scrollToPosition(position)
                }
            }
            replyMessageId = -1
        }
    }

    interface VisibilityListener {
        fun onStateChanged(visible: Boolean)
    }

    /**
     * Holds the screen weakly so a running task does not keep a finished fragment in memory.
     */
    private class MessageUpdateTask(screen: SmsConversationScreen) : AsyncTask<ZangiMessage, Void, ZangiMessage>() {
        private val screenRef: WeakReference<SmsConversationScreen>

        init {
            this.screenRef = WeakReference(screen)
        }

        override fun doInBackground(vararg objects: ZangiMessage): ZangiMessage? {
            val message = objects[0]
            val screen = screenRef.get()
            // Returns null when the screen is gone or detached, so onPostExecute then has no
            // message to apply.
            if (screen != null && screen.isAdded && message != null) {
                val adapter = screen.messageAdapter
                if (adapter != null) {
                    val progressMap = adapter.getPendingProgress()
                    // The finished message no longer needs a progress entry.
                    progressMap?.remove(message.msgId)
                }
                screen.applySmileInfo(message)
                return message
            }
            return null
        }

        override fun onPostExecute(msg: ZangiMessage?) {
            val mediaItem = BaseScreen.getRecordService()
            val msgId = mediaItem.currentMsgId()
            // Playback of the updated message is stopped if it is the one currently playing.
            if (msgId == msg?.msgId) {
                if (BaseScreen.getRecordService().playbackStatus() === PlaybackModel.PlaybackStatus.IN_PLAY) {
                    BaseScreen.getRecordService().stopPlayback()
                }
            }
            val screen = screenRef.get()
            screenRef.get()?.messageAdapter?.updateMessage(msg)
            screen?.messageAdapter?.notifyDataSetChanged()
        }
    }

    companion object {}

    /**
     * Declaration order differs from value (INFO_BUTTON is 2 but third), so use value, not
     * ordinal.
     */
    enum class MessageAction(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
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
}
