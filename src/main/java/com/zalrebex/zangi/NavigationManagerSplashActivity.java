/*
 * Routes by the integer action in the launch intent's extras: 3 opens contact sharing, 4 opens a
 * chat and 7 opens home tab 2 for a missed call. Routing runs from onResume. Each branch first
 * checks which screens are alive through their static instances, then opens a screen, sends a
 * broadcast or only logs. Tab positions are written both into the outgoing intent and into the
 * navigator preferences under the same key.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.zangi.action.NavigationType;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.phone.VideoCallScreen;
import com.zalrebex.zangi.screens.sms.SmsConversationScreen;
import com.upcosystems.upco.R;

public class NavigationManagerSplashActivity extends Activity {
    private static final String TAG = NavigationManagerSplashActivity.class.getCanonicalName();
    /**
     * These are compared with the integer under AppConstants.zangiActionKey; 4 matches the SMS
     * action value in ReplyMessageBroadcastReceiver.
     */
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_MISSED_CALL = 7;
    private static final long delayTime = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.log(TAG, "!!!!!onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "!!!!!onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Logger.log(TAG, "!!!!!onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log(TAG, "!!!!!onResume");
        // Routing runs on every resume, so coming back to this activity repeats it for the same
        // intent. onNewIntent calls setIntent, so getIntent() returns the latest intent.
        handleAction(getIntent());
    }

    private void handleAction(Intent intent) {
        Bundle extras = intent.getExtras();
        // The key is checked for presence first because getInt returns 0 for a missing key, which
        // would otherwise be read as an action value.
        if (extras == null || extras.get(AppConstants.zangiActionKey) == null)
            return;

        Logger.log(TAG, "Action=" + extras.getInt(AppConstants.zangiActionKey));
        // Any action other than 3, 4 or 7 leaves the switch with nothing done.
        switch (extras.getInt(AppConstants.zangiActionKey)) {
            case ACTION_SHOW_CONTSHARE_SCREEN:
                // While a calling screen exists the request is only logged, so nothing is opened
                // over the call.
                if (CallingFragmentActivity.getInstance() != null) {
                    Logger.log(TAG, "has calling activity");
                } else {
                    Bundle bundle = getIntent().getExtras();
                    bundle.putSerializable("com.upcosystems.upco.NAVIGATION_TYPE", NavigationType.SHOW_CONTACT);
                    // Tab 2 is stored in the bundle and in the navigator preferences before
                    // HomeActivity is started with the current-tab action.
                    bundle.putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 2);
                    Engine.getInstance().getNavigator().getPrefs().putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 2);
                    Intent intentTab = new Intent(AppConstants.currentTabAction);
                    intentTab.putExtras(bundle);
                    Engine.getInstance().getNavigator().navigateTo(HomeActivity.class, intentTab, null, false);
                    Engine.getInstance().refreshContacts();
                }
                break;
            case ACTION_SHOW_SMS:
                MsgNotification notification = extras.getParcelable(AppConstants.unreadMsgAction);
                String jid = "";
                // Without a parcelable notification the jid stays empty; the jid is used only in
                // the video-call broadcast below.
                if (notification != null) {
                    jid = notification.getJid();
                }
                // The flag defaults to false, so the call notification is hidden only when the
                // sender set it.
                boolean hideNotification = getIntent().getBooleanExtra(AppConstants.hideCallNotificationAction, false);
                if (hideNotification) {
                    Engine.getInstance().hideCallNotification();
                }
                // Hosts are tried in order. The first is a chat host whose weak reference still
                // holds an activity, with no call running, and it opens the chat straight from the
                // intent. Then come a visible video call, a live home screen, and last a fresh
                // start of the home screen.
                if (ChatScreenManager.INSTANCE.getFragmentActivityRef() != null && ChatScreenManager.INSTANCE.getFragmentActivityRef().get() != null && !Engine.getInstance().isCallInProgress()) {
                    ChatScreenManager.INSTANCE.openChatFromIntent(intent, null, null);
                    Logger.log(TAG, "!!!!!Start from calling chat");
                } else if (CallingFragmentActivity.getInstance() != null && VideoCallScreen.isVideoScreenVisible) {
                    Logger.log(TAG, "!!!!!Start for video");
                    Intent showItn = new Intent(AppConstants.showChatInVideoCallAction)
                            .putExtra("com.upcosystems.upco.c_jid", jid).putExtra("show", true);
                    showItn.setPackage(getPackageName());
                    sendBroadcast(showItn);
                } else if (HomeActivity.getInstance() != null) {
                    Bundle b = getIntent().getExtras();
                    // Reached when no live chat host could take the chat or a call is in progress,
                    // so the chat screen is opened over the home screen.
                    if (ChatScreenManager.INSTANCE.getFragmentActivityRef() == null || ChatScreenManager.INSTANCE.getFragmentActivityRef().get() == null || Engine.getInstance().isCallInProgress()) {
                        Engine.getInstance().getNavigator().navigateTo(SmsConversationScreen.class, b);
                        Logger.log(TAG, "!!!!!Start home 1");
                    }
                    Logger.log(TAG, "!!!!!Start home");
                } else {
                    // With no home screen alive, HomeActivity starts with the original extras plus
                    // the SHOW_CHAT navigation type and tab 0, set in both prefs and the bundle.
                    Bundle b = getIntent().getExtras();
                    b.putSerializable("com.upcosystems.upco.NAVIGATION_TYPE", NavigationType.SHOW_CHAT);
                    Logger.log(TAG, "!!!!!Start direct");
                    Engine.getInstance().getNavigator().getPrefs().putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 0);
                    Intent intentTab = new Intent(AppConstants.currentTabAction);
                    b.putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 0);
                    intentTab.putExtras(b);
                    Engine.getInstance().getNavigator().navigateTo(HomeActivity.class, intentTab, null);
                }
                break;
            case ACTION_SHOW_MISSED_CALL:
                if (CallingFragmentActivity.getInstance() != null) {
                    Logger.log(TAG, "has calling activity");
                } else {
                    // The flag is stored before navigation starts, so it is already set when
                    // HomeActivity is launched.
                    Engine.getInstance().getSettings().setBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", true);
                    showHomeScreen(2);
                    // The badge broadcast goes through the application context with no package
                    // restriction.
                    Intent badgeIntent = new Intent("com.upcosystems.upco.ScreenRecent.badge");
                    MainApplication.Companion.getAppContext().sendBroadcast(badgeIntent);
                }
                break;
        }
    }

    /**
     * Builds the missed-call home intent. Besides tab current, it copies the action value and the
     * missed-call display number from this activity's intent, so showHomeScreen(2) for action 7
     * sends tab 2, action 7 and the number. Extras are not null-checked here; the only caller runs
     * after handleAction has confirmed they exist.
     */
    private void showHomeScreen(int current) {
        Engine.getInstance().getNavigator().getPrefs().putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", current);
        Intent intentTab = new Intent(AppConstants.currentTabAction);
        intentTab.putExtra("com.upcosystems.upco.CURRENT_TAB_POSITION", current);
        intentTab.putExtra(AppConstants.zangiActionKey, getIntent().getExtras().getInt(AppConstants.zangiActionKey));
        intentTab.putExtra(AppConstants.missedCallDisplayNumberKey, getIntent().getExtras().getString(AppConstants.missedCallDisplayNumberKey));
        Engine.getInstance().getNavigator().navigateTo(HomeActivity.class, intentTab, null);
    }
}
