/*
 * Binds a list of gallery photos or videos to a RecyclerView grid of thumbnail cells. The
 * constructor picks a video or image thumbnail loader once. Each bind loads the thumbnail, shades
 * the cell when GalleryTransferManager holds that item, and pads it by column. It also wires a
 * click that notifies the listener and then redraws the selection. The listener is held weakly, so
 * clicks after it is collected only redraw.
 */
package com.zalrebex.zangi.screens.sms.galleryadapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.core.utils.GalleryObject
import com.zalrebex.zangi.items.GalleryViewHolder
import com.zalrebex.zangi.screens.sms.gallery.GalleryTransferManager
import com.zalrebex.zangi.screens.ui.GalleryImageAndVideoThumnalsAdapterUi
import com.zalrebex.zangi.screens.utils.ActiveScreenHolder
import com.zalrebex.zangi.screens.sms.gallery.ImageThumbnailLoader
import com.zalrebex.zangi.screens.sms.gallery.VideoThumbnailLoader
import com.upcosystems.upco.R
import java.lang.ref.WeakReference

class GalleryThumbnailAdapter<T : GalleryObject>(
        private val context: Context,
        val listenerRef: WeakReference<GalleryItemListener<T>>?,
        val items: List<T>,
    isVideo: Boolean
    ) : RecyclerView.Adapter<GalleryViewHolder>() {

    /**
     * Set once in init; loadThumbnail asserts it is non-null.
     */
    private var thumbLoader: ActiveScreenHolder?
    
    init {
        if (isVideo) {
            thumbLoader =
                VideoThumbnailLoader(context).apply { setPlaceholder(R.drawable.video) }
        } else {
            // Image thumbnails are sized to a third of the screen width in pixels; for example,
            // 1080 px gives 360.
            thumbLoader =
                ImageThumbnailLoader(context, context.resources.displayMetrics.widthPixels / 3).apply { setPlaceholder(R.drawable.file_not_found) }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
        val gridItem = GalleryImageAndVideoThumnalsAdapterUi(context)
        val layout = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        gridItem.layoutParams = layout
        return GalleryViewHolder(gridItem)
    }

    /**
     * Selection state comes from GalleryTransferManager, not the adapter, so it reflects changes
     * made elsewhere, including by the item listener.
     */
    private fun updateSelection(
        item: GalleryObject,
        ui: GalleryImageAndVideoThumnalsAdapterUi,
        position: Int
    ) {
        if (GalleryTransferManager.containsGalleryObject(item)) {
            ui.selectedView?.setBackgroundColor(Color.parseColor("#88FFFFFF"))
            ui.selectedIcon?.visibility = View.VISIBLE
        } else {
            ui.selectedView?.setBackgroundColor(Color.parseColor("#001976D1"))
            ui.selectedIcon?.visibility = View.GONE
        }
        ui.thumbImages?.invalidate()
        ui.selectedView?.invalidate()
    }

    private fun loadThumbnail(item: GalleryObject, ui: GalleryImageAndVideoThumnalsAdapterUi, position: Int) {
      thumbLoader!!.loadThumbnail(item, ui.thumbImages, R.drawable.def_imade_tumb)
    }

    override fun onBindViewHolder(holder: GalleryViewHolder, position: Int) {
        val c = holder.itemView as GalleryImageAndVideoThumnalsAdapterUi
        c.tag = holder
        loadThumbnail(items[position], c, position)
        updateSelection(items[position], c, position)
        // The column comes from (position + 1) % 3. Position 0 gives 1, a 2 dp right gap; position
        // 1 gives 2, gaps on both sides; position 2 gives 0, a left gap. Every cell gets a 3 dp
        // top gap.
        when ((position + 1) % 3) {
            0 -> c.setPadding(ScreenUtils.dpToPx(2), ScreenUtils.dpToPx(3), 0, 0)
            1 -> c.setPadding(0, ScreenUtils.dpToPx(3), ScreenUtils.dpToPx(2), 0)
            2 -> c.setPadding(ScreenUtils.dpToPx(2), ScreenUtils.dpToPx(3), ScreenUtils.dpToPx(2), 0)
        }
        // The listener runs before updateSelection, so any change it makes to
        // GalleryTransferManager shows in the redraw; position is the one captured at bind time.
        c.setOnClickListener {
            listenerRef?.get()?.onItemClick(items[position])

            try {
                updateSelection(items[position], c, position)
            } catch (e: Exception) {
                // Fall back to redrawing the whole grid if the cell could not be updated
                notifyDataSetChanged()
            }
        }
    }
}
