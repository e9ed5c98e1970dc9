package com.zalrebex.zangi.core.cache;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.util.concurrent.ConcurrentHashMap;

/** Outgoing messages by id while they are on their way, so a receipt finds the sent object. */
public class MessageCache {

    public static final MessageCache instance = new MessageCache();

    private final ConcurrentHashMap<String, ZangiMessage> messages = new ConcurrentHashMap<>();

    /** Stores the message; with replace false an entry already cached under the id is kept. */
    public void put(String msgId, ZangiMessage message, boolean replace) {
        if (replace) {
            messages.put(msgId, message);
        } else {
            messages.putIfAbsent(msgId, message);
        }
    }

    public ZangiMessage get(String msgId) {
        return msgId == null ? null : messages.get(msgId);
    }

    public ZangiMessage remove(String msgId) {
        return msgId == null ? null : messages.remove(msgId);
    }
}
