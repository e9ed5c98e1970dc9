package com.zalrebex.zangi.core.model.sms;

/** Whether a message belongs to a one-to-one or a group chat; stored by name. */
public enum MessageConversationType {
    SINGLE_CHAT,
    GROUP_CHAT
}
