package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.upcosystems.upco.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.ScreenUtils

/** The user's own profile: first and last name, saved to the server through the profile service. */
class ScreenMyAccount : BaseScreenFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        val pad = ScreenUtils.dpToPx(16)
        root.setPadding(pad, pad, pad, pad)
        val profile = getProfileService().getMyProfile()
        val first = EditText(ctx)
        first.setHint(R.string.your_name)
        first.setText(profile?.firstName ?: "")
        root.addView(first)
        val last = EditText(ctx)
        last.setText(profile?.lastName ?: "")
        root.addView(last)
        val save = Button(ctx)
        save.setText(R.string.ok)
        save.setOnClickListener {
            val f = first.text.toString().trim()
            val l = last.text.toString().trim()
            MainApplication.getMainExecutor().execute {
                getProfileService().editOrAddProfile(f, l, profile?.img, false)
                MainApplication.getMainHandler().post { goBack() }
            }
        }
        root.addView(save)
        return root
    }
}
