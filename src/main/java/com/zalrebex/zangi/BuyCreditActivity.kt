package com.zalrebex.zangi

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.upcosystems.upco.R
import com.zalrebex.project.billing.utils.IabHelper
import com.zalrebex.project.screens.RatesFragmentActivity
import com.zalrebex.zangi.core.services.impl.ContactService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.settings.transfer.BalanceTransferActivity
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.utils.ScreenUtils
import java.util.Locale

/**
 * The balance screen: the balance the server holds, buying credit (in-app billing or Stripe,
 * chosen by BuyCreditListenerImpl), transferring credit and the call rates. The balance is read
 * again each time the screen shows.
 */
class BuyCreditActivity : AppModeNotifierActivity() {

    /** Starts buying credit the way the app is set up for. */
    interface BuyCreditListener {
        fun startPurchaseFlow()
    }

    lateinit var balanceView: TextView
    private val listener: BuyCreditListener = BuyCreditListenerImpl(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_balance_more)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val pad = ScreenUtils.dpToPx(16)
        root.setPadding(pad, pad, pad, pad)
        balanceView = TextView(this)
        balanceView.textSize = 28f
        root.addView(balanceView)
        val buy = Button(this)
        buy.setText(R.string.call_out_add_credit)
        buy.setOnClickListener { listener.startPurchaseFlow() }
        root.addView(buy)
        val transfer = Button(this)
        transfer.setText(R.string.confirm_transfer_title)
        transfer.setOnClickListener { startActivity(Intent(this, BalanceTransferActivity::class.java)) }
        root.addView(transfer)
        val rates = Button(this)
        rates.setText(R.string.rates_title)
        rates.setOnClickListener { startActivity(Intent(this, RatesFragmentActivity::class.java)) }
        root.addView(rates)
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        loadBalance()
    }

    /** Shows the server's balance, e.g. "12.50 USD", and keeps its currency for the other screens. */
    fun loadBalance() {
        MainApplication.getMainExecutor().execute {
            val result = ContactService.getInstance().getUserBalance()
            MainApplication.getMainHandler().post {
                val body = result.body
                if (result.isOk && body != null) {
                    val balance = (body["balance"] as? Number)?.toDouble() ?: 0.0
                    val currency = body["currency"]?.toString() ?: ""
                    BaseScreenFragment.getConversationService().putSetting(AppConstants.currencyCodeValueKey, currency)
                    balanceView.text = String.format(Locale.US, "%.2f %s", balance, currency)
                } else {
                    BaseScreenFragment.showCustomToastRes(this, R.string.not_connected)
                }
            }
        }
    }

    /** In-app billing: the store is asked for the credit products; a failed setup or query buys nothing. */
    fun queryIab() {
        val helper = IabHelper(this, "")
        helper.startSetup { result ->
            if (result.isFailure) {
                Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show()
            } else {
                helper.queryInventoryAsync(true, CREDIT_SKUS, null) { r, _ ->
                    if (r.isFailure) Toast.makeText(this, r.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** Stripe: there is no card payment here, so nothing can be bought. */
    fun showStripePurchaseList() {
        Toast.makeText(this, R.string.not_enough_credit, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private val CREDIT_SKUS = listOf("zangi.inapp.consumable_0", "zangi.inapp.consumable_1",
                "zangi.inapp.consumable_2", "zangi.inapp.consumable_3")
    }
}
