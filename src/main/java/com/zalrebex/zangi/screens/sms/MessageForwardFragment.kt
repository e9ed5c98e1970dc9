/*
 * Lets the user pick targets for messages and then sends to them (FORWARD), or pick one recipient
 * for a balance transfer (TRANSFER). setMode has to be called before the view is created, because
 * onCreateView chooses the adapter by mode and loadDataSource builds different sections per mode
 * into the shared dataSource list. In forward mode the send button runs forwardToSelected, which
 * sends to each selected chat or contact number and then finishWithResult closes the screen. In
 * transfer mode onItemSelected opens a TransferResultFragment through the listener, and
 * confirmTransfer then calls transferBalanceTo, whose background task opens the chat with a
 * balance message. Background Runnables do the network checks and hand their results back to the
 * main thread.
 */
package com.zalrebex.zangi.screens.sms

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.zangi.Dimens
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.actions.CallActions
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.adapter.ForwardContactsAdapter
import com.zalrebex.zangi.adapter.ForwardSelectedAdapter
import com.zalrebex.zangi.adapter.TransferContactsAdapter
import com.zalrebex.zangi.addcontact.AddContact
import com.zalrebex.zangi.core.enums.ContactFilterType
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ContactService
import com.zalrebex.zangi.core.services.impl.ConfigurationService as PreferenceService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.EventBus
import com.zalrebex.zangi.core.utils.EventBus.EventType
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.contacts.ContactFactory
import com.zalrebex.zangi.items.AddContactInfo
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.zangi.mediabrowser.MediaBrowserFragment
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.BaseScreenFragment.ScreenType
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.settings.transfer.TransferResultFragment
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ForwardItemInfo
import com.zalrebex.zangi.utils.ForwardItemInfo.ContentType.*
import com.zalrebex.zangi.utils.MessageTextFormatter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.upcosystems.upco.R

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedList
import java.util.Locale

class MessageForwardFragment : BaseScreenFragment(), ForwardContactsAdapter.Listener, ForwardSelectedAdapter.Listener, TransferContactsAdapter.Listener {
    /**
     * Used both as the log tag and as the screen name set in init.
     */
    private val TAG: String? = MessageForwardFragment::class.java.canonicalName
    /**
     * Set by canStartChat when the blocked-number dialog is shown. While it is true,
     * forwardToSelected leaves the screen open. onResume clears it.
     */
    private var pendingNavigation: Boolean = false
    /**
     * Send button. Clicking it runs forwardToSelected. It is shown only while at least one target
     * is selected.
     */
    private lateinit var delet: FloatingActionButton
    /**
     * Full, unfiltered row list. loadDataSource clears it and refills the same instance, and
     * filterList searches it and restores it when the query is empty.
     */
    private val dataSource = ArrayList<ForwardItemInfo>()
    /**
     * Not assigned in this class. It is passed to TransferResultFragment.newInstance and as the
     * second argument of transferBalance.
     */
    var senderNumber: String = ""
    /**
     * Copied into the balance message and passed to every TransferResultFragment created here.
     */
    var msgInfo: String = ""
    /**
     * Number of the row chosen in transfer mode, always the number and never the email.
     * BalanceCheckTask checks this field rather than its own constructor values, and
     * confirmTransfer transfers to it when the row has a contact.
     */
    var selectedNumber: String = ""
    /**
     * Single message instance reused for every transfer. startConversationFromContact overwrites
     * its type, info and text each time before forwarding it.
     */
    private val balanceMessage = ZangiMessage()

    /**
     * Result screen for the current transfer. Its progress bar is shown while BalanceTransferTask
     * runs and hidden when it ends.
     */
    var transferFragment: TransferResultFragment? = null
    /**
     * Stays null until setMode is called. With null, loadDataSource adds only the favorites and
     * contacts sections, and onCreateView builds the transfer adapter.
     */
    private var mode: ForwardMode? = null

    lateinit var mView: View
    private lateinit var verticalAdapter: ForwardContactsAdapter
    private lateinit var transferVerticalAdapter: TransferContactsAdapter
    private lateinit var horizontalAdapter: ForwardSelectedAdapter
    /**
     * Index of the chosen row in transferList. confirmTransfer reads it.
     */
    private var selectedPosition: Int? = -1
    /**
     * The transfer adapter's items as read when a row was selected, so that confirmTransfer
     * indexes the same list that selectedPosition refers to.
     */
    private var transferList: List<ForwardItemInfo>? = null

    private lateinit var recyclerViewMsg: RecyclerView
    private lateinit var recyclerViewHorizontal: RecyclerView

    private lateinit var layoutManagerHorizontal: LinearLayoutManager

    /**
     * Host that shows the TransferResultFragment. If it is null, the result screen is created but
     * never shown.
     */
    var listener: ReplaceFragmentListener? = null
    /**
     * Ids read from the intent. forwardToSelected looks each one up with getMessageById.
     */
    private var selectedConversationJids: List<String>? = null
    /**
     * Messages sent to every target. While it is null, forwardToConversation sends nothing.
     */
    private var messagesToForward: List<ZangiMessage>? = null
    private var progressBar: View? = null
    /**
     * True when the intent title is forward_title_send_file. Forwarding then passes false as the
     * last argument of forwardMessagesToJid, finishing closes the gallery browser instead of all
     * chat screens, and the media browser selection is cleared instead of pressing Back on the
     * chat.
     */
    private var sendFile = false

    /**
     * Screen type and name are set at construction, before any lifecycle call.
     */
    init {
        setCurrentScreen(ScreenType.ABOUT_T)
        setScreenName(TAG)
    }

    /**
     * Called after every selection or dismissal, so the button tracks the selection count: 0 hides
     * it, and 1 or more shows it.
     */
    private fun updateSandButtonVisibility() {
        if (verticalAdapter.selectedItems.size > 0) {
            delet.visibility = View.VISIBLE
        } else {
            delet.visibility = View.GONE
        }
    }

    /**
     * With more than one target, the result intent holds SENDED and the jids of the selected rows
     * that have a conversation. It is set only when the host is ForwardMessageActivity. For
     * example, 2 chats and 1 contact give a list of 2 jids. The screen then finishes without
     * closing chat screens. With one target or none, it finishes and then closes all chat screens,
     * or only the gallery browser when sending files.
     */
    private fun finishWithResult() {
        if (verticalAdapter.selectedItems.size > 1) {
            val intent = Intent()
            val selectedIds = verticalAdapter.selectedItems.mapNotNull { it.conversation?.conversationJid }
            intent.putExtra("SENDED", true)
            intent.putExtra("SELECTED_CONVERSATIONS_LIST", ArrayList(selectedIds))
            if (activity is ForwardMessageActivity) {
                activity?.setResult(Activity.RESULT_OK, intent)
            }
            activity?.finish()
            return
        }

        activity?.finish()
        if (!sendFile) {
            ChatScreenManager.closeAllScreens(false)
        } else {
            ApplicationGalleryBrowser.sInstance?.finish()
        }
    }

    /**
     * Builds the rows in this order: create-contact (forward), the You title and personal chat
     * (forward with background sync), the favorites title and favorites, the recent chats title
     * and chats (forward), the contacts title and contacts. Contacts get their title only in
     * forward mode. In transfer mode the list is therefore a titled favorites section followed by
     * untitled contacts.
     */
    private fun loadDataSource() {
        dataSource.clear()
        Logger.i(TAG, "getDataSource -> START")
        // Called with an empty search string, so the list is not narrowed by any query.
        val conversationList = MessageTextFormatter.getChatSearchList("", false)

        Logger.i(TAG, "getDataSource -> MSG LIST FINISH")
        val contacts = ZangiEngine.getInstance().getMessageStorage().getAllContacts()
        Logger.i(TAG, "getDataSource -> DB FINISH")

        val profile = Engine.getInstance().zangiProfileService.myProfile
        // Chat with the user's own number. It is built only when a profile exists, but the
        // PERSONAL row is added even when there is no profile.
        val personal = Conversation()
        profile?.let {
            val internationalUserName = PhoneUtils.toE164WithoutPlus(it.key, PhoneUtils.getDefaultZipCode(), false)
            personal.createSingleChat(internationalUserName)
        }

        val contactGraf = LinkedList<ForwardItemInfo>()
        val favoriteGraf = LinkedList<ForwardItemInfo>()
        val messageGraf = LinkedList<ForwardItemInfo>()

        for (i in conversationList) {
            val cCnversationItem = i as Conversation
            // Personal chats are skipped here because the personal row is added on its own. Chats
            // the user was kicked from are never offered.
            if (cCnversationItem.isPersonal || cCnversationItem.isKicked) {
                continue
            }

            // Chats whose number is on the block list and chats marked as from the server are left
            // out. isFromServer must not be null here.
            val contact = getCoreInstance().getBlockContactService().getBlockedNumber(cCnversationItem.e164number)
            if (contact == null && !cCnversationItem.isFromServer!!) {
                messageGraf.add(ForwardItemInfo("", null, cCnversationItem, CHAT_TYPE, null, false))
            }
        }

        Logger.i(TAG, "getDataSource -> MSG LIST FINISH")
        contacts?.let {
            for (i in 0 until it.size) {
                // The user's own contact passes only when background sync is enabled. Every
                // contact must also be a Zangi user to be listed.
                val x = AppConstants.backgroundSyncEnabled || !(it[i].isMe)
                if (it[i].isZangi && x) {
                    // Each contact goes to exactly one section: favorites when marked favorite,
                    // otherwise contacts.
                    if (it[i].isFavorite) {
                        favoriteGraf.add(ForwardItemInfo(it[i].identifire, it[i], null, FAVORITE_TYPE, null, false))
                    } else {
                        contactGraf.add(ForwardItemInfo(it[i].identifire, it[i], null, CONTACT_TYPE, null, false))
                    }
                }
            }
        }
        Logger.i(TAG, "getDataSource -> contact LIST FINISH")

        // Create-contact row with id "0", placed first and added only in forward mode.
        val createContact = ForwardItemInfo("0", null, null, CREATE_CONTACT_TYPE, null, false)
        if (mode == ForwardMode.FORWARD) dataSource.add(createContact)

        if (AppConstants.backgroundSyncEnabled && mode == ForwardMode.FORWARD) {
            val yourself = ForwardItemInfo("0", null, null, TITLE_TYPE, MainApplication.getMainContext().getString(R.string.you), false)
            dataSource.add(yourself)
            val my = ForwardItemInfo("0", null, personal, PERSONAL_TYPE, null, false)
            dataSource.add(my)
        }

        // The favorites title is added only when at least one favorite exists, and in either mode.
        if (favoriteGraf.size > 0) {
            val favoriteTitle = ForwardItemInfo("0", null, null, TITLE_TYPE, getString(R.string.favorites), false)
            dataSource.add(favoriteTitle)
        }

        dataSource.addAll(favoriteGraf)

        // In transfer mode chats and their title are left out entirely.
        if (messageGraf.size > 0 && mode == ForwardMode.FORWARD) {
            val messageTitle = ForwardItemInfo("0", null, null, TITLE_TYPE, getString(R.string.recent_chats), false)
            dataSource.add(messageTitle)
        }

        if (mode == ForwardMode.FORWARD) dataSource.addAll(messageGraf)

        // The contacts title depends on mode, but the contact rows below are added in both modes.
        if (contactGraf.size > 0 && mode == ForwardMode.FORWARD) {
            val contactsTitle = ForwardItemInfo("0", null, null, TITLE_TYPE, getString(R.string.indicator_contacts), false)
            dataSource.add(contactsTitle)
        }

        dataSource.addAll(contactGraf)

        Logger.i(TAG, "getDataSource -> FINISH")
    }

    /**
     * Reloads the rows whenever the contact list changes and refreshes the adapter for the current
     * mode. The subscription is keyed to this fragment and is removed by unregisterEvents in
     * onDestroyView.
     */
    fun registerContactListObserver() {
        EventBus.EventDispatcher.subscribe(this, EventType.CONTACT_LIST_CHANGED) {
            loadDataSource()
            if (mode == ForwardMode.FORWARD) verticalAdapter.notifyDataSetChanged() else transferVerticalAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Acts on the row at selectedPosition. A row with a contact transfers to selectedNumber.
     * Otherwise the caption is treated as a number. If it is not known locally, NumberCheckTask
     * checks it on a background thread. If it is known and a Zangi user (isZangi == 1), the
     * transfer goes to the raw caption. A known non-Zangi number does nothing. The method returns
     * false on every path.
     */
    fun confirmTransfer(): Boolean {
        transferList!![selectedPosition!!].let {
            val c = it.contact
            if (c != null) {
                transferBalanceTo(selectedNumber, c)
            } else {
                val caption = transferList!![selectedPosition!!].caption!!
                val captionNumber: String
                // The caption is normalized only if it contains "+" or starts with '0'. For
                // example, "0551234" is converted with the default zip code, while "37411222333"
                // is used as it is.
                if (!caption.contains("+") && caption[0] != '0') {
                    captionNumber = caption
                } else {
                    captionNumber = PhoneUtils.toE164WithoutPlus(caption, PhoneUtils.getDefaultZipCode(), false)
                }
                val contact = BaseScreenFragment.getConversationService().getContactNumber(captionNumber)
                if (contact == null) {
                    Thread(NumberCheckTask(captionNumber, caption)).start()
                } else if (contact.isZangi == 1) {
                    transferBalanceTo(caption, null)
                }
            }
        }
        return false
    }

    /**
     * Messages come from the first source that yields them: message ids in the intent, then a
     * message list extra, then the static sharedMessages, then a single message extra. The 30-item
     * limit is checked only on the last two sources. Each selected row is then forwarded, and the
     * screen finishes unless a blocked-number dialog set pendingNavigation.
     */
    fun forwardToSelected(mView: View) {
        val intent = activity?.intent
        // The title extra holds a string resource id. Send-file mode is recognized by comparing it
        // with forward_title_send_file.
        val mode = intent?.getSerializableExtra(AppConstants.forwardMessageTitleKey) as Int
        if (mode == R.string.forward_title_send_file) {
            sendFile = true
        }

        selectedConversationJids = intent?.getStringArrayListExtra(AppConstants.forwardMessageObjectIdsListKey)
        val messageList = intent?.getSerializableExtra(AppConstants.forwardMessageObjectsKey)

        progressBar = mView.findViewById(R.id.progress_bar_rel)

        // Ids with no stored message are skipped, so messagesToForward can end up shorter than the
        // id list.
        if (selectedConversationJids != null) {

            messagesToForward = ArrayList(selectedConversationJids!!.size)
            for (conversationJid in selectedConversationJids!!) {

                val message: ZangiMessage? = BaseScreenFragment.getConversationService().getMessageById(conversationJid)

                if (message != null) {
                    (messagesToForward as ArrayList<ZangiMessage>?)!!.add(message)
                }
            }
        } else if (messageList != null && (messageList as ArrayList<*>).size > 0) {
            messagesToForward = messageList as List<ZangiMessage>
        } else {
            // The progress bar is hidden only on this path. The id and list paths leave it as it
            // is.
            progressBar!!.visibility = View.GONE
            if (sharedMessages != null) {
                messagesToForward = sharedMessages
            } else {
                val message = intent?.getSerializableExtra(AppConstants.forwardMessageObjectKey)
                if (message != null) {
                    messagesToForward = ArrayList(1)
                    (messagesToForward as ArrayList<ZangiMessage>?)!!.add(message as ZangiMessage)
                }
            }

            // Check item count
            if (messagesToForward != null) {
                // For example, 31 messages show the limit toast and return before anything is
                // sent, and the screen stays open.
                if (messagesToForward!!.size > 30) {
                    Toast.makeText(
                        context, context?.getString(R.string.gallery_selected_items_limit, 30),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
            }
        }

        Logger.i(TAG, "FORWARD -> forward Item Count")
        // Iterates over a copy, so changes to selectedItems during forwarding do not affect this
        // loop. A HashSet does not keep selection order, so targets are not visited in the order
        // they were picked.
        val set = HashSet(verticalAdapter.selectedItems)
        for (item in set) {
            if (item.conversation != null && item.conversation!!.conversationJid != "") {
                // With several targets no chat is opened. Only a single selected chat opens its
                // conversation, and the unread-removal event is posted just for that case.
                if (verticalAdapter.selectedItems.size > 1) {
                    forwardToConversation(item.conversation, false)
                } else {
                    forwardToConversation(item.conversation, true)
                    EventBus.EventDispatcher.post(EventType.REMOVE_UNREAD_MESSAGE_FROM_FORWARD_MESSAGE, null)
                }
            } else if (item.contact != null) {
                // items holds the numbers chosen for the contact. Several numbers each get the
                // messages without opening a chat. A single number gets the messages and opens its
                // chat. A contact with no numbers is skipped.
                if (item.items.size > 1) {
                    for (nb in item.items) {
                        startConversationFromContact(nb, item.contact, false)
                    }
                } else if (item.items.size > 0) {
                    startConversationFromContact(item.items[0], item.contact, true)
                }
            }
        }

        // A blocked-number dialog keeps this screen open so the dialog stays visible.
        if (!pendingNavigation) {

            finishWithResult()

            val intent1 = Intent()
            // Asks listeners to clear their selections once forwarding is done. The intent is
            // empty.
            EventBus.EventDispatcher.post(EventType.CLEAR_SELECTED_ITEMS, intent1)
        }
    }

    /**
     * Matching is a case-insensitive prefix match on the lowercased query. Contacts match by name,
     * then by fullNumber, number or e164Number of any of their numbers. Chats match by name,
     * e164number or displayNumber. Any other row type is dropped while searching. A section title
     * is added once, just before the first matching row of its section. For example, "An" matches
     * the favorite "Anna", and the favorites title is placed in front of it.
     */
    fun filterList(caption: String?) {
        if (caption != null && caption.isNotEmpty()) {
            val lowerCase = caption.lowercase(Locale.getDefault())
            val caption = LinkedList<ForwardItemInfo>()

            var currentFavoriteTitle: ForwardItemInfo? = null
            var currentContactsTitle: ForwardItemInfo? = null
            var currentMessageTitle: ForwardItemInfo? = null

            for (item in dataSource) {
                // Titles appear before their rows in dataSource, so each title is remembered here
                // before any of its rows is tested.
                if (item.contentType != FAVORITE_TYPE && item.contentType != CONTACT_TYPE && item.contentType != CHAT_TYPE) {
                    if (item.contentType == TITLE_TYPE) {
                        // Titles are identified by comparing their caption with the same localized
                        // strings that loadDataSource used to create them.
                        if (item.caption == getString(R.string.favorites)) {
                            currentFavoriteTitle = item
                        }
                        if (item.caption == getString(R.string.recent_chats)) {
                            currentMessageTitle = item
                        }
                        if (item.caption == getString(R.string.indicator_contacts)) {
                            currentContactsTitle = item
                        }
                    }
                } else if (item.contact?.name != null) {
                    // A name match adds the row and skips the number checks, so a row is added at
                    // most once.
                    if (item.contact!!.name!!.lowercase(Locale.getDefault()).startsWith(lowerCase)) {
                        if (item.contentType == CONTACT_TYPE) {
                            if (currentContactsTitle != null) {
                                caption.add(currentContactsTitle)
                                currentContactsTitle = null
                            }
                        } else if (item.contentType == FAVORITE_TYPE) {
                            if (currentFavoriteTitle != null) {
                                caption.add(currentFavoriteTitle)
                                currentFavoriteTitle = null
                            }
                        }
                        caption.add(item)
                        continue
                    }
                    if (item.contact!!.contactNumbers.size > 0) {
                        for (m in item.contact!!.contactNumbers) {
                            // The lowercased query is compared with the numbers as they are, so a
                            // digit query matches regardless of case.
                            if (m.fullNumber!!.startsWith(lowerCase)) {
                                if (item.contentType == CONTACT_TYPE) {
                                    if (currentContactsTitle != null) {
                                        caption.add(currentContactsTitle)
                                        currentContactsTitle = null
                                    }
                                } else if (item.contentType == FAVORITE_TYPE) {
                                    if (currentFavoriteTitle != null) {
                                        caption.add(currentFavoriteTitle)
                                        currentFavoriteTitle = null
                                    }
                                }
                                caption.add(item)
                                break
                            }
                            if (m.number != null && m.number!!.startsWith(lowerCase)) {
                                if (item.contentType == CONTACT_TYPE) {
                                    if (currentContactsTitle != null) {
                                        caption.add(currentContactsTitle)
                                        currentContactsTitle = null
                                    }
                                } else if (item.contentType == FAVORITE_TYPE) {
                                    if (currentFavoriteTitle != null) {
                                        caption.add(currentFavoriteTitle)
                                        currentFavoriteTitle = null
                                    }
                                }
                                caption.add(item)
                                break
                            }
                            if (m.e164Number != null && m.e164Number!!.startsWith(lowerCase)) {
                                if (item.contentType == CONTACT_TYPE) {
                                    if (currentContactsTitle != null) {
                                        caption.add(currentContactsTitle)
                                        currentContactsTitle = null
                                    }
                                } else if (item.contentType == FAVORITE_TYPE) {
                                    if (currentFavoriteTitle != null) {
                                        caption.add(currentFavoriteTitle)
                                        currentFavoriteTitle = null
                                    }
                                }
                                caption.add(item)
                                break
                            }
                        }
                    }
                } else if (item.conversation != null) {
                    val name = item.conversation!!.name
                    if (name != null && name.lowercase(Locale.getDefault()).startsWith(lowerCase)) {
                        if (item.contentType == CHAT_TYPE) {
                            if (currentMessageTitle != null) {
                                caption.add(currentMessageTitle)
                                currentMessageTitle = null
                            }
                        }
                        caption.add(item)
                        continue
                    }
                    val e164number = item.conversation!!.e164number
                    if (e164number != null && e164number.startsWith(lowerCase)) {
                        if (item.contentType == CHAT_TYPE) {
                            if (currentMessageTitle != null) {
                                caption.add(currentMessageTitle)
                                currentMessageTitle = null
                            }
                        }
                        caption.add(item)
                        continue
                    }
                    val displayNumber = item.conversation?.displayNumber
                    if (displayNumber != null && displayNumber.startsWith(lowerCase)) {
                        if (item.contentType == CHAT_TYPE) {
                            if (currentMessageTitle != null) {
                                caption.add(currentMessageTitle)
                                currentMessageTitle = null
                            }
                        }
                        caption.add(item)
                        continue
                    }
                }
            }
            // Forward mode shows only the local matches. Transfer mode falls back to a contact
            // search when nothing matched, and then, if there is still nothing, to a search row.
            if (mode == ForwardMode.FORWARD) {
                verticalAdapter.updateList(caption)
            } else {
                if (caption.size == 0) {
                    collectMatchingForwardInfos(lowerCase, caption)
                }
                if (caption.size > 0) {
                    for (i in 0 until caption.size) {
                        if (caption[i].contentType == SEARCH_TYPE) {
                            caption.removeAt(i)
                        }
                    }
                } else {
                    // Search row with id "1000" that carries the query as its caption. It is shown
                    // only when nothing matched.
                    val item = ForwardItemInfo("1000", null, null, SEARCH_TYPE, lowerCase, false)
                    caption.add(item)
                }
                transferVerticalAdapter.updateList(caption)
            }
        } else {
            // A null or empty query restores the full list.
            if (mode == ForwardMode.FORWARD) {
                verticalAdapter.updateList(dataSource)
            } else {
                transferVerticalAdapter.updateList(dataSource)
            }
        }
    }

    /**
     * Does nothing unless the fragment is attached. The rebuild is posted to the main handler so
     * callers on any thread can trigger it, and it always refreshes the forward adapter.
     */
    fun refreshDataSource() {
        if (isAdded && context != null) {
            MainApplication.getMainHandler().post {
                loadDataSource()
                verticalAdapter.updateList(dataSource)
                verticalAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Opens the add-contact screen with one empty number prefilled, using request code 100.
     */
    override fun onCreateContactClick() {
        val addContactBundle = AddContactInfo()
        val intent = Intent(context, AddContact::class.java)
        val numbers = ArrayList<String>()
        numbers.add("")
        addContactBundle.numbers = numbers
        AddContact.setContactInfo(addContactBundle)
        startActivityForResult(intent, 100)
    }

    fun unregisterEvents() {
        EventBus.EventDispatcher.unsubscribe(this)
    }

    /**
     * The rows are loaded before the adapters are built. In forward mode the horizontal strip is
     * built from verticalAdapter.selectedItems and is notified in onSelectionChanged and
     * onItemDismissed whenever that list changes. Listeners and the chat manager's reference to
     * this screen are held through WeakReference.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mView = inflater.inflate(R.layout.message_forward_fragment, container, false)
        delet = mView.findViewById<FloatingActionButton>(R.id.sand_button)!!

        delet.setOnClickListener {
            forwardToSelected(mView)
        }

        recyclerViewMsg = mView.findViewById<RecyclerView>(R.id.forward_list)!!
        val linearLayoutManager = LinearLayoutManager(context)
        recyclerViewMsg.layoutManager = linearLayoutManager
        loadDataSource()
        if (mode == ForwardMode.FORWARD) {
            verticalAdapter = ForwardContactsAdapter(activity!!, dataSource)
            verticalAdapter.setListener(WeakReference<ForwardContactsAdapter.Listener>(this))
            recyclerViewMsg.adapter = verticalAdapter
            verticalAdapter.setLayoutManagerRef(WeakReference<LinearLayoutManager>(linearLayoutManager))
            layoutManagerHorizontal = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            recyclerViewHorizontal = mView.findViewById<RecyclerView>(R.id.horizontal_recycler)!!
            recyclerViewHorizontal.layoutManager = layoutManagerHorizontal
            // 6dp side padding with clipToPadding off lets the first and last chips scroll into
            // the padding.
            recyclerViewHorizontal.setPadding(Dimens.dpToPx(6), 0, Dimens.dpToPx(6), 0)
            recyclerViewHorizontal.clipToPadding = false
            horizontalAdapter = ForwardSelectedAdapter(context!!, verticalAdapter.selectedItems)
            horizontalAdapter.setListener(WeakReference<ForwardSelectedAdapter.Listener>(this))
            recyclerViewHorizontal.itemAnimator = DefaultItemAnimator()
            recyclerViewHorizontal.adapter = horizontalAdapter
            ChatScreenManager.setConversationListRef(WeakReference(this))
        } else {
            transferVerticalAdapter = TransferContactsAdapter(activity!!, dataSource)
            transferVerticalAdapter.setListener(this)
            recyclerViewMsg.adapter = transferVerticalAdapter
        }
        registerContactListObserver()
        return mView
    }

    /**
     * Clears the static shared messages so a later forward screen does not pick them up, and stops
     * the contact-list subscription.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        sharedMessages = null
        unregisterEvents()
    }

    override fun onResume() {
        super.onResume()
        // Lets the next send finish the screen again after a blocked-number dialog.
        pendingNavigation = false
    }

    /**
     * A new selection is appended, so the strip inserts at the last index and scrolls there with a
     * 2px offset. For example, the third pick inserts at index 2. A removal refreshes the whole
     * strip because its index is not passed here.
     */
    override fun onSelectionChanged(position: Int, added: Boolean) {
        if (added) {
            horizontalAdapter.notifyItemInserted(verticalAdapter.selectedItems.size - 1)
            layoutManagerHorizontal.scrollToPositionWithOffset(verticalAdapter.selectedItems.size - 1, 2)
        } else horizontalAdapter.notifyDataSetChanged()
        updateSandButtonVisibility()
    }

    /**
     * Implemented by the host to show the transfer result screen in place of this one.
     */
    interface ReplaceFragmentListener {
        fun replaceFragment(fragment: Fragment)
    }

    /**
     * Must be called before onCreateView, which reads mode to choose the adapter and the sections.
     */
    fun setMode(mode: ForwardMode?) {
        this.mode = mode
    }

    /**
     * Only conversations that are not system messages and have a jid are used. A blocked number
     * shows the dialog instead. isLast opens the target chat, in order of preference: in the main
     * activity's drawer, then over a visible video call by broadcast, then via openConversation.
     * After that, a visible chat screen is closed unless Home is stopped under this screen, or for
     * files the media browser selection is cleared, and the forward screen finishes.
     */
    private fun forwardToConversation(chatItemVariant: Conversation?, isLast: Boolean) {
        Logger.i(TAG, "FORWARD -> chatItemClickFunctional START")
        if (chatItemVariant != null && !chatItemVariant.isSystemMessage && chatItemVariant.conversationJid != null) {
            // The block check uses the chat's e164number, while sending uses its conversationJid.
            val jid = chatItemVariant.e164number

            // When the number is blocked, canStartChat shows the dialog and nothing is sent to
            // this chat.
            if (canStartChat(jid, activity!!) && messagesToForward != null) {
                Logger.i(TAG, "FORWARD -> chatItemClickFunctional in function")
                ChatScreenManager.forwardMessagesToJid(chatItemVariant.conversationJid!!, messagesToForward!!, chatItemVariant.isGroup, !sendFile)
                if (isLast) {
                    if (ChatScreenManager.fragmentActivityRef != null) {
                        val intent = Intent()
                        // openConversationFromIntent finds the chat by this extra. The video-call
                        // broadcast below uses the same key.
                        intent.putExtra("com.upcosystems.upco.c_jid", chatItemVariant.conversationJid)
                        val instance = HomeActivity.getInstance()
                        if (instance != null) {
                            ChatScreenManager.openConversationFromIntent(
                                intent,
                                instance,
                                R.id.drawer_layout
                            )
                        } else ChatScreenManager.openConversationFromIntent(intent, null, null)
                    } else if (CallingFragmentActivity.getInstance() != null && VideoCallScreen.screenVisible) {
                        val showchatInVideoCallIntent = Intent(AppConstants.showChatInVideoCallAction)

                        showchatInVideoCallIntent.putExtra("com.upcosystems.upco.c_jid", chatItemVariant.conversationJid)
                        showchatInVideoCallIntent.putExtra("show", true)
                        MainApplication.getMainContext().sendBroadcast(showchatInVideoCallIntent)
                        Logger.i("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_rtom videotrue")
                    } else {
                        chatItemVariant.isComplete = true
                        openConversation(chatItemVariant)
                    }
                    if (ChatScreenManager.conversationScreenRef != null) {
                        val chatFragment = ChatScreenManager.conversationScreenRef!!.get()

                        if (chatFragment != null && chatFragment.isVisible) {
                            val act = HomeActivity.getInstance()
                            // getGlobalVisibleRect returns true only when some part of the chat
                            // view is on screen.
                            if (chatFragment.view != null && chatFragment.view!!.getGlobalVisibleRect(Rect())) {
                                if (act != null) {
                                    if (!sendFile) {
                                        // Home stopped under this screen takes no Back (it would
                                        // finish): it shows the chat forwarded to when it comes back.
                                        if (chatFragment.isResumed) chatFragment.onBack()
                                    } else {
                                        val f = act.supportFragmentManager.findFragmentByTag(MediaBrowserFragment.TAG)
                                        if (f != null) {
                                            (f as MediaBrowserFragment).clearSelection()
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reached only for the single-target case. forwardToSelected may then call
                    // finishWithResult a second time.
                    finishWithResult()
                }
            }
        }
    }

    /**
     * Returns false and shows the blocked-number dialog when jid is on the block list. It also
     * sets pendingNavigation so forwardToSelected leaves the screen open.
     */
    fun canStartChat(jid: String?, activity: Activity): Boolean {
        val contact = Engine.getInstance().getBlockContactService().getBlockedNumber(jid)
        if (contact != null) {
            pendingNavigation = true
            CallActions.showBlockedNumberDialog(activity, jid, null)
            return false
        }
        return true
    }

    /**
     * Uses the contact filter last chosen in preferences, with ALL as the default. Each dataSource
     * row whose contact identifire equals a matched contact's is added once per such match.
     */
    fun collectMatchingForwardInfos(caption: String?, collector: LinkedList<ForwardItemInfo>) {
        val selectedMenuOption = PreferenceService.getInstance().getInt("lastSelectedMenuOption", ContactFilterType.ALL.value)
        val matched = ContactFactory.ContactFinder.searchContacts(caption, selectedMenuOption, false)

        for (forwardItem in dataSource) {
            for (contact in matched) {
                if (forwardItem.contact?.identifire == contact.identifire) {
                    collector.add(forwardItem)
                }
            }
        }
    }

    /**
     * The number is normalized before lookup. An existing chat is reused, otherwise a new single
     * chat is created. Open chat screens are closed first, then the chat opens inside the Home
     * drawer, or without a host when Home has no instance.
     */
    override fun startConversation(number: String, isShowChat: Boolean) {
        val cleanCaption = PhoneUtils.toE164WithoutPlus(number, PhoneUtils.getDefaultZipCode(), false)
        Logger.i(TAG, "!!!!!Start conversation with ${cleanCaption!!}")
        var c: Conversation? = Engine.getInstance().getMessageStorage().getConversation(cleanCaption)
        if (c == null) {
            c = Conversation()
            c.createSingleChat(cleanCaption)
        }
        ChatScreenManager.closeOpenedScreens()
        val act = HomeActivity.getInstance()
        if (act == null) {
            ChatScreenManager.openConversation(c, null, null, null)
        } else ChatScreenManager.openConversation(c, act, R.id.drawer_layout, null)
    }

    /**
     * The caption is normalized first, and a null result only shows the invalid-number toast.
     * Forward mode sends messagesToForward. Transfer mode sends the reused balance message
     * instead. With showChat, the chat is opened and the activity finishes with RESULT_OK
     * directly, not through finishWithResult.
     */
    private fun startConversationFromContact(caption: String, contact: Contact?, showChat: Boolean) {
        Logger.i("ssssssssss", "FORWARD -> startConversation START")
        val number = PhoneUtils.toE164WithoutPlus(caption, PhoneUtils.getDefaultZipCode(), false)
        if (number != null) {
            if (activity != null) {
                if (canStartChat(number, activity!!)) {
                    if (mode == ForwardMode.FORWARD) {
                        ChatScreenManager.forwardMessagesToJid(number, messagesToForward!!, false, !sendFile)
                    } else {
                        val messages = ArrayList<ZangiMessage>()
                        balanceMessage.messageType = MessageType.msg_type_balance
                        balanceMessage.msgInfo = msgInfo
                        if (contact != null) {
                            // The message text is the contact's first and last name joined by a
                            // space.
                            balanceMessage.msg = contact.firstName + " " + contact.lastName
                        } else {
                            // A bare number gets a leading plus. For example, "37411222333"
                            // becomes "+37411222333", while "+37411222333" is kept as it is.
                            if (!caption.contains("+")) balanceMessage.msg = "+$caption" else balanceMessage.msg = caption
                        }
                        messages.add(balanceMessage)
                        ChatScreenManager.forwardMessagesToJid(number, messages, false, !sendFile)
                    }
                    if (showChat) {
                        // Opens the chat with the same order of preference as
                        // forwardToConversation: Home drawer, then the video call overlay, then
                        // startConversation.
                        if (ChatScreenManager.fragmentActivityRef != null) {
                            val intent = Intent()
                            intent.putExtra("com.upcosystems.upco.c_jid", number)
                            val instance = HomeActivity.getInstance()
                            if (instance != null) {
                                ChatScreenManager.openConversationFromIntent(
                                    intent,
                                    instance,
                                    R.id.drawer_layout
                                )
                            } else ChatScreenManager.openConversationFromIntent(intent, null, null)
                        } else if (CallingFragmentActivity.getInstance() != null && VideoCallScreen.screenVisible) {
                            val showchatInVideoCallIntent = Intent(AppConstants.showChatInVideoCallAction)
                            showchatInVideoCallIntent.putExtra("com.upcosystems.upco.c_jid", number)
                            showchatInVideoCallIntent.putExtra("show", true)
                            MainApplication.getMainContext().sendBroadcast(showchatInVideoCallIntent)
                            Logger.i("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_instrue")
                        } else {
                            if (contact == null) {
                                this.startConversation(caption, false)
                            } else {
                                this.startConversation(caption, false)
                            }
                        }
                        if (ChatScreenManager.conversationScreenRef != null) {
                            val chatFragment = ChatScreenManager.conversationScreenRef!!.get()
                            if (chatFragment != null && chatFragment.isVisible) {
                                val act = HomeActivity.getInstance()
                                if (chatFragment.view != null && chatFragment.view!!.getGlobalVisibleRect(Rect())) {
                                    if (act != null) {
                                        if (!sendFile) {
                                            if (chatFragment.isResumed) chatFragment.onBack()
                                        } else {
                                            val f = act.supportFragmentManager.findFragmentByTag(MediaBrowserFragment.TAG)
                                            if (f != null) (f as MediaBrowserFragment).clearSelection()
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (showChat) {
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }
                }
            }
        } else {
            showToastRes(R.string.invalid_number)
        }
    }

    /**
     * Removing a chip at pos deselects the same index in the main list. The strip then removes
     * that position and refreshes the rows that shifted after it.
     */
    override fun onItemDismissed(pos: Int) {
        verticalAdapter.deselectItem(pos)
        horizontalAdapter.notifyItemRemoved(pos)
        horizontalAdapter.notifyItemRangeChanged(pos, verticalAdapter.selectedItems.size)
        updateSandButtonVisibility()
    }

    /**
     * Only used in transfer mode. A row with a contact is reloaded from storage by its identifire.
     * If that contact has several numbers, a dialog lets the user pick one; with a single number
     * it is used directly. A row without a contact treats its caption as the number and checks it
     * on the server before the result screen opens.
     */
    override fun onItemSelected(position: Int?) {
        selectedPosition = position
        transferList = transferVerticalAdapter.items
        val transferItem = transferList!![position!!]
        var contactName = ""

        var readyForShare: Contact? = transferItem.contact
        if (readyForShare?.identifire != null && readyForShare?.identifire != "") {
            // The stored contact replaces the row's copy so that the numbers offered are current.
            readyForShare = BaseScreenFragment.getConversationService().getContactByJid(readyForShare!!.identifire)
        }
        if (readyForShare != null) {
            contactName = readyForShare.name!!
            val items = readyForShare.contactNumbers
            if (items.size > 1) {
                val build = DialogUtils.createAlertDialogBuilder(context)
                val adapter = AledtDialogAdapter(context, readyForShare, AledtDialogAdapter.DisplayMode.ZANGI)
                build.setAdapter(adapter) { _, which ->
                    val item = adapter.getItem(which)!!
                    val label = item.label ?: ""

                    // The result screen shows the email when the entry has one, otherwise the
                    // number. selectedNumber always keeps the number.
                    val number = if (TextUtils.isEmpty(item.email)) item.number else item.email
                    selectedNumber = item.number ?: ""
                    transferFragment = TransferResultFragment.newInstance(contactName, senderNumber, number ?: "", label, position, msgInfo)

                    listener?.replaceFragment(transferFragment!!)
                }

                val dialog = build.create()
                dialog.show()
                val window = dialog.window
                // Sets the dialog width only after show(), once its window exists.
                window!!.setLayout(DialogUtils.getAlertDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
            } else {

                val number = if (TextUtils.isEmpty(items[0].email)) items[0].number ?: "" else items[0].email ?: ""
                selectedNumber = items[0].number ?: ""
                val selectedLabel = items[0].label ?: ""
                transferFragment = TransferResultFragment.newInstance(contactName, senderNumber, number, selectedLabel, position, msgInfo)

                listener?.replaceFragment(transferFragment!!)
            }
        } else {
            contactName = transferItem.caption!!
            val captionNumber = transferItem.caption!!
            // The label comes from the row's original contact when it lists this number, otherwise
            // it is empty.
            val selectedLabel = transferItem.contact?.contactNumbers?.find { it.number == captionNumber }?.label ?: ""
            selectedNumber = captionNumber
            Thread(BalanceCheckTask(contactName, captionNumber, selectedLabel, position)).start()
        }
    }

    /**
     * Runs on a background thread. The body "INVALID" gives the invalid toast, a non-empty list
     * opens the result screen, an empty list means the number is not a Zangi user, and any failure
     * gives the connection error. Nothing is shown if the activity is gone.
     */
    private inner class BalanceCheckTask(
        private val caption: String?,
        private val captionNumber: String?,
        private val captionSplit: String?,
        private val position: Int?
    ) : Runnable {
        override fun run() {
            val numbers = ArrayList<String>()
            numbers.add(selectedNumber)
            // Checks selectedNumber, which onItemSelected set just before starting this task.
            val result = ContactService.getInstance().checkNumbers(numbers, false)
            activity?.runOnUiThread {
                if (result != null && result.isOk) {
                    if (result.body.equals("INVALID")) {
                        showToastRes(R.string.invalid_number)
                    } else if ((result.body as List<*>).size > 0) {
                        transferFragment = TransferResultFragment.newInstance(caption ?: "", senderNumber, captionNumber ?: "", captionSplit ?: "", position!!, msgInfo)
                        listener?.replaceFragment(transferFragment!!)
                    } else {
                        showToastRes(R.string.titel_not_zangi_number)
                    }
                } else {
                    showToastRes(R.string.not_connected_system_error)
                }
            }
        }
    }

    /**
     * Normalizes the same way as confirmTransfer: a number without a leading "+" or '0' is used as
     * it is. If normalization gives null or an empty string, nothing happens and no progress is
     * shown.
     */
    private fun transferBalanceTo(number: String, contact: Contact?) {
        val e164Number: String = if (!number.startsWith("+") && !number.startsWith('0')) {
            number
        } else {
            PhoneUtils.toE164WithoutPlus(number, PhoneUtils.getDefaultZipCode(), false) ?: ""
        }
        if (e164Number.isNotEmpty()) {
            transferFragment?.getProgressBar()?.visibility = View.VISIBLE
            // The transfer runs on a background thread. The progress bar stays visible until
            // BalanceTransferTask finishes.
            Thread(BalanceTransferTask(e164Number, number, contact)).start()
        }
    }

    /**
     * senderNumber is what is sent with the transfer, and it is saved under
     * last_balance_transfer_amount. Only a successful result opens the chat with the balance
     * message. Every other outcome hides progress and shows the failure toast.
     */
    private inner class BalanceTransferTask(private val calling: String, private val number: String, private val contact: Contact?) : Runnable {
        override fun run() {
            val result = ContactService.getInstance().transferBalance(calling, senderNumber, false)
            activity?.runOnUiThread {
                if (result != null && result.body != null) {
                    if (result.isOk) {
                        BaseScreenFragment.getConfigurationService().putString("last_balance_transfer_amount", senderNumber, true)
                        // On success the chat opens with the balance message and the activity
                        // finishes, because showChat is true. Progress is hidden afterwards.
                        startConversationFromContact(number, contact, true)
                        transferFragment?.getProgressBar()?.visibility = View.GONE
                        // Skips the failure path below.
                        return@runOnUiThread
                    }
                }
                transferFragment?.getProgressBar()?.visibility = View.GONE
                showToastRes(R.string.transfer_faild_text)
            }
        }
    }

    /**
     * Same server check as BalanceCheckTask, but results go through the main handler, and each
     * toast is posted only when the activity still exists. For a valid number the transfer is
     * posted first. The blocked-number toast is posted afterwards when the caption is on the block
     * list.
     */
    private inner class NumberCheckTask(private val captionNumber: String, private val caption: String) : Runnable {
        override fun run() {
            val numbers = ArrayList<String>()
            numbers.add(captionNumber)
            val result = ContactService.getInstance().checkNumbers(numbers, false)
            if (result != null && result.isOk) {
                if (result.body.equals("INVALID")) {
                    if (activity != null) {
                        MainApplication.getMainHandler().post { showToastRes(R.string.invalid_number) }
                    }
                } else if ((result.body as List<*>).size > 0) {
                    MainApplication.getMainHandler().post { transferBalanceTo(caption, null) }
                    val contact = Engine.getInstance().getBlockContactService().getBlockedNumber(caption)
                    if (contact != null && activity != null) {
                        MainApplication.getMainHandler().post {
                            BaseScreenFragment.showCustomToastRes(activity, R.string.could_not_add_blocked_num)
                        }
                    }
                } else {
                    if (activity != null) {
                        MainApplication.getMainHandler().post { showToastRes(R.string.titel_not_zangi_number) }
                    }
                }
            } else {
                if (activity != null) {
                    MainApplication.getMainHandler().post { showToastRes(R.string.not_connected_system_error) }
                }
            }
        }
    }

    /**
     * value is a plain constructor parameter, not a property, so the numbers cannot be read back
     * from the constants.
     */
    enum class ForwardMode(value: Int) {
        FORWARD(0),
        TRANSFER(1)
    }

    companion object {
        /**
         * Process-wide messages handed over before this screen opens. forwardToSelected uses them
         * only when the intent carries no messages, and onDestroyView clears them.
         */
        private var sharedMessages: ArrayList<ZangiMessage>? = null

        fun setSharedMessages(sharedMessages: ArrayList<ZangiMessage>?) {
            this.sharedMessages = sharedMessages
        }
    }
}
