package com.zalrebex.zangi.screens.settings.transfer

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.upcosystems.upco.R
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.utils.ScreenUtils

/**
 * Credit transfer: the user enters the recipient's number and the amount, then confirms in
 * ConfirmTransferFragment, which asks the server to move the credit and posts the transfer message
 * in the recipient's chat.
 */
class BalanceTransferActivity : AppModeNotifierActivity(), TransferScreenManager {

    /** Where the transfer result screen was opened from. */
    enum class TransferSource {
        TRANSFER_SCREEN,
        CHAT
    }

    private var canGoContactList = false
    private var canGoBalanceTransfer = false
    private lateinit var container: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        container = FrameLayout(this)
        container.id = View.generateViewId()
        val form = LinearLayout(this)
        form.orientation = LinearLayout.VERTICAL
        val pad = ScreenUtils.dpToPx(16)
        form.setPadding(pad, pad, pad, pad)
        val number = EditText(this)
        number.inputType = InputType.TYPE_CLASS_PHONE
        number.setHint(R.string.enter_contact_number)
        form.addView(number)
        val currency = BaseScreenFragment.getConversationService().getStringSetting(AppConstants.currencyCodeValueKey, "")
        val amount = EditText(this)
        amount.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        amount.hint = String.format(getString(R.string.amount_to_transfer_text), currency)
        form.addView(amount)
        val next = Button(this)
        next.setText(R.string.confirm_transfer_title)
        next.setOnClickListener {
            val typed = number.text.toString().trim()
            val a = amount.text.toString().trim()
            // The number goes on as the app keeps numbers, the recipient's chat jid: "+1 632 217 3633" gives "16322173633".
            val n = PhoneUtils.toE164WithoutPlus(typed, PhoneUtils.getDefaultZipCode(), false)
            if (typed.isNotEmpty() && n == null) {
                BaseScreenFragment.showCustomToastRes(this, R.string.invalid_number)
            } else if (n != null && a.isNotEmpty()) {
                val contact = Contact()
                contact.firstName = n
                showConfirm(contact, n, "$a $currency")
            }
        }
        form.addView(next)
        container.addView(form)
        // The form is a plain view that replace() leaves: it gives way to the confirm step, and Back brings it again with its title.
        supportFragmentManager.addOnBackStackChangedListener {
            form.visibility = if (supportFragmentManager.backStackEntryCount == 0) View.VISIBLE else View.GONE
            if (supportFragmentManager.backStackEntryCount == 0) supportActionBar?.title = title
        }
        // The theme has no action bar: the screen sets its own, where the confirm step puts its title and menu.
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val toolbar = Toolbar(this)
        root.addView(toolbar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(container, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        setSupportActionBar(toolbar)
    }

    private fun showConfirm(contact: Contact, number: String, amountWithCurrency: String) {
        val fragment = ConfirmTransferFragment()
        fragment.setScreenManager(this)
        fragment.setContact(contact)
        fragment.setSelectedNumber(number)
        fragment.setAmountForTransfer(amountWithCurrency)
        supportFragmentManager.beginTransaction().replace(container.id, fragment).addToBackStack(null).commit()
    }

    override fun show(resultScreenSource: TransferSource, name: String, contact: Contact, selectedNumber: String, numberLabel: String) {
        val fragment = ConfirmTransferFragment()
        fragment.setScreenManager(this)
        fragment.setContact(contact)
        fragment.setSelectedNumber(selectedNumber)
        fragment.setNumberLabel(numberLabel)
        supportFragmentManager.beginTransaction().replace(container.id, fragment).addToBackStack(null).commit()
    }

    override fun setCamGoContactList(bool: Boolean) {
        canGoContactList = bool
    }

    override fun setCanGoBalanceTransfer(b: Boolean) {
        canGoBalanceTransfer = b
    }
}
