/*
 * Builds the settings tab layout in code, from top to bottom: a padded header, a collapsed
 * progress row, and the menu RecyclerView that fills the rest of the height. The avatar and the
 * list are exposed as properties, while the name, account and progress views are reached by their
 * resource ids.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.upcosystems.upco.R
import com.zalrebex.zangi.utils.ScreenUtils

/**
 * The view of the settings tab: a header with the user's avatar, name (R.id.account_id) and
 * account (R.id.account) inside R.id.my_accaunt, a hidden log-upload progress line
 * (R.id.log_upload_progress), and the menu list.
 */
class ScreenTabMoreItem(context: Context) : LinearLayout(context) {
    val userAvatarImageView = ImageView(context)
    val screenRecycler = RecyclerView(context)

    init {
        orientation = VERTICAL
        // The same 12 dp value pads all four sides of the header and makes the gap before the
        // names.
        val pad = ScreenUtils.dpToPx(12)
        val header = RelativeLayout(context)
        header.id = R.id.my_accaunt
        header.setPadding(pad, pad, pad, pad)
        // The avatar needs an id so that the names block can be placed END_OF it.
        userAvatarImageView.id = View.generateViewId()
        header.addView(userAvatarImageView, RelativeLayout.LayoutParams(ScreenUtils.dpToPx(56), ScreenUtils.dpToPx(56)))
        val names = LinearLayout(context)
        names.orientation = VERTICAL
        names.setPadding(pad, 0, 0, 0)
        val name = TextView(context)
        name.id = R.id.account_id
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        val account = TextView(context)
        account.id = R.id.account
        names.addView(name)
        names.addView(account)
        val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // The names sit after the avatar and are centred vertically in the header.
        lp.addRule(RelativeLayout.END_OF, userAvatarImageView.id)
        lp.addRule(RelativeLayout.CENTER_VERTICAL)
        header.addView(names, lp)
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val progress = LinearLayout(context)
        progress.id = R.id.log_upload_progress
        progress.gravity = Gravity.CENTER
        progress.addView(ProgressBar(context))
        // GONE takes up no space until something shows the row.
        progress.visibility = View.GONE
        addView(progress, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        screenRecycler.layoutManager = LinearLayoutManager(context)
        // A height of 0 with a weight of 1 lets the list take whatever height the header and the
        // progress row leave.
        addView(screenRecycler, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }
}
