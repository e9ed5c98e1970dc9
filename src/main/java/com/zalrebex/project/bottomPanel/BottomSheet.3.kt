package com.zalrebex.project.bottomPanel

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.Layout
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiTimer
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SimpleTextView
import com.zalrebex.project.utils.UIUtils
import java.lang.ref.WeakReference
import java.util.TimerTask
import kotlin.math.min

/**
 * Layout for the chat input area. A null context throws at construction, and the delegate is held
 * weakly, so every delegate call is skipped once it has been collected.
 */
class BottomSheet @SuppressLint("ClickableViewAccessibility") constructor(context: Context?) : FrameLayout(context!!), ChatGalleryView.ChatGalleryCallback, ReplyView.ReplyViewDelegate, BottomSearchView.BottomSearchViewDelegate, SmileButtonDelegate, ChatSmilesView.ChatSmilesViewDelegate, PasteEditText.PasteEditTextDelegate {

    private var lastTyping: Long = 0
    private var typingChecker: ZangiTimer? = null
    private var messageInputWidth = 0
    private var inputWidth: Int = 0
    private var deviceWidth: Int = 0
    private var isGifLayoutEdited: Boolean = false
    private var keyboardIsOpen: Boolean = false
    private var mKeyBoardHeight: Int = 0
    private var isLeftHanded: Boolean = false
    private var newDeviceHeight: Int = 0
    private var openMenuContainerDrawable: Drawable? = null
    private var menuContainerDrawableLeft: Int = 0
    private var menuContainerDrawableRight: Int = 0
    private val menuContainerDrawableLeftRightPadding: Int
    private val emotionsButtonPadding: Int
    private var centerContainerDrawableLeft: Int = 0
    private var centerContainerLeft: Int = 0
    private var centerContainerDrawableTop: Int = 0
    private val containerContainerTopBottomPadding: Int
    private var centerContainerDrawableRight: Int = 0
    private var centerContainerRight: Int = 0
    private var newDeviceWidth: Int = 0
    private val emotionsButtonSize: Int
    private var isRtl: Boolean = false

    private var dialog: Dialog? = null
    private var thisHeight: Int = 0
    private var bottomSheetMinHeight: Int = 0
    private var editMessageContainer: EditView? = null

    private var delegate: WeakReference<BottomSheetDelegate>? = null
    private var chatSmilesView: ChatSmilesView? = null
    private var chatGalleryView: ChatGalleryView? = null
    lateinit var smileButton: SmileButton
    private var scaleAnimation: ObjectAnimator? = null
    private var sendVoiceLayout: RelativeLayout? = null
    private var _voiceTimeText: SimpleTextView? = null
    private var messageInput: PasteEditText? = null
    private var sendButton: ImageView? = null
    private var sizes = intArrayOf()
    private val TYPING_PROGRESS_WAITING: Long

    private fun createVoiceTimeText() {
        _voiceTimeText = SimpleTextView(getContext())
        _voiceTimeText!!.id = R.id.visualizer_audio_time
        _voiceTimeText!!.setTextColor(ContextCompat.getColor(getContext(), R.color.color_black))
        _voiceTimeText!!.setTextSize(15)
        _voiceTimeText!!.text = "22:22"
        _voiceTimeText!!.setAlign(Layout.Alignment.ALIGN_CENTER)
        addView(_voiceTimeText)
    }

    private fun emotionsButtonClick() {
        // This runs only when checkNumberIsBlocked returns true.
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) changeMessageInputUi(true)
            keyboardIsOpen = false
            smileButton.tag = SmileTag.KEYBOARD
            invalidate()
            delegate?.get()?.hideKeyPadFromBottomSheet(messageInput)
            // With the smiles panel replacing the keyboard, the window pans instead of resizing.
            ConversationManager.activity?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            if (chatSmilesView == null) {
                // chatSmilesView is null inside this branch, so the initial bar state is always
                // SMILE.
                chatSmilesView = ChatSmilesView(context, mKeyBoardHeight, deviceWidth, chatSmilesView?.bottomBar?.bottomBarState ?: BottomBar.BottomBarState.SMILE, this)
                addView(chatSmilesView)
            }
            chatSmilesView?.visibility = View.VISIBLE
            requestLayout()
        }
    }

    private fun getScreenAndViewDiffHeight() {
        sizes = ProjectUtils.getRealSize(MainApplication.mainContext)
        val info = ConversationManager.activity?.get()?.windowManager?.defaultDisplay
        val rotation = info?.rotation
        // In landscape the width is the larger real dimension, in portrait the smaller. On a
        // 1080x2340 screen that is 2340 or 1080, while the height stays sizes[1] in both.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            isLandScapeMode = true
            newDeviceWidth = sizes[0].coerceAtLeast(sizes[1])
            newDeviceHeight = sizes[1]
            centerContainerRight = if (isRtl || isLeftHanded) {
                context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin_land_scape_isrtl)
            } else {
                context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin_land_scape)
            }
        } else {
            isLandScapeMode = false
            centerContainerRight = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
            newDeviceWidth = sizes[0].coerceAtMost(sizes[1])
            newDeviceHeight = sizes[1]
        }
    }

    private fun initEditView(context: Context?, editMessage: String?) {
        // EditView is created and added once, then only shown again and refilled.
        if (editMessageContainer == null) {
            editMessageContainer = EditView(context!!)
            setItemsParams()
            addView(editMessageContainer)
        }
        editMessageContainer!!.setVisibility(View.VISIBLE)
        editMessageContainer!!.setEditText(editMessage)
        val editCancel = editMessageContainer!!.editCancel
        // Cancel clears the edited message through setEditedMessage(null).
        editCancel?.setOnClickListener { setEditedMessage(null) }
    }

    private fun onVisibilityChange(visibility: Int) {
        val showSendButton = visibility == VISIBLE
        // Any running scale is cancelled and the scale is reset to full. A half-finished hide
        // therefore cannot leave the send button shrunk.
        scaleAnimation?.cancel()
        if (showSendButton) {
            sendButton?.scaleX = 1f
            sendButton?.scaleY = 1f
            sendButton?.invalidate()
        }
        // If the target view is already visible, the swap happens at once without animating.
        if (showSendButton && sendButton != null && sendButton!!.visibility == View.VISIBLE) {
            changeSendButtonVisability(true)
            sendButton?.bringToFront()
            sendVoiceLayout?.visibility = View.GONE
            return
        } else if (!showSendButton && sendVoiceLayout != null && sendVoiceLayout!!.visibility == View.VISIBLE) {
            changeSendButtonVisability(false)
            sendVoiceLayout?.visibility = View.VISIBLE
            return
        }
        val fantasticGroup = getFantasticGroup()
        fantasticGroup?.visibility =View.VISIBLE
        // Showing scales the send button from 0 to 1 and hiding from 1 to 0, over 150 ms.
        val show = if (showSendButton) 0f else 1f
        val hide = if (showSendButton) 1f else 0f
        scaleAnimation?.cancel()
        scaleAnimation = UIUtils.scaleAnimation(sendButton, show, hide, 150)
        if (scaleAnimation != null) {
            scaleAnimation!!.addListener(object : Animator.AnimatorListener {
                // On show, the swap happens at the start so the button grows into view. On hide,
                // it happens at the end so the shrink stays visible before the voice layout
                // returns. A cancelled animation swaps nothing.
                override fun onAnimationStart(animation: Animator) {
                    if (showSendButton) {
                        changeSendButtonVisability(true)
                        sendButton?.bringToFront()
                        sendVoiceLayout?.visibility = View.GONE
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (!showSendButton) {
                        changeSendButtonVisability(false)
                        sendVoiceLayout?.visibility = View.VISIBLE
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        }
        scaleAnimation?.start()
    }

    private fun openKeyboardButtonClick(closeSmileView: Boolean) {
        if (!closeSmileView) {
            if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) changeMessageInputUi(false)
        }
        smileButton.tag = SmileTag.SMILE
        invalidate()
        requestLayout()
        // The window keeps panning only while the smiles panel is shown and the sheet is above its
        // minimum height. Otherwise it resizes for the keyboard.
        if (chatSmilesView != null && chatSmilesView!!.visibility == View.VISIBLE && thisHeight > bottomSheetMinHeight) {
            ConversationManager.activity?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            ConversationManager.activity?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        delegate?.get()?.showKeyPadFromBottomSheet(messageInput)
        keyboardIsOpen = true
    }

    private fun openMenuClickFunctionality() {
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            // The dialog and gallery are built once and reused, and any showing dialog is
            // dismissed before it is shown again.
            dialog?.dismiss()
            if (dialog == null) {
                if (ConversationManager.activity != null) {
                    if (chatGalleryView == null) {
                        // The gallery is created only while an activity reference exists.
                        val h = 250.getDp()
                        chatGalleryView = ChatGalleryView(context, h)
                        chatGalleryView!!.setChatGalleryListener(this)
                    }
                }
                dialog = Dialog(context, R.style.AppBottomSheetDialogTheme)
                // The dialog width is the smaller real dimension in either orientation, for
                // example 1080 on a 1080x2340 screen.
                val h = min(sizes[0], sizes[1])
                dialog?.setContentView(chatGalleryView!!, ViewGroup.LayoutParams(h, 250.getDp()))
                val window = dialog!!.window
                val wparams = window!!.attributes
                // Assignment replaces every existing window flag with just these two. The dialog
                // dims what is behind it to 40% and does not take the soft keyboard.
                wparams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND
                wparams.gravity = Gravity.BOTTOM
                wparams.dimAmount = 0.4f
                window.attributes = wparams
                openMenuContainerDrawable = DrawableManager.bottomSheetOpenMenuContainerDrawable
            } else {
                if (!dialog!!.isShowing) {
                    chatGalleryView?.clearSelectedItems(true)
                }
            }
            chatGalleryView?.setAnimation(false)
            chatGalleryView?.clearSelectedItems(true)
            dialog?.show()
            messageInput?.requestFocus()
        }
    }

    private fun reCreateView() {
        centerContainerDrawableRight = deviceWidth - centerContainerRight
        // The width reduces to centerContainerDrawableRight - 35dp - emotionsButtonPadding -
        // centerContainerDrawableLeft - padding. For example, 930 - 105 - 40 - 60 - 30 = 695 px at
        // density 3. In left-to-right layouts the left edge used here is the value from before
        // this call, because it is assigned further down.
        val ll = deviceWidth - emotionsButtonPadding - (centerContainerDrawableLeft + (context?.resources?.getDimension(R.dimen.padding)?.toInt() ?: 0))
        val rr = deviceWidth - (centerContainerDrawableRight - ProjectUtils.dpToPx(35))
        inputWidth = ll - rr
        messageInputWidth = inputWidth
        if (isRtl || isLeftHanded) {
            centerContainerDrawableTop = containerContainerTopBottomPadding
            // Mirrored layout: the right edge comes from centerContainerLeft, and the menu button
            // sits against the right edge.
            centerContainerDrawableRight = deviceWidth - centerContainerLeft
            menuContainerDrawableRight = deviceWidth - menuContainerDrawableLeftRightPadding
            menuContainerDrawableLeft = menuContainerDrawableRight - emotionsButtonSize
        } else {
            centerContainerDrawableLeft = centerContainerLeft
            centerContainerDrawableTop = containerContainerTopBottomPadding
            menuContainerDrawableLeft = menuContainerDrawableLeftRightPadding
            menuContainerDrawableRight = menuContainerDrawableLeft + emotionsButtonSize
        }
        // GIF input layout: edited GIF layout with the keyboard open, or GIF tab shown with the keyboard closed
        if (keyboardIsOpen && isGifLayoutEdited || !keyboardIsOpen && chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
            changeMessageInputUi(true)
        } else if (keyboardIsOpen) {
            changeMessageInputUi(false)
        } else {
            changeMessageInputUi(false)
        }
    }

    private fun sendTyping() {
        // No typing state is sent while the GIF tab is active.
        if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) return

        // Each call restarts the timer. didTextChangePause runs only after TYPING_PROGRESS_WAITING
        // passes with no further call.
        invalidateTypingChecker()
        typingChecker = ZangiTimer("Typing Checker timer")
        typingChecker!!.schedule(object : TimerTask() {
            override fun run() {
                invalidateTypingChecker()
                didTextChangePause()
            }
        }, TYPING_PROGRESS_WAITING)
        // The typing signal is sent only when the SHOW_TYPING setting is on, which is true when it
        // is unset.
        if (BaseScreen.storageService.getBooleanSetting("SHOW_TYPING", true)) {
            delegate?.get()?.didTyping(true)
        }
        // elapsedRealtime is monotonic, so changes to the wall clock do not affect this timestamp.
        lastTyping = SystemClock.elapsedRealtime()
    }

    private var isLandScapeMode = false

    private fun setItemsParams() {
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.STICKER_ITEM_PARAMS_CHANGED, null)
    }

    private var conversation: Conversation? = null
}
