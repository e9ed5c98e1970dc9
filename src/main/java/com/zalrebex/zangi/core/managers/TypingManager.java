package com.zalrebex.zangi.core.managers;

import com.zalrebex.zangi.core.model.sms.TypingObject;
import com.zalrebex.zangi.core.utils.EventBus;

/** Holds the latest typing notice another user sent and tells the chat screens about it. */
public final class TypingManager {

    public static final TypingManager INSTANCE = new TypingManager();

    private volatile TypingObject typingObject;

    private TypingManager() {
    }

    public TypingObject getTypingObject() {
        return typingObject;
    }

    public void setTypingObject(TypingObject typingObject) {
        this.typingObject = typingObject;
    }

    /** Posts SHOW_TYPING with the latest notice. */
    public void notifyForTyping() {
        EventBus.INSTANCE.post(EventBus.EventType.SHOW_TYPING, typingObject);
    }
}
