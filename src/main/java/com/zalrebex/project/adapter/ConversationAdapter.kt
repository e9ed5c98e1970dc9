/*
 * Holds the chat's messages in list order and binds each one to a row built in code: a text
 * bubble, an optional link preview, a time and status line, and for some kinds a picture or a cell
 * view placed at the top. Rows are looked up either by the numeric id or by msgId. Edits through
 * addItem, updateItem and replaceMessage drop the cached text in smiliesMap, so it is rebuilt on
 * the next bind. Selection is a set of ids that every bind reads, so each change to it is followed
 * by a notify call and a count sent to the delegate. Link previews are fetched outside the bind
 * and come back on the main thread, where their row is redrawn.
 */
package com.zalrebex.project.adapter

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.QuoteSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl
import com.zalrebex.project.items.conversationAdapterItems.BaseItem
import com.zalrebex.project.items.conversationAdapterItems.ContactItem
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemImageView
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.project.items.conversationAdapterItems.VoiceItem
import com.zalrebex.project.utils.ConversationAdapterHelper
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.utils.UrlDetectItem
import com.zalrebex.project.utils.UrlDetectManager
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.FileWorker.FileTransferModelParametrs
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.zalrebex.zangi.core.services.impl.FilePaths
import com.zalrebex.zangi.core.utils.BitmapUtils
import com.google.gson.Gson
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity
import com.zalrebex.zangi.screens.sms.MessageForwardFragment
import com.zalrebex.zangi.utils.BalanceMessageFormatter
import java.util.Date

/**
 * The message list of the chat screen. A tap asks the click handler for the action menu of the
 * message; a long tap starts selecting, and the selection feeds the extended bar (copy, forward,
 * delete, reply, info). Searched text is highlighted; a text with a link shows its page's preview.
 */
class ConversationAdapter(
    context: Context?,
    private val activity: Activity?,
    private val conversationScreen: ConversationScreen?,
    private val preload: Boolean
) : RecyclerView.Adapter<ConversationAdapter.MessageHolder>() {

    /** What the list asks of the chat screen. */
    interface ConversationAdapterDelegate {
        fun startEditingMessage(message: ZangiMessage)
        fun replyToMessage(message: ZangiMessage)
        fun showMessageInfo(zangiMessage: ZangiMessage)
        /**
         * Receives the selection size after each toggle and each single delete; clearSelection
         * sends 0, which ends selection mode.
         */
        fun setSelectedCount(count: Int)
        fun isOwnerOfGroup(): Boolean
        fun stopPlayback()
        /**
         * Called from deleteUnreadInfoMessageIfLastMessageIsDeleted after the unread count has
         * been reset.
         */
        fun hideNewMessageInfo()
    }

    /**
     * Falls back to the activity when no context is given. If both are null, copying does nothing,
     * kindText yields null and the quote color falls back to gray.
     */
    private val context: Context? = context ?: activity

    var delegate: ConversationAdapterDelegate? = null
    /**
     * Gets a tap on a row outside selection mode, together with the action list from actionsFor.
     */
    var messageClickHandler: MessageClickHandler? = null
    /**
     * textOf highlights matches only while this is SearchBy.MESSAGE and searchKey is not empty.
     */
    var searchBy: SearchBy = SearchBy.NONE

    /**
     * Replaced as a whole by setItems and edited in place by the other methods. Each edit is
     * paired with the matching notify call so the RecyclerView stays in step.
     */
    var items: MutableList<ZangiMessage> = ArrayList()
        private set

    /** Measured bubble widths by msgId; dropped when a message changes so it is measured again. */
    val dynamicWidthMap: MutableMap<String?, Int>? = HashMap()

    /** The text shown for each msgId; dropped when a message changes so it is built again. */
    val smiliesMap: MutableMap<String?, CharSequence>? = HashMap()

    /**
     * Row ids of the selected messages. selectedMessages walks the list rather than this set, so
     * copying two messages joins them top to bottom, whatever order they were picked in.
     */
    private val selected = LinkedHashSet<Long>()

    /** Link previews of text messages by msgId, each page fetched once. */
    private val previews = HashMap<String, UrlDetectItem>()
    private var searchKey = ""
    /**
     * The row whose id equals this value gets a yellow tint, unless that row is also selected.
     */
    private var currentSearchedMessageId = -1L
    /**
     * Set through setUnreadMessagesCount and reset to 0 by the two methods that hide the
     * new-message info.
     */
    private var unreadMessagesCount = 0
    /**
     * The lambda given to cellHelper reads this field when it runs, so it sees edits made after
     * the helper was created.
     */
    private var editedMessageId: String? = null

    override fun getItemCount(): Int = items.size

    fun getItem(position: Int): ZangiMessage? = items.getOrNull(position)

    override fun getItemId(position: Int): Long = items[position].id

    /**
     * Selected ids that are no longer in the new list are dropped, so the selection cannot refer
     * to rows that are gone. fromChat with a non-empty list scrolls to the last message.
     */
    fun setItems(messages: List<ZangiMessage>, fromChat: Boolean) {
        items = ArrayList(messages)
        selected.retainAll(items.map { it.id }.toSet())
        notifyDataSetChanged()
        if (fromChat && items.isNotEmpty()) {
            conversationScreen?.recyclerView?.scrollToPosition(items.size - 1)
        }
    }

    /** An older page: goes on top of the list. */
    fun addItems(messages: List<ZangiMessage?>) {
        // Nulls and messages whose id is already listed are skipped. With ids 5 and 6 shown and a
        // page of 3, 4 and 5, only 3 and 4 are inserted, at positions 0 and 1.
        val older = messages.filterNotNull().filter { m -> items.none { it.id == m.id } }
        if (older.isEmpty()) return
        items.addAll(0, older)
        notifyItemRangeInserted(0, older.size)
    }

    /** A new message goes to the end, or replaces the one with the same msgId. */
    fun addItem(message: ZangiMessage?) {
        // A replaced message also loses its cached text so the next bind rebuilds it; an appended
        // message has no entry to drop.
        message ?: return
        val position = getPositionByMsgId(message.msgId)
        if (position != null) {
            items[position] = message
            smiliesMap?.remove(message.msgId)
            notifyItemChanged(position)
            return
        }
        items.add(message)
        notifyItemInserted(items.size - 1)
    }

    fun updateItem(message: ZangiMessage?) {
        message ?: return
        // A message that is not in the list is ignored rather than added.
        val position = getPositionByMsgId(message.msgId) ?: return
        items[position] = message
        smiliesMap?.remove(message.msgId)
        notifyItemChanged(position)
    }

    /** Puts message in the place of the one whose msgId was oldMsgId (a message that got a new id). */
    fun replaceMessage(oldMsgId: String?, message: ZangiMessage) {
        // When the old msgId is not listed, this behaves as addItem, which may still replace a row
        // by the new msgId.
        val position = getPositionByMsgId(oldMsgId)
        if (position == null) {
            addItem(message)
            return
        }
        smiliesMap?.remove(oldMsgId)
        items[position] = message
        notifyItemChanged(position)
    }

    fun updateItemStatus(message: ZangiMessage) {
        val position = getPositionByMsgId(message.msgId) ?: return
        // Only the status is copied onto the listed object, so its cached text and reply stay as
        // they were and only the status mark changes.
        items[position].status = message.status
        notifyItemChanged(position)
    }

    fun deleteMessage(message: ZangiMessage?) {
        message ?: return
        val position = getPositionByMsgId(message.msgId) ?: return
        // The id also leaves the selection, so the size reported as the selection count matches
        // what is left.
        items.removeAt(position)
        selected.remove(message.id)
        notifyItemRemoved(position)
    }

    /**
     * Takes the message off the list. When the user deleted it here (fromServer false) it is also
     * deleted through the messaging service, which stores the deletion and tells the other side.
     */
    fun deleteSelectedMessage(message: ZangiMessage?, fromServer: Boolean) {
        message ?: return
        if (!fromServer) {
            Engine.getInstance().getMessagingService().deleteMessages(listOf(message))
        }
        deleteMessage(message)
        delegate?.setSelectedCount(selected.size)
    }

    fun deleteUnreadInfoMessageIfLastMessageIsDeleted(messageId: Long, count: Int) {
        // The info is hidden only when unread messages are counted, the row with messageId is the
        // last in the list, and count is at most 1.
        if (unreadMessagesCount > 0 && items.lastOrNull()?.id == messageId && count <= 1) {
            unreadMessagesCount = 0
            delegate?.hideNewMessageInfo()
        }
    }

    fun removeUnreadMessageFromForwardMessage() {
        if (unreadMessagesCount != 0) {
            unreadMessagesCount = 0
            // Every row is rebound once the count is reset.
            notifyDataSetChanged()
        }
    }

    fun setUnreadMessagesCount(count: Int) {
        unreadMessagesCount = count
    }

    /**
     * Returns 0 when the id is not listed, the same as for the first row; getPositionByMsgId(Long)
     * returns null instead.
     */
    fun getPositionById(messageId: Long): Int = items.indexOfFirst { it.id == messageId }.coerceAtLeast(0)

    /** Position of the message with this row id, or null when it is not in the list. */
    fun getPositionByMsgId(id: Long): Int? {
        val position = items.indexOfFirst { it.id == id }
        return if (position < 0) null else position
    }

    fun getPositionByMsgId(msgId: String?): Int? {
        // Matches on the msgId string, so a null msgId matches the first message whose msgId is
        // null.
        val position = items.indexOfFirst { it.msgId == msgId }
        return if (position < 0) null else position
    }

    /**
     * Every row is rebound because any of them may gain or lose a highlight.
     */
    fun setSearchKey(key: String, by: SearchBy) {
        searchKey = key
        searchBy = by
        notifyDataSetChanged()
    }

    fun setCurrentSearchedMessageId(messageId: Long) {
        currentSearchedMessageId = messageId
        notifyDataSetChanged()
    }

    /**
     * A null text copies an empty string; without a context nothing is copied.
     */
    fun copyToClipboard(text: String?) {
        val ctx = context ?: return
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text ?: ""))
    }

    fun editSelectedMessage(message: ZangiMessage) {
        // Stays set from here until finishEdit, and cellHelper's lambda returns it for that whole
        // span.
        editedMessageId = message.msgId
        delegate?.startEditingMessage(message)
    }

    fun finishEdit() {
        editedMessageId = null
    }

    fun forwardSelectedMessage(message: ZangiMessage) {
        forward(listOf(message))
    }

    fun showGroupMessageInfo(message: ZangiMessage) {
        delegate?.showMessageInfo(message)
    }

    fun updatePlayItems() {
        // Each voice row is notified separately; other rows are left alone.
        items.forEachIndexed { i, m -> if (m.messageType == MessageType.voice) notifyItemChanged(i) }
    }

    fun updateVideoCompressionItem(msgId: String, state: MessagingService.FileCompressState, progress: Int, parentId: Long) {
        getPositionByMsgId(msgId)?.let { notifyItemChanged(it) }
    }

    /**
     * Results come in list order, and ids of messages no longer listed are left out.
     */
    private fun selectedMessages(): List<ZangiMessage> = items.filter { selected.contains(it.id) }

    /**
     * Rebinds every row so the tints and the selection mode flag are reset, then reports 0.
     */
    private fun clearSelection() {
        selected.clear()
        notifyDataSetChanged()
        delegate?.setSelectedCount(0)
    }

    private fun toggleSelection(message: ZangiMessage) {
        // remove returns false when the id was not selected, so the same call selects an
        // unselected message and unselects a selected one.
        if (!selected.remove(message.id)) selected.add(message.id)
        notifyItemChanged(items.indexOf(message))
        delegate?.setSelectedCount(selected.size)
    }

    fun onMenuCloseButtonClick() = clearSelection()

    fun onMenuCopyButtonClick() {
        // Each message's msg becomes one line, and a null msg gives an empty line.
        copyToClipboard(selectedMessages().joinToString("\n") { it.msg ?: "" })
        clearSelection()
    }

    fun onMenuDeleteButtonClick() {
        // The selection is read before clearSelection empties the set that selectedMessages
        // filters by.
        val messages = selectedMessages()
        clearSelection()
        if (messages.isEmpty()) return
        // The whole batch goes to the service in one call, then each row is removed locally.
        Engine.getInstance().getMessagingService().deleteMessages(messages)
        messages.forEach { deleteMessage(it) }
    }

    fun onMenuForwardButtonClick(messages: List<ZangiMessage>?) {
        // A null list forwards the current selection, which is read before the selection is
        // cleared.
        val toForward = messages ?: selectedMessages()
        clearSelection()
        forward(toForward)
    }

    fun onMenuReplyButtonClick() {
        // singleOrNull yields a message only when exactly one is selected. With two or more, the
        // selection is still cleared and nothing opens.
        val message = selectedMessages().singleOrNull()
        clearSelection()
        message?.let { delegate?.replyToMessage(it) }
    }

    fun onMenuInfoButtonClick() {
        val message = selectedMessages().singleOrNull()
        clearSelection()
        message?.let { delegate?.showMessageInfo(it) }
    }

    private fun forward(messages: List<ZangiMessage>) {
        // The activity is preferred. Starting an activity from a context that is not an Activity
        // needs FLAG_ACTIVITY_NEW_TASK, which is added below.
        val ctx = activity ?: context ?: return
        if (messages.isEmpty()) return
        val intent = Intent(ctx, ForwardMessageActivity::class.java)
        intent.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title)
        // The forward screen takes the messages themselves from its opener (its id list is looked
        // up by chat, not by message).
        MessageForwardFragment.setSharedMessages(ArrayList(messages))
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }

    /** The actions a tap on this message offers, as string ids. */
    private fun actionsFor(message: ZangiMessage): List<Int> {
        // The menu order is reply, then copy and edit for text (edit only for own messages), then
        // forward, delete, share for the kinds listed below, and info only for outgoing messages.
        // An incoming text gets reply, copy, forward, delete and share.
        val actions = ArrayList<Int>()
        actions.add(R.string.reply)
        if (message.messageType == MessageType.text) {
            actions.add(R.string.copy_title_message)
            if (!message.isIncoming) actions.add(R.string.edit)
        }
        actions.add(R.string.forward_title)
        actions.add(R.string.delete)
        if (message.isFileMessage || message.messageType == MessageType.text || message.messageType == MessageType.location
            || message.messageType == MessageType.contact) {
            // The kinds ShareHelper hands to other apps.
            actions.add(R.string.share_media)
        }
        if (!message.isIncoming) actions.add(R.string.msg_status_info)
        return actions
    }

    /**
     * Each row is built in code as message text, then link preview, then the time and status line.
     * A picture or cell is inserted above them on its first bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageHolder {
        val ctx = parent.context
        val row = ConversationItemView(ctx)
        row.orientation = LinearLayout.VERTICAL
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The padding is 8dp at the sides and 4dp at top and bottom; at density 3 that is 24px and
        // 12px.
        val pad = (8 * ctx.resources.displayMetrics.density).toInt()
        row.setPadding(pad, pad / 2, pad, pad / 2)
        val text = TextView(ctx)
        val info = TextView(ctx)
        info.textSize = 11f
        row.addView(text, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val preview = TextView(ctx)
        preview.maxLines = 3
        row.addView(preview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        row.addView(info, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return MessageHolder(row, text, info, preview)
    }

    override fun onBindViewHolder(holder: MessageHolder, position: Int) {
        val message = items[position]
        // Incoming messages sit at the start and outgoing ones at the end; the row and both text
        // views take the same gravity.
        val gravity = if (message.isIncoming) Gravity.START else Gravity.END
        holder.row.gravity = gravity
        (holder.text.layoutParams as LinearLayout.LayoutParams).gravity = gravity
        (holder.info.layoutParams as LinearLayout.LayoutParams).gravity = gravity
        // This is set before bindCell, which hides the bubble when this text is empty.
        holder.text.text = textOf(message)
        holder.text.setBackgroundResource(if (message.isIncoming) R.drawable.conversation_bubble_incoming_shape else R.drawable.conversation_bubble_outgoing_shape)
        bindPreview(holder, message)
        bindCell(holder, message, position, gravity)
        bindPicture(holder, message, gravity)
        // A voice or contact cell shows the time in its bubble; its row's line keeps the status.
        val cellShowsTime = message.messageType == MessageType.voice || message.messageType == MessageType.contact
        // Uses the device's time format. An outgoing seen voice note gets an empty time, so after
        // the trim its line reads just the status mark, "✓✓ seen".
        val time = if (cellShowsTime) "" else DateFormat.getTimeFormat(holder.row.context).format(Date(message.time))
        holder.info.text = if (message.isIncoming) time else "$time ${statusMark(message.status)}".trim()
        // An incoming voice or contact row has empty text here, so its line is hidden.
        holder.info.visibility = if (holder.info.text.isEmpty()) View.GONE else View.VISIBLE
        val isSelected = selected.contains(message.id)
        // Every row is told whether any message is selected, not only whether it is selected
        // itself.
        holder.row.isInSelectedMode = selected.isNotEmpty()
        // The selection tint wins over the search tint.
        holder.row.setBackgroundColor(when {
            isSelected -> Color.argb(60, 0, 120, 215)
            message.id == currentSearchedMessageId -> Color.argb(40, 255, 200, 0)
            else -> Color.TRANSPARENT
        })
        // The listeners are set on every bind and capture this bind's message, so a recycled row
        // acts on the message it now shows.
        holder.row.setOnClickListener {
            // While anything is selected, a tap toggles selection instead of opening the action
            // menu.
            if (selected.isNotEmpty()) {
                toggleSelection(message)
            } else {
                messageClickHandler?.onMessageClick(actionsFor(message), message, null, null)
            }
        }
        holder.row.setOnLongClickListener {
            // Returning true consumes the long tap, so no click follows it.
            toggleSelection(message)
            true
        }
    }

    /**
     * A voice message or contact card row shows its cell (VoiceItem, ContactItem) bound to the
     * message; the cell plays the voice or opens the contact, and hands other taps to the list.
     */
    private fun bindCell(holder: MessageHolder, message: ZangiMessage, position: Int, gravity: Int) {
        // The cell is found by tag because it is added only once. View types keep each recycled
        // row to one kind, so a voice row never reuses a contact cell.
        var cell = holder.row.findViewWithTag<BaseItem>(CELL)
        val kind = message.messageType
        // A row draws no bubble that has nothing in it (a picture).
        holder.text.visibility = if (kind == MessageType.voice || kind == MessageType.contact || holder.text.text.isEmpty()) View.GONE else View.VISIBLE
        // Other kinds hide any cell the row holds and stop here.
        if (kind != MessageType.voice && kind != MessageType.contact) {
            cell?.visibility = View.GONE
            return
        }
        if (cell == null) {
            // The cell is created on the first bind only and put above the other views at index 0.
            cell = if (kind == MessageType.voice) VoiceItem(holder.row.context, false) else ContactItem(holder.row.context, false)
            cell.tag = CELL
            cell.delegate = cellDelegate
            holder.row.addView(cell, 0, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        cell.visibility = View.VISIBLE
        (cell.layoutParams as LinearLayout.LayoutParams).gravity = gravity
        if (cell is VoiceItem) {
            // The fourth argument is true only for the last row in the list.
            cell.updateItem(message, position, cellHelper, position == items.size - 1, holder.row)
        } else if (cell is ContactItem) {
            if (message.contactMessageInfo == null) {
                // The contact info is parsed once from the JSON in msgInfo and kept on the
                // message; a parse that yields null becomes an empty list.
                message.contactMessageInfo = Gson().fromJson(message.msgInfo, Array<ContactMessageInfo>::class.java)?.toList() ?: emptyList()
            }
            cell.updateItem(message, position, cellHelper, position == items.size - 1, holder.row)
        }
    }

    /**
     * The helper receives a lambda rather than a value, so each call it makes reads the current
     * editedMessageId.
     */
    private val cellHelper = ConversationAdapterHelper { editedMessageId }

    /** A tap on a cell does what a tap on its row does; in selection mode its buttons select. */
    private val cellDelegate = object : BaseItem.Delegate {
        // Performing the row's click runs the row's listener, so a tap on the bubble toggles
        // selection or opens the action menu, just as a tap on the row does.
        override fun bubbleClick(position: Int, baseView: ConversationItemView, message: ZangiMessage) {
            baseView.performClick()
        }

        // Finds the message by the row's current adapter position in the RecyclerView, not by the
        // position argument. A row with no RecyclerView parent, or with no adapter position, does
        // nothing.
        override fun itemsOnClickFunctionality(position: Int, baseView: ConversationItemView) {
            (baseView.parent as? RecyclerView)?.getChildAdapterPosition(baseView)?.let { items.getOrNull(it) }?.let { toggleSelection(it) }
        }

        // Does the same as the short tap: both toggle selection.
        override fun itemsOnLongClickFunctionality(position: Int, baseView: ConversationItemView) {
            (baseView.parent as? RecyclerView)?.getChildAdapterPosition(baseView)?.let { items.getOrNull(it) }?.let { toggleSelection(it) }
        }
    }

    /** Rows are kept apart by the kind of message they show. */
    override fun getItemViewType(position: Int): Int = (items[position].messageType ?: MessageType.text).ordinal

    /**
     * A photo, GIF, video, sticker or location row shows its picture: the photo's or GIF's
     * thumbnail, the sticker from the sticker packs on the device, the map image fetched for the place.
     */
    private fun bindPicture(holder: MessageHolder, message: ZangiMessage, gravity: Int) {
        // Uses the same tag lookup as bindCell. The picture is a 160dp square, which is 480px at
        // density 3.
        var picture = holder.row.findViewWithTag<ConversationItemImageView>(PICTURE)
        val kind = message.messageType
        if (kind != MessageType.image && kind != MessageType.video && kind != MessageType.sticker && kind != MessageType.location) {
            picture?.visibility = View.GONE
            return
        }
        if (picture == null) {
            picture = ConversationItemImageView(holder.row.context)
            picture.tag = PICTURE
            val size = (160 * holder.row.resources.displayMetrics.density).toInt()
            holder.row.addView(picture, 0, LinearLayout.LayoutParams(size, size))
        }
        picture.visibility = View.VISIBLE
        picture.imageTag = message.msgId
        (picture.layoutParams as LinearLayout.LayoutParams).gravity = gravity
        picture.setImageBitmap(when (kind) {
            // Any step of the sticker lookup may yield null, and a null at any step passes a null
            // bitmap.
            MessageType.sticker -> ZangiStickerServiceImpl.getInstance().getStickerDataFromInfo(message.msgInfo)
                ?.let { ZangiStickerServiceImpl.getInstance().searchSingleSticker(it.picName, holder.row.context) }
                ?.let { BitmapUtils.getBitmapFromPath(it.path, false) }
            // The map image is read from the media folder as the msgId plus ".png".
            MessageType.location -> BitmapUtils.getBitmapFromPath(FilePaths.getMediaFolder() + message.msgId + ".png", false)
            else -> message.getThumbnail(holder.row.context) ?: BitmapUtils.getBitmapFromPath(message.filePath, true)
        })
    }

    /**
     * A document shows its file name (name and extension as its file info carries them); a deleted
     * message says so; a credit transfer, the text its formatter writes from the transfer's info.
     */
    private fun kindText(message: ZangiMessage): String? {
        // Returns null for kinds it has no text for, and textOf then falls back to the message's
        // msg.
        if (message.messageType == MessageType.delete) return context?.getString(R.string.message_deleted)
        if (message.messageType == MessageType.msg_type_balance) return context?.let { BalanceMessageFormatter.formatBalanceMessage(it, message) }
        if (message.messageType != MessageType.file) return null
        val info = FileTransferModelParametrs.getFileTransferModelParametrs(message.msgInfo)
        val name = info.fileName ?: return null
        // A file named report with type pdf shows "report.pdf"; a null or empty type shows
        // "report".
        return if (info.fileType.isNullOrEmpty()) name else name + "." + info.fileType
    }

    /** Under a text with a link: its page's title, description and image, once fetched. */
    private fun bindPreview(holder: MessageHolder, message: ZangiMessage) {
        val msgId = message.msgId
        // The map holds either a fetched item or an empty placeholder; the preview is shown only
        // once the item has a title.
        val item = previews[msgId]
        val title = item?.title
        holder.preview.visibility = if (title != null) View.VISIBLE else View.GONE
        // When there is a description, it goes on its own line under the title.
        holder.preview.text = if (item?.desctiprion.isNullOrEmpty()) title else title + "\n" + item?.desctiprion
        holder.preview.setCompoundDrawablesWithIntrinsicBounds(item?.image?.let { BitmapDrawable(holder.row.resources, it) }, null, null, null)
        val text = message.msg
        // The placeholder is stored before the fetch starts, so later binds of the same message do
        // not start a second fetch while the first runs.
        if (item == null && msgId != null && message.messageType == MessageType.text && !text.isNullOrEmpty()) {
            previews[msgId] = UrlDetectItem()
            UrlDetectManager.detectAndGetUrl(holder.row.context, text, msgId, false) { found ->
                Handler(Looper.getMainLooper()).post {
                    previews[msgId] = found
                    // A result without a title leaves the row as it is.
                    if (found.title != null) getPositionByMsgId(msgId)?.let { notifyItemChanged(it) }
                }
            }
        }
    }

    private fun textOf(message: ZangiMessage): CharSequence {
        // The cached entry holds the quote and the message text without any highlight. The
        // highlight is laid on a fresh copy at each bind, so it never enters the cache.
        val text = smiliesMap?.get(message.msgId) ?: quoted(message, kindText(message) ?: message.msg ?: "").also { smiliesMap?.put(message.msgId, it) }
        if (searchBy != SearchBy.MESSAGE || TextUtils.isEmpty(searchKey)) return text
        // Only the first match is marked, ignoring case: the key "hi" in "Oh Hi there" starts at 3
        // and spans 3 to 5.
        val start = text.toString().indexOf(searchKey, ignoreCase = true)
        if (start < 0) return text
        val spannable = SpannableString(text)
        spannable.setSpan(BackgroundColorSpan(Color.YELLOW), start, start + searchKey.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    /** A reply shows the text of the message it answers (its stored copy, repId) above its own. */
    private fun quoted(message: ZangiMessage, own: String): CharSequence {
        // The replied-to message is loaded from storage once and kept on the message for later
        // binds.
        if (message.replyMessage == null && !message.repId.isNullOrEmpty()) {
            message.replyMessage = Engine.getInstance().messageStorage.getMessageByMsgId(message.repId, false)
        }
        val quote = message.replyMessage?.let { kindText(it) ?: it.msg }
        if (quote.isNullOrEmpty()) return own
        val text = SpannableStringBuilder(quote).append("\n").append(own)
        val color = context?.let { ContextCompat.getColor(it, R.color.app_main_color) } ?: Color.GRAY
        // The quote bar covers the quote and the newline after it, while the color covers only the
        // quote. Quote "Hello" over own text "Yes" gives "Hello\nYes", with the bar over 0 to 6
        // and the color over 0 to 5.
        text.setSpan(QuoteSpan(color), 0, quote.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(ForegroundColorSpan(color), 0, quote.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }

    private fun statusMark(status: MessageStatus?): String = when (status) {
        // Pending, waiting for the server, and an unknown status all show an ellipsis.
        MessageStatus.pending, MessageStatus.preAckServer, null -> "…"
        MessageStatus.serverRecived -> "✓"
        MessageStatus.delivery -> "✓✓"
        MessageStatus.seen -> "✓✓ seen"
    }

    private companion object {
        /**
         * These are the tags by which bindCell and bindPicture find the views they added to a row.
         */
        const val CELL = "cell"
        const val PICTURE = "picture"
    }

    /**
     * Keeps the row's three text views so that binding needs no view lookups.
     */
    class MessageHolder(val row: ConversationItemView, val text: TextView, val info: TextView, val preview: TextView) : RecyclerView.ViewHolder(row)
}
