package com.zalrebex.project.core.model.sms

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.text.Html

/**
 * Emoji helpers of the chat input. Emoji are drawn by the system font, so parsing only tells
 * whether a text holds emoji and copies it into the builder.
 */
class SmileGetterItem(private val resources: Resources?, private val scaled: Boolean) : Html.ImageGetter {

    /** The parsed text holds no image tags (emoji stay text), so there is no image to give. */
    override fun getDrawable(source: String?): Drawable? = null

    companion object {

    /** The text as HTML for Html.fromHtml (emoji stay text, line breaks become <br>); null for null. */
    @JvmStatic
    fun parseEmojis(text: String?): String? = text?.let { android.text.TextUtils.htmlEncode(it).replace("\n", "<br>") }

    /** True when the code point is drawn as an emoji (or glues emoji together). */
    @JvmStatic
    fun isEmojiCodePoint(cp: Int): Boolean {
        val type = Character.getType(cp)
        return type == Character.OTHER_SYMBOL.toInt() && cp > 0x2000 ||
            cp == 0x200D || cp in 0xFE00..0xFE0F || cp in 0x1F3FB..0x1F3FF || cp in 0x1F1E6..0x1F1FF
    }

    /**
     * Copies text into builder; true when the text holds at least one emoji (the caller then shows
     * the builder as spannable text).
     */
    @JvmStatic
    @JvmOverloads
    fun parseEmojisResult(text: String?, builder: Appendable, resources: Resources? = null): Boolean {
        if (text.isNullOrEmpty()) return false
        builder.append(text)
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            if (isEmojiCodePoint(cp)) return true
            i += Character.charCount(cp)
        }
        return false
    }

    /**
     * Length in chars of the emoji sequence at the end of text (joiners, variation selectors and
     * skin tones included), 0 when the text does not end with an emoji.
     */
    @JvmStatic
    fun getLastSmileLength(text: String): Int {
        var end = text.length
        var length = 0
        while (end > 0) {
            val cp = text.codePointBefore(end)
            if (!isEmojiCodePoint(cp)) break
            val n = Character.charCount(cp)
            length += n
            end -= n
            // Regional indicators pair into flags; only the last flag belongs to the sequence.
            if (cp in 0x1F1E6..0x1F1FF) {
                var k = end
                var count = 0
                while (k > 0 && text.codePointBefore(k) in 0x1F1E6..0x1F1FF) {
                    count++
                    k -= Character.charCount(text.codePointBefore(k))
                }
                if (count % 2 == 1) {
                    val m = Character.charCount(text.codePointBefore(end))
                    length += m
                    end -= m
                }
                break
            }
            // A plain emoji ends the sequence unless a joiner comes before it.
            if (cp != 0x200D && cp !in 0xFE00..0xFE0F && cp !in 0x1F3FB..0x1F3FF && cp !in 0x1F1E6..0x1F1FF) {
                if (end == 0 || text.codePointBefore(end) != 0x200D) break
            }
        }
        return length
    }
}
}
