/*
 * Builds a dialog panel for entering a contact phone number. It holds a bold title, a phone input
 * field, an explanatory text, a link-style text and Cancel and Call actions, all created and added
 * as children in init. Children are not placed by FrameLayout gravity. Each child's bounds come
 * from its own get…Rect helper, and onMeasure and onLayout call the same helpers: first to measure
 * each child to an exact size, then to position it. The helpers chain downward: the input field's
 * rect reads the title's bounds, the explanatory text reads the field's, and the link text reads
 * the explanatory text's, so the call order matters. Typing in the field enables and recolors the
 * Call text.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.setTextWithDividerIfNeeded
import kotlin.math.roundToInt

class ZangiNumberDialogUI(context: Context) : FrameLayout(context) {

    /**
     * Each child is public and assigned exactly once during init; reading one before its create
     * helper has run throws UninitializedPropertyAccessException.
     */
    lateinit var enterThisContactTextView: TextView
    lateinit var fillOutEditText: EditText
    lateinit var toBeAbleTextView: TextView
    lateinit var sendConnectionLinkTextView: TextView
    lateinit var cancelTextView: TextView
    lateinit var callTextView: TextView

    /**
     * callTextView is created after the input field, but the field's watcher only touches it when
     * text changes, and that happens after construction has finished.
     */
    init {
        background = ContextCompat.getDrawable(context, R.drawable.zangi_number_dialog_background_drawbale)
        createEnterThisContactTextView()
        createFillOutEditText()
        createToBeAbleTextView()
        createSendConnectionLinkTextView()
        createCancelTextView()
        createCallTextView()
    }

    private fun createCallTextView() {
        callTextView = TextView(context)
        callTextView.text = context.resources.getString(R.string.titel_call)
        // Call starts disabled in the faded color; the input field's watcher switches both the
        // enabled state and the color once text is entered.
        callTextView.isEnabled = false
        callTextView.setTextColor(ContextCompat.getColor(context, R.color.app_main_color_transparent_40))
        callTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
        addView(callTextView)
    }

    private fun createCancelTextView() {
        cancelTextView = TextView(context)
        cancelTextView.text = context.resources.getString(R.string.cancel)
        cancelTextView.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        cancelTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
        addView(cancelTextView)
    }

    private fun createEnterThisContactTextView() {
        enterThisContactTextView = TextView(context)
        enterThisContactTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        enterThisContactTextView.setTypeface(Typeface.DEFAULT_BOLD)
        enterThisContactTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        enterThisContactTextView.text = context.resources.getString(R.string.enter_this_contact_number_text)
        // setEms fixes the width at 17 ems, and turning off single-line lets a long title wrap
        // inside that width.
        enterThisContactTextView.setEms(17)
        enterThisContactTextView.isSingleLine = false
        addView(enterThisContactTextView)
    }

    private fun createFillOutEditText() {
        fillOutEditText = EditText(context)
        fillOutEditText.hint = context.resources.getString(R.string.fill_out_contact_number_text)
        fillOutEditText.setHintTextColor(ContextCompat.getColor(context, R.color.dialog_edit_text_hint_color))
        fillOutEditText.background = ContextCompat.getDrawable(context, R.drawable.dialog_edit_text_drawable)
        fillOutEditText.inputType = InputType.TYPE_CLASS_PHONE
        // Adds 12dp to the left padding and keeps the other paddings, which come from the
        // background drawable.
        fillOutEditText.setPadding(fillOutEditText.paddingLeft + getDp(12), fillOutEditText.paddingTop, fillOutEditText.paddingRight, fillOutEditText.paddingBottom)
        fillOutEditText.gravity = Gravity.CENTER_VERTICAL
        fillOutEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        fillOutEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Call is enabled only when the field holds at least one character; a null
                // sequence counts as empty, so Call stays disabled.
                callTextView.isEnabled = !s?.toString().isNullOrEmpty()

                if (s?.toString().isNullOrEmpty()) {
                    callTextView.setTextColor(ContextCompat.getColor(context, R.color.app_main_color_transparent_40))
                } else {
                    callTextView.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
                }
                setTextWithDividerIfNeeded(fillOutEditText, s)
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        addView(fillOutEditText)
    }

    private fun createSendConnectionLinkTextView() {
        sendConnectionLinkTextView = TextView(context)
        sendConnectionLinkTextView.text = context.resources.getString(R.string.send_connection_link_text)
        sendConnectionLinkTextView.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        sendConnectionLinkTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        addView(sendConnectionLinkTextView)
    }

    private fun createToBeAbleTextView() {
        toBeAbleTextView = TextView(context)
        toBeAbleTextView.gravity = Gravity.CENTER_HORIZONTAL
        toBeAbleTextView.setEms(16)
        toBeAbleTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        toBeAbleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        // The explanatory message is set as a hint, not as text, so it is drawn in the hint color
        // and getText() stays empty.
        toBeAbleTextView.hint = context.resources.getString(R.string.to_be_able_to_call_and_message_this_contact_text)
        addView(toBeAbleTextView)
    }

    /**
     * Right-aligns Call 48dp from the panel's right edge, as wide as its first text line and 30dp
     * tall, ending 16dp above the bottom. For example, at density 2 with width 600, height 400 and
     * a 60px line: right 504, left 444, bottom 368, top 308.
     */
    private fun getCallRect(): Rect {
        val rect = Rect()
        val lineWidth = callTextView.layout.getLineWidth(0)
        rect.right = width - getDp(48)
        rect.left = rect.right - lineWidth.toInt()
        rect.bottom = height - getDp(16)
        rect.top = rect.bottom - getDp(30)
        return rect
    }

    /**
     * Mirrors getCallRect on the left side, starting 48dp from the left edge and sharing Call's
     * vertical band.
     */
    private fun getCancelRect(): Rect {
        val rect = Rect()
        val lineWidth = cancelTextView.layout.getLineWidth(0)
        rect.left = getDp(48)
        rect.right = rect.left + lineWidth.toInt()
        rect.bottom = height - getDp(16)
        rect.top = rect.bottom - getDp(30)
        return rect
    }

    private fun getEnterThisContactRect(): Rect {
        val rect = Rect()
        val lineWidth = enterThisContactTextView.layout.getLineWidth(0)
        rect.left = (width - enterThisContactTextView.layout.getLineWidth(0)).roundToInt() / 2
        if (rect.left < left) {
            rect.left = getDp(16)
        }
        rect.top = getDp(28)
        rect.right = rect.left + lineWidth.toInt()
        if (rect.right > right) {
            rect.right = width - getDp(16)
        }
        rect.bottom = rect.top + getDp(45)
        return rect
    }

    /**
     * Widens the title's current bounds by 24dp on each side, starts 15dp below the title and is
     * 40dp tall. It reads bounds that the title's layout() call sets.
     */
    private fun getFillOutRect(): Rect {
        val rect = Rect()
        rect.left = enterThisContactTextView.left - getDp(24)
        if (rect.left < left) {
            rect.left = getDp(16)
        }
        rect.top = enterThisContactTextView.bottom + getDp(15)
        rect.right = enterThisContactTextView.right + getDp(24)
        if (rect.right > right) {
            rect.right = width - getDp(16)
        }
        rect.bottom = rect.top + getDp(40)
        return rect
    }

    /**
     * Centers the link text by its first-line width and places it 24dp below the explanatory
     * text's current bottom.
     */
    private fun getSendConnectionLinkRect(): Rect {
        val rect = Rect()
        val lineWidth = sendConnectionLinkTextView.layout.getLineWidth(0)
        rect.left = ((width - lineWidth) / 2).roundToInt()
        rect.top = toBeAbleTextView.bottom + getDp(24)
        rect.right = rect.left + lineWidth.toInt()
        rect.bottom = rect.top + getDp(30)
        return rect
    }

    /**
     * Spans the input field's current horizontal extent, starts 30dp below it and is fixed at
     * 108dp tall.
     */
    private fun getToBeAbleRect(): Rect {
        val rect = Rect()
        rect.left = fillOutEditText.left
        if (rect.left < left) {
            rect.left = getDp(16)
        }
        rect.top = fillOutEditText.bottom + getDp(30)
        rect.right = fillOutEditText.right
        if (rect.right > right) {
            rect.right = width - getDp(16)
        }
        rect.bottom = rect.top + getDp(108)
        return rect
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // FrameLayout places every child first; each later layout() call then overrides that
        // position. The calls run top to bottom so that each rect reads bounds its predecessor has
        // just received.
        super.onLayout(changed, left, top, right, bottom)
        val enterThisContactRect = getEnterThisContactRect()
        enterThisContactTextView.layout(enterThisContactRect.left, enterThisContactRect.top, enterThisContactRect.right, enterThisContactRect.bottom)
        val fillOutRect = getFillOutRect()
        fillOutEditText.layout(fillOutRect.left, fillOutRect.top, fillOutRect.right, fillOutRect.bottom)
        val toBeAbleRect = getToBeAbleRect()
        toBeAbleTextView.layout(toBeAbleRect.left, toBeAbleRect.top, toBeAbleRect.right, toBeAbleRect.bottom)
        val sendConnectionLinkRect = getSendConnectionLinkRect()
        sendConnectionLinkTextView.layout(sendConnectionLinkRect.left, sendConnectionLinkRect.top, sendConnectionLinkRect.right, sendConnectionLinkRect.bottom)
        val cancelRect = getCancelRect()
        cancelTextView.layout(cancelRect.left, cancelRect.top, cancelRect.right, cancelRect.bottom)
        val callRect = getCallRect()
        callTextView.layout(callRect.left, callRect.top, callRect.right, callRect.bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super.onMeasure measures every child first, which gives each TextView the text Layout
        // that the rect helpers read through getLineWidth(0). Without it, .layout could still be
        // null.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The resolved size is used only for setMeasuredDimension; the rect helpers read the
        // view's width and height properties, which hold the size from the last layout pass.
        val width = widthMeasureSpec.resolveDefaultSize()
        val height = heightMeasureSpec.resolveDefaultSize()
        val enterThisContactRect = getEnterThisContactRect()
        enterThisContactTextView.measure(exactSpec(enterThisContactRect.width()), exactSpec(enterThisContactRect.height()))
        val fillOutRect = getFillOutRect()
        fillOutEditText.measure(exactSpec(fillOutRect.width()), exactSpec(fillOutRect.height()))
        val toBeAbleRect = getToBeAbleRect()
        toBeAbleTextView.measure(exactSpec(toBeAbleRect.width()), exactSpec(toBeAbleRect.height()))
        val sendConnectionLinkRect = getSendConnectionLinkRect()
        sendConnectionLinkTextView.measure(exactSpec(sendConnectionLinkRect.width()), exactSpec(sendConnectionLinkRect.height()))
        val cancelRect = getCancelRect()
        cancelTextView.measure(exactSpec(cancelRect.width()), exactSpec(cancelRect.height()))
        val callRect = getCallRect()
        callTextView.measure(exactSpec(callRect.width()), exactSpec(callRect.height()))
        // The panel takes exactly the size offered by its parent, whatever its children need.
        setMeasuredDimension(width, height)
    }

    /**
     * A rect whose right edge has been clamped left of its left edge gives a negative width;
     * coercing to zero keeps the spec size non-negative.
     */
    private fun exactSpec(size: Int): Int =
        View.MeasureSpec.makeMeasureSpec(size.coerceAtLeast(0), View.MeasureSpec.EXACTLY)

    /**
     * Every mode, including UNSPECIFIED, returns the spec's raw size, so an unspecified parent
     * that passes 0 makes the panel 0 in that dimension.
     */
    private fun Int.resolveDefaultSize(): Int {
        return when (View.MeasureSpec.getMode(this)) {
            View.MeasureSpec.UNSPECIFIED -> {
                View.MeasureSpec.getSize(this)
            }

            View.MeasureSpec.AT_MOST -> {
                View.MeasureSpec.getSize(this)
            }

            View.MeasureSpec.EXACTLY -> View.MeasureSpec.getSize(this)
            else -> View.MeasureSpec.getSize(this)
        }
    }
}
