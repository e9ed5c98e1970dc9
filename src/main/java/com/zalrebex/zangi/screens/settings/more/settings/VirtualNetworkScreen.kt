/*
 * Shows the virtual network the account is in and joins another one from a token. The token box
 * starts with the "id" argument when there is one, and Join sends the trimmed token to
 * ContactService.joinNetwork on a background executor. A joined network is written to the shared
 * network LiveData, and the observer set up here puts its label on screen. A failed join shows a
 * toast and leaves the current network as it is.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.upcosystems.upco.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.services.impl.ContactService
import com.zalrebex.zangi.core.utils.VirtualNetworkCallName
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.ScreenUtils

/** Virtual network: shows the joined network and joins another one by its token, typed or from a link. */
class VirtualNetworkScreen : BaseScreenFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        val pad = ScreenUtils.dpToPx(16)
        root.setPadding(pad, pad, pad, pad)
        val current = TextView(ctx)
        root.addView(current)
        // Observing with viewLifecycleOwner stops the updates once the view is gone; a null
        // network shows as empty text.
        VirtualNetworkCallName.getNetworkLiveData().observe(viewLifecycleOwner) { current.text = it?.label ?: "" }
        val token = EditText(ctx)
        // A join link opens this screen with the network's token as "id".
        token.setText(arguments?.getString("id") ?: "")
        root.addView(token)
        val join = Button(ctx)
        join.setText(R.string.virtual_network)
        join.setOnClickListener {
            val t = token.text.toString().trim()
            // A token that is only spaces trims to nothing and sends no request.
            if (t.isEmpty()) return@setOnClickListener
            // The join request runs off the main thread, and its result is posted back to the main
            // handler, where the LiveData value may be set.
            MainApplication.getMainExecutor().execute {
                val result = ContactService.getInstance().joinNetwork(t)
                MainApplication.getMainHandler().post {
                    // A join counts only with both an ok result and a body; the new value then
                    // reaches the label through the observer above.
                    if (result.isOk && result.body != null) {
                        VirtualNetworkCallName.getNetworkLiveData().value = result.body
                    } else {
                        showToastRes(R.string.not_connected)
                    }
                }
            }
        }
        root.addView(join)
        return root
    }
}
