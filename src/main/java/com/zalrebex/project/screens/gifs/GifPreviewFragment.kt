package com.zalrebex.project.screens.gifs

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.zalrebex.zangi.core.model.sms.Giphy

/** Full-screen preview of a gif picked with a long press in the gif panel. */
class GifPreviewFragment : Fragment() {

    interface GifPreviewFragmentDelegate {
        fun gifPreviewDestroyed()
        fun onGifLongPressFromGifLinearLayout(giphyResult: Giphy)
    }

    var delegate: GifPreviewFragmentDelegate? = null
    private var giphyResult: Giphy? = null

    fun setGiphyResult(result: Giphy?) {
        giphyResult = result
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val result = giphyResult ?: arguments?.getSerializable("giphyResult") as? Giphy
        val image = ImageView(inflater.context)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        val path = result?.path ?: result?.thumbPath
        if (path != null) image.setImageBitmap(BitmapFactory.decodeFile(path))
        image.setOnClickListener { fragmentManager?.popBackStack() }
        return image
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate?.gifPreviewDestroyed()
    }
}
