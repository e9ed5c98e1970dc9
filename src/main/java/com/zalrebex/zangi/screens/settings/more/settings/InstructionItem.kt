package com.zalrebex.zangi.screens.settings.more.settings

/** One entry of the how-to list: a text (with its size and weight) or an image. */
class InstructionItem {
    var type: ItemType? = null
    var text: String? = null
    var bold: Boolean = false
    var textSize: Float = 17f
    var imageRes: Int = 0
}
