/*
 * Coordinates the app's chat screen from one shared object that holds weak references to open
 * screens and chat state flags. It opens a conversation into a fragment container or through the
 * screen service, closes it, and forwards messages by re-sending each one by type. It keeps a
 * reference-counted cache of background bitmaps; decoding runs on the background executor and
 * screen refreshes are posted to the main handler. As the ChatCacheListener it gets message-layer
 * callbacks, which show notifications, mark messages seen or launch QuickChatActivity. Posted
 * tasks read conversationScreenRef only when they run, so they act on whatever chat is open at
 * that moment.
 */
package com.zalrebex.zangi.screens

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import android.telephony.TelephonyManager
import android.text.Html
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.items.conversationAdapterItems.ContactItem
import com.zalrebex.project.items.conversationAdapterItems.VoiceItem
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.emojies.Emoji
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.GroupMembersActivity
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.sms.ConversationView as SmsConversationScreen
import com.zalrebex.project.screens.sms.groupchat.GroupInfoFragmentView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.utils.ScreenUtils as ViewUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.callbacks.CompletionCallbackBitmap
import com.zalrebex.zangi.core.FileWorker.FileTransferModel
import com.zalrebex.zangi.core.FileWorker.FileTransferModelParametrs
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.FileWorker.VideoTransferModel
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModel
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModelParametrs
import com.zalrebex.zangi.core.gif.GifSource
import com.zalrebex.zangi.core.transport.ZangiMessageContainer
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatCacheListener
import com.zalrebex.zangi.core.services.impl.MessageServiceImpl
import com.zalrebex.zangi.core.services.impl.FileStorageManager
import com.zalrebex.zangi.core.services.impl.GlobalStateManager
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.BitmapUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.PreferenceUtils
import com.zalrebex.zangi.managers.ConversationDrawableCache
import com.zalrebex.zangi.managers.NotificationSettings
import com.zalrebex.zangi.managers.PermissionManager
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.MapLocationPicker
import com.zalrebex.zangi.screens.sms.MessageForwardFragment
import com.zalrebex.zangi.screens.sms.QuickChatActivity
import com.zalrebex.zangi.screens.sms.TakePhotoActivity
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity
import com.zalrebex.zangi.screens.utils.BackgroundCacheHolder
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.controllers.RecordService
import com.upcosystems.upco.R
import java.lang.ref.WeakReference
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.zangi.screens.BaseFragmentActivity as EmptyActivity

/**
 * Kotlin object, so every field below is process-wide state shared by all screens that call into
 * it.
 */
object ChatScreenManager : ChatCacheListener {

    /**
     * Single-method interface so Kotlin callers can pass a lambda; forwardMessages calls it once,
     * after its loop has handed off every message.
     */
    fun interface CompletionCallback {

        fun onTaskComplete()
    }

    /**
     * The screen references are weak so a finished activity or fragment can still be collected;
     * readers must treat a null get() as the screen being gone.
     */
    var mapLocationPickerRef: WeakReference<MapLocationPicker>? = null

    var galleryActivityRef: WeakReference<ZangiFileGalleryActivity>? = null

    var groupMembersRef: WeakReference<GroupMembersActivity>? = null

    /**
     * The open chat fragment; most methods below act through it and do nothing when it is null or
     * collected.
     */
    var conversationScreenRef: WeakReference<SmsConversationScreen>? = null

    /**
     * Read by isConversationOpen and cleared by closeConversation together with the fragment
     * references.
     */
    var fragmentActivityRef: WeakReference<FragmentActivity>? = null

    // The names the navigation activities use for the references above.
    val contactInfoActivity: WeakReference<ContactInfoActivity>? get() = contactInfoActivityRef
    val mapLocationPickerActivity: WeakReference<MapLocationPicker>? get() = mapLocationPickerRef
    val galleryActivity: WeakReference<ZangiFileGalleryActivity>? get() = galleryActivityRef
    val groupMembersActivity: WeakReference<GroupMembersActivity>? get() = groupMembersRef
    val activity: WeakReference<FragmentActivity>? get() = fragmentActivityRef

    /**
     * The forward list screen that refreshConversationView reloads; null makes that call a no-op.
     */
    private var conversationListRef: WeakReference<MessageForwardFragment>? = null

    fun setConversationListRef(ref: WeakReference<MessageForwardFragment>?) {
        conversationListRef = ref
    }

    var isForeground: Boolean = false

    var isKeyboardVisible: Boolean = false

    var muted: Boolean = false

    var reloadPending: Boolean = false

    var notifyOnReturn: Boolean = false

    var chatScreenVisible: Boolean = false

    /**
     * When true, openConversation skips the in-place update and goes through the screen service,
     * which resets it to false, so each setting covers one open.
     */
    private var openAsNewScreen: Boolean = false

    fun setOpenAsNewScreen(value: Boolean) {
        openAsNewScreen = value
    }

    /**
     * Read by the in-place update in openConversation and reset to true right after, so false only
     * affects the next update.
     */
    private var updateWithAnimation: Boolean = true

    fun setUpdateWithAnimation(value: Boolean) {
        updateWithAnimation = value
    }

    /**
     * Filled by openConversation just before it commits a new chat fragment, since the
     * Conversation object is not put in the fragment's Bundle.
     */
    private var pendingConversation: Conversation? = null

    fun setPendingConversation(conversation: Conversation?) {
        pendingConversation = conversation
    }

    // Returns the pending conversation once and clears it
    fun takePendingConversation(): Conversation? {
        val conversation = pendingConversation
        pendingConversation = null
        return conversation
    }

    /**
     * Overwritten on every openConversation, with null when no search id is given, so an old
     * search id never carries over to the next chat.
     */
    var pendingSearchId: Long? = null
        private set

    var pendingText: String? = null

    var contactNumbers: List<ContactNumber>? = null

    var contactList: ArrayList<ContactNumber>? = null

    var contactInfoActivityRef: WeakReference<ContactInfoActivity>? = null

    /**
     * Only ever set to null here, in closeConversation.
     */
    var conversationScreenRef1: WeakReference<ConversationScreen>? = null
        private set

    /**
     * Set by openConversation before it picks either the in-place or the new-fragment path.
     */
    var currentConversation: Conversation? = null

    /**
     * Attached to forwarded GIF, sticker and location messages and cleared after each send, so one
     * reply target is used by at most one message.
     */
    var replyMessage: ZangiMessage? = null

    var isConversationsEnabled: Boolean = true

    // Chat screen state the P callers (ConversationView, BottomSheet, VoiceItem) keep here.
    var keepVoiceDraft: Boolean = false

    var hasVoiceDraft: Boolean = false

    /** A voice message is being recorded or previewed in the chat input. */
    var voiceRecordingEnabled: Boolean = false

    var openWithNotification: Boolean = false

    var isOptimizedConversation: Boolean = false

    // One-shot: the next chat screen opens without its app bar.
    var notShowAppBar: Boolean = false

    /**
     * Guards preloadConversationViews so the views are built once per process.
     */
    private var firstInit = true

    /**
     * Time of the last QuickChatActivity launch; -1 until the first, so the 50 ms gap in
     * onNotification passes on the first message.
     */
    private var lastNotificationTime = -1L

    /**
     * Used both as the fragment tag and as the back-stack entry name of the chat fragment.
     */
    private var conversationViewTag = "conversationViewTag"

    private val tag = ChatScreenManager::class.java.canonicalName

    /**
     * Guards only backgroundPath and backgroundBitmap; backgroundCache is used without it.
     */
    private val lock = Any()

    private var backgroundBitmap: Bitmap? = null

    private var backgroundPath: String = ""

    // Cached backgrounds are reference counted by the conversations using them
    private val backgroundCache = HashMap<String, Pair<Bitmap?, Int>>()

    /**
     * A fragment that exists but is not added to an activity counts as no open chat; a null or
     * collected reference also ends in null on the last line.
     */
    val currentConversationOrNull: Conversation?
        get() {
            if (conversationScreenRef != null && conversationScreenRef?.get() != null) {
                if (!conversationScreenRef?.get()!!.isAdded) {
                    return null
                }
            }
            return conversationScreenRef?.get()?.getConversation()
        }

    val currentJid: String?
        get() = currentConversationOrNull?.getConversationJid()

    /**
     * Needs both an activity reference and an added chat fragment showing a conversation.
     */
    val isConversationOpen: Boolean
        get() = fragmentActivityRef != null && currentConversationOrNull != null

    val isChatScreenButtonsState: Boolean
        get() = CallingFragmentActivity.chatScreenButtonsState

    /**
     * Loads on the calling thread when nothing is cached yet; if the load leaves the bitmap null,
     * the next read loads again.
     */
    val defaultBackground: Bitmap?
        get() {
            if (backgroundBitmap == null) {
                loadDefaultBackground()
            }
            synchronized(lock) {
                return backgroundBitmap
            }
        }

    val backgroundPathValue: String
        get() = synchronized(lock) {
            backgroundPath
        }

    /**
     * The path is the stored DEFAULT_BACKGROUND_PATH, else the configured one, else "a007.jpg";
     * decoding happens outside the lock and only the swap of both fields happens inside, so
     * readers see a matching path and bitmap.
     */
    fun loadDefaultBackground() {
        val storageService = Engine.getInstance().getStorageService()
        val defaultPath = Engine.getInstance().getConfigurationService().getString("DEFAULT_BACKGROUND_PATH", "a007.jpg")
        val path = storageService.getString("DEFAULT_BACKGROUND_PATH", defaultPath)
        val bitmap = BitmapUtils.getBitmapFromPath(path, false)
        synchronized(lock) {
            backgroundPath = path
            backgroundBitmap = bitmap
        }
    }

    /**
     * Does nothing without storage permission; the reload runs on the background executor, and an
     * exception from submitting it is only logged.
     */
    fun refreshBackgroundCache() {
        if (PermissionManager.instance.hasStoragePermission()) {
            try {
                MainApplication.getBackgroundExecutor().execute(ReloadBackgroundTask)
            } catch (ex: Exception) {
                Logger.e(tag, ex.message)
            }
        }
    }

    fun refreshConversationView() {
        conversationListRef?.get()?.refreshDataSource()
    }

    /**
     * Posted to the main handler so profileChanged always runs on the main thread, here with a
     * null jid.
     */
    fun postReloadChat() {
        MainApplication.getMainHandler().post(RefreshScrollTask)
    }

    /**
     * Like every task below, it reads conversationScreenRef when it runs, not when posted, and
     * does nothing if no chat fragment is left.
     */
    private object RefreshScrollTask : Runnable {
        override fun run() {
            conversationScreenRef?.get()?.profileChanged(null)
        }
    }

    private object RefreshChatTask : Runnable {
        override fun run() {
            conversationScreenRef?.get()?.checkUserBackground()
        }
    }

    /**
     * Carries the recording state to the chat fragment's recordStateChanged on the main thread.
     */
    private class TypingStateTask(private val status: RecordService.MediaState) : Runnable {
        override fun run() {
            conversationScreenRef?.get()?.recordStateChanged(status)
        }
    }

    private class SendMessageTask(private val message: ZangiMessage) : Runnable {
        override fun run() {
            conversationScreenRef?.get()?.updateMessageItem(message)
        }
    }

    /**
     * Builds a BottomSheet on the main thread and drops it; only preloadConversationViews posts
     * this.
     */
    private object BottomSheetTask : Runnable {
        override fun run() {
            BottomSheet(MainApplication.getContext(), false, false, 0, null)
        }
    }

    private object ReloadBackgroundTask : Runnable {
        override fun run() {
            loadDefaultBackground()
        }
    }

    /**
     * Runs on the background executor: decodes the file, stores it with a count of 1, lets
     * loadBackground post the screen refresh, then calls the callback on this background thread.
     */
    private class LoadBackgroundTask(
            private val jid: String?,
            private val path: String,
            private val callback: CompletionCallbackBitmap?) : Runnable {
        override fun run() {
            val bitmap = BitmapUtils.getBitmapFromPath(path, false)
            backgroundCache.put(path, Pair(bitmap, 1))
            loadBackground(path, jid)
            callback?.onTaskCompleteBitmap(bitmap)
        }
    }

    fun setConversationScreenSearchEnabled(enabled: Boolean) {
        conversationScreenRef?.get()?.setInSearchMode(enabled)
    }

    /**
     * Posting means updateMessageItem runs on the main thread whichever thread delivers the
     * message.
     */
    fun sendMessageToChat(message: ZangiMessage) {
        MainApplication.getMainHandler().post(SendMessageTask(message))
    }

    /**
     * Back is pressed first (on a stopped activity the pop waits for its start), then the fragment
     * is removed explicitly. All three references are dropped so that later calls become no-ops.
     * The references stay set if no fragment manager is reachable.
     */
    fun closeConversation() {
        // Nothing happens when the chat fragment is gone or not attached to an activity.
        conversationScreenRef?.get()?.activity?.supportFragmentManager?.let { fragmentManager ->
            if (fragmentManager.isStateSaved) {
                // Home stopped under the screen that closes the chat takes no Back (it would
                // finish): the chat's entry is popped when Home starts again.
                conversationScreenRef?.get()?.activity?.lifecycle?.addObserver(object : LifecycleEventObserver {
                    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                        if (event == Lifecycle.Event.ON_START) {
                            // Removed before popping so the observer acts on the first ON_START
                            // only.
                            source.lifecycle.removeObserver(this)
                            fragmentManager.popBackStack()
                        }
                    }
                })
            } else {
                conversationScreenRef?.get()?.activity?.onBackPressed()
            }
            // The explicit removal also commits with state loss allowed, since the activity's
            // state may already be saved.
            fragmentManager.beginTransaction()?.let { transaction ->
                transaction.setCustomAnimations(R.anim.slide_left_open, 0)
                conversationScreenRef?.get()?.let { transaction.remove(it) }
                transaction.commitAllowingStateLoss()
                // The references are cleared only when a transaction could be started; a later
                // openConversation then always treats the chat as closed.
                conversationScreenRef1 = null
                conversationScreenRef = null
                fragmentActivityRef = null
            }
        }
    }

    // Creates the chat views once ahead of time
    fun preloadConversationViews() {
        // Cleared before the constructors run, so later calls return at once even if one of them
        // throws.
        if (firstInit) {
            firstInit = false
            // Each object is built and dropped at once; none is kept here.
            SmsConversationScreen()
            ConversationAdapter(MainApplication.getContext(), null, null, true)
            ConversationTitleView(MainApplication.getContext(), true)
            ConversationScreen(MainApplication.getContext(), false, true)
            VoiceItem(MainApplication.getContext(), true)
            ContactItem(MainApplication.getContext(), true)
            // Posted because onNotification may call preloadConversationViews off the main thread,
            // and the bottom sheet is built on the main handler instead.
            MainApplication.getMainHandler().post(BottomSheetTask)
        }
    }

    fun finishAllScreens() = closeOpenedScreens()

    /**
     * Finishes each screen whose static instance is set and skips the rest through the safe calls;
     * unlike closeAllScreens it also closes ContactInfoFragmentView and does not scroll Home to
     * the chat screen.
     */
    fun closeOpenedScreens() {
        ScreenDialerActivity.sInstance?.get()?.finish()
        ContactInfoFragmentView.getInstance().get()?.finishScreen()
        ApplicationGalleryBrowser.sInstance?.finish()
        ContactInfoActivity.getInstance()?.get()?.finish()
        SharedMediaActivity.sInstance?.finish()
        TakePhotoActivity.getInstance()?.finish()
        EmptyActivity.sInstance?.finish()
        ZangiFileGalleryActivity.finishInstance()
        GroupInfoFragmentView.sInstance?.get()?.activity?.finish()
    }

    /**
     * Lookup only, never loads; null both when the path has no entry and when the entry holds a
     * null bitmap.
     */
    fun tryToLoadFromCache(backgroundPath: String): Bitmap? {
        var bitmap: Bitmap? = null
        if (backgroundCache[backgroundPath] != null) {
            bitmap = backgroundCache[backgroundPath]!!.first
        }
        return bitmap
    }

    /**
     * Acts only on the open conversation: the new path is that conversation's own
     * getBackgroundPath, and no callback is passed.
     */
    fun changeBackground(backgroundOldPath: String, path: String?) {
        if (currentConversationOrNull != null) {
            changeConversationBackground(currentConversationOrNull!!, backgroundOldPath, null)
        }
    }

    /**
     * Every stored file message not already failed is marked transferFailed and stored again one
     * by one.
     */
    fun clearPendingMessages() {
        for (message in ZangiEngine.getInstance().getMessageStorage().getFileMessages()) {
            if (message.isMessageTransferStatusFaild) {
                continue
            }
            message.setTransferStatus(MessageTransferStatus.transferFailed)
            ZangiEngine.getInstance().getMessageStorage().storeMessage(message)
        }
    }

    fun openConversation(
            conversation: Conversation?,
            activity: FragmentActivity? = null,
            containerId: Int? = null,
            searchId: Long? = null,
            isOutgoing: Boolean = false,
            withoutAnimator: Boolean = false
    ) {
        // True only for a CallingFragmentActivity whose container is empty or holds a fragment not
        // declared in the layout XML; every other caller gets false.
        val needsNewFragment: Boolean
        if (activity != null && activity is CallingFragmentActivity && containerId != null) {
            val fragment = activity.supportFragmentManager.findFragmentById(containerId)
            needsNewFragment = fragment == null || !fragment.isInLayout
        } else {
            needsNewFragment = false
        }
        // Same jid in the same activity with no new fragment needed: either stop here with
        // chatScreenVisible false, or, with openAsNewScreen set, go back and reopen through the
        // screen service below.
        if (currentConversationOrNull != null) {
            if (conversation?.getConversationJid() == currentConversationOrNull!!.getConversationJid() && !needsNewFragment && activity != null) {
                if (conversationScreenRef?.get()?.activity == activity) {
                    if (!openAsNewScreen) {
                        chatScreenVisible = false
                        return
                    }
                    conversationScreenRef?.get()?.goBack()
                }
            }
        }
        // With no container id the fragment goes into R.id.drawer_layout.
        val containerViewId = containerId ?: R.id.drawer_layout
        // Only conversations that are not new are marked complete here.
        if (conversation != null && !conversation.isNew()) {
            conversation.setComplete(true)
        }
        pendingSearchId = searchId
        // The pickers and the GIF panel send to the open chat, whichever way the screen shows it.
        currentConversation = conversation
        // Example: the same activity with needsNewFragment false updates the shown fragment in
        // place; any other activity gets a new fragment; a null activity or openAsNewScreen goes
        // through the screen service.
        if (activity != null && !openAsNewScreen) {
            if (activity == conversationScreenRef?.get()?.activity && !needsNewFragment) {
                conversationScreenRef?.get()?.updateUIWithConversation(conversation, updateWithAnimation)
                updateWithAnimation = true
            } else {
                val bundle = Bundle()
                bundle.putBoolean("com.upcosystems.upco.is_outgoing_sms", isOutgoing)
                bundle.putBoolean("com.upcosystems.upco.conv_without_animator", withoutAnimator)
                WeakReference(activity)
                // The new fragment gets the conversation through takePendingConversation; the
                // bundle carries only the two flags.
                setPendingConversation(conversation)
                val fragment = SmsConversationScreen()
                fragment.arguments = bundle
                val transaction = activity.supportFragmentManager.beginTransaction()
                // Only HomeActivity gets the pop-exit animation; the other three animations are
                // none.
                if (activity is HomeActivity) {
                    transaction.setCustomAnimations(0, 0, 0, R.anim.close_conversation_anim)
                }
                // Replace and back-stack entry share the tag, so the Back that closeConversation
                // sends pops exactly this chat.
                transaction.replace(containerViewId, fragment, conversationViewTag)
                transaction.addToBackStack(conversationViewTag)
                // Home may be stopped under the screen that opens the chat; it shows the chat when it comes back.
                transaction.commitAllowingStateLoss()
            }
        } else {
            // This path passes the conversation only as its jid string in the bundle, so a
            // conversation not in storage goes in by jid alone.
            openAsNewScreen = false
            val bundle = Bundle()
            bundle.putBoolean("com.upcosystems.upco.is_outgoing_sms", isOutgoing)
            bundle.putString("com.upcosystems.upco.c_jid", conversation?.getConversationJid())
            (Engine.getInstance() as Engine).getScreenService().showFragment(SmsConversationScreen::class.java, bundle)
        }
    }

    /**
     * Null jids are ignored here; RefreshScrollTask is the caller that passes null to
     * profileChanged.
     */
    fun notifyProfileChanged(jid: String?) {
        if (jid == null) return
        Logger.i(tag, "PROFILE -> profileChanged + $jid")
        conversationScreenRef?.get()?.profileChanged(jid)
    }

    /**
     * Each flag is -1 when the message has no info object.
     */
    private fun buildSmileMap(msg: ZangiMessage): Map<String, Int> {
        val map = HashMap<String, Int>()
        map["hasSmile"] = msg.getZangiMessageInfo()?.getHasSmile() ?: -1
        map["hasLink"] = msg.getZangiMessageInfo()?.getHasLink() ?: -1
        return map
    }

    /**
     * A null jid leaves the conversation null and still calls openConversation with it.
     */
    fun openConversationByJid(
            jid: String?,
            displayEmail: String?,
            activity: FragmentActivity? = null,
            isGroup: Boolean = false,
            contactName: String? = null,
            displayName: String? = null,
            containerId: Int? = null,
            withoutAnimator: Boolean = false
    ) {
        var conversation: Conversation? = null
        if (jid != null) {
            // The stored lookup drops every '+', so "+15550100" is looked up as "15550100".
            conversation = ZangiEngine.getInstance().getMessageStorage().getConversationByJid(jid.replace("+", ""))
            if (conversation != null) {
                conversation.setComplete(true)
            } else if (isGroup) {
                val groupConversation = Conversation()
                groupConversation.setComplete(true)
                groupConversation.setDisplayEmail(displayEmail)
                groupConversation.setConversationJid(jid)
                conversation = groupConversation
            } else {
                conversation = Conversation()
                val contact = ZangiEngine.getInstance().getMessageStorage().getContactNumber(jid, null)?.getFirstContact()
                if (contact == null) {
                    // Without a contact, the chat is built on the E.164 form without plus, or on
                    // the raw jid when conversion gives null.
                    val number = PhoneUtils.toE164WithoutPlus(jid, PhoneUtils.getDefaultZipCode(), false)
                    conversation.createSingleChat(number ?: jid)
                } else {
                    conversation.createSingleChatWithContact(contact, jid)
                }
                conversation.setDisplayEmail(displayEmail)
                conversation.setComplete(true)
            }
        }
        // Opens with no search id and isOutgoing false.
        openConversation(conversation, activity, containerId, null, false, withoutAnimator)
    }

    fun openConversationFromIntent(intent: Intent?, activity: FragmentActivity?, containerId: Int?) {
        // Intents without extras are ignored.
        if (intent != null && intent.extras != null) {
            openConversationFromBundle(intent.extras, activity, containerId)
        }
    }

    /**
     * A MsgNotification's jid takes precedence over the c_jid extra; with neither, nothing opens.
     */
    fun openConversationFromBundle(bundle: Bundle?, activity: FragmentActivity?, containerId: Int?) {
        if (bundle == null) return
        val notification = bundle.getParcelable<Parcelable>(AppConstants.MSG_NOTIFICATION) as? MsgNotification
        var jid = bundle.getString("com.upcosystems.upco.c_jid", null)
        val displayName = bundle.getString(AppConstants.DISPLAY_NAME, null)
        if (notification != null) {
            jid = notification.getJid()
        }
        if (jid != null) {
            val conversation = ZangiEngine.getInstance().getMessageStorage().getConversationByJid(jid)
            // While a chat fragment is alive, the stored conversation is looked up by the exact
            // jid, with no '+' stripping at this step.
            if (conversationScreenRef != null && conversationScreenRef?.get() != null) {
                if (conversation != null) {
                    conversation.setComplete(true)
                    openConversation(conversation, activity, containerId)
                    return
                }
                if (notification != null && notification.isGroup()) {
                    val groupConversation = Conversation()
                    groupConversation.setComplete(true)
                    groupConversation.setConversationJid(notification.getJid())
                    // The activity is null here, so openConversation sends this group conversation
                    // through the screen service.
                    openConversation(groupConversation, null)
                    return
                }
                // Falls back to openConversationByJid, which strips '+' and builds a single chat;
                // the container id is not passed on.
                openConversationByJid(jid, notification?.getDisplayEmail(), activity, false, null, displayName, null)
                return
            }
            var storedConversation = ZangiEngine.getInstance().getMessageStorage().getConversationByJid(jid)
            // With no chat fragment alive, the jid is tried as given and then without its '+'.
            if (storedConversation == null && jid.startsWith("+")) {
                storedConversation = ZangiEngine.getInstance().getMessageStorage().getConversationByJid(jid.replace("+", ""))
            }
            val e164number = PhoneUtils.toE164WithoutPlus(jid, PhoneUtils.getDefaultZipCode(), true)
            if (storedConversation == null) {
                storedConversation = Conversation()
                val contact = ZangiEngine.getInstance().getMessageStorage().getContactNumber(jid, null)?.getFirstContact()
                if (contact != null) {
                    // A stored contact gives a single chat keyed by the E.164 number; otherwise a
                    // bare conversation keeps the jid as given.
                    storedConversation.createSingleChatWithContact(contact, e164number)
                } else {
                    storedConversation.setComplete(true)
                    storedConversation.setConversationJid(jid)
                }
            }
            // Conversations that come from the server are opened as system-message chats.
            if (storedConversation.isFromServer()) {
                storedConversation.setSystemMessage(true)
            }
            openConversation(storedConversation, activity, containerId)
        }
    }

    /**
     * A null path is ignored; the path is set on the open conversation only when the jid matches
     * it, but the refresh is posted in every other case too.
     */
    fun loadBackground(backgroundPath: String?, jid: String?) {
        if (backgroundPath == null) return
        if (jid != null) {
            val conversation = currentConversationOrNull
            if (conversation?.getConversationJid() == jid) {
                currentConversationOrNull?.setBackgroundPath(backgroundPath)
            }
        }
        MainApplication.getMainHandler().post(RefreshChatTask)
    }

    fun onTypingState(status: RecordService.MediaState) {
        MainApplication.getMainHandler().post(TypingStateTask(status))
    }

    /**
     * Every listed screen whose instance is set is finished, and Home scrolls to its chat screen.
     */
    fun closeAllScreens(withoutAnimator: Boolean) {
        ScreenDialerActivity.sInstance?.get()?.finish()
        ApplicationGalleryBrowser.sInstance?.finish()
        SharedMediaActivity.sInstance?.finish()
        TakePhotoActivity.getInstance()?.finish()
        EmptyActivity.sInstance?.finish()
        ZangiFileGalleryActivity.finishInstance()
        GroupInfoFragmentView.sInstance?.get()?.activity?.finish()
        HomeActivity.getInstance()?.scrollToChatScreen()
        val contactInfoFragment = ContactInfoActivity.getInstance()?.get()?.fragment
        // With withoutAnimator and a contact-info fragment present, the activity is closed through
        // its fragment with the exit transition replaced; otherwise the activity is finished
        // directly.
        if (contactInfoFragment != null && withoutAnimator) {
            ContactInfoActivity.getInstance()?.get()?.overridePendingTransition(0, R.anim.empty_anim)
            ContactInfoActivity.getInstance()?.get()?.withoutAnimator = withoutAnimator
            ContactInfoActivity.getInstance()?.get()?.fragment?.close()
        } else {
            ContactInfoActivity.getInstance()?.get()?.finish()
        }
    }

    fun showLocation(latitude: Double, longitude: Double) {
        conversationScreenRef?.get()?.sendLocation(latitude, longitude)
    }

    fun setSearchView(searchView: View) {
        conversationScreenRef?.get()?.showToolbarSearchView(searchView)
    }

    /**
     * The input list is copied first and forwarded in order on the calling thread; the callback
     * runs after the loop, including when some messages were skipped, but not when forwardMessage
     * throws.
     */
    fun forwardMessages(jid: String, zangiMessages: List<ZangiMessage>, isGroup: Boolean, callback: CompletionCallback?, emptyMsgInfo: Boolean) {
        Logger.i(tag, "FORWARD -> forwardMessage START")
        val messages = ArrayList<ZangiMessage>()
        messages.addAll(zangiMessages)
        Logger.i(tag, "FORWARD -> forwardMessage is Async Task")
        for (message in messages) {
            forwardMessage(jid, message, isGroup, emptyMsgInfo)
        }
        messages.clear()
        callback?.onTaskComplete()
    }

    fun forwardMessagesToJid(jid: String, zangiMessages: List<ZangiMessage>, isGroup: Boolean, emptyMsgInfo: Boolean) {
        forwardMessages(jid, zangiMessages, isGroup, null, emptyMsgInfo)
    }

    /**
     * Each message is re-sent as a new outgoing message to jid; a null message or jid is logged
     * and skipped, and types not listed below are dropped.
     */
    private fun forwardMessage(jid: String?, zangiMessage: ZangiMessage?, isGroup: Boolean, emptyMsgInfo: Boolean) {
        if (zangiMessage == null) {
            Logger.e(tag, "FORWARD -> forwardMessage/ zangiMessage is a null")
            return
        }
        if (jid == null) {
            Logger.e(tag, "FORWARD -> forwardMessage/ jid is a null")
            return
        }
        Logger.i(tag, "FORWARD -> forwardMessage/ jid is a $jid")
        when (zangiMessage.getMessageType()) {
            MessageType.image -> {
                Logger.e(tag, "FORWARD -> MESSAGE_TYPE_VIDEO, MESSAGE_TYPE_IMAGE")
                if (zangiMessage.isGif()) {
                    val extra = zangiMessage.getExtra()
                    // The GIF is rebuilt from its extra with zero width and height and the default
                    // GIF source.
                    val containerData = ZangiMessageContainer(extra, Giphy.gifPath(extra), Giphy.gifThumbPath(extra), 0.0f, 0.0f, GifSource.getDefault())
                    Engine.getInstance().getMessagingService().sendContainerMessage(containerData, jid, isGroup, false, replyMessage)
                    replyMessage = null
                } else {
                    // Re-sent from the local file path; a null caption becomes an empty string.
                    val imageTransferModel = ImageTransferModel()
                    imageTransferModel.setConversationId(jid)
                    imageTransferModel.setCaption(zangiMessage.msg ?: "")
                    imageTransferModel.setImageUrl(zangiMessage.getFilePath())
                    imageTransferModel.createMessageToDBAndSendFile()
                }
            }

            MessageType.msg_type_balance -> {
                Logger.e(tag, "FORWARD -> MESSAGE_TYPE_BALANCE")
                val amount = BaseScreenFragment.getConfigurationService().getString("last_balance_transfer_amount", "")
                val format = MainApplication.getContext().resources?.getString(R.string.balance_transfer_text) ?: ""
                // The text comes from the balance_transfer_text format filled with the stored
                // amount plus msgInfo and with msg.
                val text = String.format(format, amount + zangiMessage.msgInfo, zangiMessage.msg)
                BaseScreenFragment.getAccountManager().sendTextMessage(jid, text, zangiMessage.email, isGroup, buildSmileMap(zangiMessage), null, false)
                // The source message object is changed: its msg and msgInfo are emptied after
                // sending.
                zangiMessage.setMsg("")
                zangiMessage.setMsgInfo("")
            }

            MessageType.text -> {
                Logger.e(tag, "FORWARD -> MESSAGE_TYPE_TEXT")
                BaseScreenFragment.getAccountManager().sendTextMessage(jid, zangiMessage.msg, zangiMessage.email, isGroup, buildSmileMap(zangiMessage), null, false
                )
            }

            MessageType.video -> {
                val videoTransferModel = VideoTransferModel()
                videoTransferModel.setConversationId(jid)
                videoTransferModel.setCaption(zangiMessage.msg ?: "")
                videoTransferModel.setVideoUrl(zangiMessage.getFilePath())
                // The source message id is kept as the forward id only when emptyMsgInfo is false.
                if (!emptyMsgInfo) {
                    videoTransferModel.setForwardId(zangiMessage.getMsgId())
                }
                videoTransferModel.createMessageToDBAndSendFile()
            }

            MessageType.contact -> {
                Logger.e(tag, "FORWARD -> contact")
                BaseScreenFragment.getAccountManager().sendContactMessage(jid, zangiMessage, null, null, isGroup, null
                )
            }

            MessageType.sticker -> {
                Logger.e(tag, "FORWARD -> MESSAGE_TYPE_STICKER")
                BaseScreenFragment.getAccountManager().sendStickerMessage(jid, zangiMessage.msgInfo, isGroup, replyMessage)
                replyMessage = null
            }

            MessageType.location -> {
                Logger.e(tag, "FORWARD -> MESSAGE_TYPE_LOCATION")
                BaseScreenFragment.getAccountManager().sendLocationMessage(jid, zangiMessage.msgInfo, isGroup, "", replyMessage
                )
                replyMessage = null
            }

            MessageType.file -> {
                Logger.e(tag, "FORWARD -> MESSAGE_TYPE_FILE")
                val fileTransferModelParametrs =
                    FileTransferModelParametrs.getFileTransferModelParametrs(zangiMessage.msgInfo ?: "")
                fileTransferModelParametrs.setFileUrl(
                        if (zangiMessage.isIncoming()) {
                            // Incoming files are read from the files directory; for a name
                            // "report" and type "pdf" the URL is that directory followed by
                            // "report.pdf"; outgoing files use their stored path.
                            FileStorageManager.instance.getFilesDirectory() + zangiMessage.getZangiFileInfo()!!.getFileName() + "." + zangiMessage.getZangiFileInfo()!!
                                .getFileType()
                        } else {
                            zangiMessage.getFilePath()
                        }
                )
                val fileTransferModel = FileTransferModel()
                fileTransferModel.setFileParametrs(fileTransferModelParametrs)
                fileTransferModel.setConversationId(jid)
                fileTransferModel.createMessageToDBAndSendFile()
            }

            MessageType.voice -> {
                val transferModelParametrs = VoiceTransferModelParametrs()
                transferModelParametrs.setMsgInfo(zangiMessage.msgInfo ?: "")
                transferModelParametrs.setAmplitudes(zangiMessage.getByteData())
                // Each forward gets a fresh message id built from the current time in
                // milliseconds.
                transferModelParametrs.setMsgId("msgId" + System.currentTimeMillis().toString())
                transferModelParametrs.setDuration(zangiMessage.getMsg() ?: "")
                // A voice message without a file path throws NullPointerException here.
                transferModelParametrs.setPath(zangiMessage.getFilePath() ?: throw NullPointerException())
                val voiceTransferModel = VoiceTransferModel()
                voiceTransferModel.setVoiceParametrs(transferModelParametrs)
                voiceTransferModel.setConversationId(jid)
                voiceTransferModel.createMessageToDBAndSendFile()
            }

            else -> {
            }
        }
    }

    private fun loadBackgroundAsync(jid: String?, path: String, callback: CompletionCallbackBitmap?) {
        MainApplication.getBackgroundExecutor().execute(LoadBackgroundTask(jid, path, callback))
    }

    /**
     * Example: oldPath with count 2 drops to 1 and one with count 1 is removed; a cached new path
     * gains one and is applied at once without calling the callback, while a missing one is loaded
     * in the background and gets the callback.
     */
    fun changeConversationBackground(conversation: Conversation, oldPath: String, callback: CompletionCallbackBitmap?) {
        val path = conversation.getBackgroundPath() ?: ""
        val oldValue = backgroundCache[oldPath]
        if (oldValue != null) {
            if (oldValue.second != 1) {
                backgroundCache[oldPath] = Pair(oldValue.first, oldValue.second - 1)
            } else {
                backgroundCache.remove(oldPath)
            }
        }

        val newValue = backgroundCache[path]
        if (newValue != null) {
            backgroundCache[path] = Pair(newValue.first, newValue.second + 1)
            loadBackground(path, conversation.getConversationJid())
        } else {
            loadBackgroundAsync(conversation.getConversationJid(), conversation.getBackgroundPath() ?: "", callback)
        }
    }

    /**
     * Does nothing when the path already has an entry, so the callback runs only when a load
     * starts; no count is added here.
     */
    fun loadConversationBackground(conversation: Conversation, callback: CompletionCallbackBitmap?) {
        val path = conversation.getBackgroundPath()
        if (!backgroundCache.containsKey(path)) {
            loadBackgroundAsync(conversation.getConversationJid(), path ?: "", callback)
        }
    }

    fun onMessageUpdatedNoop(ref: WeakReference<FragmentActivity>?) {
    }

    /**
     * Busy while an added chat fragment shows a conversation.
     */
    override fun isBusy(): Boolean {
        return currentJid != null
    }

    /**
     * Returns the id of the message being replied to, taking the bottom sheet's before
     * replyMessage; null when neither is set.
     */
    override fun getConversationJid(): String? {
        return conversationScreenRef?.get()?.getBottomSheet()?.mReplyMessage?.msgId ?: replyMessage?.msgId
    }

    override fun isJidActive(jid: String): Boolean {
        var isActive = false
        // Active only when the screen is on, the phone is not in the global call state, no calling
        // activity exists or its chat buttons are shown, the jid is open, and the fragment reports
        // itself visible.
        if (currentJid != null && jid != null && SystemServiceManager.isDeviceScreenOn()
                && !GlobalStateManager.instance.isPhoneGlobalState()
                && (CallingFragmentActivity.getInstance() == null || CallingFragmentActivity.chatScreenButtonsState)
                && currentJid == jid) {
            if (conversationScreenRef?.get()?.isFragmentVisible() == true) {
                isActive = true
            }
        }
        return isActive
    }

    override fun onClear() {
        // Only shows a toast; no state here is reset.
        Engine.getInstance().showToast(MainApplication.getContext().getString(R.string.you_have_been_removed_from_your_joined_network))
    }

    override fun onJidRemoved(msgId: String) {
        Logger.d(tag, "CACHE_onReceive msgId = $msgId")
        // Removes the entry for msgId when the holder returns a cache; otherwise nothing happens.
        BackgroundCacheHolder.get()?.let { cache ->
            cache.remove(msgId)
            Logger.d(tag, "CACHE_onReceive removeFromCache msgId = $msgId")
        }
    }

    override fun onMessageRemoved(msg: ZangiMessage) {
        Engine.getInstance().handleRemovedMessage(msg)
    }

    override fun onMessage(msg: ZangiMessage) {
        sendMessageToChat(msg)
    }

    override fun onNotificationsBatch(map: HashMap<MsgNotification, MutableList<ZangiMessage>>) {
        Engine.getInstance().handleNotifications(map)
    }

    override fun onConversationUpdated(message: String, conversation: Conversation) {
        val builder = StringBuilder()
        // Emoji codes are parsed into the builder, and that result is stored as the last message
        // before HTML parsing.
        SmileGetterItem.parseEmojisResult(message, builder)
        conversation?.setLastMessage(builder.toString())
        val spanned = Html.fromHtml(builder.toString(),
                SmileGetterItem(MainApplication.getContext().resources, false), null)
        // A non-empty result is styled like a list row so its paint supplies the font metrics
        // Emoji.replaceEmoji needs at 18dp; an empty result falls back to the plain last message.
        if (spanned.length != 0) {
            // A new TextView is built on each call just for its paint; it is never shown.
            val infoTextView = TextView(MainApplication.getContext())
            infoTextView.layoutParams = LinearLayout.LayoutParams(-1, -2, 2.0f)
            infoTextView.maxLines = 1
            infoTextView.text = ""
            infoTextView.ellipsize = TextUtils.TruncateAt.END
            infoTextView.setPadding(0, 0, 0, 0)
            infoTextView.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.app_gray_3))
            infoTextView.textSize = 15.0f
            infoTextView.highlightColor = ContextCompat.getColor(MainApplication.getContext(), R.color.app_main_color)
            infoTextView.measure(0, 0)
            infoTextView.setPadding(0, 0, ViewUtils.dpToPx(18), 0)
            if (conversation != null) {
                val paint = infoTextView.paint
                conversation.setLastMessageSpanable(Emoji.replaceEmoji(spanned, paint.fontMetricsInt, ScreenUtils.dpToPx(18), false))
            }
        } else if (conversation != null) {
            conversation.setLastMessageSpanable(conversation.getLastMessage())
        }
    }

    override fun onNotification(msgNotification: MsgNotification, message: ZangiMessage?) {
        // When the chat is already open and visible, the message is marked seen and no
        // notification is shown.
        if (isJidActive(msgNotification.getJid())) {
            MessageServiceImpl.instance.sendSeens(msgNotification.getJid())
            return
        }
        val muteSetting = ZangiEngine.getInstance().getMuteService().getMuteSetting(msgNotification.getJid())
        msgNotification.setRealMessage(message)
        var openQuickChat = true
        // A muted conversation gets no notification, no quick chat and no preload.
        if (muteSetting == null || muteSetting.isMuted() != true) {
            if (msgNotification.getMessage() == MainApplication.getContext().getString(
                            R.string.send_audio_message)) {
                Engine.getInstance().showMessageNotification(R.drawable.join_icon_notification, msgNotification)
            } else {
                Engine.getInstance().showMessageNotification(R.drawable.join_icon_notification, msgNotification)
            }

            val notificationSettings = WeakReference(NotificationSettings()).get()
            val notificationsEnabled = notificationSettings?.isEnabled("NOTIFICATION" + msgNotification.getJid()) ?: true
            // QuickChatActivity opens only when the quick-chat preference is on and this jid's
            // notifications are enabled.
            if (!PreferenceUtils.getBoolean(AppConstants.quickChatEnableKey, false) || !notificationsEnabled) {
                preloadConversationViews()
                return
            }
            // A ringing or active call also keeps the quick chat closed.
            val telephonyManager = MainApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            if (telephonyManager != null && telephonyManager.callState == TelephonyManager.CALL_STATE_RINGING
                    || telephonyManager != null && telephonyManager.callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                preloadConversationViews()
                return
            }
            val activityManager = MainApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            val runningTasks = activityManager?.getRunningTasks(1)
            // Without running-task info the quick chat is skipped.
            if (runningTasks == null || runningTasks.isEmpty()) {
                preloadConversationViews()
                return
            }
            val baseActivity = runningTasks[0].baseActivity
            val keyguardManager = MainApplication.getContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?

            val configurationService = Engine.getInstance().getConfigurationService()
            var quickChatJid = ""
            val savedJid = configurationService.getString(AppConstants.currentJidFromQuickChatKey, "")
            Logger.i("QUICK_CHAT_ACTIVITY", savedJid)
            val isQuickChatOpened = QuickChatActivity.isQuickChatOpened
            // A jid saved by the quick chat is cleared when the quick chat is no longer open, and
            // kept to filter messages while it is.
            if (!isQuickChatOpened && savedJid.length > 1) {
                Engine.getInstance().getConfigurationService().putString(AppConstants.currentJidFromQuickChatKey, "", true)
            } else {
                quickChatJid = savedJid
            }
            if (message != null) {
                // While the quick chat shows another chat, a message from this one does not
                // replace it.
                if (isQuickChatOpened && quickChatJid.length > 1 && quickChatJid != message.chat) {
                    preloadConversationViews()
                    return
                }
                // With this app in front, the quick chat not open and the device not locked, the
                // notification alone is enough.
                if (baseActivity != null && !isQuickChatOpened
                        && baseActivity.packageName == MainApplication.getContext().packageName
                        && (keyguardManager == null || !keyguardManager.inKeyguardRestrictedInputMode())) {
                    openQuickChat = false
                }
                val callingActivity = CallingFragmentActivity.getInstance()
                if (callingActivity == null || callingActivity.isBusyScreen()) {
                    // Launches no more than once per 50 ms, and only when no calling activity
                    // exists or it reports a busy screen.
                    if (System.currentTimeMillis() - lastNotificationTime > 50 && openQuickChat) {
                        val intent = Intent(MainApplication.getContext(), QuickChatActivity::class.java)

                        // The task is cleared only when the quick chat is not already open, so an
                        // open one is reused through SINGLE_TOP.
                        if (!isQuickChatOpened) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        intent.putExtra("com.upcosystems.upco.QUICK_SMS_VALUE",
                                message.msgId)
                        try {
                            // The message's row id is the request code, so pending intents for
                            // different messages stay separate; if the send is canceled, the
                            // activity is started directly.
                            val pendingIntent = PendingIntent.getActivity(
                                    MainApplication.getContext(), message.id.toInt(), intent,
                                    PendingIntent.FLAG_IMMUTABLE
                            )
                            pendingIntent.send()
                        } catch (e: PendingIntent.CanceledException) {
                            MainApplication.getContext().startActivity(intent)
                        }

                        lastNotificationTime = System.currentTimeMillis()
                    }
                }
            }
            // Every path that gets this far ends by preloading the chat views.
            preloadConversationViews()
        }
    }
}
