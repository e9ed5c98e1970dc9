package com.zalrebex.project.screens.sms

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.show
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.ImageAnimation
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifLinearLayout
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import com.google.android.material.appbar.AppBarLayout

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView,
        ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate,
        VoiceRecordFragment.VoiceRecordListener, ChatStateListener, MessageClickHandler,
        ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate,
        FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver {

    var isForceDeleteReplyView: Boolean = false
    val TAG: String = ConversationView::class.java.getSimpleName()

    var conversationAdapter: ConversationAdapter? = null
    var conversationScreen: ConversationScreen? = null
    var conversation: Conversation? = null

    private var appBar: AppBarLayout? = null
    private var toolBarRLayout: RelativeLayout? = null

    private var conversationTitleView: ConversationTitleView? = null
    var presenter: IConversationPresenter? = null

    var imageBrowser: ImageBrowser? = null
    val DELTA_FOR_SCROLL_START: Float = 5f
    val MAX_DELTA_FOR_SCROLL_Y: Float = 5f
    var xStart: Float = 0.0f
    var yStart: Float = 0.0f
    var scrollStart = false
    var isRtl = false
    var isInSearchMode: Boolean = false
    private var recordTimer: CountDownTimer? = null
    private lateinit var alphaAnimationHideDateFooter: AlphaAnimation

    override var recordState: ChatSensor.RECORD_STATE? = null
    /**
     * Read once when the object is created. Later changes to the setting are not picked up here.
     */
    var leftHandedMode: Boolean = ProjectUtils.isLeftHandedMode
    var inVisibleMenuFromImageBrowser: Boolean = false
    private var isInFront: Boolean = true
    var bottomSheet: BottomSheet? = null

    override fun getGifLayout(): GifLinearLayout {
        // Throws if conversationScreen is null.
        return conversationScreen!!.gifsLinearLayout
    }

    override fun gifPreviewDestroyed() {
        appBar?.show()
    }

    override fun hideKeyPadFromBottomSheet(v: View?) {
        hideKeyPad(v)
    }

    override fun hideConversationTitleContactAvatar() {
        conversationTitleView?.setShowOrHideContactAvatar(false)
    }

    fun getKeypadIsOpen(): Boolean {
        var isKeypadOpen = false
        if (conversationScreen != null) {

            val r = Rect()
            conversationScreen!!.getWindowVisibleDisplayFrame(r)
            val screenHeight: Int = conversationScreen!!.rootView.height

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            val keypadHeight = (screenHeight - r.bottom).toDouble()

            // Counts the keypad as open only when the hidden strip exceeds 15% of the root height.
            // With a root height of 2000 and r.bottom at 1400, the strip is 600 > 300, so it is
            // open. A 120 px navigation bar stays under 300, so it is not.
            if (keypadHeight > screenHeight * 0.15) {
                isKeypadOpen = true
            }
        }
        return isKeypadOpen
    }

    fun hideRecorderVisualizerView() {
        if (recordTimer != null) {
            recordTimer!!.cancel()
        }
        recordTimer = null
        conversationScreen?.visualizerBackground?.animate()
            ?.setDuration(100)?.translationY(ProjectUtils.dpToPx(100).toFloat())?.setInterpolator(AccelerateDecelerateInterpolator())
            ?.setListener(object : AnimatorListenerAdapter()
            {
                override fun onAnimationEnd(animation: Animator)
                {
                    super.onAnimationEnd(animation)
                    // The view is hidden and the visualizer recreated only after the slide-out
                    // finishes, so the animation stays visible.
                    conversationScreen?.visualizerBackground?.setVisibility(View.GONE)
                    conversationScreen?.visualizerView?.recreate()
                }
            })?.start()

        // Recording is re-enabled at once and does not wait for the 100 ms slide-out to end.
        ConversationManager.setVoiceRecordingEnabled(true)
    }

    fun isFragmentVisible(): Boolean {
        val activity = activity ?: return false
        val fm: FragmentManager = activity.getSupportFragmentManager() ?: return false

        // Guards h() - 1 below, which would be -1 when h() is 0.
        if (fm.h() == 0) {
            return false
        }
        val lastTag: String? = fm.g(fm.h() - 1).getName()
        // Also needs isInFront, so a fragment that is still on top of the stack but marked as not
        // in front reports false.
        var isVisible: Boolean = (fm.f(lastTag) == this && isInFront)
        return isVisible
    }

    override fun hasInputText(): Boolean {
        val text = bottomSheet?.getMessageInput()?.text
        var textCount: Int = 0
        // A missing bottom sheet or input counts as empty text.
        if (text != null) {
            textCount = text.length
        }
        return textCount > 0
    }

    fun hideLockView(canDrag: Boolean) {
        getLottieAnimationView()?.setVisibility(View.GONE)
        getLottieAnimationView()?.cancelAnimation()
        getLottieAnimationView()?.setFrame(0)
        bottomSheet?.getMFantasticGroup()?.setCanDrag(canDrag)
        // Handler() binds to the calling thread's Looper, so this must run on a looper thread.
        // Clip children is restored only 200 ms later, not right away.
        Handler().postDelayed({ bottomSheet?.setClipChildren(true) }, 200)
    }

    protected fun hideCallBackProgress() {
        if (conversationScreen != null) {
            val layout = conversationScreen!!.getCallBackProgressLayout()
            if (layout != null) {
                layout.setVisibility(View.GONE)
            }
        }
        // The tab layout and the conversation views are re-enabled even when no progress layout is
        // found.
        HomeActivity.tabLayout.setEnabled(true)
        enableDisableView(conversationScreen, true)
    }

    fun isShowCopyButton(isShow: Boolean) {
        // Does nothing until appBar exists.
        if (appBar == null) {
            return
        }
        getExtandedBar().isShowInfoOrCopyOrReplyButton(isShow, ConversationViewExtendBarTags.COPY_BUTTON.value)
    }

    fun isShowReplyButton(isShow: Boolean) {
        if (appBar == null) {
            return
        }
        getExtandedBar().isShowInfoOrCopyOrReplyButton(isShow, ConversationViewExtendBarTags.REPLY_BUTTON.value)
    }

    fun isShowInfoButton(isShow: Boolean) {
        if (appBar == null) {
            return
        }
        getExtandedBar().isShowInfoOrCopyOrReplyButton(isShow, ConversationViewExtendBarTags.INFO_BUTTON.value)
    }

    override fun groupEvent(conversation: Conversation, action: String) {
        // Events may arrive on any thread. The UI update is always posted to the main looper.
        val mainHandler = Handler(Looper.getMainLooper())

        mainHandler.post(object : Runnable {
            override fun run() {
                this@ConversationView.conversation ?: return
                // The ids are compared when the posted block runs, not when the event arrives, so
                // events that come in after the screen has switched or cleared its conversation
                // are dropped. Actions other than the three listed are ignored.
                if (this@ConversationView.conversation?.conversationFildId == conversation.conversationFildId) {
                    when (action) {
                        "com.upcosystems.upco.GROUP_CHAT_JOIN_ROOM" -> updateGroupChatUi(conversation)
                        "com.upcosystems.upco.GROUP_CHAT_KICK_USER" -> updateGroupChatUi(conversation)
                        "com.upcosystems.upco.GROUP_CHAT_LEAVE_ROOM" -> {
                            updateGroupChatUi(conversation)
                        }
                    }
                }
            }
        })
    }

    override fun kickBottomonClick() {
        val alertDialog = AlertDialogUtils.getAlertDialog(context)
        alertDialog.i(getString(R.string.deleted_from_group_text))
        alertDialog.d(true)
        val cancel = getString(R.string.cancel).toUpperCase()
        alertDialog.k(cancel) { dialog, _ -> dialog.dismiss() }

        val ok = getString(R.string.deleted_from_group_button_action_text).toUpperCase()
        alertDialog.q(ok) { arg0, arg1 ->
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_DELETED, conversation?.conversationJid)
            isDeleteContact("Converstionview")

            if (presenter != null) {
                presenter!!.deleteConversation(conversation)
            }
            onBack()
        }

        val alert = alertDialog.a()
        alert.show()
        // The window is read after show(). The size is set after show() so the dialog uses it.
        val window: Window = alert.window!!
        window.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(alert)
    }

    override fun leavedFromConversation() {
        if (conversation != null) {
            if (conversation!!.getZangiGroup() != null && conversation!!.getZangiGroup()!!.getActualMembers() != null) {
                // Relies on ChatMember equality. The kick layout is hidden when the current user
                // is listed as OWNER and shown otherwise. Nothing changes when the group or its
                // member list is null.
                if (conversation!!.getZangiGroup()!!.getActualMembers().contains(ChatMember(username, MemberRole.OWNER))) {
                    if (conversationScreen != null) {
                        conversationScreen!!.isVisibleKickBottomLayout(false)
                    }
                } else {
                    if (conversationScreen != null) {
                        conversationScreen!!.isVisibleKickBottomLayout(true)
                    }
                }
            }
        }
    }

    override fun mediaFileConverte(state: ZangiMessagingService.MediaFileState, progress: Int, msgId: String, parentId: Long) {
        val mainHandler = Handler(Looper.getMainLooper())

        mainHandler.post {
            // The adapter is checked when the post runs, so an update that arrives after the
            // adapter is cleared is dropped.
            if (conversationAdapter != null) {
                conversationAdapter!!.updateVideoCompressionItem(msgId, state, progress, parentId)
            }
        }
    }

    override fun isConversationInSearchMode(): Boolean {
        return isInSearchMode
    }

    fun initAlphaAnimationDateFooter() {
        // Fades 1 to 0 over 500 ms after an 800 ms delay, so the footer disappears about 1300 ms
        // after start. This must run before the lateinit field is used, or access throws.
        alphaAnimationHideDateFooter = AlphaAnimation(1.0f, 0.0f)
        alphaAnimationHideDateFooter.duration = 500
        alphaAnimationHideDateFooter.startOffset = 800
        alphaAnimationHideDateFooter.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                if (conversationScreen != null) {
                    if (conversationScreen!!.getDateFooterView() != null) {
                        conversationScreen!!.getDateFooterView()!!.setVisibility(View.GONE)
                    }
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
    }

    override fun isChangeWithAnimation(isWithAnimation: Boolean) {
        conversationTitleView?.setChangeWithAnimation(isWithAnimation)
    }

    override fun memoryIsFull() {
        val mainHandler = Handler(Looper.getMainLooper())

        mainHandler.post {
            Toast.makeText(context, R.string.not_enough_memory, Toast.LENGTH_SHORT).show()
        }
    }

    override fun infoLinkClick() {
        var url = getString(R.string.security_link)
        var i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Starting only when some activity resolves the intent avoids ActivityNotFoundException
        // when no app can open the link.
        if (i.resolveActivity(MainApplication.getMainContext().getPackageManager()) != null) {
            startActivity(i)
        }
    }

    // Returns true when an open image browser was closed; otherwise pops the top back stack entry.
    fun imageBrowserIsOpen(activity: FragmentActivity?): Boolean {
        activity?.let {
            val fm: FragmentManager = activity.getSupportFragmentManager()
            if (fm.h() > 1) {
                if (imageBrowser != null) {
                    imageBrowser?.let {
                        ImageAnimation.closeImageBrowser(it, false)
                        closeImageBrowser()
                    }
                    imageBrowser = null
                    return true
                }
            }
            // When no image browser was closed, this pops an entry but still returns false.
            if (activity.getSupportFragmentManager().h() > 1) {
                activity.getSupportFragmentManager().l()
            }
        }
        return false
    }

    /**
     * Callers pass value, not ordinal. The numbers do not follow declaration order (INFO is 2,
     * FORWARD is 3).
     */
    enum class ConversationViewExtendBarTags(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    fun hideToolbarSearchView(v: View?) {
        v?.setVisibility(View.GONE)
        // toolBarRLayout must be non-null here. v may be null, and then only the removal is
        // attempted.
        toolBarRLayout!!.removeView(v)
    }
}
