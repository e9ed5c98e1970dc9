/*
 * Renders a shared-contact message as a fixed-size row with an avatar, a single-line name, a right
 * arrow and the inherited date view, and sends taps either to the delegate or to a contact info
 * screen. updateItem binds a message: it picks the value used for the avatar, sets the name,
 * rewires click listeners with the current position, and sets the date paddings that onMeasure and
 * onLayout later read. The picked value is kept so the profile-change observer reloads the avatar
 * only for a matching profile. Observers are registered at construction, dropped on detach and
 * restored on the next attach; header items build no views and register nothing.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.project.R
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.model.FORWICHSCREEN
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.utils.ConversationAdapterHelper
import com.zalrebex.project.utils.CountryListUtils
import com.zalrebex.project.getDp

import java.lang.ref.WeakReference

class ContactItem(context: Context, headerItem: Boolean) : BaseItem(context) {
    private var imageAvatar: AvatarImageView? = null
    private var messageContactName: TextView? = null
    private var imageArrowRight: ImageView? = null
    private val imageAvatarWidthHeight: Int = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
    private val imageAvatarLeftPadding: Int
    private val imageAvatarTopPadding: Int
    private val messageContactNameRightPadding: Int
    private val messageContactNameLeftPadding: Int
    /**
     * Number, e-mail or empty string last used to load the avatar; the PROFILE_CHANGED observer
     * compares incoming notifications against it.
     */
    private var loadedNumber: String? = null
    /**
     * Set on detach so onAttachedToWindow re-registers only after a removal, which avoids a second
     * registration on the first attach after init.
     */
    private var observersRemoved = false

    init {
        imageAvatarLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_left_padding) ?: 0
        imageAvatarTopPadding = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_top_padding) ?: 0
        messageContactNameRightPadding = 25.getDp()
        messageContactNameLeftPadding = 10.getDp()

        // Header items skip sizing, child views and observers, so every child reference stays null
        // and each ?. call on them does nothing.
        if (!headerItem) {
            baseItemHeight = 63.getDp()
            baseItemWidth = 250.getDp()
            createView()
            addObservers()
        }
    }

    private fun createImageArrowRight() {
        imageArrowRight = ImageView(context)
        imageArrowRight?.background = ContextCompat.getDrawable(context, R.drawable.arrow_right)
        addView(imageArrowRight)
    }

    private fun createImageAvatar() {
        imageAvatar = AvatarImageView(context)
        imageAvatar?.id = R.id.contact_row_image_avatar
        imageAvatar?.avatarSizeType = AvatarSizeType.SMALL
        imageAvatar?.defaultImageResId = R.drawable.ic_default_contact_avatar
        addView(imageAvatar)
    }

    private fun createMessageContactName() {
        messageContactName = TextView(context)
        messageContactName?.id = R.id.contact_row_contact_name

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            messageContactName?.setTextAppearance(R.style.MediumStyleWithoutParams)
        }
        messageContactName?.maxLines = 1
        messageContactName?.gravity = Gravity.CENTER_VERTICAL
        messageContactName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_text_size)?.toFloat() ?: 0f)
        messageContactName?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        messageContactName?.ellipsize = TextUtils.TruncateAt.END
        addView(messageContactName)
    }

    private fun createView() {
        createImageAvatar()
        createMessageContactName()
        createImageArrowRight()
    }

    // Prefers the first Zangi number, then falls back to the first entry's e-mail, full number or number.
    private fun loadContactAvatar(message: ZangiMessage) {
        // Starts empty rather than null, so a message with no contact entries stores and loads an
        // empty string.
        var loadNumber: String? = ""
        if (message.contactMessageInfo.size > 0) {
            val contactMessageInfo = message.contactMessageInfo
            val size = contactMessageInfo.size
            var i = 0
            while (i < size) {
                // Example: entries [{zangi=false, number=A}, {zangi=true, fullNumber="",
                // number=B}] give B; the break stops at the first Zangi entry even when both its
                // values are blank, which leaves the fallbacks below to fill it.
                if (contactMessageInfo[i].zangi == true) {
                    loadNumber = contactMessageInfo[i].fullNumber
                    if (loadNumber == null || loadNumber == "") {
                        loadNumber = contactMessageInfo[i].number
                    }
                    break
                }
                i++
            }
            if (loadNumber == null || loadNumber == "") {
                loadNumber = if (!TextUtils.isEmpty(message.contactMessageInfo[0].email)) {
                    message.contactMessageInfo[0].email
                } else {
                    message.contactMessageInfo[0].fullNumber
                }
            }
            if (loadNumber == null || loadNumber == "") {
                loadNumber = message.contactMessageInfo[0].number
            }
        }
        // Recorded before loading so the profile observer matches against exactly the value passed
        // to loadAvatar.
        loadedNumber = loadNumber
        imageAvatar?.loadAvatar(loadNumber, message.isGroup)
    }

    private fun makeClickListeners(position: Int, baseView: ConversationItemView, message: ZangiMessage) {
        // The row forwards plain taps to bubbleClick; long presses on the row or on any child go
        // to the delegate and return true, so no click follows them.
        setOnClickListener{ _: View? ->
            delegate?.bubbleClick(position, baseView, message)
        }

        setOnLongClickListener { _: View? ->
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        // Each child gets its own listeners because a view with a click listener becomes clickable
        // and takes the touch, so the row's listeners would not fire when a child is pressed.
        imageAvatar?.setOnLongClickListener { _: View? ->
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        imageAvatar?.setOnClickListener { _: View? ->
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                openContactInfoPage(message)
            }
        }
        messageContactName?.setOnLongClickListener { _: View? ->
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        messageContactName?.setOnClickListener { _: View? ->
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                openContactInfoPage(message)
            }
        }
        imageArrowRight?.setOnLongClickListener { _: View? ->
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        imageArrowRight?.setOnClickListener { _: View? ->
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                openContactInfoPage(message)
            }
        }
    }

    private fun openContactInfoPage(message: ZangiMessage) {
        val modelForContactInfoFragment = ModelForContactInfoFragment()
        // The name comes from msg, and displayNumber starts as the first entry's raw number.
        modelForContactInfoFragment.date =System.currentTimeMillis()
        modelForContactInfoFragment.displayName =message.msg
        if (message.contactMessageInfo.size > 0) {
            modelForContactInfoFragment.displayNumber = message.contactMessageInfo[0].number
        }
        modelForContactInfoFragment.setInternal(message.isZangi)
        modelForContactInfoFragment.forWichScreen = FORWICHSCREEN.BUBLE_CLICK
        val contactNumbers = ArrayList<ContactNumber>()
        for (i in message.contactMessageInfo.indices) {
            val contactNumber = ContactNumber()
            val fullNumber = message.contactMessageInfo[i].fullNumber
            // A missing full number is stored as an empty string.
            val fullNumberChecked =  fullNumber ?: ""
            contactNumber.fullNumber =fullNumberChecked
            contactNumber.number =message.contactMessageInfo[i].number
            contactNumber.email =message.contactMessageInfo[i].email
            contactNumber.label = message.contactMessageInfo[i].type
            contactNumber.setZangi(if (message.contactMessageInfo[i].zangi!!) 1 else 0)
            contactNumbers.add(contactNumber)
        }
        modelForContactInfoFragment.numbers = contactNumbers
        // Each Zangi entry overwrites displayNumber with its number converted using its own
        // country code, so with several Zangi entries the last one wins; with none, the first
        // entry's raw number stays.
        for (j in modelForContactInfoFragment.numbers!!.indices) {
            if (contactNumbers[j].isZangi() == 1) {
                val countryCodeFromNumber = CountryListUtils.getInstance().getCountryCodeFromNumber(contactNumbers[j].number)
                modelForContactInfoFragment.displayNumber =
                    ZangiEngineUtils.getE164WithoutPlusAndShortNumbers(
                        contactNumbers[j].number,
                        countryCodeFromNumber
                    )
            }
        }
        // The model is handed over before the activity starts, and the start uses the application
        // context rather than this view's.
        ContactsManagerHelper.setContactInfo(modelForContactInfoFragment)
        (AbstractZangiActivity.startContactInfoACtivity(MainApplication.mainContext, true))
    }

    fun addObservers() {
        // The callback treats its payload as an Intent and reloads the avatar for the currently
        // bound message only when the profile number extra equals loadedNumber.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.PROFILE_CHANGED) { args ->
            val intent = args as Intent
            if (intent.getStringExtra("com.upcosystems.upco.PROFILE_PICTURE_USER_NUMBER") == loadedNumber) {
                message?.let { loadContactAvatar(it) }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Observers are removed by this item as the key passed to addObserver; the flag then
        // records that re-registration is due on the next attach.
        NotificationCenter.removeObserver(this)
        observersRemoved = true
    }

    /**
     * Registers the observers again when a non-header item is reattached after a detach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (observersRemoved && imageAvatar != null) {
            observersRemoved = false
            addObservers()
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The avatar is a square of imageAvatarWidthHeight placed at the two padding offsets.
        imageAvatar?.layout(imageAvatarLeftPadding, imageAvatarTopPadding, imageAvatarLeftPadding + imageAvatarWidthHeight, imageAvatarTopPadding + imageAvatarWidthHeight)

        val contactNameLeft = imageAvatarLeftPadding + imageAvatarWidthHeight + messageContactNameLeftPadding
        // Example: top padding 8, avatar 40 and line height 20 give (48 - 20) / 2 = 14 px.
        val contactNameTop = (imageAvatarTopPadding + imageAvatarWidthHeight - (messageContactName?.lineHeight ?: 0)) / 2
        messageContactName?.layout(contactNameLeft, contactNameTop, baseItemWidth - messageContactNameRightPadding, imageAvatarTopPadding + imageAvatarWidthHeight)

        // The arrow sits in a band from 25 dp to 5 dp left of the right edge, with its top aligned
        // to the name's top.
        val imageLeft = baseItemWidth - 25.getDp()
        val imageRight = baseItemWidth - 5.getDp()
        val imageTop = imageAvatarTopPadding + imageAvatarWidthHeight - 10.getDp()

        imageArrowRight?.layout(imageLeft, contactNameTop, imageRight, imageTop)

        // The date is pinned to the bottom-right corner using paddings set in updateItem, so the
        // bind must come before layout for direction-specific spacing.
        messageDate.layout(
            baseItemWidth - messageDate.measuredWidth - timeRightPadding,
            height - messageDate.measuredHeight - timeBottomPadding,
            baseItemWidth - timeRightPadding,
            height - timeBottomPadding
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        MeasureSpec.getSize(widthMeasureSpec)

        imageAvatar?.measure(40.getDp(), 40.getDp())

        // The name gets whatever width the avatar and both paddings leave: width 500, avatar 80,
        // left padding 24 and paddings 20 and 50 leave 326 px. Its height is the measured height
        // of its current text.
        messageContactName?.let {
            it.measure(
                MeasureSpec.makeMeasureSpec(baseItemWidth - imageAvatarWidthHeight - imageAvatarLeftPadding - messageContactNameLeftPadding - messageContactNameRightPadding, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getTextHeight(it.text.toString(), it.paint), MeasureSpec.EXACTLY)
            )
        }

        imageArrowRight?.measure(MeasureSpec.makeMeasureSpec(10.getDp(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(10.getDp(), MeasureSpec.EXACTLY))
        // The date width is capped at its text width plus the drawable padding set in updateItem.
        messageDate.measure(MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        // The size comes from the fixed values set in init; the parent's measure specs are not
        // applied.
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, lastMessage: Boolean, baseView: ConversationItemView) {
        // The view is held weakly, and each bind replaces message, lastMessage and all listeners,
        // so stale positions are not kept.
        this.baseView = WeakReference(baseView)
        this.message = message
        this.lastMessage = lastMessage
        conversationAdapterHelper.setAlpha(message, baseView)
        loadContactAvatar(message)
        // Text that is null, empty or the literal string "null" hides the name instead of showing
        // it.
        if (message.msg == null || message.msg!!.length == 0 || message.msg == "null") {
            messageContactName?.setVisibility(View.GONE)
        } else {
            messageContactName?.text = message.msg
            messageContactName?.setVisibility(View.VISIBLE)
        }
        makeClickListeners(position, baseView, message)
        // Outgoing messages reserve extra date width through timeRightDrawableLeftPadding and use
        // the outgoing end padding; incoming ones reserve none and use the incoming end padding.
        if (!message.isIncoming) {
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
        } else {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
        }
    }
}
