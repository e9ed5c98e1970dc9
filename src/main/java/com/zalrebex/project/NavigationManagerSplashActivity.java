/*
 * Shows the main layout and, on every resume, runs the action in its current intent, so launches
 * forwarded from NavigationManagerActivity and later new intents are each dispatched. The action
 * handling mirrors NavigationManagerActivity's, with these differences: home is opened through
 * showFragmentFromSplash, the missed-call flag is set to true, and an SMS first checks whether a
 * chat activity is already showing. onNewIntent only stores the intent, and the work happens in
 * onResume.
 */
package com.zalrebex.project;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.screens.ChatScreenManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.enums.ActivityNavigation;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.zangi.screens.phone.VideoCallScreen;
import com.zalrebex.project.screens.sms.ConversationView;

/**
 * Entry point used when the app UI was not running. It shows the main layout and runs the
 * requested action when it resumes with a new intent.
 */
public class NavigationManagerSplashActivity extends Activity {
    private static final String TAG = NavigationManagerSplashActivity.class.getCanonicalName();

    /**
     * These codes must equal the matching constants in NavigationManagerActivity, whose extras
     * arrive here unchanged.
     */
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_MISSED_CALL = 7;

    private static final long delayTime = 1000L;

    /**
     * Called from onResume with the current intent. A cleared, empty intent has no extras and
     * returns at the first check.
     */
    private void handleAction(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null || bundle.get(Constants.ZANGI_ACTION) == null) {
            return;
        }

        Log.i(TAG, "Action=" + bundle.getInt(Constants.ZANGI_ACTION));

        switch (bundle.getInt(Constants.ZANGI_ACTION)) {
            case ACTION_SHOW_MISSED_CALL:
                if (CallingFragmentActivity.getInstance() == null) {
                    // Sets the flag to true, the value NavigationManagerActivity resets to false,
                    // to record that the missed-call notification opened through this screen. When
                    // a call screen exists, nothing is shown.
                    Engine.getInstance().getConfigurationService().putBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", true);
                    showHomeScreen(2);
                    MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.upcosystems.upco.ScreenRecent.badge"));
                } else {
                    Log.i(TAG, "has calling activity");
                }

                break;
            // The SMS targets are tried in order: a chat activity in the foreground, then a video
            // call, then an existing home activity, and only then a newly started home screen.
            case ACTION_SHOW_SMS:
                String jid = "";
                MsgNotification notif = bundle.getParcelable(Constants.NOTIFY_UNREAD_MSG);
                if (notif != null) {
                    jid = notif.getJid();
                }

                if (getIntent().getBooleanExtra(Constants.HIDE_CALL_NOTIFICATION, false)) {
                    Engine.getInstance().hideRecentNotif();
                }

                // A live chat activity with the app in the foreground reopens the conversation
                // directly from this intent and stops there.
                if (ChatScreenManager.INSTANCE.getActivity() != null && ChatScreenManager.INSTANCE.getActivity().get() != null && !Engine.getInstance().isBackGroundMode()) {
                    ChatScreenManager.INSTANCE.openConversationFromIntent(intent, null, null);
                    Log.i(TAG, "!!!!!Start from calling chat");
                    return;
                }

                // During a video call, the chat is requested over the call by broadcast with the
                // jid, and no screen is started.
                if (CallingFragmentActivity.getInstance() != null && VideoCallScreen.fromVideo) {
                    Log.i(TAG, "!!!!!Start for video");
                    sendBroadcast(new Intent(Constants.SHOW_CHAT_IN_VIDEO_CALL).putExtra("com.upcosystems.upco.c_jid", jid).putExtra("show", true));
                    return;
                }

                // With a home activity present, ConversationView is pushed when no live
                // conversation activity took the chat above. Nothing further happens here.
                if (HomeActivity.getInstance() != null) {
                    Bundle extras = getIntent().getExtras();
                    if (ChatScreenManager.INSTANCE.getActivity() == null || ChatScreenManager.INSTANCE.getActivity().get() == null || Engine.getInstance().isBackGroundMode()) {
                        Engine.getInstance().getScreenService().showFragment(ConversationView.class, extras);
                        Log.i(TAG, "!!!!!Start home 1");
                    }
                    Log.i(TAG, "!!!!!Start home");
                    return;
                }

                // Reached only when no home activity exists. Home is started through the splash
                // variant on tab 0 with the SHOW_CHAT type, so it opens the chat.
                Bundle extras = getIntent().getExtras();
                extras.putSerializable("com.upcosystems.upco.NAVIGATION_TYPE", ActivityNavigation.SHOW_CHAT);
                Log.i(TAG, "!!!!!Start direct");
                Engine.getInstance().getScreenService().getArguments().putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 0);
                Intent intentS = new Intent(Constants.CURRENT_TAB);
                extras.putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 0);
                intentS.putExtras(extras);
                Engine.getInstance().getScreenService().showFragmentFromSplash(HomeActivity.class, intentS, null);
                break;
            // Same contact-share handling as in NavigationManagerActivity, using showFragment
            // rather than the splash variant.
            case ACTION_SHOW_CONTSHARE_SCREEN:
                if (CallingFragmentActivity.getInstance() == null) {
                    Bundle extras1 = getIntent().getExtras();
                    extras1.putSerializable("com.upcosystems.upco.NAVIGATION_TYPE", ActivityNavigation.SHOW_CONTACT);
                    extras1.putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 2);
                    Engine.getInstance().getScreenService().getArguments().putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 2);
                    Intent intentSS = new Intent(Constants.CURRENT_TAB);
                    intentSS.putExtras(extras1);
                    Engine.getInstance().getScreenService().showFragment(HomeActivity.class, intentSS, null, false);
                    Engine.getInstance().hideJoinNotification();
                } else {
                    Log.i(TAG, "has calling activity");
                }

                break;
            default:
                break;
        }
    }

    /**
     * The argument is a tab index that goes into both the shared arguments and the intent. The
     * action and the missed-call number are copied from the current intent, which must have
     * extras.
     */
    private void showHomeScreen(int action) {
        Engine.getInstance().getScreenService().getArguments().putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", action);
        Intent intent = new Intent(Constants.CURRENT_TAB);
        intent.putExtra("com.upcosystems.upco.CURRENT_TAB_POSITION", action);
        intent.putExtra(Constants.ZANGI_ACTION, getIntent().getExtras().getInt(Constants.ZANGI_ACTION));
        intent.putExtra(Constants.MISSED_CALL_DISPLAY_NUMBER, getIntent().getExtras().getString(Constants.MISSED_CALL_DISPLAY_NUMBER));

        Engine.getInstance().getScreenService().showFragmentFromSplash(HomeActivity.class, intent, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "!!!!!onCreate");
        super.onCreate(savedInstanceState);
        // The layout is set on creation only, and every action waits for onResume.
        setContentView(R.layout.main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "!!!!!onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the earlier intent, which onResume has
        // already replaced with an empty one, so the new action would never run.
        setIntent(intent);
        Log.i(TAG, "!!!!!onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "!!!!!onResume");
        // onNewIntent replaces the intent, and a handled one is cleared, so each intent's action
        // runs once.
        handleAction(getIntent());
        // A later resume with no new intent finds no extras and does nothing.
        setIntent(new Intent());
    }
}
