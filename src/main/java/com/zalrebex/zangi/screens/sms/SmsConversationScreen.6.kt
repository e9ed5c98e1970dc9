package com.zalrebex.zangi.screens.sms

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.ViewTreeObserver
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.Dimens
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.core.FileWorker.FileTransferManager
import com.zalrebex.zangi.core.interfaces.ContactActionListener
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.ChatController
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.listeners.ItemSelection
import com.zalrebex.zangi.listeners.MessageListener
import com.zalrebex.zangi.listeners.SelectionListener
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.managers.ConversationDrawableCache
import com.zalrebex.zangi.managers.ManagerRegistry
import com.zalrebex.zangi.mediabrowser.MediaBrowserFragment
import com.zalrebex.zangi.screens.BaseFragmentActivitySingle
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationPresenter
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GifsPanel
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.widget.SearchWidget
import com.zalrebex.zangi.voice.playback.PlaybackModel
import com.google.android.material.appbar.AppBarLayout
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.UUID

class SmsConversationScreen : BaseScreenFragment(),
    ConversationTitleView.TitleListener,
    ConversationTitleProvider,
    ConversationScreen.ScreenListener,
    SearchWidget.Listener,
    SelectionListener,
    MessageListener,
    ExtendedBar.Listener,
    GifsPanel.Listener,
    ContactsTabFragment.ContactListener,
    FilterableContactsAdapter.Listener,
    MediaBrowserFragment.Listener,
    BottomSheet.Listener,
    ContactActionListener {

    private val logTag: String = SmsConversationScreen::class.java.simpleName

    private var appBarLayout: AppBarLayout? = null
    private var messageAdapter: ConversationAdapter? = null
    private var conversationScreen: ConversationScreen? = null
    var currentConversation: Conversation? = null
    var bottomSheet: BottomSheet? = null
    private var chatService: ChatController? = null
    private var typingTimer: Timer? = null

    private var conversationPresenter: ConversationPresenter? = null
    private var selectedItem: ItemSelection? = null
    private var recordState: ConversationPresenter.InputMode? = null

    private var isCompactTitle: Boolean = false
    private var isReady: Boolean = false
    private var isEditable: Boolean = false
    private var isEnabled: Boolean = false

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { }

    private fun restoreScreenState() {
        markConversationRead()
        sendConversationPresence()
        FileTransferManager.openAllTransfers()
        requestConversationUpdate()

        // While the chat is maximized during a video call the screen is locked to portrait.
        // Otherwise only a portrait lock is undone, so any other explicit orientation set on the
        // activity stays as it is.
        if (VideoCallScreen.isChatMaximizedGlobal) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    private fun openContactInfoActivity() {
        val intent = Intent(MainApplication.getContext(), BaseFragmentActivitySingle::class.java)
        intent.putExtra("com.upcosystems.upco.CURRENT_CONVERSATION", currentConversation!!.conversationJid)
        if (isKeyboardVisible) {
            hideSoftInput(view)
        }
        // The conversation and its first contact are handed to ContactsManagerHelper before the
        // contact info activity starts.
        ContactsManagerHelper.instance.setSmsConversation(currentConversation)
        ContactsManagerHelper.instance.setContactInfo(currentConversation?.contactNumber?.firstContact)
        AbstractZangiActivity.startContactInfoACtivity(activity, false)
        updateReplyOrEditState(currentConversation, bottomSheet?.getUnsendedText().toString(), false)
    }

    private fun openGroupMembers() {
        // The unsent input text is kept on the conversation before the members screen opens.
        // currentConversation must be non-null.
        currentConversation?.setIncompleteText(bottomSheet?.getUnsendedText().toString())
        val intent = Intent(MainApplication.getContext(), GroupMembersActivity::class.java)
        intent.putExtra("com.upcosystems.upco.CURRENT_CONVERSATION", currentConversation!!.conversationJid)
        intent.putExtra("com.upcosystems.upco.GET_GROUP_CHAT", currentConversation)
        intent.putExtra("ABC", "FROM_CONVERSATION_ACTIVITY")
        startActivity(intent)
    }

    private fun openSharedMedia() {
        // Needs a non-null conversation and JID. The JID is sent as a one-element array.
        val jids = arrayOf(currentConversation!!.conversationJid!!)
        val intent = Intent(activity, SharedMediaActivity::class.java)
        intent.putExtra(AppConstants.userPhoneNumberForMediaKey, jids)
        startActivity(intent)
    }

    private val showHandler = Handler(Looper.getMainLooper())
    private val showSearchRunnable = Runnable {
    }

    private fun postShowSearch() {
        showHandler.removeCallbacks(showSearchRunnable)
        // Removing the pending runnable first makes repeated calls within 300 ms run it once, 300
        // ms after the last call.
        showHandler.postDelayed(showSearchRunnable, 300)
    }

    // Key under which the record service tracks the audio recorded on this screen
    private val audioKey: String = UUID.randomUUID().toString()

    /**
     * The lock is held weakly. If it has been collected, get() returns null and nothing is
     * released.
     */
    private var wakeLockRef: WeakReference<PowerManager.WakeLock?>? = null

    private fun releaseWakeLock() {
        // Release is attempted only while the lock is held, and any exception from it is logged
        // instead of rethrown.
        if (wakeLockRef?.get()?.isHeld == true) {
            try {
                wakeLockRef?.get()?.release()
            } catch (e: Exception) {
                Logger.error(logTag, "Can't release wakelock")
            }
        }
    }

    private fun updateCacheFlags() {
        isCompactTitle = ManagerRegistry.CacheManager.isCompactTitleEnabled()
        isReady = ManagerRegistry.CacheManager.isReadyEnabled()
    }

    private fun removeLayoutListener() {
        // removeOnGlobalLayoutListener exists from API 16 (JELLY_BEAN). Older releases only have
        // the deprecated name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            conversationScreen?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        } else {
            @Suppress("DEPRECATION")
            conversationScreen?.viewTreeObserver?.removeGlobalOnLayoutListener(layoutListener)
        }
    }

    interface VisibilityListener {
        fun onStateChanged(visible: Boolean)
    }

    fun refreshUserBackground() {
        conversationScreen?.checkUserBackground(currentConversation, true)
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
     * The code values do not follow declaration order: INFO_BUTTON is 2 and FORWARD_BUTTON is 3.
     * Use code, not ordinal, to identify a button.
     */
    enum class ActionButton(val code: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    private var countDownTimer: CountDownTimer? = null

    private fun resetRecordingState() {
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
        // The stop callback is cleared before stopRecording, so the recording stops with no
        // callback attached.
        BaseScreenFragment.getMediaManager().setOnStopRunnable(null)
        releaseWakeLock()
        BaseScreenFragment.getMediaManager().stopRecording(BaseScreenFragment.getMediaManager().getRecordingKey())
        resetToMenuState()
        bottomSheet?.mFantasticGroup?.scaleDownMicLayout()
        bottomSheet?.mFantasticGroup?.setCanDrag(true)
        bottomSheet?.messageInput?.requestFocus()
    }

    private fun scrollConversationList() {
        // With no adapter this scrolls to position 0.
        conversationScreen?.recyclerView?.smoothScrollToPosition(messageAdapter?.lastPosition ?: 0)
    }

    private fun sendMessageFromInput() {
        // Null input becomes an empty string, and surrounding whitespace is trimmed before
        // sending. currentConversation must be non-null.
        val text = bottomSheet?.messageInput?.text?.toString()?.trim().orEmpty()
        chatService?.sendMessage(
            currentConversation!!.conversationJid,
            text,
            currentConversation!!.displayEmail,
            currentConversation!!.isGroup,
            buildSmileFlags(text),
            bottomSheet?.mReplyMessage,
            isEditable
        )
        // The input and its tag are cleared only after sendMessage has been called.
        bottomSheet?.setText("")
        bottomSheet?.messageInput?.tag = ""
    }

    override fun refreshMessages() {
        messageAdapter?.refreshData()
    }

    fun updateRecordedAudio() {
        Logger.debug("TTTTTTTTTTTTTTTT", "updateRecordedAudio")
        if (activity == null) {
            return
        }
        // Recorded-audio controls are refreshed only in PROCESS input mode.
        if (recordState != ConversationPresenter.InputMode.PROCESS) {
            return
        }
        // The playing state is shown only when the media manager's current key is this screen's
        // audioKey and playback is in play. Playback of any other key shows the play icon here.
        if (BaseScreenFragment.getMediaManager().getCurrentKey() == audioKey
            && BaseScreenFragment.getMediaManager().getPlaybackStatus() == PlaybackModel.PlaybackStatus.IN_PLAY) {
            bottomSheet?.audioWaveView!!.setWaveFisrtColor(resources.getColor(com.upcosystems.upco.R.color.amplitude_light_blue_color))
            bottomSheet?.playVoiceFile = null
            bottomSheet?.setPauseVoiceFile(BitmapDrawable(resources, ConversationDrawableCache.instance.getPauseVoiceBitmap()))
            bottomSheet?.voiceTimeText!!.setText(BaseScreenFragment.getMediaManager().getPlayTime())
            Logger.debug("TTTTTTTTTTTTTTTT", "time         " + BaseScreenFragment.getMediaManager().getPlayTime())
        } else {
            // The first wave colour turns dark only on a full stop, not on other non-playing
            // states.
            if (BaseScreenFragment.getMediaManager().getPlaybackStatus() == PlaybackModel.PlaybackStatus.STOPED_PLAY) {
                bottomSheet?.audioWaveView!!.setWaveFisrtColor(resources.getColor(com.upcosystems.upco.R.color.amplitude_dark_blue_color))
            }

            bottomSheet?.playVoiceFile =
                BitmapDrawable(resources, ConversationDrawableCache.instance.playVoiceBitmap)
            bottomSheet?.pauseVoiceFile = null
        }

        bottomSheet?.requestLayout()
    }

    fun setupConversationScreen() {
        // The add-contact menu is offered only for a one-to-one, non-personal conversation that
        // has no saved contact, and only while typingTimer exists.
        if (currentConversation?.isGroup != true) {
            if (currentConversation?.isPersonal != true && typingTimer != null) {
                if (currentConversation?.contactNumber?.firstContact == null) {
                    Handler(Looper.getMainLooper()).post {
                        // typingTimer is checked again inside the posted runnable because it can
                        // be cleared before the runnable runs.
                        if (typingTimer != null) {
                            setAddContactMenuVisible(true)
                        }
                    }
                }
            }
        }

        if (AVSession.getFirstActiveSession() != null) {
            if (currentConversation != null && !currentConversation!!.isNew) {
                // During an active call the presenter is bound only when the camera is off and no
                // outgoing video is running. New conversations are never bound, with or without a
                // call.
                if (!AVSession.getFirstActiveSession()!!.isCameraOn && !AVSession.getFirstActiveSession()!!.isOutgoingVideo) {
                    setupSelectionListener()
                    // selectedItem must be non-null after setupSelectionListener, or this throws.
                    conversationPresenter?.bind(selectedItem!!, this)
                }
            }
        } else {
            if (currentConversation != null && !currentConversation!!.isNew) {
                setupSelectionListener()
                conversationPresenter?.bind(selectedItem!!, this)
            }
        }

        Engine.getInstance().soundService.loadSound(com.upcosystems.upco.R.raw.open_panel)
        Engine.getInstance().soundService.loadClickSound(com.upcosystems.upco.R.raw.chat_buttons)

        com.zalrebex.zangi.screens.sms.gallery.GalleryHelper.getInstance().reset()

        // Posted to the main looper so the panel and title setup run after the work already queued
        // there.
        Handler(Looper.getMainLooper()).post {
            bottomSheet?.configureFantasticGroup()
            setConversation(currentConversation)
            getTitle(currentConversation)
            if (isSendEnabled()) {
                bottomSheet?.replyCancelButtonClick()
                setPendingFlag(false)
            } else {
                showReplyFor(currentConversation)
            }
            refreshState()
            showContactsList()
            setKickedFlag(true)
            titleView?.connectionStatusChanged(ZangiEngine.getInstance().engineNotifier.isConnected)
            applyPendingConversation()
        }
        // The profile fetch runs only when isEnabled is false and the conversation is missing or
        // not personal. Its result is ignored.
        if (!isEnabled) {
            if (currentConversation == null || !currentConversation!!.isPersonal) {
                ProfileService.ProfileFetchTask(currentConversation?.e164number, object : ProfileService.ProfileFetchCallback {
                    override fun onFetchDone(map: LinkedHashMap<String, Any?>?) {
                    }
                }).executeOnExecutor(MainApplication.getExecutor())
            }
        }
        // Read marking applies only to group conversations that have a last message and where the
        // user is not kicked.
        if (currentConversation == null || !currentConversation!!.isKicked) {
            if (currentConversation?.lastMessage != null && currentConversation!!.isGroup()) {
                ZangiEngine.getInstance().messageService.markRead(currentConversation?.getConversationJid())
            }
        }

        if (AppConstants.soundEnabled) {
            BaseScreenFragment.getContactStore().refresh()
        }
    }

    override fun expandToolbar() {
        appBarLayout?.let {
            Dimens.expandAppBar(it)
        }
    }

    override fun openSecurityLink() {
        val url = getString(com.upcosystems.upco.R.string.security_link)
        val uri = Uri.parse(url)
        val myIntent = Intent(Intent.ACTION_VIEW, uri)
        // The link opens only if some activity can handle ACTION_VIEW for it. Otherwise nothing
        // happens, instead of startActivity throwing.
        if (myIntent.resolveActivity(MainApplication.getContext().packageManager) != null) {
            startActivity(myIntent)
        }
    }

    override fun hasMessageText(): Boolean {
        // A null bottom sheet, input or text counts as length 0.
        val messageInputLength = if (bottomSheet != null && bottomSheet!!.messageInput != null && bottomSheet!!.messageInput!!.text != null) {
            bottomSheet!!.messageInput!!.text!!.length
        } else {
            0
        }
        return messageInputLength > 0
    }

    companion object
}
