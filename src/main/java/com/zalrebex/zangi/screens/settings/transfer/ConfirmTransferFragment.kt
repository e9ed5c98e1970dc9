/*
 * Shows a screen to confirm sending balance to a contact's number, and once confirmed runs the
 * transfer on a background task. The host sets the amount, contact, number, label and screen
 * manager through the setters before the view is built, because onCreateView fills the text views
 * from those fields once, through updateViews. Tapping the confirm item checks the connection,
 * locks further taps with transferInProgress and calls performTransfer. A true result leads to
 * sendTransferMessage, which stores and sends a balance chat message, opens the conversation and
 * finishes the activity. Any other result shows an alert and unlocks the screen.
 */
package com.zalrebex.zangi.screens.settings.transfer

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.endtoend.enums.CryptType
import com.zalrebex.zangi.core.model.sms.MessageConversationType
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.services.impl.ContactService
import com.zalrebex.zangi.core.services.impl.RegistrationService
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ScreenUtils
import com.upcosystems.upco.R
import java.util.Locale

class ConfirmTransferFragment : BaseScreenFragment() {
    private var amountText: TextView? = null
    private var avatarIcon: ImageView? = null
    private var contactNameText: TextView? = null
    private var selectedNumberText: TextView? = null
    private var amountCountText: TextView? = null
    private var progressLayout: FrameLayout? = null
    private var confirmLayout: LinearLayout? = null
    private var mobileTypeText: TextView? = null
    /**
     * Created along with the field, using the application context, so it already exists when
     * onCreateView loads the contact's avatar into avatarIcon.
     */
    private var avatarLoader: ContactAvatarLoader? = ContactAvatarLoader(MainApplication.getMainContext(), R.drawable.ic_default_contact_avatar)
    /**
     * Set just before the request starts and cleared only in the failure branches of
     * performTransfer, so after a success it stays set while the activity finishes.
     */
    private var transferInProgress: Boolean = false
    private val logTag4 = ConfirmTransferFragment::class.java.canonicalName
    private var screenManager: TransferScreenManager? = null
    private var amount: String? = null
    private var contact: Contact? = null
    private var selectedNumber: String? = null
    private var currencyCode: String? = null
    private var numberLabel: String? = null

    /**
     * Looked up from the Engine on every access and cast to the concrete MessagingService, which
     * sendTransferMessage uses to store and send.
     */
    private val messageService: MessagingService
        get() = Engine.getInstance().getMessagingService() as MessagingService

    // Normalizes the decimal separator of the amount and stores the result
    val formattedAmount: String?
        get() {
            // Example: "12,50" becomes "12.50". Every read rewrites the field, so after
            // updateViews or onOptionsItemSelected has read it, amount stays in dot form.
            amount = amount?.replace(",", ".")
            return amount
        }

    fun getCurrencyCode(): String? {
        return currencyCode
    }

    fun getScreenManager(): TransferScreenManager? {
        return screenManager
    }

    fun getSelectedNumber(): String? {
        return selectedNumber
    }

    fun setSelectedNumber(selectedNumber: String) {
        this.selectedNumber = selectedNumber
    }

    fun setScreenManager(screenManager: TransferScreenManager) {
        this.screenManager = screenManager
    }

    fun setAmountForTransfer(amountForTransfer: String) {
        // Expects the amount and the currency code separated by a space, so the input must contain
        // a space. For example, "12,50 USD" splits into amount "12,50" and currencyCode "USD".
        // Trailing empty pieces are dropped before indexing.
        val arr = amountForTransfer.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        this.amount = arr[0]
        this.currencyCode = arr[1]
    }

    fun setContact(zangiContact: Contact) {
        this.contact = zangiContact
    }

    fun setNumberLabel(numberLabel: String) {
        this.numberLabel = numberLabel
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.transfer_confirm_fragment_menu, menu)
    }

    @SuppressLint("WrongViewCast")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.transfer_confirm_layout, container, false)
        setHasOptionsMenu(true)
        // Passes true to the screen manager's setCamGoContactList and is skipped when no manager
        // is set. The title call below needs an AppCompatActivity host with a support action bar.
        screenManager?.setCamGoContactList(true)
        (activity as AppCompatActivity).supportActionBar!!.setTitle(getString(R.string.confirm_transfer_title))
        amountCountText = view.findViewById(R.id.amount_count_text)
        amountText = view.findViewById(R.id.amount_text)
        avatarIcon = view.findViewById(R.id.avatar_icon)
        contactNameText = view.findViewById(R.id.contact_name)
        selectedNumberText = view.findViewById(R.id.selected_number)
        mobileTypeText = view.findViewById(R.id.mobile_type)
        progressLayout = view.findViewById(R.id.progress_bar)
        confirmLayout = view.findViewById(R.id.confirm_layout)
        // The view lookups must come first, since updateViews writes into those views; it reads
        // the fields that the setters filled.
        updateViews()
        avatarLoader?.loadAvatar(contact, avatarIcon, R.drawable.ic_default_contact_avatar)
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.confirm_item) {
            // While set, this flag makes later confirm taps return early, so a second transfer
            // cannot start until the current one fails.
            if (transferInProgress) return false
            // The transfer starts only when registration reports a connection and the signaling
            // service is ready. Otherwise only a toast is shown and the flag stays clear.
            if (RegistrationService.isConnected && BaseScreenFragment.getSignalingService().isReady()) {
                transferInProgress = true
                // The progress overlay appears and the confirm area dims to half opacity until
                // onPostExecute restores them on failure.
                progressLayout?.visibility = View.VISIBLE
                confirmLayout?.alpha = 0.5f
                val number = selectedNumber
                // Reading formattedAmount normalizes and stores the amount here. Both values must
                // be non-null, so setSelectedNumber and setAmountForTransfer must have been
                // called.
                val amount = formattedAmount
                performTransfer(number!!, amount!!)
            } else {
                showToastRes(R.string.not_connected)
            }
        }
        // The base result is returned for every item, including a confirm tap that started a
        // transfer.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Called only from onPostExecute after the server reports success. It reads the amount and
     * currencyCode fields rather than parameters, and amount already holds the dot form stored by
     * formattedAmount.
     */
    private fun sendTransferMessage(number: String) {
        Logger.debug(logTag4, "!!!!! sendMessage XMPP_MESSAGES_SAVED")
        val message = ZangiMessage()
        // The recipient address is the number, the jid of the chat startConversationWithNumber opens.
        val chat = number
        message.to = chat
        message.chat = chat
        message.from = identityUsername
        // With amount "12.50", number "100" and currency "USD", the body is "12.50 100 USD"; msgInfo
        // is the transfer's info that both sides' rows are written from.
        message.msg = "$amount $number $currencyCode"
        message.isIncoming = false
        message.setGroup(false)
        message.conversationType = MessageConversationType.SINGLE_CHAT
        message.messageType = MessageType.msg_type_balance
        message.msgInfo = Gson().toJson(mapOf("amount" to amount, "from" to identityUsername, "to" to number, "errCode" to -1))
        val time = System.currentTimeMillis()
        message.time = time
        // The id is the current time in milliseconds with "msgId" in front; a time of 1000 gives
        // "msgId1000".
        message.msgId = "msgId" + time
        // The message is stored and then sent. Next the conversation opens and this activity
        // finishes.
        messageService.storeOutgoingMessage(message, CryptType.NEED_TO_ENCRYPT)
        messageService.sendMessagePacket(message, message.to)
        startConversationWithNumber(number)
        activity?.finish()
    }

    @Suppress("DEPRECATION")
    private fun performTransfer(number: String, amount: String) {
        // The AsyncTask runs transferBalance off the main thread and hands the result to
        // onPostExecute on the main thread, where views and dialogs can be touched.
        @SuppressLint("StaticFieldLeak")
        val task = object : AsyncTask<Void, Void, ServiceResult<Boolean>?>() {
            var lastResult: ServiceResult<Boolean>? = null

            override fun doInBackground(vararg params: Void?): ServiceResult<Boolean>? {
                lastResult = ContactService.getInstance().transferBalance(number, amount, false)
                return lastResult
            }

            override fun onPostExecute(result: ServiceResult<Boolean>?) {
                super.onPostExecute(result)
                // Success needs a non-null result whose body prints as "true". A body of false or
                // any other value goes to the generic failure alert.
                if (result != null && result.body != null) {
                    if (result.body.toString() == "true") {
                        sendTransferMessage(number)
                    } else {
                        transferInProgress = false
                        DialogUtils.showAlert(context, R.string.transfer_faild_title, R.string.transfer_faild_text, true)
                        progressLayout?.visibility = View.GONE
                        confirmLayout?.alpha = 1f
                    }
                } else {
                    // A null result or a null body also counts as failure. Only a message exactly
                    // equal to "user not found" picks the not-a-number alert. Every failure path
                    // clears the flag and restores the overlay and opacity, so the user can tap
                    // confirm again.
                    transferInProgress = false
                    if (result != null && result.message != null && result.message == "user not found") {
                        DialogUtils.showAlert(context, R.string.not_zangi_number_title, R.string.not_zangi_number_text, true)
                        progressLayout?.visibility = View.GONE
                        confirmLayout?.alpha = 1f
                    } else {
                        DialogUtils.showAlert(context, R.string.transfer_faild_title, R.string.transfer_faild_text, true)
                        progressLayout?.visibility = View.GONE
                        confirmLayout?.alpha = 1f
                    }
                }
            }
        }
        task.execute()
    }

    private fun updateViews() {
        // The amount label string is formatted with the currency code, for example "USD". The
        // count text gets the normalized amount, so "12,50" shows as "12.50".
        amountText?.text = String.format(Locale.getDefault(), getString(R.string.amount_to_transfer_text), currencyCode)
        amountCountText?.text = formattedAmount
        // The name is written only when a contact was set; otherwise contactNameText keeps the
        // layout's text.
        if (contact != null) {
            contactNameText?.text = contact?.name
        }
        selectedNumberText?.text = selectedNumber
        // Without a label the number is titled with the mobile string; with a label, ScreenUtils
        // turns it into its display text.
        if (numberLabel != null) {
            mobileTypeText?.text = ScreenUtils.getNumberLabelText(numberLabel, MainApplication.getMainContext())
        } else {
            mobileTypeText?.setText(R.string.title_mobile)
        }
    }

    public override fun onDestroyView() {
        super.onDestroyView()
    }

}
