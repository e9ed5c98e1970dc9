/*
 * Callers subscribe a listener under an owner and an event type, then post data for that type.
 * Post copies the matching listeners while holding the list's lock and calls them after releasing
 * it. On the main thread they run at once; from any other thread they are queued to the main
 * looper's Handler. Unsubscribing matches owners by identity, either for all of their types or for
 * one. The outer functions forward to EventDispatcher.
 */
package com.zalrebex.zangi.core.utils

import android.os.Handler
import android.os.Looper

/**
 * In-process event bus. Owners subscribe to an event type with a listener and are called on the
 * main thread with the data posted for that type. One dispatcher, reached by each name its callers
 * use (EventBus, INSTANCE, instance, dispatcher, EventDispatcher).
 */
object EventBus {

    enum class EventType {
        ACTION_UI_EVENT, ADD_FAVORITE, BACKGROUND_MODE_CHANGED, BACKGROUND_TASK_FINISH, BALANCE_TRANSFER,
        BECOME_BACKGROUND, BECOME_FOREGROUND, CALL_CLOSED, CALL_FORGROUND_NOTIFICATION,
        CHANGE_TABS_WHEN_STARTED_GROUP_CALL, CLEAR_SELECTED_ITEMS, CONFERENCE_ACTIVE_USER_DATA,
        CONNECTION_STATUS_CHANGED, CONTACT_ACCESS_ALLOW, CONTACT_ACCESS_DENIED, CONTACT_CHANGED,
        CONTACT_FINISH_IMPORT, CONTACT_LIST_CHANGED, CONVERSATION_CHANGED, CONVERSATION_CONTACT_NUMBER_CHANGED,
        CONVERSATION_DELETED, DEVICE_WAS_ROTATED, GROUP_AVATAR_CHANGED, GROUP_CHANGED, GROUP_IMAGE_CHANGED,
        IMAGE_BROWSER_CLOSE_ANIMATION_END, INCOMING_SHARED_MEDIA_MESSAGE, MEDIA_FILE_COMPRESS,
        MESSAGE_STATUS_CHANGED, MESSAGE_STATUS_CHANGED_LIST, PROFILE_CHANGED, REGISTRATION_EVENT,
        REGISTRATION_SUCCESS, REMOVE_UNREAD_MESSAGE_FROM_FORWARD_MESSAGE, REPLACE_CALL_ID, SEND_LOGIN_ACTION,
        SHOW_TYPING, UPDATE_CHILDE_MESSAGE, UPDATE_GALLERY, UPDATE_RECENT_ITEM, UPDATE_RECENT_LIST,
        CONVERSATION_BADGES_CHANGED, CRASH, FILE_DOWNLOAD_COMPLETE, MISSED_NOTIFICATION, MUTE_CHANGED, STICKER_ITEM_PARAMS_CHANGED, UPDATE_DATE_IN_CONVERSATION, UPDATE_TIME_IN_CONVERSATION, UPDATE_TME_ZONE
    }

    fun interface Listener {
        fun onEvent(data: Any?)
    }

    object EventDispatcher {
        /**
         * The owner serves only as a key for removal and is compared by identity, so two equal but
         * distinct owners never remove each other's subscriptions.
         */
        private class Subscription(val owner: Any, val type: EventType, val listener: Listener)

        private val subscriptions = ArrayList<Subscription>()
        private val handler = Handler(Looper.getMainLooper())

        fun subscribe(owner: Any, type: EventType, listener: Listener) {
            /**
             * Duplicates are not merged: subscribing the same listener twice for a type makes each
             * post call it twice.
             */
            synchronized(subscriptions) { subscriptions.add(Subscription(owner, type, listener)) }
        }

        fun register(owner: Any, type: EventType, listener: Listener) = subscribe(owner, type, listener)
        fun addObserver(owner: Any, type: EventType, listener: Listener) = subscribe(owner, type, listener)

        fun unsubscribe(owner: Any) {
            synchronized(subscriptions) { subscriptions.removeAll { it.owner === owner } }
        }

        fun unregister(owner: Any) = unsubscribe(owner)
        fun removeObserver(owner: Any) = unsubscribe(owner)

        fun unsubscribe(owner: Any, type: EventType) {
            // Removes only this owner's subscriptions of this type; the owner's other types stay
            // subscribed.
            synchronized(subscriptions) { subscriptions.removeAll { it.owner === owner && it.type == type } }
        }

        fun post(type: EventType, data: Any?) {
            // The copy is taken under the lock so listeners can subscribe or unsubscribe during
            // delivery without a ConcurrentModificationException; a listener removed after this
            // copy still gets this event.
            val listeners = synchronized(subscriptions) { subscriptions.filter { it.type == type }.map { it.listener } }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listeners.forEach { it.onEvent(data) }
            } else {
                // Delivery is queued here, so post returns before any listener runs, and the
                // queued listeners are the ones copied at post time.
                handler.post { listeners.forEach { it.onEvent(data) } }
            }
        }

        fun dispatch(type: EventType, data: Any?) = post(type, data)
    }

    val instance get() = EventDispatcher
    @JvmField
    val dispatcher = EventDispatcher

    fun post(type: EventType, data: Any?) = EventDispatcher.post(type, data)
    fun postEvent(type: EventType, data: Any?) = EventDispatcher.post(type, data)
    fun register(owner: Any, type: EventType, listener: Listener) = EventDispatcher.subscribe(owner, type, listener)
    fun unregister(owner: Any) = EventDispatcher.unsubscribe(owner)
}
