package com.zalrebex.project.screens.sms

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityManager
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.TypingObject
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.keypadUtils.ZKeyboardHeightProvider
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationPresenter
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.EmptyActivity
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import com.zalrebex.project.utils.UrlDetectManager
import com.zalrebex.project.utils.ui.ZSimpleCallBack
import java.lang.ref.WeakReference

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView, ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate, VoiceRecordFragment.VoiceRecordListener, ChatStateListener, MessageClickHandler, ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver {
    var bottomSheet: BottomSheet? = null
    var conversation: Conversation? = null
    private var conversationAdapter: ConversationAdapter? = null
    var conversationScreen: ConversationScreen? = null
    private var isMoveClosetConversation = false
    private var isOutgoinSMS = false
    private var keyBoardHeightFromShared = 0
    private var keyboardHeightProvider: ZKeyboardHeightProvider? = null
    private var mContext: Context? = null
    private var mIsLoading = false
    private var mLastUpdate = 0L
    private var msgList: List<ZangiMessage>? = null
    private var notScrollBack = false
    private var presenter: IConversationPresenter? = null
    private var withoutAnimator = false
    private var searchBy: SearchBy? = null
    private var isSearchItemLoaded = false
    private var mSearchedMsgId: Long? = null

    override fun messageDeleted(msgId: String) {
        val task = RecalculateMessageWidthTask(this)
        task.executeOnExecutor(MainApplication.mainExecutor, presenter?.getMessageById(msgId))
    }

    override fun messageEdited(message: ZangiMessage) {
        Handler(Looper.getMainLooper()).post {
            conversationAdapter?.dynamicWidthMap?.remove(message.msgId)
            conversationAdapter?.smiliesMap?.remove(message.msgId)
            conversationAdapter?.updateItem(message)
            conversationAdapter?.notifyDataSetChanged()
        }
    }

    override fun messageRecived(message: ZangiMessage) {
        MainApplication.mainHandler.post {
            // A posted block can run after the fragment has been detached, so it stops here
            // instead of touching views.
            if (!isAdded) {
                return@post
            }
            // A null sender becomes an empty string and is used both as the sender and as its jid.
            val from = message.from ?: ""
            val jid = message.from ?: ""
            // A received message clears the sender's typing indicator for this conversation.
            setTypingState(-1, TypingObject(from, jid, conversation?.conversationJid, conversation?.isGroup == true))
            // Only messages for the open chat go into the list. Others are announced to an active
            // video call's chat overlay.
            if (message.chat == conversation?.conversationJid && conversation != null) {
                conversationAdapter?.addItem(message)
            } else if (CallingFragmentActivity.chatScreenButtonsState && activity != null) {
                activity?.sendBroadcast(Intent(Constants.SHOW_CHAT_IN_VIDEO_CALL)
                        .putExtra("com.upcosystems.upco.c_jid", message.chat)
                        .putExtra("show", false))
                Log.i("SHOW_CHAT_IN_VIDEO_CALL  ", "CHATfalse")
            }
        }
    }

    override fun messageSent(message: ZangiMessage) {
        Handler(Looper.getMainLooper()).post {
            if (activity != null) {
                // The reply target is held in the view, the bottom sheet and ConversationManager.
                // All three are cleared so the next message is not sent as a reply.
                if (bottomSheet?.mReplyView != null) {
                    bottomSheet?.deleteReplyView()
                    bottomSheet?.mReplyMessage = null
                    ConversationManager.mReplyMessage = null
                }
                hideNotStoredInfo()
                conversationAdapter?.addItem(message)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        if (requestCode == BaseScreen.REQUEST_CODE_BROWS_FILE && resultCode == Activity.RESULT_OK) {
            // A single pick arrives in data. A multi-select arrives in clipData, and each item is
            // sent as its own document. If clipData is empty, nothing is sent.
            if (resultData?.data != null) {
                resultData.data?.let { sendUriAsDocument(it) }
            } else {
                resultData?.clipData?.let { clipData ->
                    for (index in 0 until clipData.itemCount) {
                        val uri = clipData.getItemAt(index).uri
                        sendUriAsDocument(uri)
                    }
                }
            }
        }
    }

    fun onBack() {
        UrlDetectManager.ressetUrlDetectManager()
        activity?.let { activity ->
            if (imageBrowserIsOpen(activity)) {
                return
            }
            if (conversation != null && conversation!!.isPersonal) {
                // Switches to the chat tab when the home screen is not at position 0. When there
                // is no HomeActivity instance, the safe call makes this a no-op.
                if (HomeActivity.getInstance() != null && HomeActivity.getInstance().itemPosition != 0 || HomeActivity.getInstance() == null) {
                    HomeActivity.getInstance()?.scrollToChatScreen()
                }
            }
            if (BaseScreen.getRecordServiceState() === MediaRecordAndPlay.MediaState.RECORDING) {
                deleteRecord()
            }
            // An open smiley panel is closed first and the screen stays, unless a move to the
            // closest conversation is pending.
            if (!isMoveClosetConversation && bottomSheet?.chatSmilesView != null && bottomSheet?.chatSmilesView?.visibility == View.VISIBLE) {
                bottomSheet?.backToFirstState()
                return
            }
            hideKeyPad(bottomSheet?.messageInput)
            // Leaves the screen only if closing search and resetting the bottom sheet did nothing,
            // or the move flag forces it. The screen reference is dropped before onBackPressed.
            if (!closeSerchViewAndBottomSheetBackToFirstState() || isMoveClosetConversation) {
                bottomSheet?.deleteAll()
                hideContactList()
                ConversationManager.conversationScreenRef = null
                activity.onBackPressed()
            }
        }
    }

    override fun onClearButtonClik() {
        searchBy = SearchBy.MESSAGE
        Log.info("CHAT_SEARCH ", "onClearButtonClik ")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.DEVICE_WAS_ROTATED, null)
        val rotation = activity?.windowManager?.defaultDisplay?.rotation
        // Rotations 0 and 180 show the top line, while 90 and 270 hide it. A null rotation, when
        // there is no activity, counts as portrait.
        if (rotation != Surface.ROTATION_270 && rotation != Surface.ROTATION_90) {
            hideTvNumberOrEmailTopLine(View.VISIBLE)
        } else {
            hideTvNumberOrEmailTopLine(View.GONE)
        }
        bottomSheet?.changeConfiguration()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = ConversationPresenter()
        presenter.view = WeakReference<IConversationView>(this)
        this.presenter = presenter
        // The presenter holds this view only weakly, so it does not keep a destroyed fragment
        // alive.
        engine.messagingService.presenter = presenter

        // When the conversation is missing or new, it is looked up again by the id saved in the
        // bundle.
        if (conversation == null || conversation!!.isNew) {
            val conversationId = savedInstanceState?.getSerializable("conversationId") as? String
            val conversation = Engine.getInstance().getStorageService().getConversationItemByChat(conversationId)
            if (conversation != null) {
                if (activity != null) {
                    ConversationManager.conversationActivity = WeakReference(activity)
                }
                changeConversation(conversation)
            }
        }
        // Messages are preloaded only for an existing conversation.
        if (conversation != null && !conversation!!.isNew) {
            msgList = getMessages()
        }
        if (mSearchedMsgId != null) {
            isSearchItemLoaded = false
        }
        if (activity is EmptyActivity) {
            notScrollBack = true
        }
        val manager = ConversationManager
        // Assumes the fragment is attached; activity!! throws otherwise.
        manager.activity = WeakReference(activity!!)

        // Both flags default to false when there are no arguments.
        withoutAnimator = arguments?.getBoolean("com.upcosystems.upco.conv_without_animator", false) ?: false
        isOutgoinSMS = arguments?.getBoolean("com.upcosystems.upco.is_outgoing_sms") == true
                || conversation?.isOutgoingSMS == true

        // Forces the keyboard height to be measured again. The stored height, 0 if none was ever
        // saved, serves until then.
        Constants.KEYBOARD_HEIGHT_HAS_CHECKED = false
        keyBoardHeightFromShared = BaseScreen.getConfigurationService().getInt(Constants.KEYBOARD_HEIGHT, 0)
    }

    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        val activity = activity
        // Slides in over 250 ms with translationX going from the drawer width to 0, e.g. from 1080
        // px to 0. A hardware layer is used only while the animation runs.
        if (enter && !withoutAnimator) {
            val animator = ValueAnimator.ofFloat(1f, 0f)
            if (conversationScreen != null) {
                conversationScreen?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }
            animator.interpolator = FastOutSlowInInterpolator()
            val duration = 250

            // If drawer_layout is not found, the width is 0 and no slide is visible.
            val width = activity?.findViewById<View>(R.id.drawer_layout)?.width ?: 0
            // Slides the screen in from the side over the drawer width
            animator.addUpdateListener { animation ->
                conversationScreen?.translationX = width * (animation.animatedValue as Float)
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(p0: Animator?) {
                    conversationScreen?.setLayerType(View.LAYER_TYPE_NONE, null)
                }

                override fun onAnimationCancel(p0: Animator?) {
                }

                override fun onAnimationRepeat(p0: Animator?) {
                }

                override fun onAnimationStart(p0: Animator?) {
                }
            })
            animator.duration = duration.toLong()
            return animator
        } else {
            return null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Resize mode makes the layout shrink when the soft keyboard opens.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        mContext = context ?: MainApplication.mainContext
        ConversationManager.conversationScreenRef = WeakReference<ConversationView>(this)
        // This conversation gets no input panel
        if (conversation?.conversationJid.equals("12025550143")) {
            bottomSheet?.visibility = View.GONE
        } else {
            createBottomSheet()
        }
        createConversationScreen()
        createConversationAdapter()

        val manager = ConversationManager
        // notShowAppBar is a one-shot flag: it skips the app bar once and is then reset.
        if (!manager.notShowAppBar) {
            createAppBarLayout()
        } else {
            manager.notShowAppBar = false
        }

        initBroadcastReceiveres()
        conversationScreen?.checkUserBackground(conversation, false)
        // A new conversation shows the contact picker and hides the input panel until a recipient
        // is chosen.
        if (conversation?.isNew == true) {
            showContactList()
            bottomSheet?.visibility = View.GONE
        } else {
            hideContactList()
        }
        setMessagesToAdapter()
        initListeners()
        conversationScreen?.recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // On an upward scroll (dy < 0), older messages load once the first visible item is
                // within 30 of the top, e.g. at position 25. mIsLoading prevents overlapping
                // loads.
                if (!mIsLoading && dy < 0) {
                    val linearLayoutManager = conversationScreen?.linearLayoutManager
                    val firstVisibleItem = linearLayoutManager?.findFirstVisibleItemPosition() ?: 0
                    if (firstVisibleItem <= 30) {
                        loadMessages()
                    }
                }
            }
        })
        // Only a left swipe triggers the swipe action.
        val walkToDeleteCallback = ZSimpleCallBack(context!!, conversationAdapter, this, 0, ItemTouchHelper.LEFT)
        val itemTouchHelper = ItemTouchHelper(walkToDeleteCallback)
        itemTouchHelper.attachToRecyclerView(conversationScreen?.recyclerView)
        conversationScreen?.recyclerView?.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                return onTouchSwipeRefreshConversationListFragment(view, event)
            }
        })
        // elapsedRealtime is monotonic, so wall-clock changes do not affect this timestamp.
        mLastUpdate = SystemClock.elapsedRealtime()
        updateTitleContactNameAndAvatar()
        LastActivityManager.addModel(this)
        keyboardHeightProvider = ZKeyboardHeightProvider(activity, conversationScreen)
        // The keyboard height provider starts from a posted block, which runs after this view has
        // been returned.
        conversationScreen?.post {
            keyboardHeightProvider?.start()
        }
        return conversationScreen
    }

}
