package com.zalrebex.zangi

/** Sizes in density-independent pixels turned into pixels of this device. */
object Dimens {
    @JvmStatic
    fun dp(value: Int): Int = (value * MainApplication.getMainContext().resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun dpToPx(value: Int): Int = dp(value)
}
