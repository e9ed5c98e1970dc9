/*
 * Shows one gif file as a still bitmap on black and reports the user's choice to the host through
 * delegate. The gif comes from setGiphyResult or else the fragment arguments, and both are read
 * only when the view is built, so they must be in place before then. The host sets delegate;
 * without it a tap still closes the preview but offers nothing, and teardown goes unreported.
 */
package com.zalrebex.project.screens.gifs

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.upcosystems.upco.R
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.Giphy

/**
 * Full-screen preview of a gif picked with a long press in the gif panel. A tap closes it and
 * offers the gif's actions: send, and save when it is not among the saved gifs, else delete.
 */
class GifPreviewFragment : Fragment() {

    interface GifPreviewFragmentDelegate : MessageClickHandler {
        fun gifPreviewDestroyed()
        fun onGifLongPressFromGifLinearLayout(giphyResult: Giphy)
    }

    var delegate: GifPreviewFragmentDelegate? = null
    private var giphyResult: Giphy? = null

    fun setGiphyResult(result: Giphy?) {
        giphyResult = result
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A gif given through setGiphyResult wins over the serialized giphyResult argument.
        val result = giphyResult ?: arguments?.getSerializable("giphyResult") as? Giphy
        val image = ImageView(inflater.context)
        image.setBackgroundColor(Color.BLACK)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        val path = result?.path ?: result?.thumbPath
        // BitmapFactory decodes only the first frame; with no path the screen stays plain black.
        if (path != null) image.setImageBitmap(BitmapFactory.decodeFile(path))
        image.setOnClickListener {
            fragmentManager?.popBackStack()
            if (result != null) {
                // Checked at tap time, so a save or delete made since the view was built is
                // reflected.
                val saved = ZangiEngine.getInstance().getMessageStorage().getGiphy(result.id) != null
                delegate?.onMessageClick(listOf(R.string.send_gif, if (saved) R.string.delete_gif else R.string.save_gif), result, null, null)
            }
        }
        return image
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate?.gifPreviewDestroyed()
    }
}
