package com.zalrebex.zangi.core.utils;

/** Keys of the settings store. */
public final class AppConstants {

    /** Set while the storage has not started since sign-in. */
    public static final String START_FLAG = "START_FLAG.com.beint.zangi.core.c.b";

    /** Feature flag: the app works with the device's contacts (their access is asked for). */
    public static final boolean mediaAutoSave = true;

    /** Screen-bundle key: what the call screen opens for (0 incoming, 3 video, 4 conference). */
    public static final String callScreenAction = "com.upcosystems.upco.callScreenAction";
    /** Intent action of the country picker opened from sign-in. */
    public static final String countryItemClickAction = "com.upcosystems.upco.COUNTRY_ITEM_CLICK";
    /** Intent extra: what the country picker does after a country is chosen (0: return it). */
    public static final String afterCountryItemClickAction = "com.upcosystems.upco.AFTER_COUNTRY_ITEM_CLICK";
    /** Call-screen bundle key: this side's camera is on in the video call. */
    public static final String turnOnLocalVideoAction = "com.upcosystems.upco.TURN_ON_LOCAL_VIDEO";
    /** Broadcast: show (extra "show") the chat of "com.upcosystems.upco.c_jid" over the video call (same as P Constants.SHOW_CHAT_IN_VIDEO_CALL). */
    public static final String showChatInVideoCallAction = "com.upcosystems.upco.SHOW_CHAT_IN_VIDEO_CALL";
    /** Settings: low bandwidth mode on Wi-Fi, on mobile networks. */
    public static final String lowBandwidthModeWiFiKey = "LOW_BANDWIDTH_MODE_WIFI.com.beint.zangi.core.c.b";
    public static final String lowBandwidthModeCellularKey = "LOW_BANDWIDTH_MODE_CELLULAR.com.beint.zangi.core.c.b";
    /** Intent extra: the action a notification or screen asks for (same value as P Constants.ZANGI_ACTION). */
    public static final String zangiActionKey = "com.upcosystems.upco.ZANGI_ACTION";
    /** Setting: the chosen language code, "default" to follow the system (same as P Constants.LANGUAGE_CODE). */
    public static final String languageCodeKey = "LANGUAGE_CODE.com.beint.zangi.core.c.b";
    /** Id of the chat notification; also the request code of the camera opened from a chat. */
    public static final int chatNotificationId = 1101;
    /** Intent extra of the chat background screen: the chat whose background is chosen. */
    public static final String userIndividualBackgroundKey = "com.upcosystems.upco.USER_INDIVIDUAL_BACKGROUND";
    /** Setting: the version of the chat backgrounds last downloaded. */
    public static final String backgroundsVersionLocaleValueKey = "BACKGROUNDS_VERSION";


    // Feature flags of the settings tab (names as the callers use them; FunctionalitySwitchFragment
    // shows which feature each one gates).
    /** Debug build: debug menu entries, functionality switcher, server list and log tools. */
    public static boolean isTestingMode = false;
    /** Settings keys of the contact import: address book imported, looked up on the server. */
    public static final String syncDoneKey = "contacts_sync_done";
    public static final String wasImportedKey = "contacts_was_imported";
    /** Contact names may be shown instead of numbers. */
    public static boolean contactPermissionGranted = true;
    /** Credit: balance entry, paid calls and SMS. */
    public static boolean multiAccountEnabled = true;
    /** Personal messages (a chat with oneself). */
    public static boolean backgroundSyncEnabled = true;
    /** Sticker market. */
    public static boolean soundEnabled = true;
    /** Web desk (QR login). */
    public static boolean webDeskEnabled = true;
    /** Low bandwidth mode setting. */
    public static boolean lowBandwidthModeEnabled = true;
    /** Call forwarding numbers (IS_CALL_FORWARDING_ENABLED). */
    public static boolean ledEnabled = true;
    /** My free minutes (IS_MY_FREE_MINUTES_ENABLED). */
    public static boolean debugLogging = true;
    /** Get free stickers (IS_GET_FREE_STICKERS). */
    public static boolean pushEnabled = false;
    /** Call history (IS_CALL_HISTORY_ON). */
    public static boolean adsEnabled = true;
    /** Video calls (IS_VIDEO_ENABLED). */
    public static boolean contactSyncEnabled = true;
    /** Call back (IS_CALL_BACK_ENABLED). */
    public static boolean autoDownloadEnabled = true;
    /** Calls out to non-users (IS_CALL_OUT_ENABLED). */
    public static boolean readReceiptsEnabled = true;
    /** Low bandwidth (IS_LOW_BANDWIDTH_ENABLED). */
    public static boolean typingIndicatorEnabled = true;
    /** Getting started (IS_GETTING_STARTED_ENABLED). */
    public static boolean crashReportingEnabled = false;
    /** "Why" screen instead of the about web page (IS_WHY_APP_ENABLED). */
    public static boolean betaFeaturesEnabled = false;
    /** SEND_REQUEST_BY_ZANGI_PATH. */
    public static boolean quickChatEnabled = false;
    /** Rates info (IS_RATES_INFO). */
    public static boolean callRecordingEnabled = true;
    /** Rates info as an activity (IS_RATES_INFO_ACTIVITY). */
    public static boolean chatHistoryEnabled = true;
    /** Language choice (IS_LANGUAGE). */
    public static boolean stickerSuggestionsEnabled = true;
    /** Ask for invite (IS_ASK_FOR_INVITE). */
    public static boolean emojiSuggestionsEnabled = false;
    /** Audio PIN (IS_AUDIO_PIN). */
    public static boolean darkThemeEnabled = false;
    /** Facebook (IS_FB). */
    public static boolean compactModeEnabled = false;
    /** CAN_DELETE_REFERRAL. */
    public static boolean landscapeLockEnabled = false;
    /** Password step in registration (IS_PASSWORD_ENABLE_IN_REGISTRATION). */
    public static boolean stickerAutoDownload = false;
    /** Promo code (IS_PROMO_CODE). */
    public static boolean ringtoneEnabled = false;
    /** Notify who joins (IS_NOTIFY_WHO_JOINS). */
    public static boolean messagePreviewEnabled = true;
    /** End-to-end encryption switches in the settings tab. */
    public static boolean voipBlockingEnabled = true;
    /** FAQ entry. */
    public static boolean groupNotificationsEnabled = true;
    /** How-to entry. */
    public static boolean locationSharingEnabled = false;
    /** Buying credit through in-app billing. */
    public static boolean privacyModeEnabled = true;
    /** Buying credit through Stripe. */
    public static boolean tabletLayoutEnabled = false;

    public static final String TURN_ON_VOIP_BLOCKING = "TURN_ON_VOIP_BLOCKING.com.beint.zangi.core.c.b";
    public static final String TURN_ON_LOW_BANDWIDTH_MODE = "TURN_ON_LOW_BANDWIDTH_MODE.com.beint.zangi.core.c.b";
    /** The currency of the user's balance, as the server gives it. */
    public static final String currencyCodeValueKey = "CURRENCY_CODE.com.beint.zangi.core.c.b";
    public static final String facebookShareCompleteForStickerKey = "FACEBOOK_SHARE_COMPLETE_FOR_STICKER.com.beint.zangi.core.c.b";
    /** Extras of the forward screen (ForwardMessageActivity): title string id, message ids, messages. */
    public static final String forwardMessageTitleKey = "com.upcosystems.upco.FORWARD_MESSAGE_TITLE";
    public static final String forwardMessageObjectIdsListKey = "com.upcosystems.upco.FORWARD_MESSAGE_IDS";
    public static final String forwardMessageObjectsKey = "com.upcosystems.upco.FORWARD_MESSAGES";
    public static final String forwardMessageObjectKey = "com.upcosystems.upco.FORWARD_MESSAGE";

    /** Setting: the quick-reply popup for new messages is on. */
    public static final String quickChatEnableKey = "QUICK_CHAT_POPUP_ENABLED.com.beint.zangi.core.c.b";
    /** Setting: notify this user when a contact joins (same key as Constants.JOIN_PUSH). */
    public static final String joinPushKey = Constants.JOIN_PUSH;

    /** The dialer's number field shows no hint. */
    public static final boolean HIDE_DIALER_HINT = false;
    /** The app's own number line ("place a Zangi call") is hidden in the dialer and contact screens. */
    public static final boolean ZANGI_NUMBER_HIDDEN = false;

    private AppConstants() {
    }

    /** Messages go without end-to-end encryption: this build has no key service. */
    public static final boolean END_TO_END_ENCRYPTION = false;

    /** A sender known only by e-mail is shown by that e-mail. */
    public static final boolean SHOW_EMAIL_AS_NAME = true;

    /** File messages carry their image size in msgInfo. */
    public static final boolean DISABLE_FILE_MSG_INFO = false;

    /** Intent extra: the MsgNotification a chat is opened from (same value as P Constants.NOTIFY_UNREAD_MSG). */
    public static final String MSG_NOTIFICATION = "com.upcosystems.upco.NOTIFY_UNREAD_MSG";

    /** The same extra under the name its Z callers use. */
    public static final String unreadMsgAction = MSG_NOTIFICATION;

    /** Broadcast when a sticker has been downloaded (extras "download_complite", "msg_id"). */
    public static final String stickerDownloadBroadcastAction = "com.upcosystems.upco.STICKER_DOWNLOAD";

    /** Intent extra: the name a chat is opened with. */
    public static final String DISPLAY_NAME = "com.upcosystems.upco.DISPLAY_NAME";

    /** Preference: the jid of the chat the quick-reply popup shows. */
    public static final String currentJidFromQuickChatKey = "CURRENT_JID_FROM_QUICK_CHAT.com.beint.zangi.core.c.b";
}
