/*
 * Makes calls through the app's real screens under Robolectric. start signs up the app's user plus
 * a number of peers, stores the credentials, grants audio, camera and phone-state permissions,
 * builds the launcher and then Home from the intent the launcher started, and waits for the
 * connection. Peers are CallsTest.Peer signalling connections: next reads a command the app sent
 * them, and send answers with call_ringing, call_accept or call_end. started takes the app's next
 * started intent of a class, builds that activity and records its controller so stop can destroy
 * it, and shown returns the top fragment. overHome uses ChatTestHelper instead, which opens a chat
 * and covers Home with the call screen. stop ends the helper, then the screens, peers and
 * signalling.
 */
package com.zalrebex.zangi.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.upcosystems.upco.R;
import com.zalrebex.project.extended.BadgeView;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.sms.ChatTestHelper;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.zangi.LauncherActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.AddressBook;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.recent.RecentEntry;
import com.zalrebex.zangi.core.model.recent.RecentType;
import com.zalrebex.zangi.core.services.impl.CallsTest;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ContactServiceTest;
import com.zalrebex.zangi.core.services.impl.ContactSyncManager;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.zangi.core.signal.AVSession;
import com.zalrebex.zangi.core.signal.AVSession2;
import com.zalrebex.zangi.screens.phone.DialerFragment;
import com.zalrebex.zangi.screens.phone.OutgoingCallScreen;
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangi.screens.phone.VideoCallScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Calls as the user makes them from the app's screens, signed in on the server replacement, with
 * second and third users played by plain signalling connections (CallsTest.Peer).
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {
    /**
     * Only the password key is kept here. The username is stored under
     * LauncherActivity.IDENTITY_USERNAME.
     */
    private static final String PASSWORD = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b";

    /**
     * Every peer connected during a case is closed in stop.
     */
    private final List<CallsTest.Peer> peers = new ArrayList<>();
    private final ChatTestHelper app = new ChatTestHelper();
    /**
     * Controllers of activities built by started, destroyed in stop.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private SignInResponse me;
    private HomeActivity home;

    /**
     * Polls up to 100 times at 100 ms, idling the main looper each round, then asserts once more
     * with the given label.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Signs the app's user and `others` more users up, starts the app signed in and connects the others. */
    private void start(int others) throws Exception {
        TestServer.start();
        // One n is shared by the user and every peer. For n = 42, the user is "159142" and peers 0
        // and 1 are "159242" and "159342".
        long n = System.nanoTime() % 1000000;
        me = ContactServiceTest.signUp("1591" + n);
        for (int i = 0; i < others; i++) {
            peers.add(new CallsTest.Peer(ContactServiceTest.signUp("159" + (2 + i) + n)));
        }
        ConfigurationService.getInstance().putString(LauncherActivity.IDENTITY_USERNAME, me.getUsername(), true);
        ConfigurationService.getInstance().putString(PASSWORD, me.getPassword(), true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Home is built from the intent the launcher started, so it gets whatever extras the
        // launcher put in it.
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        await("signed in", RegistrationService.INSTANCE::isConnected);
        // Clears the queue so that started later sees only activities started during the case.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void stop() throws Exception {
        app.stop();
        // The call screens a case started end with it, so that no later call reaches them.
        for (ActivityController<?> screen : screens) {
            // Each screen goes through pause, stop and destroy in lifecycle order.
            screen.pause().stop().destroy();
        }
        for (CallsTest.Peer p : peers) {
            p.close();
        }
        SignalingService.INSTANCE.stop();
    }

    /** The activity the app started last, of that class, created and shown. */
    private <T extends Activity> T started(Class<T> type) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = null;
        // The outer loop waits up to 100 rounds. The inner loop drops queued intents of other
        // classes, so those can no longer be found by a later call.
        for (int i = 0; i < 100 && intent == null; i++) {
            intent = shadowOf(app).getNextStartedActivity();
            while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
                intent = shadowOf(app).getNextStartedActivity();
            }
            if (intent == null) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertNotNull(type.getSimpleName() + " started", intent);
        // setup runs the create, start and resume steps. The controller is recorded before the
        // activity is returned.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    private static Fragment shown(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the one shown; null when the manager
        // has none.
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    /**
     * Opens the chat with jid from its row in Home's chats tab and presses this call button. A
     * one-to-one chat is listed once a message is in it: the peer greets first.
     */
    private void callFromChat(String jid, ConversationView.MenuIds button) throws Exception {
        for (CallsTest.Peer p : peers) {
            // A greeting is sent only when jid is one of the peers and no conversation exists for
            // it yet. A group id matches no peer, so its chat must already exist.
            if (p.username.equals(jid) && ZangiEngine.getInstance().getMessageStorage().getConversation(jid) == null) {
                ChatTestHelper.peerSends(p, "hi" + System.nanoTime(), "hello");
            }
        }
        // The menu item's id is the ordinal of the MenuIds entry, passed to the options handler of
        // the chat that tapChat returns.
        ChatTestHelper.tapChat(home, jid).onOptionsItemSelected(new RoboMenuItem(button.ordinal()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the dialog shown last, once one shows. */
    private static String dialogText() throws InterruptedException {
        // Waits until the latest dialog exists and is showing, then reads every text in its
        // window.
        await("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        StringBuilder text = new StringBuilder();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View v, StringBuilder text) {
        if (v instanceof TextView) {
            // Walks depth-first and appends each TextView's text followed by '|'. Views that are
            // neither a TextView nor a group add nothing.
            text.append(((TextView) v).getText()).append('|');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), text);
            }
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCallFromAChatRingsTheUserConnectsOnAcceptAndEndsOnBothSides() throws Exception {
        // Same flow as the video case below, only started from the voice-call button.
        callTurnCameraOnAndOffAndEnd(ConversationView.MenuIds.CALL_MENU_ID);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aVideoCallFromAChatConnectsWithTheCameraOffAndItsButtonTurnsThePreviewOnAndOff() throws Exception {
        callTurnCameraOnAndOffAndEnd(ConversationView.MenuIds.VIDEO_CALL_MENU_ID);
    }

    /** A call from a chat's button: it rings, connects, the camera button turns the preview on and off, the user ends it. */
    private void callTurnCameraOnAndOffAndEnd(ConversationView.MenuIds button) throws Exception {
        start(1);
        CallsTest.Peer peer = peers.get(0);
        callFromChat(peer.username, button);

        CallingFragmentActivity screen = started(CallingFragmentActivity.class);
        // The invite the app sent the peer gives the call id, and every later message and lookup
        // uses it.
        JsonObject invite = peer.next("call_invite");
        String callId = invite.get("callId").getAsString();
        assertTrue(shown(screen) instanceof OutgoingCallScreen);

        // The peer reports ringing first, and the session is checked for RINGING before the accept
        // is sent.
        peer.send("call_ringing", me.getUsername(), callId);
        await("ringing", () -> AVSession.getSessionById(callId).getCallState() == AVSession2.CallState.RINGING);
        peer.send("call_accept", me.getUsername(), callId);
        await("connected", () -> shown(screen) instanceof VideoCallScreen);
        androidx.appcompat.widget.Toolbar timer = shown(screen).getView().findViewById(R.id.toolbar);
        // Each round moves the main looper clock 100 ms. The title must read 00:03 to 00:09, so at
        // least 3 s of call time has been counted.
        await("timer ticks", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return String.valueOf(timer.getTitle()).matches("00:0[3-9]");
        });
        View preview = shown(screen).getView().findViewById(R.id.view_call_incall_video_FrameLayout_local_video);
        View camera = shown(screen).getView().findViewById(R.id.choose_camera_button);
        // The first click turns video on, and the local preview's container becomes visible.
        camera.performClick();
        assertTrue(AVSession.getSessionById(callId).isVideoOn());
        assertEquals(View.VISIBLE, ((View) preview.getParent()).getVisibility());
        ChatTestHelper.screenshot(screen.getWindow().getDecorView(), "call-preview-" + button.name());
        // With the camera on, the toolbar's Switch button reads and turns to the other camera.
        TextView switchCamera = shown(screen).getView().findViewById(R.id.switch_camera_button);
        ChatTestHelper.assertShowsItsWord(switchCamera, switchCamera.getCompoundDrawables()[0]);
        // The camera facing is read before the switch so that the click can be checked to flip it.
        boolean front = AVSession.getSessionById(callId).isFrontCamera();
        switchCamera.performClick();
        assertEquals(!front, AVSession.getSessionById(callId).isFrontCamera());
        // The second click turns video off and detaches the preview from its parent.
        camera.performClick();
        assertEquals(null, preview.getParent());
        assertTrue(!AVSession.getSessionById(callId).isVideoOn());
        ChatTestHelper.screenshot(screen.getWindow().getDecorView(), "call-preview-off-" + button.name());

        shown(screen).getView().findViewById(R.id.end_call_button).performClick();
        assertEquals(callId, peer.next("call_end").get("callId").getAsString());
        // Each round advances the looper 2 s, so that delayed work closing the screen gets to run.
        await("screen closed", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            return screen.isFinishing();
        });
        await("call released", () -> AVSession.getSessionCount() == 0);
        // The call is stored in recents under its call id as outgoing.
        assertEquals(RecentType.OUTGOING, ZangiEngine.getInstance().getMessageStorage().getRecent(callId).getStatus());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUnansweredIncomingCallShowsAsIncomingThenAsAMissedCallInRecentsWithABadge() throws Exception {
        start(1);
        CallsTest.Peer peer = peers.get(0);
        String callId = "call-" + System.nanoTime();
        // The test picks the call id, and the peer invites the app's user with it.
        peer.send("call_invite", me.getUsername(), callId);

        CallingFragmentActivity screen = started(CallingFragmentActivity.class);
        assertTrue(screen.isBusyScreen());
        assertEquals(peer.username, ((TextView) screen.findViewById(R.id.incoming_call_name)).getText().toString());
        com.zalrebex.project.screens.sms.ChatTestHelper.screenshot(screen.getWindow().getDecorView(), "incoming-call");
        assertTrue(com.zalrebex.project.screens.sms.ChatTestHelper.texts(screen.getWindow().getDecorView()).contains(screen.getString(R.string.answer_call)));

        // The peer ends the call before it is answered, which the app records as missed.
        peer.send("call_end", me.getUsername(), callId);
        await("missed", () -> {
            RecentEntry recent = ZangiEngine.getInstance().getMessageStorage().getRecent(callId);
            return recent != null && recent.getStatus() == RecentType.MISSED;
        });
        await("screen closed", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            return screen.isFinishing();
        });
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        // Tab 1 holds recents, and its custom tab view must contain a visible badge reading 1.
        BadgeView badge = find(tabs.getTabAt(1).getCustomView(), BadgeView.class);
        assertNotNull(badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        // The tag follows FragmentPagerAdapter's "android:switcher:<pager id>:<position>" form,
        // here position 1.
        Fragment recents = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        ListView list = (ListView) recents.getView();
        assertEquals(1, list.getAdapter().getCount());
    }

    /** The call screen that the app starts over Home (with a chat open), which is paused, stopped and saved under it. */
    private CallingFragmentActivity overHome(boolean video) throws Exception {
        app.openChat();
        // The invite is built by hand so that its video flag can be set, and it is sent to the
        // helper's own user.
        JsonObject invite = new JsonObject();
        invite.addProperty("cmd", "call_invite");
        invite.addProperty("to", ChatTestHelper.me());
        invite.addProperty("callId", "call-" + System.nanoTime());
        invite.addProperty("video", video);
        app.peer.send(invite);
        // Polls for the next started intent of CallingFragmentActivity and passes it to app.cover,
        // whose activity is returned.
        return app.cover(ChatTestHelper.await(() -> {
            Intent next = app.nextStarted();
            return next != null && next.getComponent().getClassName().equals(CallingFragmentActivity.class.getName()) ? next : null;
        }));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anIncomingVideoCallSaysSoAndIsAnsweredIntoTheCallWithNoFixedTimeUnderTheHandle() throws Exception {
        CallingFragmentActivity screen = overHome(true);
        View window = screen.getWindow().getDecorView();
        assertEquals(screen.getString(R.string.string_video_call_incoming), ((TextView) screen.findViewById(R.id.incoming_call_title)).getText().toString());
        ChatTestHelper.screenshot(window, "incoming-video-call");
        // Answering makes the app send call_accept, read from the peer before the call screen is
        // awaited.
        screen.findViewById(R.id.incoming_call_answer).performClick();
        app.peer.next("call_accept");
        await("in the call", () -> shown(screen) instanceof VideoCallScreen);
        androidx.appcompat.widget.Toolbar timer = shown(screen).getView().findViewById(R.id.toolbar);
        await("the call's time runs in the toolbar", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // Accepts 00:02 to 00:09, and the next check requires that "00:00" appears nowhere in
            // the window.
            return String.valueOf(timer.getTitle()).matches("00:0[2-9]");
        });
        assertTrue(ChatTestHelper.texts(window), !ChatTestHelper.texts(window).contains("00:00"));
        ChatTestHelper.screenshot(window, "incall-answered-video-call");
        shown(screen).getView().findViewById(R.id.end_call_button).performClick();
        app.peer.next("call_end");
        await("call released", () -> AVSession.getSessionCount() == 0);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDeclinedCallIsInRecents() throws Exception {
        // Declining the call makes the app send call_end to the peer.
        overHome(false).findViewById(R.id.incoming_call_decline).performClick();
        app.peer.next("call_end");
        await("call released", () -> AVSession.getSessionCount() == 0);
        // app.back comes first; the chat still open over Home is then closed by onBackPressed.
        app.back();
        // Back closes the chat over Home.
        app.host.onBackPressed();
        ((TabLayout) app.host.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ListView recents = (ListView) app.host.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
        // The first recents row must be this call, matched by its remote number ending in the
        // peer's username.
        await("the declined call is listed", () -> recents.getCount() > 0 && ((RecentEntry) recents.getItemAtPosition(0)).getRemoteNumber().endsWith(app.peer.username));
        ChatTestHelper.screenshot(app.host.getWindow().getDecorView(), "recents-declined-call");
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anIncomingCallFromAnAddressBookContactShowsTheirName() throws Exception {
        // Contact permissions and the address book come before start(0), so the sync after sign-in
        // can read the added contact.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AddressBook.install();
        TestServer.start();
        SignInResponse friend = ContactServiceTest.signUp("1597" + System.nanoTime() % 1000000);
        // The contact's number is the friend's username with a "+" in front.
        AddressBook.add("Ute", "Sommer", "+" + friend.getUsername());
        ConfigurationService.getInstance().putBoolean("continue", true, true);
        start(0);
        // The friend was signed up outside start, so its peer connection is opened and registered
        // for closing here.
        CallsTest.Peer peer = new CallsTest.Peer(friend);
        peers.add(peer);
        // The call only comes once the sync has matched the friend's number, so that the incoming
        // screen can show the address-book name.
        await("contact synced", () -> ContactSyncManager.INSTANCE.findContactByNumber(friend.getUsername()) != null);
        String callId = "call-" + System.nanoTime();
        peer.send("call_invite", me.getUsername(), callId);

        CallingFragmentActivity screen = started(CallingFragmentActivity.class);
        // The shown name is first name, a space, then last name.
        assertEquals("Ute Sommer", ((TextView) screen.findViewById(R.id.incoming_call_name)).getText().toString());
        ChatTestHelper.screenshot(screen.getWindow().getDecorView(), "incoming-call-contact");
        peer.send("call_end", me.getUsername(), callId);
        await("call released", () -> AVSession.getSessionCount() == 0);
    }

    @Test
    public void aCallOutFromTheDialerToANonUserIsRefusedForLackOfCredit() throws Exception {
        start(0);
        // This number is not a signed-up user, so the call goes out through the call_out row of
        // the dialer's sheet.
        openDialer("15550001234");
        pick(R.string.call_out);

        CallingFragmentActivity screen = started(CallingFragmentActivity.class);
        assertTrue(shown(screen) instanceof OutgoingCallScreen);
        String text = dialogText();
        // The refusal dialog offers adding credit and sending an invitation, and no call session
        // remains.
        assertTrue(text, text.contains(screen.getString(R.string.call_out_add_credit)));
        assertTrue(text, text.contains(screen.getString(R.string.send_invitation)));
        assertEquals(0, AVSession.getSessionCount());
    }

    @Test
    public void aCallbackFromTheDialerIsRefusedAtBalanceZero() throws Exception {
        start(0);
        DialerFragment dialer = openDialer("15550001234");
        // The callback row is picked for the same non-user number, and the dialog must carry the
        // zero-balance callback text.
        pick(R.string.call_back_from_message);
        String text = dialogText();
        assertTrue(text, text.contains(dialer.getString(R.string.not_balance_callback_not_zangi)));
    }

    @Test
    public void aGroupCallFromTheGroupChatReachesAllItsMembers() throws Exception {
        start(2);
        CallsTest.Peer owner = peers.get(0);
        String gid = "gid" + System.nanoTime();
        // The group is created by peer 0 sending group_create by hand, with the app's user and
        // peer 1 as members.
        JsonObject create = new JsonObject();
        create.addProperty("cmd", "group_create");
        create.addProperty("to", gid);
        create.addProperty("name", "Team");
        com.google.gson.JsonArray members = new com.google.gson.JsonArray();
        members.add(me.getUsername());
        members.add(peers.get(1).username);
        create.add("members", members);
        owner.send(create);
        await("group here", () -> ZangiEngine.getInstance().getMessageStorage().getConversation(gid) != null);

        callFromChat(gid, ConversationView.MenuIds.CALL_MENU_ID);
        // Both peers receive an invite carrying the same call id.
        String callId = owner.next("call_invite").get("callId").getAsString();
        assertEquals(callId, peers.get(1).next("call_invite").get("callId").getAsString());
        CallingFragmentActivity screen = started(CallingFragmentActivity.class);
        assertTrue(shown(screen) instanceof OutgoingCallScreen);

        // The outgoing screen's hang-up button ends the call, and call_end then reaches both
        // peers.
        shown(screen).getView().findViewById(R.id.vie1w_call_trying_imageButton_hang).performClick();
        assertEquals(callId, owner.next("call_end").get("callId").getAsString());
        assertEquals(callId, peers.get(1).next("call_end").get("callId").getAsString());
        await("call released", () -> AVSession.getSessionCount() == 0);
    }

    @Test
    public void aCallFromAChatIsRefusedWhileAnotherCallRingsHere() throws Exception {
        start(2);
        CallsTest.Peer caller = peers.get(0);
        String callId = "call-" + System.nanoTime();
        caller.send("call_invite", me.getUsername(), callId);
        // The first call rings here before the second call is tried.
        assertTrue(started(CallingFragmentActivity.class).isBusyScreen());

        callFromChat(peers.get(1).username, ConversationView.MenuIds.CALL_MENU_ID);
        // The count is read before the first call ends. It must still be 1, showing that the
        // second call opened no session.
        int sessions = AVSession.getSessionCount();
        caller.send("call_end", me.getUsername(), callId);
        await("call released", () -> AVSession.getSessionCount() == 0);

        assertEquals(1, sessions);
        // The refusal is shown as a custom toast, read from its toast_layout_text view.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_layout_text);
        assertEquals(home.getString(R.string.is_on_anoter_call), toast.getText().toString());
    }

    @Test
    public void aCallFromAContactsInfoRingsTheUserWhoAnswers() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AddressBook.install();
        TestServer.start();
        SignInResponse friend = ContactServiceTest.signUp("1597" + System.nanoTime() % 1000000);
        String u = friend.getUsername();
        // The number is written with spaces. For username "15971234" this gives "+1 597 1234".
        AddressBook.add("Friend", "", "+" + u.charAt(0) + " " + u.substring(1, 4) + " " + u.substring(4));
        // Signed in earlier: the contact sync runs.
        ConfigurationService.getInstance().putBoolean("continue", true, true);
        start(0);
        CallsTest.Peer peer = new CallsTest.Peer(friend);
        peers.add(peer);
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
        Fragment tab = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        RecyclerView list = tab.getView().findViewById(R.id.rv_contacts);
        // A one-element array lets the lambda keep the row it found.
        View[] row = new View[1];
        await("friend listed", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder text = new StringBuilder();
                collect(list.getChildAt(i), text);
                // Each round scans all rows shown and keeps the last one whose text starts with
                // "Friend".
                row[0] = text.toString().startsWith("Friend") ? list.getChildAt(i) : row[0];
            }
            return row[0] != null;
        });
        row[0].performClick();
        ContactInfoActivity info = started(ContactInfoActivity.class);
        ((ViewGroup) info.getFragment().getView()).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ConversationView chat = (ConversationView) home.getSupportFragmentManager().findFragmentByTag("conversationViewTag");
        chat.onOptionsItemSelected(new RoboMenuItem(ConversationView.MenuIds.CALL_MENU_ID.ordinal()));

        // The invite's call id is read before the call screen is collected, then used for accept
        // and end.
        String callId = peer.next("call_invite").get("callId").getAsString();
        CallingFragmentActivity screen = started(CallingFragmentActivity.class);
        peer.send("call_accept", me.getUsername(), callId);
        await("connected", () -> shown(screen) instanceof VideoCallScreen);
        peer.send("call_end", me.getUsername(), callId);
        await("call released", () -> AVSession.getSessionCount() == 0);
    }

    /** The dialer as the home screen opens it, with the number typed on its keypad. */
    private DialerFragment openDialer(String number) throws InterruptedException {
        // The dialer activity is built on its own, not from Home, and its top fragment is taken as
        // the dialer.
        ScreenDialerActivity activity = Robolectric.buildActivity(ScreenDialerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialerFragment dialer = (DialerFragment) shown(activity);
        ((EditText) dialer.getView().findViewById(R.id.screen_tab_dialer_editText_number)).setText(number);
        // The dial button opens the sheet of call types that pick reads from the latest dialog.
        dialer.getView().findViewById(R.id.dialler_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialer;
    }

    /** Taps the row of the dialer's sheet that carries this text. */
    private static void pick(int text) {
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.call_type_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no view to reuse, then its texts are
            // matched by contains.
            View row = rows.getAdapter().getView(i, null, rows);
            StringBuilder t = new StringBuilder();
            collect(row, t);
            if (t.toString().contains(rows.getContext().getString(text))) {
                // The row's position is passed both as the position and as the id.
                rows.performItemClick(row, i, i);
                return;
            }
        }
        // No row carried the text, so the case fails naming the text it looked for.
        throw new AssertionError("no row " + rows.getContext().getString(text));
    }

    /**
     * Depth-first search that includes v itself and returns the first view of the type, or null.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
