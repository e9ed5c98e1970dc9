/*
 * A fixed-height row view that shows one shared document: a file-type icon, the file name above
 * the row's vertical midline, and a size, type, date and time line below it, with a one-dp divider
 * along the bottom. The constructor creates and adds every child view, and configureItem fills
 * them from a ZangiMessage and then requests a new layout. onMeasure sizes each text view against
 * a StaticLayout of its current text, and onLayout chooses one of two mirrored arrangements based
 * on isRtl. The descriptionLayout field is shared scratch state: each createLayout call overwrites
 * it, so every child's measure call must come right after its own createLayout.
 */
package com.zalrebex.zangi.screens.shared.media

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.Dimens.dp
import com.zalrebex.zangi.core.enums.FileExtensionType
import com.zalrebex.zangi.core.model.sms.info.ZangiFileInfo
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.BitmapUtils
import com.zalrebex.zangi.utils.AnimationUtils2
import com.zalrebex.zangi.utils.DateTimeUtils
import com.upcosystems.upco.R

class ShareDocumentItem(context: Context, private var isRtl: Boolean?) : FrameLayout(context) {
    lateinit var imageView: ImageView
    lateinit var displayName: TextView
    lateinit var textSize: TextView
    lateinit var tvDate: TextView
    lateinit var fileTime: TextView
    lateinit var fileType: TextView


    /**
     * Side of the square icon. Text columns start or end at IMAGE_SIZE plus two 14dp margins from
     * the icon's edge of the row.
     */
    private var IMAGE_SIZE = dp(36)
    /**
     * The row height comes from a dimension resource. Half of it is the midline that separates the
     * name from the details line.
     */
    private var PARENT_VIEW_HEIGHT = context.resources.getDimension(R.dimen.shared_document_item_height).toInt()
    private lateinit var devider: View
    /**
     * Rebuilt for each text view during onMeasure and read immediately after each rebuild.
     */
    private lateinit var descriptionLayout: StaticLayout

    /**
     * Children are added in this order, so the divider, added last, draws above the others.
     */
    init {
        createImageView()
        createDisplayName()
        createTextSise()
        createfileType()
        createTvDate()
        createFileTime()
        createDevider()
    }

    private fun createDevider(){
        devider = View(context)
        devider.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        addView(devider)
    }

    private fun createDisplayName(){
        displayName = TextView(context)
        displayName.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        displayName.textSize = 16f
        displayName.setIncludeFontPadding(false)
        displayName.setEllipsize(TextUtils.TruncateAt.END)
        displayName.setMaxLines(1)
        addView(displayName)
    }

    private fun createFileTime(){
        fileTime = TextView(context)
        fileTime.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        fileTime.textSize = 12f
        addView(fileTime)
    }

    private fun createImageView(){
        imageView = ImageView(context)
        addView(imageView)
    }

    /**
     * Wraps the view's current text at the given width using the view's own paint, and stores the
     * result in descriptionLayout. It always returns true. Because the wrap width is parentWidth,
     * descriptionLayout.width equals parentWidth rather than the text width. For example, with
     * parentWidth 1080 the size, type, date and time views are each allowed up to 1080 wide.
     */
    private fun createLayout(width: Int, view: TextView):Boolean{
        var description = view.text
        descriptionLayout = StaticLayout(description, 0, description.length, view.paint, width, Layout.Alignment.ALIGN_NORMAL, 1F, 0F, false)
        return true
    }

    private fun createTextSise(){
        textSize = TextView(context)
        textSize.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        textSize.textSize = 12f
        addView(textSize)
    }

    private fun createTvDate(){
        tvDate = TextView(context)
        tvDate.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        tvDate.textSize = 12f
        addView(tvDate)
    }

    private fun createfileType(){
        fileType = TextView(context)
        fileType.setTextColor(ContextCompat.getColor(context,  R.color.app_gray_3))
        fileType.textSize = 12f
        addView(fileType)
    }

    fun configureItem(message: ZangiMessage) {
        // The method returns early when there is no file info, so every child keeps the text it
        // already had.
        val fileInfo: ZangiFileInfo? = message.zangiFileInfo  ?: return
        val fileExtensionType: FileExtensionType = BitmapUtils.getFileExtensionType(fileInfo?.fileType)
        AnimationUtils2.setFileTypeImage(context, imageView, fileExtensionType)

        // When a size is present this becomes the formatted size with a trailing comma, placed
        // before the type. Otherwise it stays empty.
        var fileSize:String? = ""
        if(fileInfo!!.fileSize != null) {
                fileSize += BitmapUtils.formatFileSize(message.fileSize, false)
                fileSize += ","
        }

        // An empty string is used when there is no file type, so the uppercase call below has a
        // value to work on.
        var type:String? = ""
        if(fileInfo.fileType != null) {
            type = fileInfo.fileType
        }

        textSize.text = fileSize
        fileType.text = type!!.uppercase()
        val time = message.time
        // Characters at or below a space are trimmed from both ends of the date, and a comma is
        // appended. The date and time then read as "date,time".
        val date = StringBuilder()
            .append(DateTimeUtils.getDateWithoutTime(time).toString().trim { it <= ' ' }).append(",").toString()
        tvDate.text = date
        fileTime.text = DateTimeUtils.formatTime(time,  MainApplication.getMainContext())

        // For unknown or unsupported types, the name comes from the message text, but only when
        // that text is non-empty. For other types, the stored file name is used when
        // message.fileName is non-null. If neither applies, displayName keeps its previous text.
        if (fileExtensionType === FileExtensionType.UNKNOWN || fileExtensionType === FileExtensionType.UNSUPPORTED_DOCUMENT) {
            if (message.msg != "") {
                displayName.setText(message.msg)
            }
        } else if (message.fileName != null) {
            displayName.text = fileInfo.fileName
        }
        // The text widths may have changed, so measuring and layout must run again.
        requestLayout()
    }

    /**
     * Mirrored arrangement. The icon sits at the right edge, the name and the size and type
     * columns end just left of the icon, and the date and time start at the left edge. For
     * example, with width 1080, dp(14) = 42 and IMAGE_SIZE = 108, the icon spans 930..1038 and the
     * text columns end at 888.
     */
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        imageView.layout(width - dp(14) - IMAGE_SIZE, dp(14), width - dp(14), dp(14) + IMAGE_SIZE)
        var l = width - ( IMAGE_SIZE + dp(14) * 2  + displayName.measuredWidth)
        var t = PARENT_VIEW_HEIGHT / 2
        var r = width - (IMAGE_SIZE + dp(14) * 2)
        var b = PARENT_VIEW_HEIGHT / 2
        displayName.layout(l, t - displayName.measuredHeight, r, b)

        // The type is right-aligned against the icon column, and the size sits directly to its
        // left, so the line reads "size, TYPE".
        l = width - ( IMAGE_SIZE + dp(14)  * 2 + fileType.measuredWidth)
        t = PARENT_VIEW_HEIGHT / 2
        r = width - (dp(14)  * 2 +  IMAGE_SIZE)
        b = PARENT_VIEW_HEIGHT
        fileType.layout(l, t, r, b + textSize.measuredHeight - dp(1))

        l = width - (dp(14) * 2 +  IMAGE_SIZE + textSize.measuredWidth + fileType.measuredWidth)
        t = PARENT_VIEW_HEIGHT / 2
        r = width - ( dp(14)  * 2 +  IMAGE_SIZE + fileType.measuredWidth)
        b = PARENT_VIEW_HEIGHT
        textSize.layout(l, t, r, b + textSize.measuredHeight - dp(1))

        // In this arrangement the date is pinned 14dp from the left edge, and the time follows
        // immediately after it.
        l = dp(14)
        t = PARENT_VIEW_HEIGHT / 2
        r = dp(14)  + tvDate.measuredWidth
        b = PARENT_VIEW_HEIGHT
        tvDate.layout(l, t, r, b + textSize.measuredHeight - dp(1))

        l = dp(14) + tvDate.measuredWidth
        t = PARENT_VIEW_HEIGHT / 2
        r = dp(14)  + fileTime.measuredWidth + tvDate.measuredWidth
        b = PARENT_VIEW_HEIGHT
        fileTime.layout(l, t, r, b + textSize.measuredHeight - dp(1))

        // The divider runs from x = 0 to where the icon column begins, along the bottom 1dp of the
        // row.
        devider.layout(0, PARENT_VIEW_HEIGHT - dp(1), width - ( dp(14)  * 2 + IMAGE_SIZE), PARENT_VIEW_HEIGHT)
    }



    /**
     * Default arrangement. The icon sits at the left, the text column starts at IMAGE_SIZE plus
     * 28dp, and the size is followed by the type. The date and time are aligned to the right edge.
     */
    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        imageView.layout( dp(14), dp(14), dp(14) + IMAGE_SIZE, dp(14) +  IMAGE_SIZE)
        var l = IMAGE_SIZE + dp(14) * 2
        var t = PARENT_VIEW_HEIGHT / 2 - displayName.measuredHeight
        var r = l + displayName.measuredWidth
        var b = width - dp(14)
        var c = PARENT_VIEW_HEIGHT / 2
        // The name stretches from the text column to 14dp before the right edge, with its bottom
        // on the midline.
        displayName.layout(l, t, b, c)

        t = PARENT_VIEW_HEIGHT / 2
        r = l + textSize.measuredWidth
        b = PARENT_VIEW_HEIGHT
        textSize.layout(l, t, r, b + textSize.measuredHeight - dp(1))

        t = PARENT_VIEW_HEIGHT / 2
        r = l + textSize.measuredWidth + fileType.measuredWidth
        b = PARENT_VIEW_HEIGHT
        fileType.layout(l + textSize.measuredWidth, t, r, b + fileType.measuredHeight - dp(1))

        // The time is placed first, against the right margin, and the date is then placed directly
        // to its left.
        l = width - dp(14) - fileTime.measuredWidth
        t = PARENT_VIEW_HEIGHT / 2
        r = width - dp(14)
        b = PARENT_VIEW_HEIGHT
        fileTime.layout(l, t, r, b + fileType.measuredHeight - dp(1))

        l = width - dp(14) - fileTime.measuredWidth - tvDate.measuredWidth
        t = PARENT_VIEW_HEIGHT / 2
        r = width - dp(14) - fileTime.measuredWidth
        b = PARENT_VIEW_HEIGHT
        tvDate.layout(l, t, r, b + fileType.measuredHeight - dp(1))

        // The divider starts under the text column and extends to the right edge.
        devider.layout(IMAGE_SIZE + dp(14) * 2, PARENT_VIEW_HEIGHT - dp(1), width, PARENT_VIEW_HEIGHT)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // True selects the icon-on-right arrangement. isRtl must be non-null by the time layout
        // runs.
        if (isRtl!!) {
            isLeft(changed, left, top, right, bottom)
        } else {
            isRight(changed, left, top, right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        // The icon is exactly IMAGE_SIZE wide and at most IMAGE_SIZE tall.
        imageView.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.AT_MOST))
        createLayout(parentWidth, displayName)
        // The name is capped at the row width minus three 14dp margins and the icon, so it
        // ellipsizes on one line. Its height is capped at its wrapped text height.
        displayName.measure(MeasureSpec.makeMeasureSpec(parentWidth - dp(14) * 3 - IMAGE_SIZE, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.AT_MOST))

        createLayout(parentWidth, textSize)
        // Each detail view gets its wrapped height exactly, and its width is capped by the layout
        // width.
        textSize.measure(MeasureSpec.makeMeasureSpec(descriptionLayout.width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.EXACTLY))


        createLayout(parentWidth, fileType)
        fileType.measure(MeasureSpec.makeMeasureSpec(descriptionLayout.width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.EXACTLY))

        createLayout(parentWidth, fileTime)
        fileTime.measure(MeasureSpec.makeMeasureSpec(descriptionLayout.width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.EXACTLY))

        createLayout(parentWidth, tvDate)
        tvDate.measure(MeasureSpec.makeMeasureSpec(descriptionLayout.width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.EXACTLY))


        // The divider is measured as full width and 1px tall, but onLayout sets its actual span.
        devider.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY))
        // The row height is always the fixed resource height, whatever the children measure.
        setMeasuredDimension(widthMeasureSpec, PARENT_VIEW_HEIGHT)
    }
}
