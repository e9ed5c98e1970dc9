package com.zalrebex.zangi.utils

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView

/** View effects and text styling shared by the screens. */
object AnimationUtils2 {

    /** Shows the view's text as HTML (bold parts, links that open). */
    @JvmStatic
    fun applyStyle(view: TextView?) {
        if (view == null) return
        view.text = Html.fromHtml(view.text.toString())
        view.movementMethod = LinkMovementMethod.getInstance()
    }

    /** Scrolls a one-line text that does not fit (marquee). */
    @JvmStatic
    fun animate(view: TextView?) {
        if (view == null) return
        view.setSingleLine(true)
        view.ellipsize = TextUtils.TruncateAt.MARQUEE
        view.marqueeRepeatLimit = -1
        view.isSelected = true
    }

    /** Fades the view's alpha from one value to another over duration ms (not started). */
    @JvmStatic
    fun createAlphaAnimator(view: View, from: Float, to: Float, duration: Int): ObjectAnimator =
        ObjectAnimator.ofFloat(view, View.ALPHA, from, to).setDuration(duration.toLong())

    /** Scales the view on both axes from one factor to another over duration ms (not started). */
    @JvmStatic
    fun createScaleAnimator(view: View, from: Float, to: Float, duration: Int): ObjectAnimator =
        ObjectAnimator.ofPropertyValuesHolder(
            view,
            PropertyValuesHolder.ofFloat(View.SCALE_X, from, to),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to)
        ).setDuration(duration.toLong())

    /** Moves the view horizontally from one translation to another over duration ms (not started). */
    @JvmStatic
    fun createTranslationXAnimator(view: View, from: Float, to: Float, duration: Int): ObjectAnimator =
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, from, to).setDuration(duration.toLong())

    /** Shows a voice message's length (its text holds the seconds) as "m:ss". */
    @JvmStatic
    fun setVoiceDuration(seconds: String?, view: TextView?) {
        val value = seconds?.trim()?.toLongOrNull() ?: 0L
        view?.text = String.format(java.util.Locale.US, "%d:%02d", value / 60, value % 60)
    }

    /** Shows the icon of a file's kind: a note for audio, a page for every other file. */
    @JvmStatic
    fun setFileTypeImage(context: android.content.Context, view: android.widget.ImageView, type: com.zalrebex.zangi.core.enums.FileExtensionType) {
        val icon = if (type == com.zalrebex.zangi.core.enums.FileExtensionType.AUDIO) com.upcosystems.upco.R.drawable.download_music else com.upcosystems.upco.R.drawable.file_background
        view.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, icon))
    }
}
