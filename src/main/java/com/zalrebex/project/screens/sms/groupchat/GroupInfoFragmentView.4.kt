package com.zalrebex.project.screens.sms.groupchat

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.RoomModel
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.AdminState
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.utils.NameTextView
import com.zalrebex.project.utils.ProjectUtils
import com.google.android.material.appbar.AppBarLayout

class GroupInfoFragmentView : BaseScreen(), RoomModel {

    val TAG = GroupInfoFragmentView::class.java.canonicalName
    lateinit var appBarLayout: AppBarLayout

    private var zangiGroup: ZangiGroup? = null

    private val actualContactList = ArrayList<ContactNumber>()

    private var positionX: Float? = null

    private val TEXTS_START_MARGIN: Int
    private val TEXTS_END_MARGIN: Int
    private val TEXT_SIZE_START: Float
    private val TEXT_SIZE_END: Float
    private val CONTACT_IMAGE_PREVIEW_HEIGHT: Int
    private val TEXTS_START_MARGIN_BOTTOM: Int
    private val TEXTS_END_PADDING_BOTTOM: Float


    private fun createCallButtonView(callButtonLayout: LinearLayout, iconRes: Int, textRes: Int): LinearLayout {
        val buttonMargin = getDp(70)
        callButtonLayout.layoutParams = LinearLayout.LayoutParams(getCOLL_BOTTOM_LENGTH(), buttonMargin)
        callButtonLayout.orientation = LinearLayout.VERTICAL
        callButtonLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        val buttonIcon = ImageView(callButtonLayout.context)
        buttonIcon.layoutParams = LinearLayout.LayoutParams(
            callButtonLayout.resources.getDimension(R.dimen.contact_info_call_button_icon_size).toInt(),
            callButtonLayout.resources.getDimension(R.dimen.contact_info_call_button_icon_size).toInt()
        )
        buttonIcon.scaleType = ImageView.ScaleType.CENTER_INSIDE
        buttonIcon.setImageResource(iconRes)
        (buttonIcon.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
        callButtonLayout.addView(buttonIcon)

        val buttonText = TextView(callButtonLayout.context)
        buttonText.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        buttonText.text = callButtonLayout.context.resources.getText(textRes)
        buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTEXT_SIZE_CALL_BUTTON())
        buttonText.setTextColor(callButtonLayout.resources.getColor(R.color.contact_info_call_button_color))
        // Two lines of height keep buttons aligned whether their label wraps or not.
        buttonText.minLines = 2
        // The font lookup is wrapped because creating it has thrown on some devices. The label
        // then keeps the default typeface.
        try {
            buttonText.setTypeface(Typeface.create("sans_serif_medium", Typeface.NORMAL))
        } catch (e: Exception) {
            Log.e(TAG, "OS has bug in font")
        }
        (buttonText.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
        callButtonLayout.addView(buttonText)

        return callButtonLayout
    }

     private fun createContactStatus(): TextView {
        val contactStatus = TextView(getActivity())
        contactStatus.maxLines = 1
        contactStatus.ellipsize = TextUtils.TruncateAt.END
        contactStatus.setTextColor(Color.GRAY)
        contactStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY())
        contactStatus.gravity = Gravity.END
        // Zero width with weight 1 lets the label take the remaining row width. It is ellipsized
        // to one line.
        val contactStatusParams = LinearLayout.LayoutParams(getDp(0), LinearLayout.LayoutParams.WRAP_CONTENT)
        contactStatusParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        contactStatusParams.weight = 1f
        // The 35dp gap goes on the end side, which is the left in RTL.
        if (isRTL()) {
            contactStatusParams.setMargins(getDp(35), 0, 0, 0)
        } else {
            contactStatusParams.setMargins(0, 0, getDp(35), 0)
        }
        contactStatus.layoutParams = contactStatusParams
        return contactStatus
    }

    private fun createFunctionalButton(layout: LinearLayout, colorRes: Int, textRes: Int, withProperty: Boolean = false, addTopMargin: Boolean = false, contactValue: String = ""): LinearLayout {
        layout.orientation = LinearLayout.HORIZONTAL
        layout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, getDp(49)
        )

        (layout.layoutParams as LinearLayout.LayoutParams).setMargins(
            getDp(25),
            if (addTopMargin) getDp(25) else 0,
            getDp(25),
            0
        )
        layout.gravity = Gravity.CENTER_VERTICAL

        layout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        val text = TextView(layout.context)
        text.layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        text.text = layout.resources.getString(textRes)
        text.setTextColor(layout.resources.getColor(colorRes))
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTEXT_SIZE_FUNCTIONAL_BUTTON())

        layout.addView(text)

        if (withProperty) {
            val rightCorner = TextView(layout.context)
            rightCorner.layoutParams =
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            rightCorner.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, getTEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY()
            )

            rightCorner.gravity = Gravity.END

            // With no value given, the right-hand text shows the "on" string.
            if (contactValue.isEmpty()) {
                rightCorner.text = layout.resources.getString(R.string.on)
            } else {
                rightCorner.text = contactValue
            }

            rightCorner.setTextColor(layout.resources.getColor(R.color.contact_info_call_button_color))

            layout.addView(rightCorner)
        }

        return layout
    }

    private fun createNewContactRow(member: ChatMember, id: Int, isRtl: Boolean): LinearLayout {

        val item = LinearLayout(getActivity())
        val nameStatusLayout = LinearLayout(getActivity())
        val itemTitle = NameTextView(getActivity())
        itemTitle.maxLines = 1
        itemTitle.ellipsize = TextUtils.TruncateAt.END
        itemTitle.setPadding(0, 0, ProjectUtils.dpToPx(20), 0)
        itemTitle.setTextColor(Color.BLACK)
        itemTitle.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.contact_info_functional_button_text_size)
        )

        itemTitle.setEmail(member.getMemberEmail())
        itemTitle.setNumber(member.getNumber())
        itemTitle.invalidateName()
        val itemImage = AvatarImageView(getActivity())
        itemImage.setObservers(true)

        val divider = ImageView(getActivity())

        item.id = id
        // The part before "|" is used as the number. A second part, if present, is used as an
        // email for the storage lookup.
        val jidSplit = member.getMemberJid().split("|")
        var partNumber = jidSplit[0]
        val email = member.getMemberEmail()
        var contact: Contact? = null


        // The current user's own row does no contact lookup and gets no click handlers.
        if (!member.getMemberJid().contains(username)) {
            // Lookup order is the contact list by number or email, then storage by email, then
            // storage by the second jid part.
            contact = ContactList.getContactByFullNumberOrEmail(partNumber, member.getMemberEmail())
            if (contact == null) {
                if (!email.isNullOrEmpty()) {
                    contact = ZangiEngine.getInstance().storageService.getContactNumber(null, member.getMemberEmail())?.getFirstContact()
                } else if (jidSplit.size > 1) {
                    contact = ZangiEngine.getInstance().storageService.getContactNumber(null, jidSplit[1])?.getFirstContact()
                }
            }
        }
        item.orientation = LinearLayout.VERTICAL
        item.isClickable = true
        val contactParam = LinearLayout.LayoutParams.MATCH_PARENT ?: LinearLayout.LayoutParams.MATCH_PARENT
        val param = LinearLayout.LayoutParams(
            contactParam, LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f
        )
        param.gravity = Gravity.CENTER
        divider.setBackgroundColor(Color.parseColor("#E8E9F0"))
        val itemAvatarParam =
            LinearLayout.LayoutParams(ProjectUtils.dpToPx(40), ProjectUtils.dpToPx(40))
        val itemNameParam =
            LinearLayout.LayoutParams(getDp(0), LinearLayout.LayoutParams.WRAP_CONTENT)
        itemNameParam.gravity = Gravity.CENTER_VERTICAL
        itemNameParam.weight = 2f
        if (isRtl) {
            itemAvatarParam.setMargins(0, ProjectUtils.dpToPx(4), ProjectUtils.dpToPx(20), ProjectUtils.dpToPx(4))
            itemNameParam.setMargins(0, 0, ProjectUtils.dpToPx(12), 0)
        } else {
            itemNameParam.setMargins(ProjectUtils.dpToPx(10), 0, 0, 0)
            itemAvatarParam.setMargins(0, ProjectUtils.dpToPx(4), ProjectUtils.dpToPx(12), ProjectUtils.dpToPx(4))
        }
        itemTitle.layoutParams = itemNameParam
        itemImage.layoutParams = itemAvatarParam
        param.gravity = Gravity.CENTER

        itemImage.loadAvatar(member.getNumber(), false)

        var image: ContactNumber? = null
        if (contact != null) {
            contact.addGroup = true
            val number = ZangiEngineUtils.getNumberFromJidWithoutPlus(partNumber)
            // Only numbers whose full number matches the jid number without "+" are collected.
            // Empty values never match. A contact with several matching entries adds each one.
            for (cNumber in contact.contactNumbers) {
                val contNumber = cNumber.fullNumber
                if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(contNumber)) {
                    if (contNumber == number) {
                        cNumber.addContactObject(contact)
                        actualContactList.add(cNumber)
                    }
                }
            }
        } else {
            // For an unknown member a stored number is reused, or a bare one is built from the
            // jid. Either way it is persisted and collected, so later screens can resolve it.
            image = ZangiEngine.getInstance().storageService.getContactNumber(partNumber)
            if (image == null) {
                image = createSingleZangiNumber(partNumber)
            }

            // An email from the jid takes precedence over the member's own email.
            if (jidSplit.size > 1) {
                image.setEmail(jidSplit[1])
            } else if (!TextUtils.isEmpty(member.getMemberEmail())) image.setEmail(member.getMemberEmail())

            ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(image)
            actualContactList.add(image)
        }

        nameStatusLayout.addView(itemImage)
        nameStatusLayout.addView(itemTitle)
        // In groups where everyone is admin only the owner gets a label. Otherwise admins and the
        // owner are labelled.
        if (zangiGroup?.configuration?.getAdminState() == AdminState.ALL_ADMIN) {
            if (member.getMemberType() == MemberRole.OWNER) {
                val creator = createContactStatus()
                creator.text = getString(R.string.room_members_creator)
                nameStatusLayout.addView(creator)
            }
        } else {
            if (member.getMemberType() == MemberRole.ADMIN) {
                val admin = createContactStatus()
                admin.text = getString(R.string.member_status_admin)
                nameStatusLayout.addView(admin)
            } else if (member.getMemberType() == MemberRole.OWNER) {
                val creator = createContactStatus()
                creator.text = getString(R.string.room_members_creator)
                nameStatusLayout.addView(creator)
            }
        }
        item.addView(divider)
        item.addView(nameStatusLayout)

        param.setMargins(ProjectUtils.dpToPx(16), 0, 0, 0)
        item.layoutParams = param

        // Replaced with an empty string so the click handler never receives null.
        var email2: String? = member.getMemberEmail()
        if (TextUtils.isEmpty(email2)) {
            email2 = ""
        }

        if (!member.getMemberJid().contains(username)) {
            item.setOnClickListener {
                listItemClickHandler(partNumber, email2!!, itemTitle.text.toString())
            }

            // The owner's row has no long-press, so the owner cannot be offered for removal.
            if (member.getMemberType() != MemberRole.OWNER) {
                item.setOnLongClickListener {
                    userKickDialog(member)
                    return@setOnLongClickListener false
                }
            }
        }
        return item
    }

    /**
     * Number and full number are set to the same raw value, which may be null.
     */
    private fun createSingleZangiNumber(number: String?): ContactNumber {
        val contactNumber = ContactNumber()
        contactNumber.number = number
        contactNumber.fullNumber = number
        return contactNumber
    }

    // Fades the header image and shrinks and moves the group name while the app bar collapses.
    private fun getAppBarLayoutOffsetChangeListener() = object : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
            var t = 1f
            var scaled = 1f
            var translatedValueYric = 0f
            var yPos = 0f
            var xPos = TEXTS_START_MARGIN.toFloat()
            // Above the preview height nothing is interpolated, so t and the scale stay 1 and the
            // image and backgrounds stay fully opaque.
            if (getCONTACT_IMAGE_HEIGHT() + offset < CONTACT_IMAGE_PREVIEW_HEIGHT) {
                // The offset from AppBarLayout is zero when fully expanded and negative while
                // collapsing, so the image height plus offset is the visible height. t is 1 when
                // that height equals the preview height and 0 when it equals the full toolbar
                // height. For example, with preview 400, toolbar 100 and a visible height of 250,
                // t = (250 - 100) / (400 - 100) = 0.5.
                t = (getCONTACT_IMAGE_HEIGHT() + offset - getTOOLBAR_HEIGHT_FULL_SIZE()) / (CONTACT_IMAGE_PREVIEW_HEIGHT - getTOOLBAR_HEIGHT_FULL_SIZE())
                scaled = TEXT_SIZE_END + (TEXT_SIZE_START - TEXT_SIZE_END) * t

                // Turns the interpolated text size into a scale relative to the start size. With
                // start 60, end 40 and t 0.5 the size is 50 and the scale is 50 / 60 ≈ 0.83. At t
                // = 0 the scale is end / start.
                scaled /= TEXT_SIZE_START
                // These are the width and height lost at the smallest scale. The position below
                // moves by half of (1 - t) of that loss, so the name stays aligned while it
                // shrinks about its pivot.
                val translationXValue = getTEXT_VIEW_WIDTH() * (1 - TEXT_SIZE_END / TEXT_SIZE_START)
                val translationYValue = getTEXT_VIEW_HEIGHT() * (1 - TEXT_SIZE_END / TEXT_SIZE_START)

                // The x shift runs the other way in RTL so the name keeps its right-hand edge
                // instead of its left.
                positionX = if (isRTL()) {
                    getTEXT_VIEW_X() + (translationXValue - t * translationXValue) / 2f
                } else {
                    getTEXT_VIEW_X() - (translationXValue - t * translationXValue) / 2f
                }

                xPos = if (isRTL()) {
                    // Mirrors the LTR case: the name block moves from the start margin toward the
                    // end margin as t falls.
                    TEXTS_START_MARGIN - ((TEXTS_END_MARGIN - TEXTS_START_MARGIN) * (1 - t))
                } else {
                    TEXTS_START_MARGIN + ((TEXTS_END_MARGIN - TEXTS_START_MARGIN) * (1 - t))
                }
                yPos = getTEXT_VIEW_Y() + (translationYValue - t * translationYValue) / 2f
                translatedValueYric = (TEXTS_START_MARGIN_BOTTOM - TEXTS_END_PADDING_BOTTOM) * (1 - t)
            } else if (positionX != null) {
                positionX = getTEXT_VIEW_X()
            }

            if (positionX != null) {
                groupName.x = positionX ?: getTEXT_VIEW_X()
            }

            // Without a member-count line the name is moved down by half the bottom offset.
            // toInt() drops the fraction before the halving.
            if (membersSizeTextView.text.isNullOrEmpty()) {
                yPos += translatedValueYric.toInt() / 2
            }


            groupName.y = yPos
            contactImage.alpha = t
            collapsingToolbarTopBackground.alpha = t
            collapsingToolbarBottomBackground.alpha = t
            nameStatusLayout.x = xPos
            nameStatusLayout.y = getNAME_STATUS_LAYOUT_Y() + translatedValueYric
            groupName.scaleX = scaled
            groupName.scaleY = scaled
        }
    }

}
