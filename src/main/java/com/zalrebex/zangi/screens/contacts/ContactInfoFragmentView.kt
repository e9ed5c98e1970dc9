package com.zalrebex.zangi.screens.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ContactInfoActivity
import java.lang.ref.WeakReference

/**
 * The contact info screen (shown in ContactInfoActivity): the name and numbers of the contact
 * chosen in ContactsManagerHelper (or of the contact card it was opened from). A tap on a number
 * opens the chat with it.
 */
class ContactInfoFragmentView : BaseScreenFragment() {

    companion object {
        /** The screen that is shown, held weakly. */
        @JvmStatic
        var sInstance: WeakReference<ContactInfoFragmentView>? = null

        @JvmStatic
        fun getInstance(): WeakReference<ContactInfoFragmentView> = sInstance ?: WeakReference(null)

        @JvmStatic
        fun getWeakInstance(): WeakReference<ContactInfoFragmentView> = getInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        sInstance = WeakReference(this)
        val layout = LinearLayout(inflater.context)
        layout.orientation = LinearLayout.VERTICAL
        val contact = ContactsManagerHelper.getZangiCurrentContact()
        // Opened from a contact card in a chat, the screen shows the card's contact instead.
        val card = if (activity?.intent?.getBooleanExtra(AbstractZangiActivity.FROM_CONTACT_ITEM, false) == true)
            ContactsManagerHelper.getContactInfo() as? ModelForContactInfoFragment else null
        val name = TextView(inflater.context)
        name.text = card?.displayName ?: contact?.getName() ?: ""
        name.textSize = 20f
        layout.addView(name)
        (if (card != null) card.numbers else contact?.getContactNumbers())?.filterNotNull()?.forEach { number ->
            val row = TextView(inflater.context)
            row.text = number.getFullNumber()
            row.textSize = 16f
            row.setOnClickListener { startConversationWithOptions(number.getFullNumber(), false, true) }
            layout.addView(row)
        }
        return layout
    }

    override fun onDestroyView() {
        if (sInstance?.get() === this) {
            sInstance = null
        }
        super.onDestroyView()
    }

    /** Closes the screen with its host. */
    fun finishScreen() {
        activity?.finish()
    }

    /** Closes the screen; a host marked withoutAnimator closes without its exit animation. */
    fun close() {
        val host = activity ?: return
        host.finish()
        if (host is ContactInfoActivity && host.withoutAnimator) {
            host.overridePendingTransition(0, 0)
        }
    }
}
