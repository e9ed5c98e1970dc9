/*
 * The ordinals of these two values serve as HowToUseAdapter's RecyclerView view types.
 */
package com.zalrebex.zangi.screens.settings.more.settings

enum class ItemType {
    IMAGE_TYPE,
    TEXT_TYPE
}
