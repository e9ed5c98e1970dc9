package com.zalrebex.project.bottomPanel

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.project.CustomViewGroup
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.contacts.MultiSelectListFragment
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.sms.MapLocationPicker
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProjectUtils

import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Chat input panel that hosts the message field, reply and edit bars and the gallery, smiles and
 * GIF panels, and receives their callbacks.
 */
class BottomSheet(context: Context) : FrameLayout(context), ChatGalleryView.ChatGalleryCallback,
    ReplyView.ReplyViewDelegate, BottomSearchView.BottomSearchViewDelegate, SmileButtonDelegate,
    ChatSmilesView.ChatSmilesViewDelegate, PasteEditText.PasteEditTextDelegate {
    var conversationScreen: ConversationScreen? = null
    var messageInput: PasteEditText? = null
    /**
     * Held weakly, so every call goes through get() and is skipped once the delegate has been
     * collected.
     */
    private var delegate: WeakReference<BottomSheetDelegate>? = null
    var isReplyViewShow = false
    var chatSmilesView: ChatSmilesView? = null
    private var chatGalleryView: ChatGalleryView? = null
    private var isGifLayoutCancled = false
    var mReplyMessage: ZangiMessage? = null
    var mReplyView: ReplyView? = null
    var conversation: Conversation? = null
    var isOutgoingSMS = false
    var playVoiceFile: BitmapDrawable? = null
    var pauseVoiceFile: BitmapDrawable? = null
    var dialog: Dialog? = null
    lateinit var draftText: String
    lateinit var recordState: ChatSensor.RECORD_STATE
    var lastTyping: Long = 0
    var isTouchEmoji = false
    var isSendTyping = false
    var keyboardIsOpen = false
    var replyHeight = 0
    var replyTopBottomPadding = 0
    var replyMinHeight = 0
    lateinit var lastText: String
    var replyMaxHeight = 0
    var isGifLayoutEdited = false
    var mFantasticGroup: CustomViewGroup? = null
    var messageInputTextForGifs: String? = null
    /**
     * Assigning requests a layout pass so the new keyboard height is applied on the next measure.
     */
    var mKeyBoardHeight = 0
        set(value) {
            field = value
            requestLayout()
        }
    var sendButton: ImageView? = null
    var sendImageVoice: ImageView? = null
    var sendVoiceLayout: RelativeLayout? = null
    private var editMessageContainer: EditView? = null
    private var _editedMessage: ZangiMessage? = null
    /**
     * Null leaves edit mode by clearing the input tag and hiding the edit bar; a message enters
     * edit mode, hides any shown reply bar and loads the message text. setItemsParams runs in both
     * cases so the layout follows.
     */
    var editedMessage: ZangiMessage?
        get() = _editedMessage
        set(message) {
            _editedMessage = message
            if (message == null) {
                messageInput!!.tag = ""
                editMessageContainer?.visibility = GONE
            } else {
                if (mReplyView != null && mReplyView!!.parent != null) {
                    mReplyView!!.visibility = GONE
                    mReplyView = null
                    removeView(null)
                }
                // message.msg must be non-null here, or the !! throws.
                initEditView(context, message.msg!!)

                val text = message.msg
                val builder = SpannableStringBuilder()
                // When emoji parsing succeeds the spanned text is shown and a trailing space is
                // appended; otherwise the raw text goes through setText.
                if (SmileGetterItem.parseEmojisResult(text!!, builder, context!!.resources)) {
                    ProjectUtils.highlightText(messageInput, builder, null, TextView.BufferType.SPANNABLE)
                    messageInput?.append(" ")
                } else {
                    setText(text!!)
                }
            }
            setItemsParams()
        }
    var editContainerHeight = 0
    private var openMenuContainerDrawable: Drawable? = null
    private var cancelGifStateDrawable: Drawable? = null

    override fun openEditGalleryActivity(bundle: Bundle) {
        // The pending reply moves to ConversationManager and the local copy is cleared, so only
        // one holder keeps it while the gallery is open.
        ConversationManager.mReplyMessage = mReplyMessage
        mReplyMessage = null
        BaseScreen.getScreenService().openZangiImageGalleryActivityForResult(
            ConversationManager.getActivity()?.get(),
            null,
            Constants.IMAGE_EDIT_RESULT_CODE,
            bundle
        )
        if (dialog != null) {
            dialog!!.dismiss()
        }
        backToFirstState()
    }

    override fun openFileGalleryActivity(bundle: Bundle) {
        ConversationManager.mReplyMessage = mReplyMessage
        mReplyMessage = null
        BaseScreen.getScreenService().openZangiFileGalleryActivity(
            ConversationManager.getActivity()?.get(),
            DestinationType.SELECT_IMAGE_AND_VIDEO,
            bundle
        )
        if (dialog != null) {
            dialog!!.dismiss()
        }
        backToFirstState()
    }

    fun openGifLayout() {
        val bottomBarState = chatSmilesView?.bottomBar?.bottomBarState
        if (bottomBarState == BottomBar.BottomBarState.GIF) {
            // With the keyboard open after the GIF layout was cancelled, the GIF panel stays
            // closed.
            if (keyboardIsOpen && isGifLayoutCancled) {
                return
            }
            // The tag is set before showGifLayout so the delegate sees the marked layout.
            getGifsLinearLayout()?.tag = 1
            delegate?.get()?.showGifLayout()
            isGifLayoutEdited = true
            setItemsParams()
            getGifsLinearLayout()!!.visibility = VISIBLE
            getGifsLinearLayout()!!.setSearchedText(messageInputTextForGifs)
            getGifsLinearLayout()!!.update()
            cancelGifStateDrawable = DrawableManager.getCancelSelectedDrawable()
            openMenuContainerDrawable = null
            changeMessageInputUi(true)
            invalidate()
            messageInput?.isFocusableInTouchMode = true
        }
    }
    override fun openKeyPad(view: View?) {
        delegate?.get()?.showKeyPadFromBottomSheet(view)
    }
    override fun openLocationActivity() {
        val openLocationActivityString = context.getString(R.string.GPS_text)
        // A null setting skips the GPS prompt and opens the map picker directly.
        val description = Settings.Secure.getString(ConversationManager.getActivity()?.get()?.contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
        // Ask to turn on GPS when it is missing from the allowed location providers
        if (description != null && !description.contains("gps", false)) {
            val builder = AlertDialogUtils.getAlertDialog(ConversationManager.getActivity()?.get())

            builder.setTitle(R.string.GPS_title)
            builder.setMessage(openLocationActivityString)
            builder.setPositiveButton(context.getString(R.string.turn_on).uppercase(Locale.getDefault())) { _, _ ->
                ConversationManager.getActivity()?.get()?.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            builder.setNegativeButton(context.getString(R.string.cancel).uppercase(Locale.getDefault()), null)
            val alert = builder.create()
            alert.show()
            alert.window?.setLayout(AlertDialogUtils.getAlertSize(), WindowManager.LayoutParams.WRAP_CONTENT)
            AlertDialogUtils.setCurrentDialog(alert)
        } else {
            val intent = Intent(ConversationManager.getActivity()?.get(), MapLocationPicker::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
            ConversationManager.getActivity()?.get()?.startActivityForResult(intent, Constants.MAP_RESULT_CODE)
        }
        // The reply hands off in both branches, even when only the GPS prompt is shown.
        ConversationManager.mReplyMessage = mReplyMessage
        mReplyMessage = null
        if (dialog != null) {
            dialog!!.dismiss()
        }
        backToFirstState()
    }
    override fun openNativeFiles() {
        delegate?.get()?.openNativeFiles()
        if (dialog != null) {
            dialog!!.dismiss()
        }
        backToFirstState()
    }

    override fun openSendContactActivity() {
        // During a video call with the chat fragment visible, the contact picker starts as a
        // separate activity. Otherwise it is shown as a fragment through the screen service.
        if (CallingFragmentActivity.getInstance() != null && ScreenVideoCall.fromVideo && ScreenVideoCall.chatFragmentIsVisible) {
            val mCurrentActivity: Context? = context
            if (mCurrentActivity != null) {
                ConversationManager.mReplyMessage = mReplyMessage
                mReplyMessage = null
                val intent = Intent(mCurrentActivity, BaseFragmentActivity::class.java)
                intent.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, MultySelectType.CONVERSTAION_CONTACTS)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("com.upcosystems.upco.FragmentName", MultiSelectListFragment::class.java)
                mCurrentActivity.startActivity(intent)
                Engine.getInstance().screenService.setCurrentScreen(MultiSelectListFragment::class.java.name)
                if (dialog != null) {
                    dialog!!.dismiss()
                }
                backToFirstState()
            }
        } else {
            ConversationManager.mReplyMessage = mReplyMessage
            mReplyMessage = null
            val intent: Intent = Intent()
            intent.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, MultySelectType.CONVERSTAION_CONTACTS)
            BaseScreen.getScreenService().showFragment(MultiSelectListFragment::class.java, intent, null, false)
            if (dialog != null) {
                dialog!!.dismiss()
            }
            backToFirstState()
        }
    }

    /**
     * Clears the reply both here and in ConversationManager, so no handed-off reply survives, then
     * re-lays out the items.
     */
    fun removeReplyView() {
        if (mReplyMessage != null) {
            mReplyMessage = null
        }
        if (ConversationManager.mReplyMessage != null) {
            ConversationManager.mReplyMessage = null
        }
        if (mReplyView != null && mReplyView!!.parent != null) {
            removeView(mReplyView)
            mReplyView = null
        }
        setItemsParams()
    }

    override fun replyCancelButtonClick() {
        removeReplyView()
        // Either way replyMessageId ends at 0 when a conversation is set.
        if (conversation?.replyMessageId == null || conversation?.replyMessageId != 0L) {
            conversation?.replyMessageId = 0L
        }
    }

    fun sendAndVoiceButtonsVisibility(event: Boolean) {
        val getter = delegate?.get()
        // Visible only when event is true, the delegate is still alive and the conversation is not
        // in search mode.
        var visibility = if (event && getter != null && !getter.isConversationInSearchMode()) VISIBLE else View.GONE
        onVisibilityChange(visibility)
    }

    override fun sendGif(giphyResult: GiphyResult?) {
        // The GIF is sent, with the pending reply attached, only when checkNumberIsBlocked returns
        // true. The reply is then cleared so it is not attached twice. Conversation must be set,
        // or the !! throws.
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            Engine.getInstance().messagingService.sendGif(giphyResult, ConversationManager.currentConversation?.conversationJid, ConversationManager.currentConversation?.isGroup, false, mReplyMessage)
            mReplyMessage = null
        }
    }

    override fun sendSelectedFiles() {
        // No selection means nothing to send.
        if (chatGalleryView?.selectedItems == null) {
            return
        }

        if (checkNumberIsBlocked(conversation!!.e164number)) {
            // Selected items are read when the task runs, not now, and are cleared afterwards.
            // backToFirstState and the dialog dismissal below do not wait for the task.
            MainApplication.mainExecutor.submit(object : Runnable {
                override fun run() {
                    val getter = delegate?.get()
                    if (getter != null) {
                        getter.sendButtonClick(chatGalleryView?.selectedItems!!)
                    }
                    chatGalleryView?.clearSelectedItems(false)
                }
            })
            backToFirstState()
            if (dialog != null) {
                dialog!!.dismiss()
            }
        }

    }

    fun setDelegate(delegate: WeakReference<BottomSheetDelegate>?) {
        this.delegate = delegate
    }

    fun setText(text: CharSequence) {
        // Non-empty text made only of whitespace clears the input, e.g. " \n" becomes empty. Empty
        // text on an already empty input changes nothing; any other text replaces the input and
        // puts the cursor at the end, e.g. "hi" leaves it at 2.
        if (text != "" && TextUtils.isEmpty(text.replace("\\s".toRegex(), ""))) {
            messageInput?.setText(null)
        } else if (!(text == "" && messageInput?.text.toString() == "")) {
            messageInput?.setText(text)
            if (messageInput != null) {
                val length = messageInput!!.text?.length
                messageInput!!.setSelection(length ?: 0)
            }
        }
    }
}
