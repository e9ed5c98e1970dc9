/*
 * Shows a summary of a balance transfer built from fragment arguments, and closes the host
 * activity when a balance-transfer event arrives. newInstance packs the values into a Bundle under
 * fixed keys, and onCreate reads them back with empty-string defaults. onCreateView fills the text
 * views and the avatar from those fields. An EventBus observer is added in onViewCreated and
 * removed in onDestroyView, so it lives only as long as the view. When it fires, the activity gets
 * RESULT_OK and finishes.
 */
package com.zalrebex.zangi.screens.settings.transfer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.core.utils.EventBus
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.utils.ScreenUtils
import com.upcosystems.upco.R
import java.util.Locale

class TransferResultFragment : BaseScreenFragment() {
    private var contactName: String? = null
    private var amount: String? = null
    private var number: String? = null
    private var numberLabel: String? = null
    /**
     * Starts as "" rather than null, so the amount label formats with an empty currency when no
     * arguments were passed.
     */
    private var currencyCode: String? = ""

    /**
     * Null until onCreateView has run; exposed through getProgressBar.
     */
    private var progressBar: RelativeLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Without arguments every field keeps its initial value: null for the strings, except
        // currencyCode, which stays "". A missing key reads as "".
        if (arguments != null) {
            contactName = arguments?.getString("name", "")
            amount = arguments?.getString("amount", "")
            number = arguments?.getString("number", "")
            numberLabel = arguments?.getString("numberLabel", "")
            arguments?.getInt("position", -1)
            currencyCode = arguments?.getString("currencyCode", "")!!
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The menu is cleared first, so only the items of confirm_transfer remain, whatever was
        // added to it earlier.
        menu.clear()
        inflater.inflate(R.menu.confirm_transfer, menu)
        menu.findItem(R.id.confirm)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.confirm_transfer, container, false)
        // The !! lookups make a missing required view fail at once; the avatar and progress bar
        // lookups may return null.
        val amountText = rootView.findViewById<TextView>(R.id.amount_text)!!
        val avatar = rootView.findViewById<ImageView>(R.id.avatar)
        val tvName = rootView.findViewById<TextView>(R.id.display_name)!!
        val amountInfo = rootView.findViewById<TextView>(R.id.tv_amount_info)!!
        val numberText = rootView.findViewById<TextView>(R.id.tv_number)!!
        progressBar = rootView.findViewById<RelativeLayout?>(R.id.progress_bar)

        // Shows the label's display text, a space and the number. For example, label text "Mobile"
        // and number "100" give "Mobile 100".
        numberText.text = ScreenUtils.getNumberLabelText(
            numberLabel,
            context
        ) + " " + number

        val txt = String.format(Locale.getDefault(), getString(R.string.amount_to_transfer_text), currencyCode)
        amountInfo.text = txt

        amountText.text = amount
        tvName.text = contactName

        // A new loader is created for each view, and the avatar is looked up by number rather than
        // by a Contact object.
        ContactAvatarLoader(context, R.drawable.ic_default_contact_avatar).loadAvatar(number, avatar, R.drawable.ic_default_contact_avatar)

        return rootView
    }

    public override fun onDestroyView() {
        super.onDestroyView()
        // Removes the observer added in onViewCreated, so that registration ends along with this
        // view.
        EventBus.instance.removeObserver(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any BALANCE_TRANSFER event, whatever its payload, sets RESULT_OK with an empty intent
        // and finishes the host activity.
        EventBus.instance.addObserver(this, EventBus.EventType.BALANCE_TRANSFER) {
            val returnIntent = Intent()
            activity?.setResult(Activity.RESULT_OK, returnIntent)
            activity?.finish()
        }
    }

    fun getProgressBar(): RelativeLayout? {
        return progressBar
    }

    companion object {
        /**
         * The keys written here must match the ones onCreate reads. Position is stored as an Int
         * and the rest as strings.
         */
        fun newInstance(name: String, amount: String, number: String, numberLabel: String, contactPosition: Int, currencyCode: String): TransferResultFragment {
            val instance = TransferResultFragment()
            val args = Bundle()
            args.putString("name", name)
            args.putString("amount", amount)
            args.putString("number", number)
            args.putString("numberLabel", numberLabel)
            args.putInt("position", contactPosition)
            args.putString("currencyCode", currencyCode)
            instance.arguments = args
            return instance
        }
    }
}
