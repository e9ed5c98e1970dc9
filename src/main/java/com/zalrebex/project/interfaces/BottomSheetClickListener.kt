package com.zalrebex.project.interfaces

/** A tap on the row at this position of a BottomSheetMenu. */
interface BottomSheetClickListener {
    fun onClick(position: Int)
}
