/*
 * Clips the image to a rounded rectangle the size of the view. The clip is rebuilt on each draw
 * from the current width, height and corner radius.
 */
package com.zalrebex.project.mediabrowser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import androidx.appcompat.widget.AppCompatImageView

/** An image view with rounded corners (radius in pixels). */
open class RoundImageView(context: Context) : AppCompatImageView(context) {
    /**
     * Defaults to 12 dp, which is 36 px at density 3. Setting it redraws the view with the new
     * radius.
     */
    var cornerRadius: Float = 12 * context.resources.displayMetrics.density
        set(value) {
            field = value
            invalidate()
        }

    private val clip = Path()
    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        clip.reset()
        clip.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
        // Saving and restoring the canvas keeps the clip from affecting later drawing on the same
        // canvas.
        canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        canvas.restore()
    }
}
