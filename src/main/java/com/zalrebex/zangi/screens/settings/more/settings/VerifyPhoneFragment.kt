/*
 * Hosts the verify-phone-number screen: onCreateView returns a ScreenVerifayPhoneNumberFr view
 * with this fragment as its delegate. When that view calls openRegistration, the fragment starts
 * RegistrationActivity and stores true under verifyPhoneNumberIcon in Engine storage.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.register.RegistrationActivity

class VerifyPhoneFragment : BaseScreenFragment(), ScreenVerifayPhoneNumberFr.VerifyPhoneDelegate {
    override fun openRegistration() {
        this.startActivity(Intent(context, RegistrationActivity::class.java))
        Engine.getInstance().storage.setBoolean("verifyPhoneNumberIcon", true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // context!! throws if the fragment is not attached when the view is created.
        val context: Context = context!!
        val fr = ScreenVerifayPhoneNumberFr(context)
        fr.setDelegate(this)
        return fr
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
