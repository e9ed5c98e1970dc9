/*
 * Builds the chat toolbar's search row in code: a horizontal LinearLayout holding a weighted edit
 * field and a clear button, placed one toolbar height down in a RelativeLayout parent. The class
 * is not a view itself; callers add searchBar to their layout and set delegate to hear from it.
 * Text changes show or hide the clear button and report the query. The clear button empties the
 * field, which fires the text watcher with an empty query before onClearButtonClik. The keyboard's
 * search action or Enter reports a search.
 */
package com.zalrebex.project.screens.widget

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.utils.UIUtils

/**
 * The search field the chat puts in its toolbar: an input and a clear button. Typing reports the
 * query, the keyboard's search key reports a search, and the clear button empties the field.
 */
class ToolbarSearchView(context: Context) {

    /**
     * The text watcher in this class always passes 0 as upDown.
     */
    interface ToolbarSearchViewDelegate {
        fun onQueryTextChanged(query: String, upDown: Int)
        fun onClearButtonClik()
        fun onSearchButtonClik()
    }

    /** The input; enableInput(false) keeps it from taking text or focus. */
    class SearchEditText(context: Context) : AppCompatEditText(context) {
        /**
         * Disabling also turns off focus in touch mode and hides the cursor, so a tap neither
         * focuses the field nor shows a caret.
         */
        fun enableInput(enable: Boolean) {
            isEnabled = enable
            isFocusableInTouchMode = enable
            isCursorVisible = enable
        }
    }

    var delegate: ToolbarSearchViewDelegate? = null

    val searchBar: LinearLayout = LinearLayout(context)
    val searchEditText: SearchEditText = SearchEditText(context)
    val clearButton: ImageView = ImageView(context)

    init {
        searchBar.orientation = LinearLayout.HORIZONTAL
        searchBar.gravity = Gravity.CENTER_VERTICAL
        // A row of its own under the chat's toolbar, so the back arrow and the title stay readable.
        val toolbarHeight = UIUtils.getToolbarHeight(context)
        // RelativeLayout params mean the row only lays out as intended inside a RelativeLayout
        // parent.
        searchBar.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, toolbarHeight).apply { topMargin = toolbarHeight }
        searchBar.setBackgroundResource(R.color.app_main_color)
        searchEditText.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        searchEditText.setHintTextColor(ContextCompat.getColor(context, R.color.color_white_trans_9))
        searchEditText.setSingleLine(true)
        searchEditText.inputType = InputType.TYPE_CLASS_TEXT
        searchEditText.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchEditText.setHint(R.string.search)
        searchEditText.background = null
        // Width 0 with weight 1 makes the field take all the space the clear button leaves.
        searchBar.addView(searchEditText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        clearButton.setImageResource(R.drawable.ic_clear_search)
        // Hidden until there is text; afterTextChanged toggles it on each change.
        clearButton.visibility = View.GONE
        searchBar.addView(clearButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        clearButton.setOnClickListener {
            // Setting empty text runs afterTextChanged first, so the delegate gets
            // onQueryTextChanged with an empty query, and the button hides, before
            // onClearButtonClik.
            searchEditText.setText("")
            delegate?.onClearButtonClik()
        }
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString() ?: ""
                clearButton.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
                delegate?.onQueryTextChanged(query, 0)
            }
        })
        searchEditText.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                delegate?.onSearchButtonClik()
                true
            } else false
        }
    }
}
