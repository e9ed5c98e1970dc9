package com.zalrebex.zangi.controllers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.register.RegistrationActivity;

/**
 * The navigator of both trees: it opens activities, and shows fragment screens inside the
 * BaseFragmentActivity host, which reads the fragment class from the "FragmentName" extra. It also
 * holds the arguments bundle that screens hand to each other (reached as getArguments, getArgs,
 * getBundle and getEditor).
 */
public class ScreenService {

    public static final String FRAGMENT_NAME = "com.upcosystems.upco.FragmentName";

    private final Bundle arguments = new Bundle();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String currentScreen;
    private Activity current;

    public Bundle getArguments() {
        return arguments;
    }

    public Bundle getArgs() {
        return arguments;
    }

    public Bundle getBundle() {
        return arguments;
    }

    public Bundle getEditor() {
        return arguments;
    }

    public void setCurrentScreen(String name) {
        currentScreen = name;
    }

    public String getCurrentScreen() {
        return currentScreen;
    }

    /** The activity resumed last and not destroyed since, or null. */
    public Activity getCurrentActivity() {
        return current;
    }

    public void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    public boolean showFragment(Class<?> screen) {
        return showFragment(screen, new Intent(), null, true);
    }

    public boolean showFragment(Class<?> screen, Bundle extras) {
        Intent intent = new Intent();
        if (extras != null) {
            intent.putExtras(extras);
        }
        return showFragment(screen, intent, null, true);
    }

    /** The id is handed to the screen as the "id" extra. */
    public boolean showFragment(Class<?> screen, String id) {
        return showFragment(screen, new Intent().putExtra("id", id), null, true);
    }

    /**
     * An activity class is started with the intent; a fragment class is shown in the host the
     * intent names, BaseFragmentActivity when it names none. Without an activity to start from,
     * the application context starts it in a new task. With animate false the switch is not
     * animated.
     */
    public boolean showFragment(Class<?> screen, Intent intent, Activity from, boolean animate) {
        Context context = from != null ? from : MainApplication.getMainContext();
        Intent i = intent != null ? intent : new Intent();
        if (Activity.class.isAssignableFrom(screen)) {
            i.setClass(context, screen);
        } else {
            if (i.getComponent() == null) {
                i.setClass(context, BaseFragmentActivity.class);
            }
            i.putExtra(FRAGMENT_NAME, screen);
        }
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (!animate) {
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        currentScreen = screen.getName();
        context.startActivity(i);
        return true;
    }

    /** Opens the photo and video picker of a chat; the extras go along. */
    public void openZangiFileGalleryActivity(Activity from, com.zalrebex.zangi.screens.sms.gallery.enums.DestinationType type, Bundle extras) {
        Intent i = new Intent();
        if (extras != null) {
            i.putExtras(extras);
        }
        i.putExtra(com.zalrebex.zangi.screens.sms.gallery.constants.GalleryExtraKeys.DESTINATION_TYPE, type);
        showFragment(com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity.class, i, from, true);
    }

    /**
     * Opens the photo and video picker for a result: from the fragment when one is given,
     * otherwise from the activity.
     */
    public void openZangiImageGalleryActivityForResult(Activity from, androidx.fragment.app.Fragment fragment, int requestCode, Bundle extras) {
        Context context = from != null ? from : MainApplication.getMainContext();
        Intent i = new Intent(context, com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity.class);
        if (extras != null) {
            i.putExtras(extras);
        }
        if (fragment != null) {
            fragment.startActivityForResult(i, requestCode);
        } else if (from != null) {
            from.startActivityForResult(i, requestCode);
        }
    }

    /** From the splash screen: the screen starts a fresh task. */
    public boolean showFragmentFromSplash(Class<?> screen, Intent intent, Activity from) {
        Intent i = intent != null ? intent : new Intent();
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return showFragment(screen, i, from, false);
    }

    public boolean openScreen(Class<?> screen) {
        return showFragment(screen);
    }

    public boolean openScreen(Class<?> screen, Bundle extras) {
        return showFragment(screen, extras);
    }

    public boolean openScreen(Class<?> screen, Intent intent, Activity from, boolean animate) {
        return showFragment(screen, intent, from, animate);
    }

    public boolean showScreen(Class<?> screen) {
        return showFragment(screen);
    }

    public boolean isMainScreenVisible() {
        return HomeActivity.getInstance() != null;
    }

    /** Opens the home screen on a fresh task; fromLogin tells it that the login just passed. */
    public void openMainScreen(boolean fromLogin) {
        arguments.putBoolean("com.upcosystems.upco.fromLogin", fromLogin);
        showFragmentFromSplash(HomeActivity.class, new Intent(), null);
    }

    public void showHomeScreen() {
        showFragment(HomeActivity.class);
    }

    /** Opens registration at the given step on a fresh task. */
    public void showRegistrationScreen(RegistrationActivity.StackEnum step) {
        Intent intent = new Intent().putExtra(RegistrationActivity.STEP, step);
        showFragmentFromSplash(RegistrationActivity.class, intent, null);
    }

    public void showCallScreen() {
        Context context = MainApplication.getMainContext();
        Intent intent = new Intent(context, CallingFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /** The other side resumed the call while the app is in the background: the call screen returns. */
    public void onRemoteResume() {
        showCallScreen();
    }

    /** Finishes the call screen if it is open. */
    public void closeCallScreen() {
        CallingFragmentActivity callScreen = CallingFragmentActivity.getInstance();
        if (callScreen != null) {
            callScreen.finish();
        }
    }

    /** Tracks the activity in front. */
    public void watch(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { current = a; }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) {
                if (current == a) {
                    current = null;
                }
            }
        });
    }
}
