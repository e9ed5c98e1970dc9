package com.zalrebex.project.screens.sms

import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.adapter.AledtDialogAdapter
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomBar
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.AnimatorView
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import com.zalrebex.project.utils.AlertDialogUtils
import java.lang.ref.WeakReference
import java.util.ArrayList

class ConversationView :
        BaseScreen(),
        ConversationTitleView.ConversationToolBarDelegate,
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
        ImageBrowser.BrowserCloseListener,
        BottomSheet.BottomSheetDelegate,
        LastActivityModel,
        ZKeyboardHeightObserver {

    private var presenter: IConversationPresenter? = null
    private var conversationScreen: ConversationScreen? = null
    private var bottomSheet: BottomSheet? = null

    private var conversationAdapter: ConversationAdapter? = null
    private var conversation: Conversation? = null
    private var isViewAppeard = false

    private fun hideKeyBoardInConversationViewClick() {}

    override fun notZangiUser(message: ZangiMessage?) {}

    override fun onRecordViewDragStateChanged(state: Int) {}

    override fun setSwipingEnabled(enabled: Boolean) {}

    override fun stopButtonClick() {}

    private fun contactItemClickFunctional(number: String, email: String?) {
        val finalContact = ContactsManager.getContactByNumber(number)
        val phoneNumber = ArrayList<String>()
        if (finalContact != null) {
            for (i in finalContact.contactNumbers) {
                // This throws if a contact number entry has a null number.
                val num = i.number!!
                phoneNumber.add(num)
            }
        } else {
            phoneNumber.add(number)
        }

        // This list is empty when a known contact has no numbers, and then nothing happens.
        if (phoneNumber.isEmpty()) return
        // A single number is used directly without a chooser, and the list is hidden only if the
        // update succeeds.
        if (phoneNumber.size == 1) {
            if (updateConversationWithNumber(phoneNumber[0], email, finalContact)) {
                hideContactList()
            }
            return
        }

        // New conversations offer all numbers. Existing ones load only ZANGI_CONTACTS.
        val adapter = AledtDialogAdapter(activity, finalContact, if (conversation != null && conversation!!.isNew) AledtDialogAdapter.LOAD_TYPE.ALL else AledtDialogAdapter.LOAD_TYPE.ZANGI_CONTACTS)
        val alertDialog = AlertDialogUtils.getAlertDialog(activity)
        alertDialog.s(R.string.choose_number)
        alertDialog.c(adapter) { _: DialogInterface?, which: Int ->
            if (updateConversationWithNumber(phoneNumber[which], email, finalContact)) {
                hideContactList()
                requestOnlineStatus()
            }
        }
        val dialog = alertDialog.a()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        val window = dialog.window
        // The size is set after show(), when the dialog window exists.
        window!!.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(dialog)
    }

    private fun saveIncompleteAndDraftText(conv: Conversation?, text: CharSequence?, forRotation: Boolean) {
        // Nothing is saved before the view has appeared.
        if (!isViewAppeard) return
        // In the GIF panel the draft is kept only across rotation.
        if (bottomSheet?.chatSmilesView?.bottomBar?.getBottomBarState() == BottomBar.BottomBarState.GIF && !forRotation) return
        // Reply and edit ids are stored on the current conversation so they are saved along with
        // the draft.
        conversation?.replyMessageId = bottomSheet?.mReplyMessage?.id
        conversation?.editMessageId = bottomSheet?.editedMessage?.id
        DraftTextManager.saveIncompleteAndDraftText(text, conv, presenter)
        updateConversationWithMessage(null, conv?.conversationJid)
    }

    /**
     * Tags are matched by value, not by ordinal. The declaration order does not follow the values.
     */
    enum class ConversationViewExtendBarTags(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5),
    }

    /**
     * Runs off the main thread and holds the screen only through a weak reference, so a closed
     * screen can be collected while the task is still pending.
     */
    private class RecalculateMessageWidthTask(cv: ConversationView) : AsyncTask<ZangiMessage?, Void?, ZangiMessage?>() {
        private val conversationViewReference: WeakReference<ConversationView>

        override fun doInBackground(vararg params: ZangiMessage?): ZangiMessage? {
            val message = params[0]
            val conversationView = conversationViewReference.get()
            // Stop if the screen was collected or detached, or if no message was passed.
            if (conversationView == null || !conversationView.isAdded || message == null) {
                return null
            }

            if (conversationView.conversationAdapter != null && conversationView.conversationAdapter!!.dynamicWidthMap != null) {
                // Dropping the cached width for this message makes the following update measure it
                // again.
                conversationView.conversationAdapter!!.dynamicWidthMap!!.remove(message!!.msgId)
            }
            conversationView.updateOrAddMessageInfo(message)
            return message
        }

        override fun onPostExecute(message: ZangiMessage?) {
            // When the changed message is the voice message now playing, playback is stopped
            // before its row is redrawn.
            if (BaseScreen.getRecordService().currentVoiceId == message?.msgId && BaseScreen.getRecordService().mediaPlayState == MediaRecordAndPlay.MediaState.IN_PLAY) {
                BaseScreen.getRecordService().stopMedia()
            }
            val conversationView = conversationViewReference.get()
            if (conversationView != null && conversationView.conversationAdapter != null) {
                conversationView.conversationAdapter!!.updateItem(message)
            }
        }

        init {
            conversationViewReference = WeakReference(cv)
        }
    }

    companion object {}

    enum class Action {
        OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE
    }

    enum class MenuIds {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID,
        VIDEO_CALL_MENU_ID
    }

    interface blockNumberCallback {
        fun callback(isBlocked: Boolean)
    }

    private fun sendEditedMessage(message: ZangiMessage, s: String?) {
        var textMessageText: String? = s
        if (s != null) {
            textMessageText = s.trim { it <= ' ' }
        }

        bottomSheet?.setText("")
        bottomSheet?.changeSendButtonVisability(false)
        bottomSheet?.editedMessage = null

        // Text that is unchanged after trimming only ends edit mode. Nothing is stored or sent,
        // but the input has already been cleared above.
        if (textMessageText == message.msg) {
            if (conversationAdapter != null) {
                conversationAdapter!!.finishEdit()
            }
            return
        }

        message.msg = textMessageText ?: ""
        message.edited = true
        val info = message.getZangiMessageInfo()
        // The stored sizes and smiley and link flags describe the old text, so they are reset and
        // saved before the row is rebuilt.
        info?.width = -1f
        info?.setlWidth(-1f)
        info?.setHasSmile(-1)
        info?.setHasLink(0)

        BaseScreen.getStorageService().updateMessageInfo(info)
        // Link preview fields belong to the old text and are cleared together with the stored
        // link.
        message.imageUrl = null
        message.extra = ""
        message.title = ""
        message.description = ""
        message.cannonicalUrl = null
        // Smiley spans are cached per msgId. Removing the entry forces the new text to be parsed
        // again.
        if (conversationAdapter != null && conversationAdapter!!.conversationAdapterHelper != null && conversationAdapter!!.conversationAdapterHelper!!.mSmileysMap != null) {
            val map = conversationAdapter!!.conversationAdapterHelper!!.mSmileysMap
            (map as MutableMap<String, Spanned>).remove(message.msgId)
        }
        BaseScreen.getStorageService().deleteMessageLink(message.msgId)
        if (conversationAdapter != null) {
            conversationAdapter!!.updateItem(message)
        }

        BaseScreen.getStorageService().updateMessageStatus(message)
        // The edit travels as a separate message whose rel points at the original msgId and keeps
        // its time. Its own id comes from the clock, for example "msgId12345" at 12345 ms, so two
        // edits in the same millisecond get the same id.
        val zangiMessage = ZangiMessage()
        zangiMessage.to = conversation!!.conversationJid
        zangiMessage.chat = conversation!!.conversationJid
        zangiMessage.from = username
        zangiMessage.incoming = false
        zangiMessage.isGroup = conversation!!.isGroup
        zangiMessage.msg = textMessageText ?: ""
        zangiMessage.messageType = MessageType.edit
        zangiMessage.msgInfo = ""
        zangiMessage.rel = message.msgId
        zangiMessage.msgId = "msgId" + System.currentTimeMillis()
        zangiMessage.time = message.time
        zangiMessage.convId = message.convId

        // A conversation whose jid equals the user's own name is personal. The edit is stored but
        // never sent as a packet.
        val isPersonal = conversation!!.conversationJid == username
        zangiMessage.isPersonal = isPersonal
        zangiMessage.imageUrl = null

        recalculateWidthMessage(message!!)

        getMessagingService().storeOutgoingMessage(zangiMessage!!, CryptType.NEED_TO_ENCRYPT)
        if (!zangiMessage.isPersonal) {
            getMessagingService().sendMessagePacket(zangiMessage, zangiMessage.to)
        }
        if (conversationAdapter != null) {
            conversationAdapter!!.finishEdit()
        }
        val lastMessage = BaseScreen.getStorageService().getLastMessage(conversation!!.conversationJid)
        // The conversation preview and the CONVERSATION_CHANGED notification are updated only when
        // the edited message is the conversation's last one.
        if (lastMessage != null && lastMessage.id == message.id) {
            val instance = Engine.getInstance()
            instance.storageService.setConversationLastMessage(conversation, message, null)
            updateConversationWithMessage(message, message.chat)
            val intent = Intent()
            intent.putExtra("com.upcosystems.upco.c_jid", conversation!!.conversationJid)
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, intent)
        }
    }

    override fun getCurrentThumbView(messageId: Long, photoId: Long): AnimatorView? {
        var view: View? = null

        // Returns null until the list has a layout manager.
        if (conversationScreen?.recyclerView?.layoutManager == null) return null
        val layoutManager = conversationScreen!!.recyclerView!!.layoutManager
        val recyclerIndex = if (conversationAdapter != null) conversationAdapter!!.getPositionById(messageId) else 0
        // With no adapter this looks up position 0. The result is null when that row is not laid
        // out.
        view = layoutManager!!.findViewByPosition(recyclerIndex)

        if (view is ConversationItemView) {
            val cellView = view.imageVideoItem
            if (cellView != null) return cellView.getCurrentAnimationView(photoId)
        }
        return null
    }
}
