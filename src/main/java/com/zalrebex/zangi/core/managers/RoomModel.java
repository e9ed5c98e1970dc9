package com.zalrebex.zangi.core.managers;

import com.zalrebex.zangi.core.model.sms.Conversation;

/**
 * A screen showing a group room. RoomManager keeps the open ones and tells them when the room's
 * info, roles or members change and how a group request ended.
 */
public interface RoomModel {

    /** Leaves RoomManager's list. */
    default void destroy() {
        RoomManager.INSTANCE.removeModel(this);
    }

    /** Takes the changed conversation as the room's. */
    default void infoChanged(Conversation conversation) {
        RoomManager.INSTANCE.setConversation(conversation);
    }

    default void rollChanged(String jid) {
    }

    default void onMembersChanged() {
    }

    default void requestResponce(GroupCommand command, Conversation conversation, String message) {
    }

    default void requestFaild(GroupCommand command, String jid, String message) {
    }
}
