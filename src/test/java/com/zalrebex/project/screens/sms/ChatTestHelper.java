package com.zalrebex.project.screens.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.upcosystems.upco.R;
import com.zalrebex.project.adapter.ConversationAdapter;
import com.zalrebex.project.bottomPanel.BottomSheet;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.contacts.BottomSheetMenu;
import com.zalrebex.zangi.LauncherActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.CallsTest;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ContactServiceTest;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.zangi.managers.SignalingEventManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The chat tests' one way into a chat, as a user takes it: the app from its launcher to Home, the
 * chats tab, a tap on the chat's row. The other user is a plain signalling connection (a peer).
 * A test keeps one instance and calls {@link #stop()} after each case.
 */
public class ChatTestHelper {

    public CallsTest.Peer peer;
    public FragmentActivity host;
    public ConversationView chat;
    private final List<ActivityController<?>> started = new ArrayList<>();
    private final List<ActivityController<?>> covered = new ArrayList<>();

    /** Polls the probe, running the main looper, until it answers a value other than null or false. */
    public static <T> T await(Callable<T> probe) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Signs two users up, logs the app in as the first (as the launcher does) and returns the
     * second one's phone, logged in on its own connection.
     */
    public static CallsTest.Peer appAndPeer() throws Exception {
        TestServer.start();
        long n = System.nanoTime() % 1000000;
        if (!RegistrationService.INSTANCE.isConnected()) {
            SignInResponse me = ContactServiceTest.signUp("1591" + n);
            ConfigurationService.getInstance().putString(LauncherActivity.IDENTITY_USERNAME, me.getUsername(), true);
            ConfigurationService.getInstance().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", me.getPassword(), true);
            // An app left in the background past 90 s has unregistered: it logs in afresh, woken as
            // the push of a message wakes it.
            SignalingService.INSTANCE.stop();
            SignalingEventManager.startSignaling();
            SignalingService.INSTANCE.onWakeFromPush();
            assertNotNull(await(RegistrationService.INSTANCE::isConnected));
        }
        return new CallsTest.Peer(ContactServiceTest.signUp("1592" + n));
    }

    /** The number the app is signed in with. */
    public static String me() {
        return ConfigurationService.getInstance().getString(LauncherActivity.IDENTITY_USERNAME, "");
    }

    /** A message of this id and type with this text, as a peer sends it. */
    public static JsonObject message(String msgId, String msgType, String msg) {
        JsonObject message = new JsonObject();
        message.addProperty("msgId", msgId);
        message.addProperty("msgType", msgType);
        message.addProperty("msg", msg);
        message.addProperty("time", System.currentTimeMillis());
        return message;
    }

    /** The peer sends this message to the user signed in here. */
    public static void peerSends(CallsTest.Peer peer, JsonObject message) throws Exception {
        JsonObject line = new JsonObject();
        line.addProperty("cmd", "message");
        line.addProperty("to", me());
        line.add("message", message);
        peer.send(line);
    }

    /** The peer sends a text to the user signed in here. */
    public static void peerSends(CallsTest.Peer peer, String msgId, String text) throws Exception {
        peerSends(peer, message(msgId, "text", text));
    }

    /** The app and a peer of this case's own, signed in. */
    public CallsTest.Peer peer() throws Exception {
        if (peer == null) {
            peer = appAndPeer();
        }
        return peer;
    }

    /**
     * Starts the app from its launcher, opens Home's chats tab and taps the row of the chat with
     * the peer. A chat is listed once a message is in it: if none is stored, the peer greets first.
     */
    public ConversationView openChat() throws Exception {
        peer();
        if (ZangiEngine.getInstance().getMessageStorage().getConversation(peer.username) == null) {
            peerSends(peer, "hi" + System.nanoTime(), "hello");
            assertNotNull(await(() -> ZangiEngine.getInstance().getMessageStorage().getConversation(peer.username)));
        }
        chat = tapChat(home(), peer.username);
        return chat;
    }

    /** Starts the app from its launcher to Home. */
    public FragmentActivity home() throws Exception {
        start(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        // A sign-in screen that an earlier case's failed login opened may be queued before Home.
        Intent home = nextStarted();
        while (home != null && !HomeActivity.class.getName().equals(home.getComponent().getClassName())) {
            home = nextStarted();
        }
        host = start(home);
        return host;
    }

    /** Opens Home's chats tab and taps the row of the chat with this id; returns the chat that opens. */
    public static ConversationView tapChat(FragmentActivity home, String jid) throws Exception {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(0).select();
        ListView chats = (ListView) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        Integer row = await(() -> {
            for (int i = 0; i < chats.getCount(); i++) {
                if (jid.equals(((Conversation) chats.getItemAtPosition(i)).getConversationJid())) {
                    return i;
                }
            }
            return null;
        });
        assertNotNull(jid + " is listed in the chats tab", row);
        chats.performItemClick(chats.getAdapter().getView(row, null, chats), row, row);
        // The chat restores its draft 600 ms after it shows, before the user types.
        Thread.sleep(800);
        ShadowLooper.idleMainLooper();
        ConversationView chat = (ConversationView) home.getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
        assertNotNull("the chat opens from its row in the chats tab", chat);
        return chat;
    }

    /** The row the chat builds for the message with this id. */
    public static View bound(ConversationView chat, String msgId) {
        ConversationAdapter adapter = chat.getConversationAdapter();
        int position = adapter.getPositionByMsgId(msgId);
        ConversationAdapter.MessageHolder holder = adapter.createViewHolder((ViewGroup) chat.getView(), adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The activity the app started last, or null. */
    public Intent nextStarted() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Builds the activity this intent starts, as Android would; stop() ends it. */
    @SuppressWarnings("unchecked")
    public <A extends Activity> A start(Intent intent) throws Exception {
        assertNotNull("an activity is started", intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        started.add(controller);
        ShadowLooper.idleMainLooper();
        return (A) controller.get();
    }

    /**
     * Starts this intent's activity over the last one started, as Android does: the one under it
     * is paused, its state saved and stopped while it is covered.
     */
    public <A extends Activity> A cover(Intent intent) throws Exception {
        ActivityController<?> under = started.get(started.size() - 1);
        under.pause().stop().saveInstanceState(new Bundle());
        covered.add(under);
        return start(intent);
    }

    /** Ends the activity on top, as Back does, and brings back the one it covered. */
    public void back() {
        ActivityController<?> top = started.remove(started.size() - 1);
        top.pause();
        ActivityController<?> under = started.get(started.size() - 1);
        if (covered.remove(under)) {
            under.restart().resume();
        }
        top.stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** Ends the activities started and the peer's connection; the app stays signed in. */
    public void stop() throws Exception {
        Collections.reverse(started);
        for (ActivityController<?> c : started) {
            (covered.contains(c) ? c : c.pause().stop()).destroy();
        }
        started.clear();
        covered.clear();
        if (peer != null) {
            peer.close();
        }
    }

    public BottomSheet sheet() {
        return find(chat.getView(), BottomSheet.class);
    }

    /** Types the text in the chat's input and taps send. */
    public void type(String text) {
        EditText input = chat.getView().findViewById(R.id.message_input);
        input.setText(text);
        input.setSelection(input.length());
        chat.getView().findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The chat's list of messages, laid out on a phone's area. */
    public RecyclerView messages() {
        for (RecyclerView list : all(chat.getView(), RecyclerView.class)) {
            if (list.getAdapter() == chat.getConversationAdapter()) {
                layOut(list);
                return list;
            }
        }
        throw new AssertionError("no message list");
    }

    /** The row of this message, once the chat shows it. */
    public View row(String msgId) throws Exception {
        return await(() -> {
            Integer position = chat.getConversationAdapter().getPositionByMsgId(msgId);
            RecyclerView.ViewHolder row = position == null ? null : messages().findViewHolderForAdapterPosition(position);
            return row == null ? null : row.itemView;
        });
    }

    /** Taps this row of the menu the chat shows. */
    public void pickMenuRow(int row) {
        ListView items = (ListView) ((BottomSheetMenu) host.getSupportFragmentManager().findFragmentByTag("asd")).getView();
        items.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
    }

    /** The next message the peer receives: of this type, its file in the server's store with these bytes. */
    public JsonObject arrived(String type, byte[] bytes) throws Exception {
        JsonObject line = peer.next("message");
        JsonObject message = line.getAsJsonObject("message");
        assertEquals(line.toString(), type, message.get("msgType").getAsString());
        assertArrayEquals(bytes, download(line.get("from").getAsString() + "/" + message.get("msgId").getAsString()));
        return message;
    }

    /** The file the server's store holds under messages/ at this path. */
    public static byte[] download(String remotePath) throws Exception {
        URL url = new URL("http://127.0.0.1:" + TestServer.start() + "/files/messages/" + remotePath);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Draws this window (an activity's or a dialog's decor view) as a phone of 1080x1920 shows it
     * (a case run with {@code qualifiers = "w360dp-h640dp-xxhdpi"} and native graphics) to
     * target/shots/NAME.png.
     */
    public static File screenshot(View root, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        layOut(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/shots", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The control shows whole in its window (laid out by screenshot) and no smaller than its picture, so the word on it reads. */
    public static void assertShowsItsWord(View control, Drawable picture) {
        Rect shown = new Rect();
        assertTrue("shown whole", control.isShown() && control.getGlobalVisibleRect(shown) && shown.width() == control.getWidth() && shown.height() == control.getHeight());
        assertTrue("its word at full size", control.getWidth() - control.getPaddingLeft() - control.getPaddingRight() >= picture.getIntrinsicWidth()
                && control.getHeight() - control.getPaddingTop() - control.getPaddingBottom() >= picture.getIntrinsicHeight());
    }

    public static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    public static <T> T find(View view, Class<T> type) {
        List<T> found = all(view, type);
        return found.isEmpty() ? null : found.get(0);
    }

    public static <T> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Fails when the row draws a bubble (a shown text view) with nothing in it. */
    public static void assertNoEmptyBubble(View row) {
        for (android.widget.TextView t : all(row, android.widget.TextView.class)) {
            assertFalse("an empty bubble in " + texts(row), t.getVisibility() == View.VISIBLE && t.getText().length() == 0);
        }
    }

    /** The visible texts under this view, each followed by '|'. */
    public static String texts(View view) {
        StringBuilder b = new StringBuilder();
        for (android.widget.TextView t : all(view, android.widget.TextView.class)) {
            if (t.getVisibility() == View.VISIBLE) {
                b.append(t.getText()).append('|');
            }
        }
        return b.toString();
    }
}
