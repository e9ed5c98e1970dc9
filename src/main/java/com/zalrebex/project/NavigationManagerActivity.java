/*
 * Acts as a short-lived trampoline that turns an action code in its launching intent's extras into
 * navigation, then finishes itself right after resuming. onCreate checks whether the home, calling
 * or chat activity exists. If none does, it posts work that forwards the extras to
 * NavigationManagerSplashActivity in a fresh task, except for the SMS action, which is handled in
 * place. Otherwise the action runs at once. handleAction dispatches on the code, opening the home
 * screen on a given tab, opening a chat, or signalling an ongoing video call. The tab index is
 * written both into the screen service's shared arguments and into the intent passed to it.
 */
package com.zalrebex.project;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.screens.ChatScreenManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.enums.ActivityNavigation;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.zangi.screens.phone.VideoCallScreen;

public class NavigationManagerActivity extends Activity {
    private static final String TAG = NavigationManagerActivity.class.getCanonicalName();

    /**
     * The values 3, 4 and 7 are repeated in NavigationManagerSplashActivity, and the extras are
     * forwarded there unchanged, so the two sets must stay equal. handleAction acts only on 3, 4,
     * 7 and 8, and every other code reaches the default branch.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_RESTORE_LAST_STATE = 1;
    public static final int ACTION_SHOW_AVSCREEN = 2;
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_MISSED_CALL = 7;
    public static final int ACTION_SHOW_HOME_PAGE = 8;

    /**
     * Finishes whichever chat-related screens ChatScreenManager still holds. Each holder may be
     * null, and its referent may already be gone, so both are checked before finish() is called.
     */
    private void clearActivitiesForNewConversation() {
        //close contact info activity
        if (ChatScreenManager.INSTANCE.getContactInfoActivity() != null && ChatScreenManager.INSTANCE.getContactInfoActivity().get() != null) {
            ChatScreenManager.INSTANCE.getContactInfoActivity().get().finish();
        }

        //close map location picker activity
        if (ChatScreenManager.INSTANCE.getMapLocationPickerActivity() != null && ChatScreenManager.INSTANCE.getMapLocationPickerActivity().get() != null) {
            ChatScreenManager.INSTANCE.getMapLocationPickerActivity().get().finish();
        }

        //close gallery activity
        if (ChatScreenManager.INSTANCE.getGalleryActivity() != null && ChatScreenManager.INSTANCE.getGalleryActivity().get() != null) {
            ChatScreenManager.INSTANCE.getGalleryActivity().get().finish();
        }

        //close group members activity
        if (ChatScreenManager.INSTANCE.getGroupMembersActivity() != null && ChatScreenManager.INSTANCE.getGroupMembersActivity().get() != null) {
            ChatScreenManager.INSTANCE.getGroupMembersActivity().get().finish();
        }
    }

    /**
     * The key's presence is tested with get(), because getInt returns 0 for a missing key and
     * would make an absent action look like ACTION_NONE.
     */
    private void handleAction(final Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null || bundle.get(Constants.ZANGI_ACTION) == null) {
            return;
        }

        Log.i(TAG, "Action=" + bundle.getInt(Constants.ZANGI_ACTION));

        switch (bundle.getInt(Constants.ZANGI_ACTION)) {
            // Missed call: the home screen opens on tab 2 whether or not a call screen exists.
            // Only without a call screen is the splash flag reset to false (the splash activity
            // sets it to true) and the badge refresh broadcast sent.
            case ACTION_SHOW_MISSED_CALL:
                if (CallingFragmentActivity.getInstance() == null) {
                    Engine.getInstance().getConfigurationService().putBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", false);
                    showHomeScreen(2);
                    MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.upcosystems.upco.ScreenRecent.badge"));
                } else {
                    showHomeScreen(2);
                    Log.i(TAG, "has calling activity");
                }
                break;
            case ACTION_SHOW_HOME_PAGE:
                Engine.getInstance().removeMsgnotificationMapFromSDK_M();
                Engine.getInstance().getScreenService().showFragment(HomeActivity.class);
                break;
            // Without a MsgNotification parcel, jid stays "". For a group notification, that jid
            // is removed from the engine's maps before any navigation.
            case ACTION_SHOW_SMS: {
                String jid = "";
                MsgNotification notif = bundle.getParcelable(Constants.NOTIFY_UNREAD_MSG);
                if (notif != null) {
                    jid = notif.getJid();
                }
                if (notif != null && notif.isGroup()) {
                    Engine.getInstance().removeJidFromMaps(jid);
                }
                if (getIntent().getBooleanExtra(Constants.HIDE_CALL_NOTIFICATION, false)) {
                    Engine.getInstance().hideRecentNotif();
                }
                // During a video call, no screen is started. A broadcast carrying the jid and
                // show=true asks the call screen to display the chat itself.
                if (CallingFragmentActivity.getInstance() != null && VideoCallScreen.fromVideo) {
                    Log.i(TAG, "!!!!!Start for video");
                    sendBroadcast(new Intent(Constants.SHOW_CHAT_IN_VIDEO_CALL).putExtra("com.upcosystems.upco.c_jid", jid).putExtra("show", true));
                } else {
                    // CLOSE_SYSTEM_DIALOGS dismisses system dialogs, such as the notification
                    // shade, before the chat is shown.
                    Intent it = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
                    MainApplication.Companion.getMainContext().sendBroadcast(it);
                    ChatScreenManager.INSTANCE.setOpenWithNotification(true);
                    // The launching extras are marked with the SHOW_CHAT navigation type so that
                    // the receiving screen opens the conversation.
                    Bundle extras = getIntent().getExtras();
                    extras.putSerializable("com.upcosystems.upco.NAVIGATION_TYPE", ActivityNavigation.SHOW_CHAT);

                    Log.i(TAG, "!!!!!Start direct");
                    // Tab 0 is written both to the shared arguments and to the extras, so both
                    // places that read the tab see the same value.
                    Engine.getInstance().getScreenService().getArguments().putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 0);
                    Intent intentS = new Intent(Constants.CURRENT_TAB);
                    extras.putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 0);
                    intentS.putExtras(extras);
                    // An existing home activity is routed through the screen service with the
                    // CURRENT_TAB intent. Without one, the conversation is opened straight from
                    // the bundle.
                    if (HomeActivity.getInstance() != null) {
                        Engine.getInstance().getScreenService().showFragment(HomeActivity.class, intentS, null, false);
                    } else {
                        ChatScreenManager.INSTANCE.openConversationFromBundle(extras,null, null);
                    }
                }
            }
            break;
            case ACTION_SHOW_CONTSHARE_SCREEN:
                // Contact share opens only when no call screen exists: home on tab 2 with the
                // SHOW_CONTACT type, after which the join notification is hidden. With a call in
                // progress, the action is only logged.
                if (CallingFragmentActivity.getInstance() == null) {
                    Bundle extras = getIntent().getExtras();
                    extras.putSerializable("com.upcosystems.upco.NAVIGATION_TYPE", ActivityNavigation.SHOW_CONTACT);
                    extras.putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 2);
                    Engine.getInstance().getScreenService().getArguments().putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 2);
                    Intent intentS = new Intent(Constants.CURRENT_TAB);
                    intentS.putExtras(extras);

                    Engine.getInstance().getScreenService().showFragment(HomeActivity.class, intentS, null, false);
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
     * The parameter is a tab index, not an action code: showHomeScreen(2) puts 2 into the
     * arguments and the intent. It also copies the action and the missed-call number from the
     * launching intent. It assumes that intent has extras, which handleAction confirms before it
     * gets here.
     */
    private void showHomeScreen(int action) {
        Engine.getInstance().getScreenService().getArguments().putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", action);
        Intent intent = new Intent(Constants.CURRENT_TAB);
        intent.putExtra("com.upcosystems.upco.CURRENT_TAB_POSITION", action);
        intent.putExtra(Constants.ZANGI_ACTION, getIntent().getExtras().getInt(Constants.ZANGI_ACTION));
        intent.putExtra(Constants.MISSED_CALL_DISPLAY_NUMBER, getIntent().getExtras().getString(Constants.MISSED_CALL_DISPLAY_NUMBER));

        Engine.getInstance().getScreenService().showFragment(HomeActivity.class, intent, null, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "!!!!!onCreate");
        super.onCreate(savedInstanceState);
        // Without any of the three screens, the app UI is treated as not running, and the splash
        // activity is used instead.
        if (HomeActivity.getInstance() == null && CallingFragmentActivity.getInstance() == null && ChatScreenManager.INSTANCE.getActivity() == null) {
            // The posted Runnable runs on this thread's looper after onCreate has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Bundle extras = getIntent().getExtras();
                    // NEW_TASK together with CLEAR_TASK makes the splash activity the only
                    // activity in its task.
                    Intent intent = new Intent(MainApplication.Companion.getMainContext(), NavigationManagerSplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    if (extras != null) {
                        intent.putExtras(extras);
                        // The SMS action is handled here rather than in the splash activity, so no
                        // splash is started. A missing action reads as 0 and leads to
                        // startActivity.
                        if (extras.getInt(Constants.ZANGI_ACTION) == ACTION_SHOW_SMS) {
                            handleAction(getIntent());
                            return;
                        }
                    }
                    startActivity(intent);
                }
            });
        } else {
            // At least one app screen exists, so the action can navigate immediately.
            handleAction(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "!!!!!onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "!!!!!onNewIntent");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // API 21 and later finish through finishAfterTransition so that an exit transition can
        // run. Older versions call finish directly.
        if (Build.VERSION.SDK_INT > 20)
            finishAfterTransition();
        else
            finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "!!!!!onResume");
    }
}
