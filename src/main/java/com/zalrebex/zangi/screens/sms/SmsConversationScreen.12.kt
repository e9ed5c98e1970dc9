package com.zalrebex.zangi.screens.sms

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.callbacks.ConversationListener
import com.zalrebex.zangi.callbacks.MessageListener
import com.zalrebex.zangi.core.callbacks.ContactActionListener
import com.zalrebex.zangi.core.enums.MessageFilterType
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.zangi.core.services.impl.ChatController
import com.zalrebex.zangi.core.services.impl.ZangiHTTPServices
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.managers.ConversationDrawableCache
import com.zalrebex.zangi.managers.InviteManager
import com.zalrebex.zangi.mediabrowser.MediaBrowserFragment
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.ConversationActions
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GifsView
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.VoicePlaybackView
import com.zalrebex.zangi.utils.AnimationUtils2
import com.zalrebex.zangi.utils.DialogUtils
import com.upcosystems.upco.R
import java.io.File
import java.io.IOException
import java.util.Calendar

class SmsConversationScreen : BaseScreen(), ConversationTitleView.TitleListener, ConversationTitleProvider, ConversationScreen.ScreenListener, VoicePlaybackView.PlaybackListener, MessageListener, ConversationListener, ExtendedBar.Listener, GifsView.Listener, ContactsTabFragment.TitleController, FilterableContactsAdapter.ContactClickListener, MediaBrowserFragment.MediaListener, BottomSheet.Listener, ContactActionListener {

    private var messageAdapter: ConversationAdapter? = null
    private var contactsFragment: ContactsTabFragment? = null
    private var rootLayout: RelativeLayout? = null
    private var titleView: ConversationTitleView? = null
    private var menuItem: MenuItem? = null
    private var mediaBrowser: MediaBrowserFragment? = null
    private var bottomSheet: BottomSheet? = null
    private var searchController: MessageSearchController? = null
    private var conversationScreen: ConversationScreen? = null
    private var isSearchPending: Boolean = false
    private var conversation: Conversation? = null
    private var chatService: ChatController? = null
    private var contactsAdapter: FilterableContactsAdapter? = null
    private var hasRecordPermission = false
    private lateinit var logTag6: String
    private var editingState: Boolean = false
    private var messageType: MessageFilterType? = null

    private lateinit var currentDateText: String

    private lateinit var dateSetListener: DatePickerDialog.OnDateSetListener
    private var actionListener: ConversationActions.ActionListener? = null

    private lateinit var cancelListener: DialogInterface.OnCancelListener
    private lateinit var onShowListener: DialogInterface.OnShowListener

    private lateinit var audioKey: String


    private fun updateMenuItem(isShowMenu: Boolean) {

        if (menuItem != null) {

            // The menu item stays hidden while a search is pending and in group or personal
            // conversations; otherwise it follows isShowMenu. When no menu item exists yet,
            // nothing changes.
            if (isSearchPending || (conversation != null && conversation!!.isGroup) || (conversation != null && conversation!!.isPersonal)) {

                menuItem!!.isVisible = false
            } else {
                menuItem!!.isVisible = isShowMenu
            }
        }
    }

    override fun onHideKeyboard(view: View) {
        hideSoftInput(view)
    }

    override fun filterContacts(s: String) {
        if (searchController != null) {
            // The contact filter list is hidden before message filtering so the two lists are
            // never shown together.
            conversationScreen?.contactFilterListView?.visibility = View.GONE
            searchController?.filter(s, true, messageType)
        }
    }

    override fun playVoiceMessage(audioWaveView: AudioWaveView) {
        try {
            val voiceFile = File(getRecordService().getRecordFilePath())
            // While audio is playing, only the pause drawable is set; otherwise only the play
            // drawable is set. The other one is cleared.
            if (getRecordService().isPlaying()) {
                bottomSheet?.setPlayVoiceFile(null)
                bottomSheet?.setPauseVoiceFile(BitmapDrawable(getResources(), ConversationDrawableCache.instance.pauseVoiceBitmap))
            } else {
                bottomSheet?.setPlayVoiceFile(BitmapDrawable(getResources(), ConversationDrawableCache.instance.playVoiceBitmap))
                bottomSheet?.setPauseVoiceFile(null)
            }

            getRecordService().playVoice(voiceFile.absolutePath, audioKey, audioWaveView)
            bottomSheet?.invalidate()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    private fun showNotZangiDialog(to: String, msg: String, switchTo: String) {
        // The three buttons are send as GSM, invite, and cancel, which does nothing.
        DialogUtils.showThreeButtonDialog(activity, R.string.titel_not_zangi_number, R.string.send_GSM_message, R.string.send, R.string.invite_btn, R.string.cancel, DialogInterface.OnClickListener { dialog, i -> sendGsmSms(to, msg, switchTo) },
                DialogInterface.OnClickListener { dialog, i -> InviteManager.sendInviteForContact(to, null, true, this@SmsConversationScreen, null) }, DialogInterface.OnClickListener { _, _ -> }, true)
    }

    fun updateFantasticGroup(state: Boolean) {
        lottieAnimationView?.visibility = View.GONE
        lottieAnimationView?.cancelAnimation()
        lottieAnimationView?.setFrame(0)
        bottomSheet?.mFantasticGroup?.setCanDrag(state)
        // Clipping is restored 200 ms later. Handler() binds to the calling thread's looper, so
        // this must run on a looper thread.
        Handler().postDelayed({ getRootFrameLayout()?.clipChildren = true }, 200)

    }

    private fun updateDateFooter(`is`: Boolean) {
        // The footer appears only when a date text exists, the caller asks for it, and no visible
        // row already shows that date. currentDateText is lateinit, so calling this before it is
        // assigned throws.
        if (currentDateText.length > 0 && `is` && !isDateShownOnVisibleItems()) {
            conversationScreen!!.dateFooterView!!.visibility = View.VISIBLE
            conversationScreen!!.dateFooterView!!.animate().alpha(1f)
        } else {
            conversationScreen!!.dateFooterView!!.visibility = View.GONE
            // Hiding uses a zero-duration fade so that alpha is already 0 and the next show
            // animates from transparent to opaque.
            conversationScreen!!.dateFooterView!!.animate().alpha(0f).duration = 0
        }
    }

    override fun notifyTyping(is_show_type: Boolean) {
        // The typing state takes the group flag as an integer, 1 for a group and 0 otherwise.
        val isGroup = if (conversation != null && conversation!!.isGroup) 1 else 0
        val xmpp = chatService
        xmpp?.sendTypingState(is_show_type, conversation?.conversationJid, isGroup)
    }

    fun updateMessage(msg: ZangiMessage?) {
        if (msg != null) {
            if (conversation != null) {
                if (!conversation!!.isGroup) {
                    // In one-to-one chats only, the first incoming message that carries an email
                    // fills in a missing displayEmail.
                    if (TextUtils.isEmpty(conversation!!.displayEmail) && !TextUtils.isEmpty(msg.email) && msg.isIncoming) {
                        conversation!!.displayEmail = msg.email
                        getConversationService().isConversationCached(conversation)
                    }
                }
            }
            messageAdapter?.updateMessage(msg)
        } else {
            Logger.error(logTag6, "!!!!!Update Message is null")
        }
    }

    override fun showDatePicker() {
        // The filter type is set to DATE before the dialog opens, so later filter calls use it.
        // The dialog starts on today, and Calendar.MONTH is zero-based, as DatePickerDialog
        // expects.
        messageType = MessageFilterType.DATE
        val calendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog(
            context!!, R.style.DatePickerDialogStyle, dateSetListener,
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
        )

        // The positive button is relabelled, and the dialog itself stays its click handler so
        // dateSetListener still fires.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.jump_to_date), datePickerDialog)

        datePickerDialog.setOnShowListener(onShowListener)

        datePickerDialog.setOnCancelListener(cancelListener)
        datePickerDialog.show()
    }

    private fun showEditMessage(conversation: Conversation?) {
        // Returns when the fragment is detached, since the keyboard, resources and adapter need an
        // attached fragment.
        if (!isAdded) {
            return
        }

        if (conversation?.editMessageId != null) {
            val msg = getConversationService().getMessageByRowId((conversation.editMessageId)!!)
            if (msg != null) {
                handleBackPress()
                showKeyboardFor(bottomSheet?.getMessageInput())
                messageAdapter?.startEditing(msg)
            }
        }
    }

    fun refreshMessageRow(message: ZangiMessage) {
        messageAdapter?.notifyMessageChanged(message)
    }

    override fun setSearchMode(enabled: Boolean) {
        titleView?.setChangeWithAnimation(enabled)
    }

    fun removeViewFromLayout(view: View?) {
        view?.visibility = View.GONE
        // rootLayout must be set before this call, or it throws.
        rootLayout!!.removeView(view)
    }

    fun applySmileInfo(message: ZangiMessage) {
        val infoBuilder = StringBuilder()
        val SmileInfo = SmileGetterItem.parseEmojisResult(message.msg, infoBuilder)
        val getter = SmileGetterItem(resources, false)
        AnimationUtils2.replaceWithSpanned(infoBuilder, Html.fromHtml(infoBuilder.toString(), getter, null))
        // Both branches reset hasLink, width and lWidth to -1 and set hasSmile to 1 or 0. A new
        // info record is stored with updateMessageInfo and scheduleMessage, an existing one with
        // saveMessageInfo, and both paths end in queueMessage.
        if (message.zangiMessageInfo == null) {
            val info = ZangiMessageInfo()
            if (SmileInfo) {
                info.hasSmile = 1
            } else {
                info.hasSmile = 0
            }

            info.hasLink = -1

            info.width = -1f
            info.lWidth = -1f
            info.msgId = message.msgId
            getConversationService().updateMessageInfo(info)
            message.zangiMessageInfo = info
            getConversationService().scheduleMessage(message)
        } else {

            if (SmileInfo) {
                message.zangiMessageInfo?.hasSmile = 1
            } else {
                message.zangiMessageInfo?.hasSmile = 0
            }

            message.zangiMessageInfo?.hasLink = -1
            message.zangiMessageInfo?.width = -1f
            message.zangiMessageInfo?.lWidth = -1f
            getConversationService().saveMessageInfo(message.zangiMessageInfo)
        }
        getConversationService().queueMessage(message)
    }

    /**
     * For example, when parseEmojisResult reports a match the result is {hasSmile=1, hasLink=-1};
     * otherwise it is {hasSmile=0, hasLink=-1}.
     */
    private fun buildSmileFlags(body: String): Map<String, Int> {
        val result = mutableMapOf<String, Int>()
        val b = StringBuilder()

        val hasSmile = if (SmileGetterItem.Companion.parseEmojisResult(body, b)) 1 else 0
        result["hasSmile"] = hasSmile
        result["hasLink"] = -1

        return result
    }

    fun updateMessageRow(msg: ZangiMessage?) {
        if (msg != null) {

            messageAdapter?.updateMessageView(msg)
        } else {
            Logger.error(logTag6, "!!!!!Update Message is null")
        }
    }

    override fun showStorageFullDialog() {
        // Posted to the main looper because the dialog must be created on the UI thread, whatever
        // thread reports the full storage.
        Handler(Looper.getMainLooper()).post {
            DialogUtils.showTwoButtonDialog(context, R.string.titel_zangi,
                R.string.full_memory_text, R.string.close, R.string.storage_settings_text, null,
                DialogInterface.OnClickListener { dialog, which -> startActivityForResult(Intent("android.settings.INTERNAL_STORAGE_SETTINGS"), 0) },
                true)
        }
    }

    override fun updateKickButton() {
        if (conversation == null || conversation!!.zangiGroup == null) return
        if (conversation!!.zangiGroup.actualMembers == null) return
        // The kick layout is hidden only when the member list contains an owner entry for the
        // current identity. Without a group or a member list, the method returns and leaves the
        // layout unchanged.
        if (conversation!!.zangiGroup.actualMembers.contains(ChatMember(identityUsername, MemberRole.OWNER))) {
            conversationScreen?.isVisibleKickBottomLayout(false)
        } else {
            conversationScreen?.isVisibleKickBottomLayout(true)
        }
    }

    private fun sendToNumber(number: String) {
        InviteManager.sendInviteForContact(number, null, false, this, null)
    }

    override fun resendMessage(msgId: String) {
        // Runs on the shared application executor rather than the default serial AsyncTask
        // executor.
        MessageUpdateTask(this@SmsConversationScreen).executeOnExecutor(MainApplication.getExecutor(), chatService?.findMessage(msgId))
    }

    private fun sendGsmSms(to: String, message: String, switchTo: String) {
        object : AsyncTask<String, String, ServiceResult<String>>() {
            /**
             * The vararg params are ignored; the recipient and text come from the enclosing call.
             */
            protected override fun doInBackground(vararg params: String): ServiceResult<String> {
                val bool = false
                return ZangiHTTPServices.getInstance().sendSms(to, message, bool)

            }

            protected override fun onPreExecute() {
                super.onPreExecute()
            }

            protected override fun onPostExecute(result: ServiceResult<String>?) {
                super.onPostExecute(result)

                // The outcomes are: no result gives an error toast, and body "OK" broadcasts
                // delivery. Any other body gives an error toast. A missing body with the message
                // "Not enough credit" shows a credit alert, and any other missing body gives an
                // error toast.
                if (result == null) {
                    showToastRes(R.string.error_message)
                } else if (result.body != null) {
                    if (result.body == "OK") {
                        val activity = getActivity()
                        activity?.sendBroadcast(Intent("com.upcosystems.upco.XMPP_MESSAGE_IS_DELIVERED"))
                    } else {
                        showToastRes(R.string.error_message)
                    }
                } else {
                    if (result.message == "Not enough credit")
                        showAlert(R.string.not_enough_credit, R.string.titel_zangi)
                    else
                        showToastRes(R.string.error_message)
                }

            }

        }.executeOnExecutor(MainApplication.getExecutor())

    }

    override fun refreshMessageStatus(message: ZangiMessage) {

        // The cached width and text for this msgId are dropped before the update so the row is
        // measured again with the new status. The work is posted because the caller may be off the
        // main thread.
        Handler(Looper.getMainLooper()).post {
            messageAdapter?.getWidthCache()?.remove(message.msgId)
            messageAdapter?.getTextCache()?.remove(message.msgId)
            messageAdapter?.updateMessage(message)
            messageAdapter?.notifyDataSetChanged()
        }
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
     * The values are not in declaration order (INFO is 2, FORWARD is 3). Code must use value
     * rather than ordinal, and reordering the entries does not change the values.
     */
    enum class MessageAction(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    interface VisibilityListener {
        fun onStateChanged(isVisible: Boolean)
    }

    companion object

}
