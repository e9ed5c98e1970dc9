/*
 * Picks the avatar image for an address. A group gets the group default drawable. Otherwise the
 * address is looked up in message storage, as an e-mail when it contains '@' and as a number
 * otherwise. The first linked contact's photo is then fetched at the view's layout height. The
 * configurable default drawable is used whenever a step finds nothing.
 */
package com.zalrebex.project.screens;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrebex.project.R;
import com.zalrebex.project.core.managers.AvatarSizeType;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;

/**
 * The avatar of a number or e-mail: the address-book photo of the contact that has it, else the
 * default image. A group shows the group default avatar.
 */
public class AvatarImageView extends AppCompatImageView {
    private AvatarSizeType avatarSizeType = AvatarSizeType.SMALL;
    /**
     * Shown when no contact photo is found; a change here applies from the next loadAvatar call.
     */
    private int defaultImageResId = R.drawable.ic_default_contact_avatar;
    private boolean observers;

    public AvatarImageView(Context context) {
        super(context);
    }

    public AvatarSizeType getAvatarSizeType() {
        return avatarSizeType;
    }

    public void setAvatarSizeType(AvatarSizeType avatarSizeType) {
        this.avatarSizeType = avatarSizeType;
    }

    public int getDefaultImageResId() {
        return defaultImageResId;
    }

    public void setDefaultImageResId(int defaultImageResId) {
        this.defaultImageResId = defaultImageResId;
    }

    /** Whether the view redraws when the avatar of its number changes. */
    public void setObservers(boolean observers) {
        this.observers = observers;
    }

    public void loadAvatar(String numberOrEmail, boolean isGroup) {
        if (isGroup) {
            setImageResource(R.drawable.group_chat_default_avatar);
            return;
        }
        Bitmap photo = null;
        if (numberOrEmail != null) {
            ContactNumber number = numberOrEmail.contains("@")
                    ? ZangiEngine.getInstance().getMessageStorage().findContactNumber(null, numberOrEmail)
                    : ZangiEngine.getInstance().getMessageStorage().findContactNumber(numberOrEmail, null);
            Contact contact = number != null ? number.getFirstContact() : null;
            if (contact != null) {
                // The layout height is passed as the photo size. It is 0 when there are no layout
                // params yet, and a MATCH_PARENT or WRAP_CONTENT height passes the negative
                // constant -1 or -2.
                int size = getLayoutParams() != null ? getLayoutParams().height : 0;
                photo = ContactsManagerHelper.INSTANCE.getPhotoBitmap(contact.getIdentifire(), size);
            }
        }
        if (photo != null) {
            setImageBitmap(photo);
        } else {
            setImageResource(defaultImageResId);
        }
    }
}
