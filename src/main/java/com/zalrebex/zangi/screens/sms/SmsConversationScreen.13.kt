package com.zalrebex.zangi.screens.sms

import android.animation.Animator
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.TextView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.actions.CallActions
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.core.interfaces.ContactActionListener
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ContactSyncManager
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.interfaces.GroupEventListener
import com.zalrebex.zangi.interfaces.MessageEventListener
import com.zalrebex.zangi.mediabrowser.MediaBrowserFragment
import com.zalrebex.zangi.mediabrowser.MediaBrowserRange
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GifsFragment
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.MessageWidget
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.UiHelper
import com.upcosystems.upco.R
import java.util.ArrayList

class SmsConversationScreen : BaseScreenFragment(), ConversationTitleView.TitleClickListener, ConversationTitleProvider, ConversationScreen.ScreenListener, MessageWidget.Listener,
        GroupEventListener, MessageEventListener, ExtendedBar.Listener, GifsFragment.Listener, ContactsTabFragment.TitleController, FilterableContactsAdapter.Listener, MediaBrowserFragment.VisibilityListener, BottomSheet.Listener, ContactActionListener {

    interface VisibilityListener {
        fun onStateChanged(visible: Boolean)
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
     * The values are not in declaration order (INFO is 2, FORWARD is 3), so use value rather than
     * ordinal.
     */
    enum class MessageMenuButton(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    private var lastMessageId: Long = 0
    private var messageAdapter: ConversationAdapter? = null
    var bottomSheet: BottomSheet? = null
        private set
    private var conversation: Conversation? = null
    private var isLoading = false

    private var conversationId2: Long? = null
    private var selectedIndex = 0

    private var highlightText: Spannable? = null
    private var arrowUpMenuItem: MenuItem? = null
    private var arrowDownMenuItem: MenuItem? = null

    private var conversationScreen: ConversationScreen? = null

    private var isRecording2: Boolean = false
    private val logTag6 = javaClass.simpleName

    private var currentDateText: String = ""

    private val audioKey: String = ""

    private var animationState: Int = 0
    private var fromSpannable: Float = 0.toFloat()
    private var touchStartY: Float = 0.toFloat()
    private var isMenuVisible: Boolean = false

    private val paddingStart: Float = 0.toFloat()
    private val paddingEnd: Float = 0.toFloat()
    private var searchMenuItem: MenuItem? = null

    private lateinit var alphaAnimationHideDateFooter: AlphaAnimation

    /**
     * An unknown number is offered on its own. A known contact offers all of its numbers. One
     * candidate is saved directly without a dialog, and a contact with no numbers does nothing.
     */
    private fun showNumberChooser(phone: String, first_name: String) {
        val test = ContactSyncManager.instance.findContactByNumber(phone)
        var mItems = ArrayList<String>()

        if (test == null) {
            mItems.add(phone)
        } else {
            for (number in test.contactNumbers) {
                mItems.add(number.number!!)
            }
        }

        if (mItems.isEmpty()) return

        if (mItems.size == 1) {
            if (saveNumber(mItems[0], first_name, test)) {
                removeContactsFragment()
            }
            return
        }

        // New conversations list all numbers. Existing ones list only the contact's Zangi numbers.
        var adapter = AledtDialogAdapter(activity, test, if (conversation?.isNew == true)
            AledtDialogAdapter.ListType.ALL
        else
            AledtDialogAdapter.ListType.ZANGI_CONTACTS)

        val df = DialogUtils.createAlertDialogBuilder(activity)
        df.setTitle(R.string.choose_number)
        // The tapped row index is looked up in mItems.
        df.setAdapter(adapter, DialogInterface.OnClickListener { dialog, which ->
            if (saveNumber(mItems[which], first_name, test)) {
                removeContactsFragment()
                refreshConversation()
            }
        })

        val dialog = df.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        // The width is fixed to the dialog width and the height wraps its content.
        dialog.window!!.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        DialogUtils.applyDialogStyle(dialog)
    }

    /**
     * Returns false when a contact matches, after showing the call options. It returns true for
     * null, one-character or unmatched input.
     */
    private fun isNumberAvailable(correspondent: String?): Boolean {
        if (correspondent != null && correspondent.length > 1) {
            val contact = ZangiEngine.getInstance().getContactService().findContact(correspondent)
            if (contact != null) {
                CallActions.showCallOptions(activity, correspondent, null)
                return false
            }
        }
        return true
    }

    override fun getMediaBrowserRange(l2: Long?, l3: Long?): MediaBrowserRange {
        // Both bounds must be non-null, because the casts throw on null.
        return getMediaBrowserRange(l2 as Long, l3 as Long)
    }

    override fun handleTouchView(view: View?) {
        handleViewFocus(view)
    }

    override fun startRecordingWave(audioWaveView: AudioWaveView) {
        BaseScreenFragment.getRecordService().seekAudio(BaseScreenFragment.getRecordService().getCurrentPlayingId(), audioKey, audioWaveView, audioWaveView.progress.toInt())
    }

    override fun refreshMessageForJid(message: ZangiMessage?, jid: String?) {
        if (conversation?.conversationJid == jid) {
            updateMessage(message)
        }
    }

    /**
     * Posted to the main thread, and skipped once the fragment has no activity. Any open reply is
     * dropped, whichever message was removed.
     */
    override fun onMessageRemoved(message: ZangiMessage) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            if (activity == null) {
                return@post
            }
            if (bottomSheet?.mReplyView != null) {
                bottomSheet?.deleteReplyView()
                bottomSheet?.mReplyMessage = null
                ChatScreenManager.instance.setReplyMessage(null)
            }

            clearPendingMessages()
            messageAdapter?.removeMessage(message)
        }
    }

    /**
     * A blocked correspondent gets the personal info container, and everyone else gets the general
     * one.
     */
    private fun setEmptyConvInfo(isBlocked: Boolean) {
        if (isBlocked) {
            conversationScreen?.emptyPersonalConvInfoContainer?.visibility = View.VISIBLE
        } else {
            conversationScreen?.emptyConvInfo?.visibility = View.VISIBLE
        }
    }

    // Difference between the real display height and the usable one
    private fun getKeyboardHeight(dz: WindowManager): Int {

        var dm: DisplayMetrics? = null
        val prefsHeight: Int
        // getRealMetrics needs API 17, and this branch runs on 18 and up only. Older versions
        // report 0. For example, real height 1920 and usable height 1794 give 126.
        if (android.os.Build.VERSION.SDK_INT > 17) {
            dm = DisplayMetrics()
            val display = dz.getDefaultDisplay()
            display.getRealMetrics(dm)
            val JB_MR1_SCREEN_HEIGHT = dm!!.heightPixels

            val dmx = DisplayMetrics()
            display.getMetrics(dmx)
            val SIMPLE_SCREEN_HEIGHT = dmx.heightPixels

            prefsHeight = JB_MR1_SCREEN_HEIGHT - SIMPLE_SCREEN_HEIGHT
        } else {
            prefsHeight = 0
        }
        return prefsHeight
    }

    /**
     * Keeps the fragment and the adapter on the same last message id.
     */
    private fun setLastMessageId(u01: Long) {
        lastMessageId = u01
        messageAdapter?.setLastMessageId(u01)
    }

    /**
     * Pending text from ChatScreenManager wins over the saved draft. It is copied into the
     * conversation and then cleared, so it is applied only once. The caret ends up after the
     * restored text. An empty string is returned when the fragment is detached or the conversation
     * has no jid.
     */
    private fun restoreIncompleteText(conv: Conversation?): String {
        if (!isAdded) return ""

        if (conv == null || TextUtils.isEmpty(conv.conversationJid)) return ""
        val incompleteText: String
        if (!TextUtils.isEmpty(ChatScreenManager.instance.getPendingText())) {
            incompleteText = ChatScreenManager.instance.getPendingText()!!
            conv.incompleteText = incompleteText
            ChatScreenManager.instance.setPendingText(null)
        } else {
            incompleteText = if (conv.incompleteText == null) "" else conv.incompleteText
        }
        val spannableString = SpannableStringBuilder()
        // When the text contains emoji, the parsed spans are shown instead of the plain string.
        val iText = SmileGetterItem.parseEmojisResult(incompleteText, spannableString, resources)
        if (!iText) {
            if (incompleteText !== "") {
                bottomSheet?.setUnsendedText(incompleteText)
            } else {
                bottomSheet?.setText("")
            }
            bottomSheet?.messageInput?.setSelection(incompleteText.length)
        } else {
            UiHelper.setTextToView(bottomSheet?.messageInput, spannableString, null, TextView.BufferType.SPANNABLE)
            try {
                bottomSheet?.messageInput?.setSelection(bottomSheet?.messageInput?.text?.length ?: 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return incompleteText
    }

    /**
     * A null conversation becomes a new one-to-one conversation flagged isNew.
     */
    private fun initConversation(conv: Conversation?) {
        if (conv == null) {
            conversation = Conversation()
            conversation!!.isNew = true
            conversation!!.isGroup = false
        } else {
            conversation = conv
        }
    }

    /**
     * Empty or null input is ignored. Removing the contacts fragment is posted to a later
     * main-loop pass, while the number is saved and the conversation refreshed right away.
     */
    private fun onInputFocusLost(text: String?, first_name: String?) {
        if (text == null || text.length <= 0) return
        Logger.info(logTag6, "!!!!!Input focus lost" + text.toString())

        if (text.isEmpty()) {
            return
        }
        MainApplication.getMainHandler().post(Runnable { removeContactsFragment() })
        saveNumber(text, first_name, null)
        refreshConversation()
    }

    /**
     * Updates may arrive off the main thread, so the refresh is posted to it.
     */
    override fun onMessageUpdated(message: ZangiMessage) {
        val handler = Handler(Looper.getMainLooper())
        handler.post { refreshMessage(message) }
    }

    // Swiping the conversation to the right closes it
    fun onTouch(view: View?, event: MotionEvent?): Boolean {

        // Every touch-down hides the panels and clears the selection, even when swiping is
        // disabled below.
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            togglePanels(false)
            clearSelection()
        }

        // Swipe-to-close is off during an active video call or while recording.
        if (!VideoCallScreen.isActive && !isRecording2) {
            when (event?.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    fromSpannable = event!!.rawX
                    touchStartY = event.rawY
                    if (!isHiddenDateFooter) {
                        hideKeyboard(true)
                    } else {
                        hideKeyboard(false)
                    }
                }
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                    val x = event!!.rawX - fromSpannable
                    val y = event.rawY - touchStartY

                    if (!isHiddenDateFooter) {
                        hideKeyboard(true)
                    } else {
                        hideKeyboard(false)
                    }
                    if (isMenuVisible) {
                        // Cancel the swipe and slide back to x = 0 when vertical movement
                        // outweighs horizontal, or drifts past paddingEnd in either direction.
                        if (y > x || y > paddingEnd || y < -paddingEnd) {
                            isMenuVisible = false
                            // Moving the origin to the full width keeps rawX - fromSpannable below
                            // paddingStart for the rest of this gesture, so a cancelled swipe
                            // cannot restart until the next ACTION_DOWN.
                            fromSpannable = conversationScreen!!.width.toFloat()

                            conversationScreen?.animate()?.translationXBy(-conversationScreen!!.x)
                                    ?.setDuration(200)?.start()
                            return false
                        } else {
                            // The screen follows the finger, offset from the point where the swipe
                            // was recognised, not from the original touch-down.
                            conversationScreen!!.x = event.rawX - fromSpannable
                        }
                    } else {
                        if (x > paddingStart) {
                            fromSpannable = event.rawX
                            touchStartY = event.rawY
                            isMenuVisible = true
                        }
                    }

                    // Clamp so the screen can never be dragged left of its resting position.
                    if (conversationScreen!!.x < 0) {
                        conversationScreen!!.x = 0f
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {

                    if (!currentDateText.isEmpty()) {
                        if (isHiddenDateFooter){
                            hideKeyboard(false)
                        }else{
                            conversationScreen?.dateFooterView!!.startAnimation(alphaAnimationHideDateFooter)
                        }
                    } else {
                        hideKeyboard(false)
                    }

                    // Taps and gestures that never became a swipe leave the screen where it is.
                    if (!isMenuVisible) {
                        fromSpannable = 0.0f
                        touchStartY = 0.0f
                        return false
                    }
                    isMenuVisible = false
                    // Close only if dragged at least a quarter of the distance between the swipe
                    // origin and the right edge. For example, width 1080 and origin 200 give (1080
                    // - 200) / 4 = 220, so an offset of 300 closes and 150 springs back.
                    if (conversationScreen!!.x < (conversationScreen!!.width - fromSpannable) / 4) {
                        conversationScreen?.animate()?.translationXBy(-conversationScreen!!.x)
                                ?.setDuration(200)?.start()
                    } else {

                        // The listener implements both listener types, but only the Animator
                        // callbacks are driven by this property animation. When the full-width
                        // slide ends, flags are set and the conversation closes.
                        conversationScreen?.animate()?.setListener(object : Animator.AnimatorListener, Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animator?) {

                            }
                            override fun onAnimationRepeat(animator: Animator) {

                            }
                            override fun onAnimationEnd(animator: Animator) {
                                setFlags(this@SmsConversationScreen, true)
                                closeConversation()
                            }
                            override fun onAnimationCancel(animator: Animator) {

                            }
                            override fun onAnimationStart(animation: Animation?) {

                            }
                            override fun onAnimationEnd(animation: Animation?) {
                                setFlags(this@SmsConversationScreen, true)
                                closeConversation()
                            }
                            override fun onAnimationRepeat(animation: Animation?) {

                            }
                        })?.translationXBy(conversationScreen!!.width.toFloat())
                                ?.setDuration(200)?.start()
                    }
                    // Reset the origin so the next gesture starts from scratch.
                    fromSpannable = 0.0f
                    touchStartY = 0.0f
                }
            }
        }
        return false
    }

    /**
     * A null list is ignored. A non-empty list hides the empty-conversation info before the
     * isAdded check, and an empty one still reaches the adapter.
     */
    private fun showMessages(messages: List<ZangiMessage>?, showDivider: Boolean) {
        if (messages == null) {
            return
        }
        if (!messages.isEmpty()) hideEmptyConvInfo()
        if (!isAdded) {
            return
        }
        messageAdapter?.addMessages(messages, showDivider)
    }

    companion object
}
