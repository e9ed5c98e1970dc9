package com.zalrebex.zangi.core.notification;

import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ConversationCache;
import com.zalrebex.zangi.core.utils.EventBus;

/** The unread badge: the app's count (kept in the settings store) and each conversation's. */
public final class BadgeManager {

    public static final String BADGE_COUNT = "BADGE_COUNT.com.beint.zangi.core.c.b";

    private BadgeManager() {
    }

    public static void setBadgeCount(int count) {
        ConfigurationService.getInstance().putInt(BADGE_COUNT, count);
    }

    /** Sets the app's badge to the unread messages of all conversations; the home tab badge follows. */
    public static void refreshBadge() {
        setBadgeCount(ConversationCache.INSTANCE.getTotalUnreadCount());
        EventBus.INSTANCE.post(EventBus.EventType.CONVERSATION_BADGES_CHANGED, null);
    }

    /** Tells the conversation list that this conversation's unread count changed. */
    public static void refreshConversationBadge(String jid) {
        EventBus.INSTANCE.post(EventBus.EventType.CONVERSATION_CHANGED, jid);
    }
}
