package com.zalrebex.project.core.utils

import com.zalrebex.zangi.core.utils.EventBus

/**
 * The project tree's name for the app's event bus (EventBus.EventDispatcher): each
 * NotificationType is the EventBus.EventType of the same name, so both trees see the same events.
 */
object NotificationCenter {

    enum class NotificationType {
        ACTION_UI_EVENT, ADD_FAVORITE, BECOME_FOREGROUND, CALL_CLOSED, CHANGE_TABS_WHEN_STARTED_GROUP_CALL,
        CLEAR_SELECTED_ITEMS, CONNECTION_STATUS_CHANGED, CONTACT_CHANGED, CONTACT_FINISH_IMPORT, CONTACT_LIST_CHANGED,
        CONVERSATION_BADGES_CHANGED, CONVERSATION_CHANGED, CONVERSATION_DELETED, CRASH, DEVICE_WAS_ROTATED,
        FILE_DOWNLOAD_COMPLETE, GROUP_CHANGED, GROUP_IMAGE_CHANGED, IMAGE_BROWSER_CLOSE_ANIMATION_END,
        MISSED_NOTIFICATION, MUTE_CHANGED, PROFILE_CHANGED, REGISTRATION_EVENT, REMOVE_UNREAD_MESSAGE_FROM_FORWARD_MESSAGE,
        SHOW_TYPING, STICKER_ITEM_PARAMS_CHANGED, UPDATE_CHILDE_MESSAGE, UPDATE_DATE_IN_CONVERSATION, UPDATE_GALLERY,
        UPDATE_RECENT_LIST, UPDATE_TIME_IN_CONVERSATION, UPDATE_TME_ZONE;

        val eventType: EventBus.EventType
            get() = EventBus.EventType.valueOf(name)
    }

    @JvmStatic
    fun addObserver(owner: Any, type: NotificationType, listener: (Any?) -> Unit) {
        EventBus.EventDispatcher.subscribe(owner, type.eventType) { listener(it) }
    }

    @JvmStatic
    fun removeObserver(owner: Any) {
        EventBus.EventDispatcher.unsubscribe(owner)
    }

    /** Removes only the owner's observers of the type. */
    @JvmStatic
    fun removeObserver(owner: Any, type: NotificationType) {
        EventBus.EventDispatcher.unsubscribe(owner, type.eventType)
    }

    @JvmStatic
    fun postNotificationName(type: NotificationType, data: Any?) {
        EventBus.EventDispatcher.post(type.eventType, data)
    }
}
