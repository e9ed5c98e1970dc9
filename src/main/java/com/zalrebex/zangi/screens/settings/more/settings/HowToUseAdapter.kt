/*
 * Feeds a RecyclerView with a fixed, ordered how-to guide made of headings, body paragraphs and
 * screenshots. The list is built once from string and drawable resources when the adapter is
 * constructed. Each entry's ItemType ordinal doubles as the view type, so getItemViewType and
 * onCreateViewHolder agree on whether to build an ImageView or a TextView in code.
 * onBindViewHolder then fills that view: text items take their size and weight straight from the
 * entry, while images are decoded off the main thread and applied only if the view still expects
 * them.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.items.GalleryViewHolder
import com.upcosystems.upco.R

class HowToUseAdapter(var context: Context) : RecyclerView.Adapter<GalleryViewHolder>() {

    /**
     * Positions passed to onBindViewHolder and getItemViewType index straight into this list, so
     * its order is the display order.
     */
    var list: MutableList<InstructionItem>

    init {
        // Strings are resolved once here, so the text reflects the context's resources at
        // construction and is not rebuilt later.
        list = buildItems()
    }

    /**
     * Builds 21 entries in display order: 17 text items and 4 screenshots. Headings are bold at
     * size 20, body paragraphs are regular at size 17, and image entries set only type and
     * imageRes. Each block assigns a fresh InstructionItem to item before filling it, so no two
     * list slots share one object.
     */
    private fun buildItems(): MutableList<InstructionItem> {
        val list: MutableList<InstructionItem> = mutableListOf()
        var item = InstructionItem()
        item.type = ItemType.TEXT_TYPE
        item.text = context.resources.getString(R.string.what_is_your_zangi_number_text)
        item.bold = true
        item.textSize = 20f
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.TEXT_TYPE
        item.bold = false
        item.textSize = 17f
        item.text = context.resources.getString(R.string.you_dont_need_to_provide_your_personal_mobile_number_text)
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.TEXT_TYPE
        item.bold = true
        item.textSize = 20f
        item.text = context.resources.getString(R.string.where_to_find_your_zangi_number_text)
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.TEXT_TYPE
        item.bold = false
        item.textSize = 17f
        item.text = context.resources.getString(R.string.you_can_always_find_your_zangi_number_text)
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.TEXT_TYPE
        item.bold = true
        item.textSize = 20f
        item.text = context.resources.getString(R.string.connecting_with_friends_text)
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.TEXT_TYPE
        item.bold = true
        item.textSize = 20f
        item.text = context.resources.getString(R.string.method_1_text)
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.TEXT_TYPE
        item.text = context.resources.getString(R.string.how_to_share_zangi_number_text)
        item.bold = true
        item.textSize = 20f
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.TEXT_TYPE
        item.bold = false
        item.textSize = 17f
        item.text = context.resources.getString(R.string.go_to_settings_your_zangi_number_text)
        list.add(item)

        // First screenshot, at index 8, follows the paragraph for method 1.
        item = InstructionItem()
        item.type = ItemType.IMAGE_TYPE
        item.imageRes = R.drawable.how_to_use_app_image_3
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.TEXT_TYPE
        item.bold = true
        item.textSize = 20f
        item.text = context.resources.getString(R.string.method_2_text)
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.TEXT_TYPE
        item.text = context.resources.getString(R.string.how_to_connect_with_friends_text)
        item.bold = true
        item.textSize = 20f
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.TEXT_TYPE
        item.bold = false
        item.textSize = 17f
        item.text = context.resources.getString(R.string.go_to_contacts_tap_on_invite_friends_text)
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.IMAGE_TYPE
        item.imageRes = R.drawable.how_to_use_app_image_5
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.TEXT_TYPE
        item.bold = true
        item.textSize = 20f
        item.text = context.resources.getString(R.string.method_3_text)
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.TEXT_TYPE
        item.text = context.resources.getString(R.string.how_to_call_your_friend_by_dialing_their_zangi_number_text)
        item.bold = true
        item.textSize = 20f
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.TEXT_TYPE
        item.bold = false
        item.textSize = 17f
        item.text = context.resources.getString(R.string.if_you_know_your_friends_zangi_number_text)
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.IMAGE_TYPE
        item.imageRes = R.drawable.how_to_use_app_image_1
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.TEXT_TYPE
        item.bold = true
        item.textSize = 20f
        item.text = context.resources.getString(R.string.method_4_text)
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.TEXT_TYPE
        item.text = context.resources.getString(R.string.how_to_call_a_zangi_number_by_adding_the_number_text)
        item.bold = true
        item.textSize = 20f
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.TEXT_TYPE
        item.bold = false
        item.textSize = 17f
        item.text = context.resources.getString(R.string.go_to_contacts_tap_on_the_contacts_name_to_open_their_contact_info_text)
        list.add(item)

        item = InstructionItem()
        item.type = ItemType.IMAGE_TYPE
        item.imageRes = R.drawable.how_to_use_app_image_4
        list.add(item)

        return list
    }

    @SuppressLint("ResourceType")
    override fun onBindViewHolder(holder: GalleryViewHolder, position: Int) {
        // Yields the ItemType ordinal, 0 for images and 1 for text. This matches what
        // onCreateViewHolder built for the position, which is why the casts to ImageView and
        // TextView below hold.
        val viewType = getItemViewType(position)
        when (viewType) {
            ItemType.IMAGE_TYPE.ordinal -> {
                val imageView = holder.itemView as ImageView
                // Clears any drawable left from a recycled use, so an old screenshot is not shown
                // while the new one loads.
                imageView.setImageDrawable(null)
                val res = list[position].imageRes
                // The tag records which resource this view currently wants; the check after
                // loading compares against it.
                imageView.tag = res
                // The drawable is fetched in the background, and the result is applied on the UI
                // thread because views may only be touched there.
                ThreadUtils.runInBackground {
                    val id = ContextCompat.getDrawable(context, res)
                    ThreadUtils.runOnUiThread {
                        // If the view was rebound to another image while loading, the tag no
                        // longer equals res and this late result is dropped. For example, a view
                        // bound to index 8 and then quickly to index 12 keeps only the index 12
                        // image.
                        if (imageView.tag == res) {
                            imageView.setImageDrawable(id)
                        }
                    }
                }
            }
            ItemType.TEXT_TYPE.ordinal -> {
                val view = holder.itemView as TextView
                // Colour, size and typeface are set on every bind because a recycled TextView
                // keeps whatever the previous item set.
                view.setTextColor(Color.BLACK)
                view.setText(list[position].text)
                // The textSize property is in sp, so headings are 20sp and body text is 17sp.
                view.textSize = list[position].textSize
                if (list[position].bold) {
                    view.setTypeface(Typeface.DEFAULT_BOLD)
                } else {
                    view.typeface = Typeface.DEFAULT
                }
            }
        }
    }

    /**
     * The count is 21 after construction.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Maps an entry's ItemType to its ordinal. For example, index 8 (a screenshot) gives 0 and
     * index 0 (a heading) gives 1.
     */
    override fun getItemViewType(position: Int): Int {
        return when (list[position].type) {
            ItemType.IMAGE_TYPE -> ItemType.IMAGE_TYPE.ordinal
            ItemType.TEXT_TYPE -> ItemType.TEXT_TYPE.ordinal
            else -> super.getItemViewType(position)
        }
    }

    /**
     * Views are built in code, with every size converted from dp. Images are full width
     * with a fixed height of 705 and a bottom margin of 10. Text is full width and wraps, with
     * margins of 16 top, 6 bottom and 8 on each side.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
        // viewType is the ordinal produced by getItemViewType for the position being created.
        when (viewType) {
            ItemType.IMAGE_TYPE.ordinal -> {
                val view = ImageView(context)
                val height = ScreenUtils.dpToPx(705)
                val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                params.bottomMargin = ScreenUtils.dpToPx(10)
                view.layoutParams = params
                return GalleryViewHolder(view)
            }
            ItemType.TEXT_TYPE.ordinal -> {
                val view = TextView(context)
                // Multi-line, so long paragraphs wrap instead of being cut to one line.
                view.isSingleLine = false
                view.setEms(18)
                val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.bottomMargin = ScreenUtils.dpToPx(6)
                params.topMargin = ScreenUtils.dpToPx(16)
                params.leftMargin = ScreenUtils.dpToPx(8)
                params.rightMargin = ScreenUtils.dpToPx(8)
                params.gravity = Gravity.LEFT
                view.layoutParams = params
                return GalleryViewHolder(view)
            }
            else -> return super.createViewHolder(parent, viewType)
        }
    }
}
