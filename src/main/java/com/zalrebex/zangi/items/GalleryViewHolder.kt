package com.zalrebex.zangi.items

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A grid cell of the gallery and how-to lists. */
class GalleryViewHolder(view: View) : RecyclerView.ViewHolder(view)
