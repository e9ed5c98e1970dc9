package com.zalrebex.zangi.screens.sms

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.fragment.app.Fragment
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.bottomPanel.BottomBar
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.core.listeners.EngineListener
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.ChatController
import com.zalrebex.zangi.core.services.impl.RecordService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.interfaces.ContactSelectionListener
import com.zalrebex.zangi.interfaces.MessageActionListener
import com.zalrebex.zangi.managers.CacheManager
import com.zalrebex.zangi.mediabrowser.MediaBrowserView
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.ConversationInput
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.contacts.ContactsSearch
import com.zalrebex.zangi.screens.gifs.GifsView
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.widget.MessagePopup
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.BackgroundTasks
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.voice.recording.VoiceRecordingHelper
import com.upcosystems.upco.R
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class SmsConversationScreen : BaseScreenFragment(), ConversationTitleView.TitleClickListener, ConversationTitleProvider,
        ConversationScreen.ScreenListener,
        MessagePopup.Listener, MessageActionListener, ContactSelectionListener, ExtendedBar.Listener, GifsView.Listener,
        ContactsSearch.Listener, FilterableContactsAdapter.OnContactClickListener, MediaBrowserView.Listener, BottomSheet.Listener, EngineListener {
    private var pollTimer: Timer? = null

    private var conversationScreen: ConversationScreen? = null
    private var chatService: ChatController? = null
    private var messageAdapter: ConversationAdapter? = null
    private var titleView: ConversationTitleView? = null
    private var draftMessage: String? = null
    private var lastActivityTime: Long = 0
    private var lastTime: Long = 0
    private var isBackPressed: Boolean = false
    private var animationState: Int = 0
    private var searchMenuItem: MenuItem? = null

    private var bottomSheet: BottomSheet? = null

    private var extraMenuItem: MenuItem? = null

    private var conversation: Conversation? = null

    private var dateFooterHideAnimation: AlphaAnimation? = null
    private var lastNavigationTime: Long = 0
    private var isCompactTitle: Boolean = false
    private var extendedBar: ExtendedBar? = null
    private var isSearchPending: Boolean = false
    private var fromSpannable: Float = 0.toFloat()
    private var groupVisible: Boolean = false
    private var isMuted: Boolean = false
    private var hasContact: Boolean = false
    private var hasRecordPermission: Boolean = false
    private var isViewCreated: Boolean = false


    private var baseMargin: Int = 0
    private var editingState: Boolean = false
    private var isCallActive: Boolean = false


    private var ownerId: Long? = null

    private var countDownTimer: CountDownTimer? = null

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
     * Values do not follow declaration order (INFO is 2, FORWARD is 3), so use value rather than
     * ordinal.
     */
    enum class MessageAction private constructor(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5);

    }

    companion object

    override fun onResume() {
        super.onResume()
        // The foreground flag is consumed once: refresh, then reset.
        if (ChatScreenManager.isForeground()) {
            refreshScreen()
            ChatScreenManager.setInForeground(false)
        }
        AppConstants.chatScreenPaused = false
        ChatScreenManager.setReplyMessage(null)
        conversationScreen?.recyclerView?.clipChildren = false
        editingState = false
        isCallActive = true
        titleView?.setChangeWithAnimation(true)
        updateMenu(false)

        // Messages are reloaded only when more than 3000 ms have passed since lastActivityTime;
        // elapsedRealtime is monotonic, so wall-clock changes do not trigger or suppress this.
        if (SystemClock.elapsedRealtime() - lastActivityTime > 3000) {
            reloadMessages()
        }

        val messagingService = engine.messagingService
        messagingService.setChatController(chatService)
        // Weak references keep ChatScreenManager from holding this fragment or its activity alive
        // once they are destroyed; activity!! requires the fragment to be attached here.
        ChatScreenManager.setChatScreenReference(WeakReference(this))
        ChatScreenManager.setActivityReference(WeakReference(activity!!))
        // The flag is cleared before applying, so each pending update is applied once.
        if (ChatScreenManager.isPendingUpdate()) {
            ChatScreenManager.setPendingUpdate(false)
            applyPendingChanges()
        }

        if (ownerId != null) {
            conversationScreen?.searchMsgProgressLayout?.visibility = View.VISIBLE
        }

        // The task runs on the Timer's own background thread, 600 ms after resume, not on the main
        // thread.
        pollTimer = Timer()
        pollTimer!!.schedule(object : TimerTask() {
            override fun run() {
                onResumeDelayed()
            }
        }, 600L)

        // Sync runs on the shared AsyncTask pool, and only for conversations not marked new.
        if (conversation != null && !conversation!!.isNew) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute { syncConversation() }
        }

        conversationScreen?.isVisibleKickBottomLayout(conversation != null && conversation!!.isKicked)


        if (conversation != null && conversation!!.isGroup && titleView != null) {
            titleView!!.setOnlineStatus(ConversationTitleView.ChatType.GROUP, if (conversation != null) conversation!!.getConversationMembersString(getString(R.string.members_lowercase_text),
                    getString(R.string.group_delete_title)) ?: "" else "")
        }

        // Requires conversation to be set; a null conversation throws here.
        if (conversation?.isFromServer!!) {
            bottomSheet?.visibility = View.GONE
        }

        // Branches are checked in order and the first match wins; if none matches, the status view
        // is left as it was.
        if (!hasContact) {
            // Hidden when the conversation has neither a number nor an e-mail to show
            val displayNumber = conversation!!.displayNumber
            if (TextUtils.isEmpty(displayNumber) && TextUtils.isEmpty(conversation!!.displayEmail)) {
                updateStatusView(View.GONE)
            } else if (conversation != null && conversation!!.isSystemMessage) {
                updateStatusView(View.GONE)
            } else if (isSearchPending) {
                updateStatusView(View.GONE)
            } else if (extendedBar == null) {
                updateStatusView(View.VISIBLE)
            } else if (conversation != null && conversation!!.isPersonal) {
                updateStatusView(View.GONE)
            } else if (!hasContact && groupVisible || hasContact && !groupVisible) {
                updateStatusView(View.VISIBLE, true)
            }

            // These early returns skip the GIF layout, draft restore, keyboard, voice and date
            // footer setup below.
            if (conversation!!.conversationJid == null) return
            if (conversation!!.isGroup) return
        } else {
            updateStatusView(View.GONE)
        }

        if (!isSearchPending) {
            bottomSheet?.openGifLayout()

            if (draftMessage != null) {
                bottomSheet?.messageInput?.setText(draftMessage)
            }
        }

        if (bottomSheet != null) {
            val sheet = bottomSheet!!
            if (sheet.keyboardIsOpen) {
                bottomSheet?.messageInput?.isFocusable = true
                showKeyboard(bottomSheet?.messageInput)
            }
        }
        // Voice input is disabled while a video call is in progress.
        bottomSheet?.isVoiceEnable = !VideoCallScreen.isInCall
        conversationScreen?.dateFooterView?.visibility = View.GONE
        bottomSheet?.sendVoiceLayout?.setBackgroundResource(R.drawable.send_and_mic_icon_background_white)
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (conversation != null) {
            // Stored under "conversationId"; nothing is saved when there is no conversation.
            outState.putSerializable("conversationId", conversation!!.conversationJid)
        }
    }

    override fun onStop() {
        super.onStop()
        saveDraft(conversation, bottomSheet?.messageInput?.text.toString(), false)
        if (bottomSheet != null && !bottomSheet!!.isVoiceViewVisible && !isSearchPending) {
            saveState()
            // An edited GIF layout keeps its text in draftMessage so onResume can restore it;
            // otherwise the draft is persisted and typing is turned off.
            if (bottomSheet != null && bottomSheet!!.chatSmilesView?.bottomBar?.bottomBarState == BottomBar.State.GIF && bottomSheet!!.isGifLayoutEdited) {
                draftMessage = bottomSheet?.messageInput?.text.toString()
            } else {
                draftMessage = null
                bottomSheet?.setSendTyping(false)
                saveDraft(conversation, bottomSheet?.draftText, true)
            }
        }
        // Cleared only after both drafts above have been saved from the input.
        bottomSheet?.setLastText("")
    }

    /**
     * For Android 4.4 and above, use the new {#link Intent#ACTION_OPEN_DOCUMENT} as first choice.
     * The old {#link Intent#ACTION_GET_CONTENT} is used as a fallback for Android 4.3 and below.
     */
    override fun openNativeFiles() {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            Intent(Intent.ACTION_OPEN_DOCUMENT)
        else
            Intent(Intent.ACTION_GET_CONTENT)

        // EXTRA_ALLOW_MULTIPLE is only honoured from API 18.
        if (Build.VERSION.SDK_INT >= 18) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        intent.type = "*/*"
        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // Allows providers that must fetch the file remotely.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false)
        startActivityForResult(intent, BaseScreenFragment.FILE_PICKER_REQUEST_CODE)
    }

    override fun onTitleClick() {
        if (conversation?.isFromServer!!) {
            return
        }
        // Ignores taps within 1000 ms of the last accepted one; the timestamp is only updated
        // after the checks above pass.
        if (SystemClock.elapsedRealtime() - lastNavigationTime < 1000) {
            return
        }
        if (titleView?.conversationTitle?.equals(getString(R.string.new_chat))!!) {
            return
        }

        lastNavigationTime = SystemClock.elapsedRealtime()
        if (conversation == null) {
            return
        }
        if (conversation != null && conversation!!.isSystemMessage) {
            return
        }
        if (conversation!!.isGroup) {
            openGroupInfo()
        } else if (conversation!!.isPersonal) {
            openPersonalChatInfo()
        } else {
            openContactInfo()
        }
    }

    fun hideVisualizer() {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
        // The countdown is cancelled first so it cannot fire after hiding. The panel slides 100 dp
        // down over 100 ms, and only then is it hidden and the visualizer recreated.
        conversationScreen?.visualizerBackground?.animate()
                ?.setDuration(100L)
                ?.translationY(ScreenUtils.dpToPx(100).toFloat())
                ?.setInterpolator(AccelerateDecelerateInterpolator())
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        // The chat screen is looked up again when the animation ends instead of
                        // being captured beforehand.
                        getChatScreen()?.visualizerBackground?.visibility = View.GONE
                        getChatScreen()?.visualizerView?.recreate()
                    }
                })
                ?.start()
        // Marked closed immediately, before the slide-out animation finishes.
        ChatScreenManager.setVisualizerClosed(true)
    }

    /**
     * Fades from opaque to transparent over 500 ms after an 800 ms delay, so the footer is gone
     * about 1300 ms after the animation starts. The animation is only built here and must be
     * started elsewhere.
     */
    fun hideDateFooter() {
        dateFooterHideAnimation = AlphaAnimation(1f, 0f)
        dateFooterHideAnimation!!.duration = 500L
        dateFooterHideAnimation!!.startOffset = 800L

        dateFooterHideAnimation!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(arg0: Animation) {

            }

            override fun onAnimationRepeat(arg0: Animation) {

            }

            // An AlphaAnimation does not change visibility, so the footer is set to GONE
            // explicitly.
            override fun onAnimationEnd(arg0: Animation) {
                getChatScreen()?.dateFooterView?.visibility = View.GONE
            }
        })
    }


    fun isSendEnabled(): Boolean {
        return isMuted
    }

    fun isCurrentFragment(): Boolean {
        if (activity != null) {
            val fragmentManager = activity!!.supportFragmentManager
            var fragment: Fragment? = null
            if (fragmentManager != null) {
                // With an empty back stack this is never the current fragment.
                if (fragmentManager.backStackEntryCount == 0) {
                    return false
                }
                val tag = fragmentManager.getBackStackEntryAt(fragmentManager.backStackEntryCount - 1)
                fragment = fragmentManager.findFragmentByTag(tag.name)
                // Identity check against the fragment tagged with the top entry's name; it also
                // requires isCallActive, which onResume sets.
                return fragment === this && isCallActive
            } else {
                return false
            }
        }
        return false
    }


    override fun setTitle(title: String?) {
        // A null or empty title, or a detached fragment, hides the title view instead of setting
        // text.
        if (title == null || title.isEmpty() || context == null) {
            titleView?.titleView?.visibility = View.GONE
            return
        }

        titleView?.setConversationTitle(title)
        titleView?.titleView?.visibility = View.VISIBLE
        isCompactTitle = CacheManager.isCompactTitleEnabled()
    }

    /**
     * Order matters: an open smiles panel consumes the back press before the keyboard is hidden,
     * and the chat is released and its reference cleared before the activity handles back.
     */
    fun handleBackPress2() {
        BackgroundTasks.cancelPending()
        if (activity == null) return
        if (isActivityFinishing(activity)) {
            return
        }
        if (conversation != null && conversation!!.isPersonal) {
            // If there is no HomeActivity instance, the safe call makes this a no-op.
            if (HomeActivity.getInstance() == null || HomeActivity.getInstance()!!.itemPosition != 0) HomeActivity.getInstance()?.scrollToChatScreen()
        }
        if (BaseScreenFragment.getRecordingState() === VoiceRecordingHelper.State.RECORDING) {
            cancelRecording()
        }
        if (!isBackPressed && bottomSheet != null && bottomSheet!!.chatSmilesView != null && bottomSheet!!.chatSmilesView!!.visibility == View.VISIBLE) {
            bottomSheet!!.backToFirstState()
            return
        }
        hideKeyboard(bottomSheet?.messageInput)
        if (consumeBackPress() && !isBackPressed) {
            return
        }
        bottomSheet?.deleteAll()
        releaseChat()
        ChatScreenManager.setChatScreenReference(null)
        activity!!.onBackPressed()
    }

    override fun onScreenLeave() {
        stopVoiceRecording(true, false)
        hideRecordingView()
        resetVoiceInput()
    }

    fun beginVoiceRecording() {
        showRecordingLayout(false)
        setInputMode(ConversationInput.InputMode.PROCESS)
        bottomSheet?.showMenuBottomView()
        BaseScreenFragment.getRecordService().setCompletionCallback(null)
        updateRecordingState()
        // Recordings shorter than one second are discarded and the input reset; the completion
        // callback is cleared first so it does not run during this handling.
        if (ScreenUtils.toSeconds(BaseScreenFragment.getRecordService().getDuration(BaseScreenFragment.getRecordService().getCurrentFile()).toLong()) >= 1) {
            sendVoiceMessage()
            hideVisualizer()
        } else {
            resetVoiceInput()
            bottomSheet?.mFantasticGroup?.setCanDrag(true)
        }
        bottomSheet?.mFantasticGroup?.scaleDownMicLayout()
        ChatScreenManager.setRecordingFinished(true)
    }

    fun sendConversationPresence() {
        // Presence is subscribed only for non-group conversations that have a jid, as a
        // one-element list.
        if ((conversation == null || !conversation!!.isGroup) && conversation?.conversationJid != null) {
            val list = ArrayList<String>()
            list.add(conversation!!.conversationJid!!)
            RecordService.subscribeToPresence(list)
        }
    }

}
