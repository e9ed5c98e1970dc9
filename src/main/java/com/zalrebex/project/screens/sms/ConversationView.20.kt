package com.zalrebex.project.screens.sms

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.hide
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.managers.OrientationManager
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.UIUtils
import com.google.android.material.appbar.AppBarLayout

// Part of the ConversationView class: count, search, title, status and
// message-update handling of the conversation screen.
// Members used here that are declared in the rest of the class:
//   private fun getExtandedBar(): ExtendedBar
//   private fun getLottieAnimationView(): LottieAnimationView?
//   private fun hideTvNumberOrEmailTopLine(i: Int, z: Boolean) (z has a default value)
//   private fun setStatusBarColor(i: Int)
//   fun getConversationScreen(): ConversationScreen
//   fun getCount(): Int
//   fun isShowReplyButton(z: Boolean)
//   fun sendMessageFromChatScreen(i: Int, message: ZangiMessage?, filePath: String?, i1: Int, msgId: String, key: String, d: Double, d1: Double)
class ConversationView : BaseScreen, ConversationTitleView.ConversationToolBarDelegate,
    IConversationView, ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate, VoiceRecordFragment.VoiceRecordListener, ChatStateListener,
    MessageClickHandler, ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate,
    ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener,
    BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver {

    internal var xStart: Float = 0.toFloat()
    internal var yStart: Float = 0.toFloat()
    private var _count: Int = 0

    private val tag = ConversationView::class.java.simpleName

    internal var inVisibleMenuFromImageBrowser: Boolean = false

    internal var isRtl: Boolean = false
    internal var isForceDeleteReplyView: Boolean = false
    internal var isInSearchMode: Boolean = false

    internal var scrollStart: Boolean = false
    internal var mScrollMsgID: Long = 0
    internal var leftHandedMode: Boolean = false


    constructor() : super()

    override var conversationScreen: ConversationScreen? = null
    private var searchView: View? = null
    private var conversationTitleView: ConversationTitleView? = null
    private var toolBarRLayout: RelativeLayout? = null
    private var appBar: AppBarLayout? = null
    internal var contactIsExist: Boolean = false
    internal var conversation: Conversation? = null
    internal var conversationAdapter: ConversationAdapter? = null
    internal var bottomSheet: BottomSheet? = null


    fun setForceDeleteReplyView(forceDeleteReplyView: Boolean) {
        this.isForceDeleteReplyView = forceDeleteReplyView
    }

    fun showToolbarSearchView(view: View) {
        searchView = view
        // Removing first keeps a repeated call from adding the same child twice, which addView
        // rejects. Re-adding also puts it last, so it draws above the other toolbar children.
        toolBarRLayout!!.removeView(view)
        view.visibility = View.VISIBLE
        toolBarRLayout!!.addView(view)
    }

    fun setInVisibleMenuFromImageBrowser(inVisibleMenuFromImageBrowser: Boolean) {
        this.inVisibleMenuFromImageBrowser = inVisibleMenuFromImageBrowser
    }

    /**
     * Sets the same flag as setInVisibleMenuFromImageBrowser.
     */
    override fun setInvisiblyConversationViewMenu(inVisible: Boolean) {
        inVisibleMenuFromImageBrowser = inVisible
    }

    fun setInSearchMode(inSearchMode: Boolean) {
        isInSearchMode = inSearchMode
    }

    fun setLeftHandedMode(leftHandedMode: Boolean) {
        this.leftHandedMode = leftHandedMode
    }

    fun setXStart(x: Float) {
        xStart = x
    }

    fun setYStart(y: Float) {
        yStart = y
    }

    fun setScrollMsgID(mScrollMsgID: Long) {
        this.mScrollMsgID = mScrollMsgID
    }

    fun setScrollStart(scrollStart: Boolean) {
        this.scrollStart = scrollStart
    }

    /**
     * Stores the selection count before the appBar check, so a count set before the views exist is
     * kept. A count above zero swaps the title for the extended bar. Zero restores the title, the
     * search view and the normal status bar colour.
     */
    fun setCount(count: Int) {
        _count = count

        if (appBar == null) {
            return
        }

        if (_count > 0) {
            searchView?.let {
                it.visibility = View.GONE
            }
            getExtandedBar().show()
            if (!contactIsExist) {
                conversationScreen?.let {
                    val searchLayout = it.searchLayout

                    if (searchLayout?.visibility == View.VISIBLE)
                        hideTvNumberOrEmailTopLine(View.GONE)
                    else
                        hideTvNumberOrEmailTopLine(View.VISIBLE, true)
                } ?: hideTvNumberOrEmailTopLine(View.VISIBLE, true)

            }
            // Reply shows only when exactly one item is selected and either this is not a group or
            // username is in actualMembers as OWNER. Every other case hides it.
            if ((getCount() == 1 && conversation?.zangiGroup == null)) {
                isShowReplyButton(true)
            } else {
                val list = conversation?.zangiGroup?.actualMembers
                if (getCount() == 1 && list != null && list.contains(ChatMember(username, MemberRole.OWNER))) {
                    isShowReplyButton(true)
                } else {
                    isShowReplyButton(false)
                }
            }
            // Fades the extended bar in only when it replaces a visible title, not when it is
            // already showing.
            if (conversationTitleView?.visibility == View.VISIBLE) {
                // Falls back to the application context when the screen is detached.
                val context: Context = context ?: MainApplication.mainContext
                val animation = AnimationUtils.loadAnimation(context, R.anim.alpha_swipe)
                getExtandedBar().startAnimation(animation)
            }

            // API 21 and below hide the title through the hide() extension. Newer versions set
            // GONE directly.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                conversationTitleView?.hide()
            } else {
                conversationTitleView?.visibility = View.GONE
            }
            setStatusBarColor(R.color.status_bar_gray_color)
        } else {
            // The number or email top line comes back only for an unknown contact outside search
            // mode in a non-personal conversation.
            if (!contactIsExist && !isInSearchMode && conversation?.isPersonal != true)
                hideTvNumberOrEmailTopLine(View.VISIBLE)
            getExtandedBar().hide()
            conversationTitleView?.visibility = View.VISIBLE
            searchView?.let {
                // The search view reappears only if it was hidden by selection and search mode is
                // still on.
                if (it.visibility == View.GONE && isInSearchMode) {
                    it.visibility = View.VISIBLE
                }
            }
            setStatusBarColor(R.color.status_bar_color)
        }
        // The label is updated in both branches, so zero is shown as "0" too.
        getExtandedBar().count = _count.toString()
    }

    fun updateItem(message: ZangiMessage?) {
        if (message != null) {
            conversation?.let {
                // Fills displayEmail once, from the first incoming message carrying an email, in a
                // one-to-one conversation that has none. It is then saved so it persists.
                if (!it.isGroup && conversation?.displayEmail.isNullOrEmpty() && !message.email.isNullOrEmpty() && message.isIncoming) {
                    it.displayEmail = message.email
                    BaseScreen.getStorageService().updateConversation(conversation)
                }
            }

            conversationAdapter?.updateItem(message)
        } else {
            Log.i(tag, "!!!!!Update Message is null")
        }
    }

    fun updateItemStatus(message: ZangiMessage?) {
        if (message != null) {
            conversationAdapter?.updateItemStatus(message)
        } else {
            Log.i(tag, "!!!!!Update Message is null")
        }
    }

    override fun singleStickerDownloaded(result: Boolean, message: ZangiMessage) {
        if (result) {
            // Posted to the main looper so the adapter is updated on the UI thread. Failed
            // downloads change nothing.
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    updateItem(message)
                }
            })
        }
    }

    override fun tarnsferIdCreated(newId: String, zangiMessage: ZangiMessage) {
        conversation?.getConversationJid()?.equals(newId, false)
    }

    override fun setTitle(title: String?) {
        title?.let {
            // A null or empty title, or a detached screen, hides the title view. isRtl is
            // refreshed only when a title is shown.
            if (it.isNotEmpty() && context != null) {
                conversationTitleView?.setConversationTitle(it)
                conversationTitleView?.titleView?.visibility = View.VISIBLE
                isRtl = OrientationManager.isRtl
                return
            }
        }
        conversationTitleView?.titleView?.visibility = View.GONE
    }

    override fun setOnlineStatus(onlineStatus: ConversationTitleView.OnlineStatusEnum?, statusObject: Any?) {
        // Ignored unless both the status and its object are non-null.
        onlineStatus?.let { status ->
            statusObject?.let {
                conversationTitleView?.setOnlineStatus(status, it)
            }
        }
    }

    fun setRtl(isRtl: Boolean) {
        this.isRtl = isRtl
    }

    override fun showKeyPadFromBottomSheet(v: View?) {
        showKeyPad(v)
    }

    override fun updateConversationWithMessage(message: ZangiMessage?, conversationJid: String?) {
        // Messages for other conversations are ignored.
        if (conversation?.getConversationJid().equals(conversationJid)) {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    var msg: ZangiMessage? = null
                    // A non-GIF image with a parentId is a child. Its own update is broadcast, and
                    // the parent is reloaded by database id so the parent row is redrawn.
                    // Everything else is reloaded by msgId, so the adapter gets the stored state.
                    // A null result is only logged by updateItem.
                    if (message != null && message.parentId > 0 && message.messageType == MessageType.image && !message.isGif) {
                        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_CHILDE_MESSAGE, message)
                        msg = Engine.getInstance().storageService.getMessageByDbID(message.parentId)
                    } else {
                        msg = Engine.getInstance().storageService.getMessageById(message?.msgId)
                    }
                    updateItem(msg)
                }
            })
        }
    }

    override fun updateMessageItem(message: ZangiMessage) {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                updateItem(message)
            }
        })
    }

    override fun updateMessageStatus(message: ZangiMessage?, conversationJid: String?) {
        // Unlike the item updates, this runs on the caller's thread without posting.
        if (conversation?.getConversationJid().equals(conversationJid)) updateItemStatus(message)
    }


    override fun startRecording() {
        conversationAdapter?.updatePlayItems()
    }

    override fun stopRecording(fileName: String?, duration: Long) {
        conversationAdapter?.updatePlayItems()

        // Nothing is sent for a null or empty file name. The duration is cut to Int, and the
        // current time in milliseconds serves as the message id.
        if (fileName != null && fileName.isNotEmpty()) sendMessageFromChatScreen(2, null, fileName, duration.toInt(), "" + System.currentTimeMillis().toString(), "", 0.0, 0.0)

    }

    fun showVisualizerView() {

        // Voice recording is turned off before the visualizer slides in.
        ConversationManager.isVoiceRecordingEnabled = (false)
        conversationScreen?.visualizerBackground?.animate()?.setDuration(100)?.translationY(0f)?.setInterpolator(AccelerateDecelerateInterpolator())?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // Made visible when the 100 ms slide to translationY 0 starts, so it is never
                // visible at its old offset.
                conversationScreen?.visualizerBackground?.visibility = View.VISIBLE
            }
        })?.start();

    }

    fun showLockView() {
        bottomSheet?.let {
            // Lets the lock animation draw outside the bottom sheet's bounds while it moves.
            it.clipChildren = false
        }
        getLottieAnimationView()?.visibility = View.VISIBLE
        UIUtils.translateYAnimation(getLottieAnimationView(), 100f, 0f, 100).start()
    }

    override fun showGifLayout() {
        conversationScreen?.showGifLayout()
    }

    fun updateOrAddMessageInfo(message: ZangiMessage) {
        val adress = StringBuilder()
        // parseEmojisResult fills adress with the converted text and reports whether any smile was
        // found.
        val hasSmile = SmileGetterItem.parseEmojisResult(message.msg, adress)
        val spanned = Html.fromHtml(adress.toString(), SmileGetterItem(resources, false), null)
        UIUtils.setCentredSpan(adress.length, spanned)
        // A new info row is stored before it is attached, and only then is the message saved. This
        // way the message is never saved pointing to an info row that was not added.
        if (message.zangiMessageInfo == null) {
            val messageInfo: ZangiMessageInfo? = ZangiMessageInfo()
            if (hasSmile) messageInfo?.setHasSmile(1) else messageInfo?.setHasSmile(0)
            // hasLink and both widths are reset to -1 on every call, so values from the previous
            // text are not reused.
            messageInfo?.setHasLink(-1)
            messageInfo?.setWidth(-1f)
            messageInfo?.setlWidth(-1f)
            messageInfo?.setMsgId(message.msgId)
            BaseScreen.getStorageService().addMessageInfo(messageInfo)
            message.zangiMessageInfo = (messageInfo)
            BaseScreen.getStorageService().updateMessage(message)
        } else {
            if (hasSmile) message.zangiMessageInfo?.setHasSmile(1) else message.zangiMessageInfo?.setHasSmile(0)
            message.zangiMessageInfo?.setHasLink(-1)
            message.zangiMessageInfo?.setWidth(-1f)
            message.zangiMessageInfo?.setlWidth(-1f)
            BaseScreen.getStorageService().updateMessageInfo(message.zangiMessageInfo)
        }
        // Runs for both new and existing info rows.
        BaseScreen.getStorageService().saveLinkIfMessageContainsLink(message)
    }

}
