package com.zalrebex.zangi.core.model.sms;

/** Kind of a message; stored by name. */
public enum MessageType {
    text,
    voice,
    image,
    video,
    file,
    delete,
    crypt,
    edit,
    group_create,
    location,
    sticker,
    contact,
    msg_type_balance,
    leave,
    join,
    kick,
    changename,
    change_avatar,
    group_delete,
    contact_join,
    thumb_image,
    thumb_video;

    /** The type as a number (its place in this list), e.g. for list view types. */
    public int getValue() {
        return ordinal();
    }
}
