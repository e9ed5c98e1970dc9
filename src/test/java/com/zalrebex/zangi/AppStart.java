/*
 * Boots the stub server, launches LauncherActivity under Robolectric and then follows each
 * activity it starts in turn, so the screen examined is the last one reached. That activity's
 * class, its support fragments and the text of every shown, non-empty TextView go to
 * target/start/shown.txt and to standard output. Its decor view is then rendered at 1080×1920 into
 * target/start/screen.png. The texts helper walks the view tree and appends to the same
 * StringBuilder as the rest of the report.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): starts the server replacement, launches the app from its launcher under Robolectric, follows the
 * activities that it starts, and writes what shows (activity, fragments, visible texts) and a
 * screenshot to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestServer.start();
        // setup() drives create, start and resume, so a launcher that starts another activity from
        // those callbacks has already recorded the intent by the time the loop runs.
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // At most ten hops, so two activities that keep starting each other cannot loop forever;
        // after ten, the last activity built is the one reported.
        for (int i = 0; i < 10; i++) {
            // Idling first lets work posted to the main looper run before the next started intent
            // is read.
            ShadowLooper.idleMainLooper();
            // Robolectric only records started intents on the shadow and launches nothing, so each
            // target is built here by hand.
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            // The class comes from the intent's explicit component, so the intent needs one.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // The intent is passed in, so the new activity sees the extras its starter put there.
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        // Drains callbacks posted during the last activity's setup before the screen is read.
        ShadowLooper.idleMainLooper();
        File dir = new File("target/start");
        dir.mkdirs();
        StringBuilder shown = new StringBuilder("activity: " + activity.getClass().getName() + "\n");
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                shown.append("fragment: ").append(f.getClass().getName()).append('\n');
            }
        }
        // The decor view is the window's root, so the report and the screenshot take in everything
        // in the window, not only the content view.
        View root = activity.getWindow().getDecorView();
        texts(root, shown);
        try (PrintWriter out = new PrintWriter(new File(dir, "shown.txt"))) {
            out.print(shown);
        }
        System.out.print(shown);
        // Measuring and laying out exactly at the bitmap's size makes the drawn tree fill the
        // 1080×1920 frame.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // The class's NATIVE graphics mode is what makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screenshot: " + new File(dir, "screen.png").getAbsolutePath());
    }

    /**
     * Depth-first, with a view's own text written before its children's. isShown is false when the
     * view or any ancestor is not visible, so a hidden subtree is pruned at its root.
     */
    private static void texts(View view, StringBuilder shown) {
        if (!view.isShown()) {
            return;
        }
        // Empty texts, such as an unfilled field, add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("text: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
