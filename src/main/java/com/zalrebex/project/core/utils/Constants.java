package com.zalrebex.project.core.utils;

/** Keys and request codes of the project tree (the zangi tree has its own AppConstants). */
public final class Constants {
    /** Request code of the location picker started from the chat. */
    public static final int MAP_RESULT_CODE = 1101;
    /** Request code of the image gallery / editor started from the chat. */
    public static final int IMAGE_EDIT_RESULT_CODE = 1102;
    /** Extra: which contacts the multi-select list loads (a MultySelectType). */
    public static final String LOAD_ONLY_NOT_ZANGI_CONTACTS = "com.upcosystems.upco.LOAD_ONLY_NOT_ZANGI_CONTACTS";
    /** A chat with one's own number (personal messages) may be opened. */
    public static boolean IS_PERSONAL_MESSAGES_ENABLED = false;

    /** Extra: which action a notification intent asks for (e.g. ReplyMessageBroadcastReceiver.ACTION_SHOW_SMS). */
    public static final String ZANGI_ACTION = "com.upcosystems.upco.ZANGI_ACTION";
    /** Setting: the language was changed, so the home screen rebuilds once. */
    public static final String IS_LANGUAGE_CHANGE = "IS_LANGUAGE_CHANGE.com.beint.zangi.core.c.b";
    /** The new-chat button opened the chat being shown. */
    public static boolean IS_FAB_BUTTON_SELECTED = false;
    /** The keyboard height last stored under KEYBOARD_HEIGHT. */
    public static int KEYBOARD_HEIGHT_INT = 0;
    /** Intent action and extra: the home tab to show. */
    public static final String CURRENT_TAB = "com.upcosystems.upco.CURRENT_TAB";
    /** Intent extra: hide the missed-call notification as the screen opens. */
    public static final String HIDE_CALL_NOTIFICATION = "com.upcosystems.upco.HIDE_CALL_NOTIFICATION";
    /** Intent extra: the number of the missed call a notification shows. */
    public static final String MISSED_CALL_DISPLAY_NUMBER = "com.upcosystems.upco.MISSED_CALL_DISPLAY_NUMBER";
    /** Extra of the "pin_from_sms_receiver" broadcast: the PIN that SmsListener read. */
    public static final String PINE_CODE_FROM_SMS = "com.upcosystems.upco.PINE_CODE_FROM_SMS";
    /** Setting: the chosen language code (same as AppConstants.languageCodeKey). */
    public static final String LANGUAGE_CODE = "LANGUAGE_CODE.com.beint.zangi.core.c.b";
    /** Extra: the MsgNotification of the unread message a notification intent is about. */
    public static final String NOTIFY_UNREAD_MSG = "com.upcosystems.upco.NOTIFY_UNREAD_MSG";

    /** The address book is looked up on the server (a new contact needs the contacts permission). */
    public static final boolean IS_CONTACTS_SEND_TO_SERVER = true;
    /** When a guarded button was last tapped (SystemClock.elapsedRealtime), to ignore double taps. */
    public static long lastTime = 0;
    /** Credit is bought through Google Play billing (its stand-in answers unpaid). */
    public static final boolean IS_GOOG_PLAY_PURCHASE_ENABLED = true;
    /** The app's Google Play public key for billing; this build has none. */
    public static final String G_A_K = "";
    /** Broadcast: show the chat over the video call (same as AppConstants.showChatInVideoCallAction). */
    public static final String SHOW_CHAT_IN_VIDEO_CALL = "com.upcosystems.upco.SHOW_CHAT_IN_VIDEO_CALL";

    /** Setting: which prompt RateShareInviteActivity shows next (0 rate, 1 share, 2 invite). */
    public static final String RATE_SHARE_INVITE_SCREEN_STATE = "RATE_SHARE_INVITE_SCREEN_STATE.com.beint.zangi.core.c.b";
    /** Setting: how often "later" was chosen for the current prompt. */
    public static final String RATE_SHARE_INVITE_LATER_INCREMENT = "RATE_SHARE_INVITE_LATER_INCREMENT.com.beint.zangi.core.c.b";
    /** Setting: when the rate/share/invite prompt was last answered (millis). */
    public static final String RATE_SHARE_INVITE_LAST_TIME = "RATE_SHARE_INVITE_LAST_TIME.com.beint.zangi.core.c.b";

    /** Argument: which state the call screen opens in. */
    public static final String CALL_SCREEN_STATE = "com.upcosystems.upco.CALL_SCREEN_STATE";
    /** Extra: the numbers whose shared media the media screens list. */
    public static final String USER_PHONE_NUMBER_FOR_MEDIA = "com.upcosystems.upco.USER_PHONE_NUMBER_FOR_MEDIA";
    /** Setting: the last measured soft keyboard height. */
    public static final String KEYBOARD_HEIGHT = "KEYBOARD_HEIGHT.com.beint.zangi.core.c.b";
    /** Whether the keyboard height was measured since the chat opened. */
    public static boolean KEYBOARD_HEIGHT_HAS_CHECKED = false;
    /** Whether the chat shows its options menu. */
    public static boolean SHOW_MENU = true;
    public static final boolean IS_DEBUG = false;
    public static final boolean IS_CALL_BACK_ENABLED = true;
    public static final boolean IS_VIDEO_ENABLED = true;
    public static final boolean IS_STICKER_MARKET_ENABLED = true;

    private Constants() {
    }
}
