package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.upcosystems.upco.R;
import com.zalrebex.project.screens.sms.ChatTestHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.services.impl.CallsTest;
import com.zalrebex.zangi.core.services.impl.MessageStorage;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.zangi.core.utils.PreferenceUtils;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.mute.MuteManager;
import com.zalrebex.zangi.core.mute.MuteSetting;
import com.zalrebex.zangi.screens.BaseFragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;


/** Settings that change what the messages of another user do here: the block list and the preview. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMessagesTest {

    private CallsTest.Peer peer;

    @After
    public void stop() throws Exception {
        if (peer != null) {
            peer.close();
        }
        SignalingService.INSTANCE.stop();
    }

    /** The screen that the settings tab's entry opens. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T open(int title, Class<T> screen) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ScreenTabMore tab = new ScreenTabMore();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        tab.onMenuItemClick(activity.getString(title), null);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BaseFragmentActivity host = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (screen.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not shown");
    }

    /** The first view of a type in the screen's own layout. */
    private static <V> V first(Fragment f, Class<V> type) {
        android.view.ViewGroup root = (android.view.ViewGroup) f.getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) {
                return type.cast(root.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void aBlockedNumbersMessagesNoLongerArriveAndUnblockingRestoresThem() throws Exception {
        peer = ChatTestHelper.appAndPeer();
        MessageStorage storage = ZangiEngine.getInstance().getMessageStorage();
        PrivacySettingsScreen privacy = open(R.string.privacy_settings, PrivacySettingsScreen.class);
        ListView list = first(privacy, ListView.class);
        first(privacy, EditText.class).setText(peer.username);
        first(privacy, Button.class).performClick();
        assertNotNull(ChatTestHelper.await(() -> list.getAdapter().getCount() == 1));

        String whileBlocked = "b" + System.nanoTime();
        ChatTestHelper.peerSends(peer, whileBlocked, "you should not see this");
        // The server reads the peer's lines in order: once it answers a ping, the message was relayed or dropped.
        JsonObject ping = new JsonObject();
        ping.addProperty("cmd", "ping");
        peer.send(ping);
        peer.next("pong");

        list.performItemClick(null, 0, 0);
        assertNotNull(ChatTestHelper.await(() -> list.getAdapter().getCount() == 0));
        String afterUnblock = "u" + System.nanoTime();
        ChatTestHelper.peerSends(peer, afterUnblock, "hello again");
        assertNotNull(ChatTestHelper.await(() -> storage.getMessageByMsgId(afterUnblock, true)));
        assertNull(storage.getMessageByMsgId(whileBlocked, true));
    }

    /** The text of the newest message notification, once one shows (an earlier case's may linger). */
    private static String shownText() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return ChatTestHelper.await(() -> Shadows.shadowOf(nm).getAllNotifications().stream()
                .max(java.util.Comparator.comparingLong(n -> n.when))
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))).orElse(null));
    }

    @Test
    public void theShowPreviewSwitchDecidesWhetherANewMessageShowsItsText() throws Exception {
        peer = ChatTestHelper.appAndPeer();
        NotificationSettingsScreen screen = open(R.string.notification_settings, NotificationSettingsScreen.class);
        screen.getView().findViewById(R.id.show_preview_layout).performClick();
        assertFalse(PreferenceUtils.getBoolean("com.upcosystems.upco.SHOW_PREVIEW", true));

        ChatTestHelper.peerSends(peer, "p" + System.nanoTime(), "the secret");
        assertEquals(screen.getString(R.string.message_from_message), shownText());

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        screen.getView().findViewById(R.id.show_preview_layout).performClick();
        ChatTestHelper.peerSends(peer, "q" + System.nanoTime(), "the plain text");
        assertEquals("the plain text", shownText());
    }

    @Test
    public void aMutedChatShowsNoNotificationUntilUnmuted() throws Exception {
        peer = ChatTestHelper.appAndPeer();
        MessageStorage storage = ZangiEngine.getInstance().getMessageStorage();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        String first = "m" + System.nanoTime();
        ChatTestHelper.peerSends(peer, first, "before the mute");
        assertNotNull(shownText());
        nm.cancelAll();
        Conversation chat = storage.getConversation(peer.username);

        // What the chat info's mute list does for "forever".
        MuteManager.INSTANCE.setMuteType(chat, MuteSetting.MuteType.MUTED_FOREVER);
        String muted = "n" + System.nanoTime();
        ChatTestHelper.peerSends(peer, muted, "while muted");
        assertNotNull(ChatTestHelper.await(() -> storage.getMessageByMsgId(muted, true)));
        ShadowLooper.idleMainLooper();
        assertTrue(Shadows.shadowOf(nm).getAllNotifications().stream()
                .noneMatch(n -> "while muted".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));

        MuteManager.INSTANCE.unmute(chat);
        ChatTestHelper.peerSends(peer, "o" + System.nanoTime(), "after the mute");
        assertEquals("after the mute", shownText());
    }
}
