/*
 * Watches the bottom sheet's message input and keeps the sheet's state in step with each edit.
 * afterTextChanged does most of the work: it replaces emoji, restarts the gif search timer, picks
 * the smile button mode, shows or hides the send controls, starts link detection and updates group
 * member tagging. The watcher owns no state. It reads and writes fields on the sheet, such as
 * lastText, pastedText, draftText and isTouchEmoji.
 */
package com.zalrebex.project.bottomPanel

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.asyncThreadNormal
import com.zalrebex.project.emojies.Emoji
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.UrlDetectManager

internal class MessageInputTextWatcher(private val sheet: BottomSheet) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        // An edit counts as a delete when the text got shorter. For example, "abc" becoming "ab"
        // gives 3 > 2.
        var isDelete = false
        if (s != null && sheet.lastText.length > s.length) {
            isDelete = true
        }

        // Work runs only when the text really changed, so setting the same content again skips
        // emoji replacement.
        if (sheet.lastText.toString() != s?.toString()) {
            sheet.lastText = s.toString()
            // isTouchEmoji skips replacement for one change and is then cleared. Deletes also skip
            // replacement, so removing characters does not re-run it.
            if (!sheet.isTouchEmoji) {
                if (!isDelete) {
                    Emoji.replaceEmoji(s, sheet.messageInputFontMetrics, ProjectUtils.dpToPx(25), false)
                }
            } else {
                sheet.isTouchEmoji = false
            }
        }
        sheet.pastedText = s.toString()

        sheet.sendButton?.let {
            it.alpha = 1.0f
        }
        if (sheet.fireAfterChange) {
            sheet.messageInputAfterTextChanged(s)
        }

        // In gif search mode, each keystroke cancels and restarts the 500 ms timer, so the search
        // runs only after typing pauses.
        if (sheet.chatSmilesView?.getBottomBar()?.getBottomBarState() == BottomBar.BottomBarState.GIF && sheet.messageInput?.hint == sheet.messageInputHintForGif) {
            sheet.messageInputTextForGifs = s.toString()
            sheet.mTimer?.cancel()
            sheet.mTimer?.start()
            // In gif search, typed text turns the smile button into a clear action. With empty
            // text it shows smile or keyboard depending on whether the keyboard is open.
            if (!TextUtils.isEmpty(sheet.pastedText)) {
                sheet.smileButton.tag = SmileTag.CLEAR
            } else {
                if (sheet.keyboardIsOpen) {
                    sheet.smileButton.tag = SmileTag.SMILE
                } else {
                    sheet.smileButton.tag = SmileTag.KEYBOARD
                }
            }
        } else {
            val currentView = sheet.chatSmilesView
            // The keyboard mode applies only when the keyboard is closed and the smile panel's
            // visibility equals the sheet's.
            if (!sheet.keyboardIsOpen && currentView != null && currentView.visibility == sheet.visibility) {
                sheet.smileButton.tag = SmileTag.KEYBOARD
            } else {
                sheet.smileButton.tag = SmileTag.SMILE
            }
        }

        // With empty input outside gif mode, SMS mode and edit mode, the send button is hidden and
        // fantasticGroup is shown.
        if (TextUtils.isEmpty(sheet.pastedText) && sheet.chatSmilesView?.getBottomBar()?.getBottomBarState() != BottomBar.BottomBarState.GIF && !sheet.isOutgoingSMS && !sheet.isEditMode()) {
            sheet.changeSendButtonVisability(false)
            sheet.fantasticGroup?.visibility = View.VISIBLE
        }

        if (!TextUtils.isEmpty(sheet.pastedText)) {
            // URL detection runs off the main thread. Any Exception is only logged. The preview
            // is shown on the main thread.
            val typed = s.toString()
            asyncThreadNormal {
                try {
                    UrlDetectManager.detectAndGetUrl(sheet.context, typed, null, true) { item -> sheet.post { sheet.showLinkPreview(item, typed) } }
                } catch (exp: Exception) {
                    Log.e(TAG, "crash")
                }
            }
        } else {
            sheet.showLinkPreview(null, null)
        }

        // Member tagging updates only in group chats, and only when the delegate reports the chat
        // is not in search mode. A null delegate skips it.
        if (sheet.conversation?.isGroup ?: false) {
            val mForwardMessage = sheet.delegate?.get()?.isConversationInSearchMode()
            if (mForwardMessage == false) {
                GroupMemberTagChooseViewController.map[sheet.conversation]?.textChanged()
            }
        }

        sheet.requestLayout()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        sheet.messageInputBeforeTextChanged(s, count, after)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A change with zero start, removed and added counts carries no edit and is ignored.
        if (start == 0 && before == 0 && count == 0) {
            return
        }
        sheet.messageInput?.maxLines = 5
        // In gif mode the input holds a search query, so draftText keeps the last message text.
        if (sheet.chatSmilesView?.getBottomBar()?.getBottomBarState() != BottomBar.BottomBarState.GIF) {
            sheet.draftText = s.toString()
        }
        sheet.messageInputOnTextChanged(s)
    }
}
