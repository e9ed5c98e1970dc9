/*
 * Exercises notification and privacy settings against a live second user. Each case connects the
 * app and a peer through ChatTestHelper, opens the setting's screen from a bare settings tab,
 * toggles it, and has the peer send messages, group messages or call invites. Results are checked
 * in message storage, in the posted notifications and their channels, in shown dialogs, and in the
 * shadowed vibrator and media players. The peer is closed and signalling stopped after every case,
 * so cases do not share a connection.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.upcosystems.upco.R;
import com.zalrebex.project.screens.sms.ChatTestHelper;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.services.impl.CallsTest;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.MessageStorage;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.zangi.core.utils.PreferenceUtils;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.mute.MuteManager;
import com.zalrebex.zangi.core.mute.MuteSetting;
import com.zalrebex.zangi.core.signal.AVSession;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;


/** Settings that change what the messages and calls of another user do here: the block list, the preview, sound and vibration. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMessagesTest {

    /**
     * Set by each case that connects a peer; it stays null if a case fails before that, which the
     * cleanup allows.
     */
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
        // The tab is hosted in a plain activity rather than the home screen; the started intent is
        // then built as the shared host, and its fragment of the wanted type is returned.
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
        // Searches only the direct children of the root.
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
        // The peer's username is typed as the number to block.
        first(privacy, EditText.class).setText(peer.username);
        first(privacy, Button.class).performClick();
        assertNotNull(ChatTestHelper.await(() -> list.getAdapter().getCount() == 1));

        String whileBlocked = "b" + System.nanoTime();
        // Sent while blocked; its id is kept to prove later that it never reached storage.
        ChatTestHelper.peerSends(peer, whileBlocked, "you should not see this");
        // The server reads the peer's lines in order: once it answers a ping, the message was relayed or dropped.
        JsonObject ping = new JsonObject();
        ping.addProperty("cmd", "ping");
        // The ping is sent only after the blocked message.
        peer.send(ping);
        peer.next("pong");

        // Unblocks the peer by tapping its row.
        list.performItemClick(null, 0, 0);
        assertNotNull(ChatTestHelper.await(() -> list.getAdapter().getCount() == 0));
        String afterUnblock = "u" + System.nanoTime();
        ChatTestHelper.peerSends(peer, afterUnblock, "hello again");
        // The message sent after unblocking must arrive first, and only then is the blocked one
        // checked as absent.
        assertNotNull(ChatTestHelper.await(() -> storage.getMessageByMsgId(afterUnblock, true)));
        assertNull(storage.getMessageByMsgId(whileBlocked, true));
    }

    /** The text of the newest message notification, once one shows (an earlier case's may linger). */
    private static String shownText() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // n.when is the post time, and max picks the newest. String.valueOf turns a missing text
        // into the string "null" rather than null, so await stops at any newest notification.
        return ChatTestHelper.await(() -> Shadows.shadowOf(nm).getAllNotifications().stream()
                .max(java.util.Comparator.comparingLong(n -> n.when))
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))).orElse(null));
    }

    @Test
    public void theShowPreviewSwitchDecidesWhetherANewMessageShowsItsText() throws Exception {
        peer = ChatTestHelper.appAndPeer();
        NotificationSettingsScreen screen = open(R.string.notification_settings, NotificationSettingsScreen.class);
        // The preference defaults to true, so the first tap turns the preview off, as the
        // assertion checks.
        screen.getView().findViewById(R.id.show_preview_layout).performClick();
        assertFalse(PreferenceUtils.getBoolean("com.upcosystems.upco.SHOW_PREVIEW", true));

        ChatTestHelper.peerSends(peer, "p" + System.nanoTime(), "the secret");
        // With the preview off, the notification shows the generic message-from text instead of
        // the message body.
        assertEquals(screen.getString(R.string.message_from_message), shownText());

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the first notification so shownText cannot return it for the second message.
        nm.cancelAll();
        // A second tap turns the preview back on.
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
        // The first message creates the conversation and proves notifications show, so their later
        // absence is due to the mute and not to a broken setup.
        ChatTestHelper.peerSends(peer, first, "before the mute");
        assertNotNull(shownText());
        nm.cancelAll();
        Conversation chat = storage.getConversation(peer.username);

        // What the chat info's mute list does for "forever".
        MuteManager.INSTANCE.setMuteType(chat, MuteSetting.MuteType.MUTED_FOREVER);
        String muted = "n" + System.nanoTime();
        ChatTestHelper.peerSends(peer, muted, "while muted");
        // The muted message is stored, so it did arrive; the main looper is then idled so any
        // pending notification would be posted before the check.
        assertNotNull(ChatTestHelper.await(() -> storage.getMessageByMsgId(muted, true)));
        ShadowLooper.idleMainLooper();
        assertTrue(Shadows.shadowOf(nm).getAllNotifications().stream()
                .noneMatch(n -> "while muted".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));

        // After unmuting, a new message must notify again.
        MuteManager.INSTANCE.unmute(chat);
        ChatTestHelper.peerSends(peer, "o" + System.nanoTime(), "after the mute");
        assertEquals("after the mute", shownText());
    }

    @Test
    public void aNumberBlockedInPrivacyGetsTheBlockedWarningInItsChatAtOnce() throws Exception {
        peer = ChatTestHelper.appAndPeer();
        PrivacySettingsScreen privacy = open(R.string.privacy_settings, PrivacySettingsScreen.class);
        first(privacy, EditText.class).setText(peer.username);
        first(privacy, Button.class).performClick();
        // The condition finds the ListView again on each pass.
        assertNotNull(ChatTestHelper.await(() -> first(privacy, ListView.class).getAdapter().getCount() == 1));

        // The chat opened as a contact row opens it.
        ChatScreenManager.INSTANCE.openConversationByJid(peer.username, null, null, false, null, null, null, false);
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The class named by the started intent is built, whatever host the chat uses.
        FragmentActivity host = (FragmentActivity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
        ShadowLooper.idleMainLooper();
        View chat = host.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ConversationView).findFirst().get().getView();
        ((EditText) chat.findViewById(R.id.message_input)).setText("are you there?");
        // Sending to a number blocked in privacy settings shows a warning dialog right away.
        chat.findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        // The dialog's message must be the blocked-contact text.
        assertEquals(host.getString(R.string.block_contact_info_text), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
    }

    /** The channel of the newest notification, once one shows with this text. */
    private static NotificationChannel channelOf(String text) throws Exception {
        // Unlike shownText, matches the exact text and takes the first such notification; sound
        // and vibration are then read from its channel.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = ChatTestHelper.await(() -> Shadows.shadowOf(nm).getAllNotifications().stream()
                .filter(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))).findFirst().orElse(null));
        return nm.getNotificationChannel(shown.getChannelId());
    }

    @Test
    public void messageAndGroupNotificationsFollowTheirSoundAndVibrateSwitches() throws Exception {
        peer = ChatTestHelper.appAndPeer();
        NotificationSettingsScreen screen = open(R.string.notification_settings, NotificationSettingsScreen.class);
        // These taps flip only the group switches and leave the message ones alone.
        screen.getView().findViewById(R.id.group_inapp_sound_layout).performClick();
        screen.getView().findViewById(R.id.group_inapp_vibrate_layout).performClick();

        ChatTestHelper.peerSends(peer, "s" + System.nanoTime(), "with sound");
        NotificationChannel message = channelOf("with sound");
        // The one-to-one channel keeps the default notification sound, and it vibrates.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), message.getSound());
        assertTrue(message.shouldVibrate());

        // The peer makes a group with this user and writes in it.
        String me = ConfigurationService.getInstance().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
        // This user's name is read from configuration so it can be listed as a group member.
        String gid = "gid" + System.nanoTime();
        // The group is created with both users before the message is sent, so the message has a
        // group to land in.
        peer.send(JsonParser.parseString("{\"cmd\":\"group_create\",\"to\":\"" + gid + "\",\"name\":\"Quiet\",\"members\":[\"" + me + "\",\"" + peer.username + "\"]}").getAsJsonObject());
        peer.send(JsonParser.parseString("{\"cmd\":\"message\",\"to\":\"" + gid + "\",\"message\":{\"msgId\":\"g" + System.nanoTime()
                + "\",\"msgType\":\"text\",\"to\":\"" + gid + "\",\"msg\":\"silent\",\"isGroup\":true,\"time\":" + System.currentTimeMillis() + "}}").getAsJsonObject());
        NotificationChannel group = channelOf("silent");
        // The group channel has neither sound nor vibration.
        assertNull(group.getSound());
        assertFalse(group.shouldVibrate());
    }

    @Test
    public void theCallRingingFollowsTheCallSoundAndVibrateSwitches() throws Exception {
        // A thread-safe list, because players can be created off the test thread.
        List<ShadowMediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Gives every media source a 3000 ms duration so the shadow players can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Collects each player's shadow, so the test can see whether any reached STARTED.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowVibrator vibrator = Shadows.shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
        peer = ChatTestHelper.appAndPeer();
        String me = ConfigurationService.getInstance().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
        NotificationSettingsScreen screen = open(R.string.notification_settings, NotificationSettingsScreen.class);

        // Turns the call sound off and leaves vibration on.
        screen.getView().findViewById(R.id.call_inapp_sound_layout).performClick();
        String silent = "silent" + System.nanoTime();
        // The peer invites this user to a call whose session id is the silent token.
        peer.send("call_invite", me, silent);
        // Ringing with the sound off still vibrates, and no player has started.
        assertNotNull("no vibration while ringing", ChatTestHelper.await(vibrator::isVibrating));
        assertTrue(players.stream().noneMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
        peer.send("call_end", me, silent);
        assertNotNull("the ringing never stopped", ChatTestHelper.await(() -> !vibrator.isVibrating()));
        // Releases the ended call's session before the next invite.
        AVSession.releaseSession(AVSession.getSessionById(silent));

        // A second tap restores the sound, and the vibrate tap turns vibration off.
        screen.getView().findViewById(R.id.call_inapp_sound_layout).performClick();
        screen.getView().findViewById(R.id.call_inapp_vibrate_layout).performClick();
        peer.send("call_invite", me, "loud" + System.nanoTime());
        assertNotNull("no ring sound", ChatTestHelper.await(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED)));
        // Checked once the ring has started, so vibration would already be running if it were
        // still on.
        assertFalse(vibrator.isVibrating());
    }
}
