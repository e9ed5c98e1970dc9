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
    group_create
}
