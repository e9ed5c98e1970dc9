/*
 * Exercises group chats end to end. This app is signed in as one new user, and two more users are
 * attached as CallsTest.Peer objects that send and read raw JSON frames through TestServer.
 * connect signs all three up and starts signaling. createGroup makes a group of the two peers
 * through GroupMembersActivity. The tests then drive the Android screens with Robolectric and
 * check both the frames the peers receive and what MessageStorage holds. row, tappable, list, tabs
 * and find walk view trees depth first, and stop closes the screen helper, the peers and signaling
 * after every test.
 */
package com.zalrebex.zangi.core.services.impl;

import static com.zalrebex.project.screens.sms.ChatTestHelper.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrebex.project.screens.ConversationScreen;
import com.zalrebex.project.screens.GroupMembersActivity;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.sms.ChatTestHelper;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.screens.sms.ConversationViewTest;
import com.zalrebex.project.screens.contacts.BottomSheetMenu;
import com.zalrebex.project.screens.sms.groupchat.SelectOwnerFragment;
import com.zalrebex.project.screens.shared.media.adapter.SharedDocumentAdapter;
import com.zalrebex.project.screens.shared.media.adapter.SharedLinkAdapter;
import com.zalrebex.project.screens.shared.media.adapter.SharedMediaAdapter;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.mute.MuteManager;
import com.zalrebex.zangi.core.mute.MuteSetting;
import com.zalrebex.zangi.managers.SignalingEventManager;
import com.zalrebex.zangi.screens.ChatScreenManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Group chats made on the group screen with two other users, each on their own connection to the
 * server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupChatTest {

    /**
     * The three users that connect signs up; me is the account this app runs as, and one and two
     * are the peers.
     */
    private SignInResponse me;
    private SignInResponse one;
    private SignInResponse two;
    /**
     * Open connections for one and two, set by connect. They stay null in a test that fails before
     * connect reaches them.
     */
    private CallsTest.Peer peerOne;
    private CallsTest.Peer peerTwo;
    private MessagingService service;
    private MessageStorage storage;
    /**
     * Screen helper shared by the tests that need a Home to return to; stop calls app.stop after
     * every test, whether or not the test used it.
     */
    private final ChatTestHelper app = new ChatTestHelper();

    /** Signs up three users, signs this app in as the first and the other two in as peers. */
    private void connect() throws Exception {
        TestServer.start();
        // The nanoTime suffix makes each run's numbers new, which signUp needs because it asserts
        // that a number is not yet registered.
        long n = System.nanoTime() % 1000000;
        me = ContactServiceTest.signUp("1561" + n);
        one = ContactServiceTest.signUp("1562" + n);
        two = ContactServiceTest.signUp("1563" + n);
        ConfigurationService settings = ConfigurationService.getInstance();
        // This app runs as me from here on, so the credentials are stored before the messaging
        // service is fetched and signaling starts.
        settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", me.getUsername(), true);
        settings.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", me.getPassword(), true);
        service = (MessagingService) Engine.getInstance().getMessagingService();
        storage = ZangiEngine.getInstance().getMessageStorage();
        // Signaling is started and awaited through RegistrationService.isConnected before the
        // peers are opened.
        SignalingEventManager.startSignaling();
        assertNotNull(await(RegistrationService.INSTANCE::isConnected));
        peerOne = new CallsTest.Peer(one);
        peerTwo = new CallsTest.Peer(two);
    }

    @After
    public void stop() throws Exception {
        app.stop();
        // A set peerOne is taken to mean that both peers were opened, since connect opens peerTwo
        // right after it.
        if (peerOne != null) {
            peerOne.close();
            peerTwo.close();
        }
        SignalingService.INSTANCE.stop();
    }


    /**
     * Shown and full number are both the username, which is the phone number that signUp
     * registered.
     */
    private static ContactNumber number(SignInResponse user) {
        ContactNumber number = new ContactNumber();
        number.setNumber(user.getUsername());
        number.setFullNumber(user.getUsername());
        return number;
    }

    /**
     * Picks both peers on the contacts screen the way it hands them on (ChatScreenManager and
     * "ABC" = "FROM_HOME_ACTIVITY"): the group screen creates the group. Returns its id once both
     * peers got it.
     */
    private String createGroup() throws Exception {
        // The picked numbers go through ChatScreenManager before the screen starts; the intent
        // itself carries only the ABC marker.
        ChatScreenManager.INSTANCE.setContactNumbers(Arrays.asList(number(one), number(two)));
        Intent intent = new Intent(MainApplication.Companion.getMainContext(), GroupMembersActivity.class);
        intent.putExtra("ABC", "FROM_HOME_ACTIVITY");
        Robolectric.buildActivity(GroupMembersActivity.class, intent).setup();
        // The group id is the "to" field of the group_create frame peerOne receives. peerTwo must
        // get the same id, three members (this user and both peers) and this user as owner.
        String gid = peerOne.next("group_create").get("to").getAsString();
        JsonObject atTwo = peerTwo.next("group_create");
        assertEquals(gid, atTwo.get("to").getAsString());
        assertEquals(3, atTwo.getAsJsonObject("group").getAsJsonArray("members").size());
        assertEquals(me.getUsername(), atTwo.getAsJsonObject("group").get("owner").getAsString());
        return gid;
    }

    private void peerMessage(CallsTest.Peer peer, String to, String id, String text, boolean group) throws Exception {
        // Text is pasted into the JSON unescaped, so it must hold no double quote or backslash.
        // For example, text hi with group true adds ,"msg":"hi","isGroup":true after the time.
        peerSends(peer, to, id, "text", ",\"msg\":\"" + text + "\",\"isGroup\":" + group);
    }

    /** The peer sends a message of this type with these further fields. */
    private void peerSends(CallsTest.Peer peer, String to, String id, String type, String fields) throws Exception {
        // fields must begin with a comma because they are appended right after the time in
        // milliseconds. to is used both as the frame's address and inside the message, and is a
        // group id or a username.
        peer.send(JsonParser.parseString("{\"cmd\":\"message\",\"to\":\"" + to + "\",\"message\":{\"msgId\":\"" + id
                + "\",\"msgType\":\"" + type + "\",\"to\":\"" + to + "\",\"time\":" + System.currentTimeMillis() + fields + "}}").getAsJsonObject());
    }

    /** The text of the next message line the peer gets. */
    private static String nextText(CallsTest.Peer peer) throws Exception {
        // Throws if the next message frame has no msg field, such as a kick notice. Callers that
        // expect notices read msgType instead.
        return peer.next("message").getAsJsonObject("message").get("msg").getAsString();
    }

    @Test
    public void aGroupMadeOfTwoPickedContactsCarriesEveryMembersMessagesToTheOtherTwo() throws Exception {
        connect();
        String gid = createGroup();
        Conversation group = storage.getConversation(gid);
        // The user who made the group is its owner. Nothing is sent until await sees
        // isGroupCreated on the stored conversation.
        assertEquals(MemberRole.OWNER, group.getMemberType(me.getUsername()));
        assertNotNull(await(() -> storage.getConversation(gid).isGroupCreated()));

        // One group message from this app must reach both peers.
        service.sendTextMessage(gid, "hello team", null, true, null, null, false);
        assertEquals("hello team", nextText(peerOne));
        assertEquals("hello team", nextText(peerTwo));

        // nanoTime makes the id unique, so the stored copy can be looked up by it.
        String id = "g" + System.nanoTime();
        peerMessage(peerOne, gid, id, "hi from one", true);
        // peerOne's group message is stored here with the group id as its chat and one as its
        // sender, and peerTwo gets it as well.
        ZangiMessage received = await(() -> storage.getMessageByMsgId(id, true));
        assertEquals(gid, received.getChat());
        assertEquals(one.getUsername(), received.getFrom());
        assertEquals("hi from one", nextText(peerTwo));
    }

    @Test
    public void aKickedMemberGetsNoMoreOfTheGroupsMessages() throws Exception {
        connect();
        String gid = createGroup();
        Conversation group = storage.getConversation(gid);
        ChatMember member = null;
        // Finds two's ChatMember by matching its number to two's username. member stays null if
        // two is not in the group.
        for (ChatMember m : group.getZangiGroup().getAllMembers()) {
            if (two.getUsername().equals(m.getNumber())) {
                member = m;
            }
        }

        service.kickMember(group, member);
        // The kicked member gets the kick notice, and two drops out of the stored group.
        assertEquals("kick", peerTwo.next("message").getAsJsonObject("message").get("msgType").getAsString());
        assertFalse(storage.getConversation(gid).getZangiGroup().containsMember(two.getUsername()));

        // peerOne's own kick notice is read first, so that the next message frame it gets is the
        // group text sent after the kick.
        assertEquals("kick", peerOne.next("message").getAsJsonObject("message").get("msgType").getAsString());
        service.sendTextMessage(gid, "after the kick", null, true, null, null, false);
        assertEquals("after the kick", nextText(peerOne));
        // A direct marker from one to two follows. two's next text being the marker shows that the
        // group message after the kick did not reach two before it.
        peerMessage(peerOne, two.getUsername(), "m" + System.nanoTime(), "marker", false);
        assertEquals("marker", nextText(peerTwo));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aUserRemovedFromAGroupSeesTheRemovedBarInPlaceOfTheInputAndItsDialog() throws Exception {
        connect();
        HomeActivity home = ConversationViewTest.homeWith();
        // The id is made here, and peerOne creates the group with this user and two, so this user
        // joins as a plain member.
        String gid = "gid" + System.nanoTime();
        peerOne.send(JsonParser.parseString("{\"cmd\":\"group_create\",\"to\":\"" + gid + "\",\"name\":\"Team\",\"members\":[\"" + me.getUsername() + "\",\"" + two.getUsername() + "\"]}").getAsJsonObject());
        // The group opens with the notice that peerOne made it, counted as one unread.
        assertNotNull(await(() -> storage.getLastMessage(gid) != null && storage.getConversation(gid).getUnreadMsgCount() == 1));
        // The stored last message is the creation notice itself.
        assertEquals(MessageType.group_create, storage.getLastMessage(gid).getMessageType());
        peerMessage(peerOne, gid, "g" + System.nanoTime(), "hi all", true);
        ConversationView chat = ChatTestHelper.tapChat(home, gid);
        // peerOne kicks this user; msgInfo names the member who is removed.
        peerSends(peerOne, gid, "k" + System.nanoTime(), "kick", ",\"isGroup\":true,\"msgInfo\":\"" + me.getUsername() + "\"");
        assertNotNull(await(() -> storage.getConversation(gid).isKicked()));
        ChatTestHelper.screenshot(home.getWindow().getDecorView(), "group-removed-bar");
        Context context = MainApplication.Companion.getMainContext();
        // The bar is found by its text and then climbed to the first view that takes a click.
        View bar = tappable(chat.getView(), context.getString(com.upcosystems.upco.R.string.you_have_been_removed_from_your_joined_network), false);
        View input = chat.getView().findViewById(com.upcosystems.upco.R.id.message_input);
        int[] barAt = new int[2];
        bar.getLocationOnScreen(barAt);
        // The qualifiers make the screen 640 dp times 3, that is 1920 px tall. The bar's bottom
        // (its top plus its height) must not pass 1920, so the bar shows whole while the input is
        // hidden.
        assertTrue("the bar shows whole in place of the input", bar.isShown() && !input.isShown() && barAt[1] + bar.getHeight() <= 1920);
        bar.performClick();
        // Tapping the bar opens a dialog whose message is the deleted-from-group text.
        assertEquals(context.getString(com.upcosystems.upco.R.string.deleted_from_group_text), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // DELETE CHAT deletes the chat and leaves Home on the chats list.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling for a second lets the deletion and the screen change run before the checks.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(storage.getConversation(gid));
        assertFalse("Home stays", home.isFinishing());
        // An empty drawer_layout container means that no chat sits over Home's chats list.
        assertNull("the chats list shows", home.getSupportFragmentManager().findFragmentById(com.upcosystems.upco.R.id.drawer_layout));
        ChatTestHelper.screenshot(home.getWindow().getDecorView(), "chats-after-removed-delete");
    }

    /** Opens the group's info as the user does, covering Home: its row in the chats tab, then the chat's title. */
    private GroupMembersActivity infoOverHome(String gid) throws Exception {
        // The chat is opened on app.host, so callers must have opened Home through app.home first.
        ChatTestHelper.tapChat(app.host, gid);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Draining every started intent makes the next one the screen that the title tap starts.
        while (app.nextStarted() != null) {
            // the screens the group's creation started are passed over
        }
        // The title's first child takes the tap that opens the group's info.
        find(app.host.getWindow().getDecorView(), com.zalrebex.project.screens.ConversationTitleView.class).getChildAt(0).performClick();
        return app.cover(app.nextStarted());
    }

    /** Taps Leave on the group's info screen and picks "Leave and delete chat". */
    private static void leaveAndDelete(GroupMembersActivity screen) {
        // Menu item 2 is the Leave item here. Idling lets its bottom sheet be added.
        Shadows.shadowOf(screen).clickMenuItem(2);
        ShadowLooper.idleMainLooper();
        Fragment info = screen.getSupportFragmentManager().getFragments().get(0);
        // The sheet is the first child fragment of the screen's first fragment, and position 1 of
        // its list is the leave-and-delete choice.
        BottomSheetMenu sheet = (BottomSheetMenu) info.getChildFragmentManager().getFragments().get(0);
        ((ListView) sheet.getView()).performItemClick(null, 1, 1);
        // The caller answers whatever dialog this choice opens.
        ShadowLooper.idleMainLooper();
    }

    /** Home came back showing its chats list, which lists this chat no more. */
    private void assertLeftChatsList(String gid) throws Exception {
        // Back returns to Home. Home must stay open with an empty back stack.
        app.back();
        assertFalse("Home stays", app.host.isFinishing());
        assertEquals("the chat is closed, no Back left to it", 0, app.host.getSupportFragmentManager().getBackStackEntryCount());
        // The chats tab is found by the tag a FragmentPagerAdapter gives page 0:
        // android:switcher:, then the pager id, then :0.
        ListView chats = (ListView) app.host.getSupportFragmentManager().findFragmentByTag("android:switcher:" + com.upcosystems.upco.R.id.pager + ":0").getView();
        // Returns null while a row still has gid and true once none does, so await keeps polling
        // until the row is gone.
        assertNotNull(await(() -> {
            for (int i = 0; i < chats.getCount(); i++) {
                if (gid.equals(((Conversation) chats.getItemAtPosition(i)).getConversationJid())) {
                    return null;
                }
            }
            return true;
        }));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theOwnerLeavingFromTheGroupScreenHandsItOnAndLosesTheGroup() throws Exception {
        connect();
        // app.home opens Home first, so infoOverHome can reach the info screen from its chats tab.
        app.home();
        String gid = createGroup();
        GroupMembersActivity screen = infoOverHome(gid);
        leaveAndDelete(screen);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        SelectOwnerFragment owners = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof SelectOwnerFragment) {
                owners = (SelectOwnerFragment) f;
            }
        }
        ((ListView) owners.getView()).performItemClick(null, 0, 0);

        // peerOne gets the leave notice, and then the chat is gone here.
        assertEquals("leave", peerOne.next("message").getAsJsonObject("message").get("msgType").getAsString());
        assertNotNull(await(() -> storage.getConversation(gid) == null));
        // peerOne kicks two, and the owner in the frame two receives shows that ownership passed
        // to one.
        peerOne.send(JsonParser.parseString("{\"cmd\":\"group_kick\",\"to\":\"" + gid + "\",\"member\":\"" + two.getUsername() + "\"}").getAsJsonObject());
        assertEquals(one.getUsername(), peerTwo.next("group_kick").getAsJsonObject("group").get("owner").getAsString());

        // A group message and then a direct marker are sent by one. Once the marker is stored, the
        // earlier group message is still absent, so this user gets the group's messages no longer.
        String id = "g" + System.nanoTime();
        peerMessage(peerOne, gid, id, "still there?", true);
        String marker = "m" + System.nanoTime();
        peerMessage(peerOne, me.getUsername(), marker, "marker", false);
        assertNotNull(await(() -> storage.getMessageByMsgId(marker, true)));
        assertNull(storage.getMessageByMsgId(id, true));
        assertLeftChatsList(gid);

        // A plain member's leave deletes the chat as well.
        String other = "gid" + System.nanoTime();
        // In a group that peerOne makes, this user is a plain member, so no owner is picked before
        // the leave notice goes out.
        peerOne.send(JsonParser.parseString("{\"cmd\":\"group_create\",\"to\":\"" + other + "\",\"name\":\"Team\",\"members\":[\""
                + me.getUsername() + "\",\"" + two.getUsername() + "\"]}").getAsJsonObject());
        assertNotNull(await(() -> storage.getConversation(other)));
        leaveAndDelete(infoOverHome(other));
        assertEquals("leave", peerOne.next("message").getAsJsonObject("message").get("msgType").getAsString());
        assertNotNull(await(() -> storage.getConversation(other) == null));
        assertLeftChatsList(other);
        ChatTestHelper.screenshot(app.host.getWindow().getDecorView(), "chats-after-leave-and-delete");
    }

    /** The row of the group screen whose title is this text. */
    private static View row(View root, String title) {
        // Depth first, the first TextView whose text equals title wins, and its parent is returned
        // as the row. The result is null when no view matches.
        if (root instanceof TextView && title.contentEquals(((TextView) root).getText())) {
            return (View) root.getParent();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void mutingTheGroupFor15MinutesSilencesItsNotificationsUntilUnmuted() throws Exception {
        connect();
        String gid = createGroup();
        View root = infoScreen(gid).getWindow().getDecorView();
        Context context = MainApplication.Companion.getMainContext();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification settings row opens a list dialog, and item 0 sets a 15-minute mute.
        row(root, context.getString(com.upcosystems.upco.R.string.notification_settings)).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(null, 0, 0);
        MuteSetting mute = MuteManager.INSTANCE.getMuteSetting(gid);
        assertEquals(MuteSetting.MuteType.MUTED_15_MIN, mute.getMuteType());
        // The mute spans 15 * 60 * 1000 = 900000 ms from when it was set to when it ends.
        assertEquals(15 * 60 * 1000L, mute.getMuteEnd() - mute.getMuteTime());

        String muted = "g" + System.nanoTime();
        peerMessage(peerOne, gid, muted, "quiet", true);
        assertNotNull(await(() -> storage.getMessageByMsgId(muted, true)));
        // The message is stored, yet no notification exists under gid.hashCode(), the id the
        // group's notification is looked up by.
        assertNull(Shadows.shadowOf(notifications).getNotification(gid.hashCode()));

        // Opening the row again while muted and pressing the positive button unmutes the group.
        row(root, context.getString(com.upcosystems.upco.R.string.notification_settings)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MuteSetting.MuteType.NOT_MUTED, MuteManager.INSTANCE.getMuteTypeByJid(gid));
        String loud = "g" + System.nanoTime();
        peerMessage(peerOne, gid, loud, "loud", true);
        // A new message now raises a notification under that same id.
        assertNotNull(await(() -> Shadows.shadowOf(notifications).getNotification(gid.hashCode())));
    }

    /** Opens the group's info screen as the chat's title does. */
    private GroupMembersActivity infoScreen(String gid) {
        Intent intent = new Intent(MainApplication.Companion.getMainContext(), GroupMembersActivity.class);
        // The extra names the conversation the info screen shows. Idling lets its views fill in
        // before the screen is returned.
        intent.putExtra("com.upcosystems.upco.CURRENT_CONVERSATION", gid);
        GroupMembersActivity screen = Robolectric.buildActivity(GroupMembersActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Builds the activity the app started last, as Android would. */
    private static Activity startedActivity() throws Exception {
        // Takes the next intent the app started, loads its class by name and builds the activity
        // through setup. It fails if nothing was started.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity is started", next);
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static RecyclerView list(View root) {
        // Only a shown RecyclerView counts, so among tabbed lists the selected tab's list is
        // returned. The search is depth first and returns null if nothing matches.
        if (root instanceof RecyclerView && root.isShown()) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static TabLayout tabs(View root) {
        // The first TabLayout met depth first, or null.
        if (root instanceof TabLayout) {
            return (TabLayout) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TabLayout found = tabs(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void notificationsTurnedOffForTheGroupStayOff() throws Exception {
        connect();
        String gid = createGroup();
        Context context = MainApplication.Companion.getMainContext();
        String title = context.getString(com.upcosystems.upco.R.string.notification_preview_text);
        String off = context.getString(com.upcosystems.upco.R.string.off);
        View row = row(infoScreen(gid).getWindow().getDecorView(), title);
        // The preview row is clicked and item 1 of its list dialog is chosen; the row's second
        // child then reads the off text.
        row.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(off, ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString());

        // A new info screen must show off too, so the setting outlives the screen it was chosen
        // on.
        View again = row(infoScreen(gid).getWindow().getDecorView(), title);
        assertNotNull(await(() -> off.contentEquals(((TextView) ((ViewGroup) again).getChildAt(1)).getText())));
    }

    @Test
    public void theSharedMediaScreenOfTheGroupListsItsPhotoLinkAndDocument() throws Exception {
        connect();
        String gid = createGroup();
        // Storage permissions are granted before any file messages arrive.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String id = "s" + System.nanoTime();
        // The photo and document bodies go onto TestServer's file store under messages/, with the
        // same names the messages give as fileRemotePath.
        put("messages/" + id + "p", jpeg());
        put("messages/" + id + "d", "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        // peerOne sends an image, a text holding a link and a PDF file to the group, each with a
        // fixed fileSize of 10.
        peerSends(peerOne, gid, id + "p", "image", ",\"isGroup\":true,\"ext\":\"jpg\",\"fileRemotePath\":\"" + id + "p\",\"fileSize\":10");
        peerMessage(peerOne, gid, id + "l", "see https://example.org/page", true);
        peerSends(peerOne, gid, id + "d", "file", ",\"isGroup\":true,\"ext\":\"pdf\",\"msg\":\"report.pdf\",\"fileRemotePath\":\"" + id + "d\",\"fileSize\":10");
        // Waits until the file message is stored and the image message has a file path.
        assertNotNull(await(() -> storage.getMessageByMsgId(id + "d", true) != null && storage.getMessageByMsgId(id + "p", true).getFilePath() != null));

        GroupMembersActivity info = infoScreen(gid);
        Context context = MainApplication.Companion.getMainContext();
        row(info.getWindow().getDecorView(), context.getString(com.upcosystems.upco.R.string.shared_media_text)).performClick();
        // The shared media screen is the next started activity.
        Activity shared = startedActivity();
        View root = shared.getWindow().getDecorView();
        assertNotNull(await(() -> list(root) != null && list(root).getAdapter().getItemCount() == 1));
        // Tab 0 lists one item, the photo, matched by msgId.
        assertEquals(id + "p", ((SharedMediaAdapter) list(root).getAdapter()).getItem(0).getMsgId());
        // Tab 1 must show the link adapter with one item, and tab 2 the document adapter with one.
        tabs(root).getTabAt(1).select();
        assertNotNull(await(() -> list(root) != null && list(root).getAdapter() instanceof SharedLinkAdapter && list(root).getAdapter().getItemCount() == 1));
        tabs(root).getTabAt(2).select();
        assertNotNull(await(() -> list(root) != null && list(root).getAdapter() instanceof SharedDocumentAdapter && list(root).getAdapter().getItemCount() == 1));
    }

    /** A 30x20 picture as JPEG. */
    private static byte[] jpeg() {
        // The picture is filled with blue and compressed at quality 90; callers check its 30 x 20
        // size when it comes back from the app.
        Bitmap picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /** Stores a file on the server replacement's file store. */
    public static void put(String key, byte[] body) throws Exception {
        // TestServer.start() is called for the port it returns. Any response other than HTTP 200
        // fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + TestServer.start() + "/files/" + key).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body);
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the type, the root included, or null
        // if there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aBackgroundChosenOnTheGroupScreenShowsInItsChat() throws Exception {
        connect();
        String gid = createGroup();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A background list holding one file, b001.jpg, goes onto the file store along with a
        // version of 7 and the picture itself.
        put("backgrounds/version", "7".getBytes(StandardCharsets.UTF_8));
        put("backgrounds/list", "b001.jpg".getBytes(StandardCharsets.UTF_8));
        put("backgrounds/b001.jpg", jpeg());

        Context context = MainApplication.Companion.getMainContext();
        // The chat background row starts the chooser as a new activity.
        row(infoScreen(gid).getWindow().getDecorView(), context.getString(com.upcosystems.upco.R.string.chat_bg)).performClick();
        View chooser = startedActivity().getWindow().getDecorView();
        // await polls until the chooser's grid has a first cell, and that cell is then tapped.
        View cell = await(() -> {
            RecyclerView grid = list(chooser);
            return grid == null ? null : grid.getChildAt(0);
        });
        cell.performClick();
        // The choice is saved on the conversation as a path ending in the file's name.
        assertTrue(storage.getConversation(gid).getBackgroundPath().endsWith("b001.jpg"));

        // Opening the chat by its id starts its activity. The first child of its
        // ConversationScreen must carry the chosen picture as its background.
        ChatScreenManager.INSTANCE.openConversationByJid(gid, null, null, true, null, null, null, false);
        View chat = startedActivity().getWindow().getDecorView();
        Drawable background = await(() -> {
            ConversationScreen screen = find(chat, ConversationScreen.class);
            return screen == null ? null : screen.getChildAt(0).getBackground();
        });
        // 30 by 20 is the size jpeg made, so the background is that picture.
        assertEquals(30, ((BitmapDrawable) background).getBitmap().getWidth());
        assertEquals(20, ((BitmapDrawable) background).getBitmap().getHeight());
    }

    /** The first view showing this text that takes a tap (or a long press), itself or around it. */
    private static View tappable(View root, String text, boolean longPress) {
        // From a TextView with exactly this text, it walks up through the view and its parents to
        // the first one that takes a click, or a long click when longPress is set. If none does,
        // this branch yields null and the search goes on elsewhere.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (longPress ? v.isLongClickable() : v.isClickable()) {
                    return v;
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = tappable(((ViewGroup) root).getChildAt(i), text, longPress);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aMemberAddedFromGroupInfoGetsTheGroupsMessagesUntilRemovedThere() throws Exception {
        connect();
        // A third user is signed up to be added later, and Home is opened with Tom Third bearing
        // that number.
        SignInResponse three = ContactServiceTest.signUp("1564" + System.nanoTime() % 1000000);
        HomeActivity home = ConversationViewTest.homeWith("Tom Third", three.getUsername());
        String gid = createGroup();
        // peerThree is closed when the try block ends, even on failure.
        try (CallsTest.Peer peerThree = new CallsTest.Peer(three)) {
            Context context = MainApplication.Companion.getMainContext();
            // The group's info, as the user opens it: its row in the chats tab, then the chat's title.
            ListView chats = (ListView) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + com.upcosystems.upco.R.id.pager + ":0").getView();
            // The group's row is tapped inside await, which polls until the row exists; returning
            // true stops it.
            assertNotNull(await(() -> {
                for (int i = 0; i < chats.getCount(); i++) {
                    if (gid.equals(((Conversation) chats.getItemAtPosition(i)).getConversationJid())) {
                        chats.performItemClick(null, i, i);
                        return true;
                    }
                }
                return null;
            }));
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            // Draining the started intents makes the title tap's screen the next one.
            while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // the screens the group's creation started are passed over
            }
            find(home.getWindow().getDecorView(), com.zalrebex.project.screens.ConversationTitleView.class).getChildAt(0).performClick();
            GroupMembersActivity info = (GroupMembersActivity) startedActivity();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            com.zalrebex.project.utils.SimpleTextView name = find(info.getWindow().getDecorView(), com.zalrebex.project.utils.SimpleTextView.class);
            com.zalrebex.project.screens.sms.ChatTestHelper.screenshot(info.getWindow().getDecorView(), "group-info");
            int[] nameAt = new int[2];
            int[] listAt = new int[2];
            name.getLocationOnScreen(nameAt);
            find(info.getWindow().getDecorView(), androidx.core.widget.NestedScrollView.class).getLocationOnScreen(listAt);
            // The name's bottom (its top plus its height) must not pass the top of the
            // NestedScrollView that holds the list.
            assertTrue("the group's name shows over the list", name.getText().length() > 0 && nameAt[1] + name.getHeight() <= listAt[1]);
            // Scrolled up, the collapsed bar under the white title, members line, ← and ⋮ is dark enough to read them.
            com.google.android.material.appbar.AppBarLayout appBar = find(info.getWindow().getDecorView(), com.google.android.material.appbar.AppBarLayout.class);
            // The bar collapses without animation, so the screenshot taken right after shows it
            // collapsed.
            appBar.setExpanded(false, false);
            Bitmap collapsed = android.graphics.BitmapFactory.decodeFile(ChatTestHelper.screenshot(info.getWindow().getDecorView(), "group-info-collapsed").getPath());
            appBar.getLocationOnScreen(nameAt);
            // x 540 is mid-width (360 dp times 3 = 1080 px, halved). y is two pixels above the
            // bar's bottom, inside the collapsed bar.
            int bar = collapsed.getPixel(540, nameAt[1] + appBar.getHeight() - 2);
            // The pixel is forced opaque with | 0xFF000000 before its contrast against white is
            // measured, and that contrast must be at least 3. The pixel's hex value is the failure
            // message.
            assertTrue(Integer.toHexString(bar), androidx.core.graphics.ColorUtils.calculateContrast(Color.WHITE, bar | 0xFF000000) >= 3);
            appBar.setExpanded(true, false);
            ChatTestHelper.screenshot(info.getWindow().getDecorView(), "group-info-expanded");
            appBar.getLocationOnScreen(nameAt);
            // Expanded, the app bar starts at the very top of the screen, y 0.
            assertEquals("no blank band above the header", 0, nameAt[1]);
            // The add-members control opens a picker, where Tom Third is tapped and the choice
            // confirmed.
            tappable(info.getWindow().getDecorView(), context.getString(com.upcosystems.upco.R.string.add_members_text), false).performClick();
            FragmentActivity picker = (FragmentActivity) startedActivity();
            ConversationViewTest.tapContact(picker, "Tom Third");
            ConversationViewTest.confirm(picker);
            // three gets a join notice and then the group's next message.
            assertEquals("join", peerThree.next("message").getAsJsonObject("message").get("msgType").getAsString());
            service.sendTextMessage(gid, "welcome", null, true, null, null, false);
            assertEquals("welcome", nextText(peerThree));

            info = infoScreen(gid);
            // On a new info screen, a long press on Tom Third's row and the positive button remove
            // him, and three gets the kick notice.
            tappable(info.getWindow().getDecorView(), "Tom Third", true).performLongClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("kick", peerThree.next("message").getAsJsonObject("message").get("msgType").getAsString());
            service.sendTextMessage(gid, "after the kick", null, true, null, null, false);
            JsonObject atOne;
            // peerOne's frames are skipped until the one whose msg is after the kick, passing over
            // notices that have no msg.
            do {
                atOne = peerOne.next("message").getAsJsonObject("message");
            } while (!atOne.has("msg") || !"after the kick".equals(atOne.get("msg").getAsString()));
            // A direct marker to three follows. three's next text being the marker shows that the
            // group message after the kick did not reach it first.
            peerMessage(peerOne, three.getUsername(), "m" + System.nanoTime(), "marker", false);
            assertEquals("marker", nextText(peerThree));

            // A member renames the group; the user renames it, changes its photo and leaves it from its info.
            peerSends(peerOne, gid, "n" + System.nanoTime(), "changename", ",\"isGroup\":true,\"msgInfo\":\"Team\"");
            // After peerOne's rename frame, the stored group name is awaited until it reads Team.
            assertNotNull(await(() -> "Team".equals(storage.getConversation(gid).getZangiGroup().getFiledName())));
            service.changeGroupName(storage.getConversation(gid), "Crew");
            // The avatar is written as a JPEG at the path the conversation gives for its group
            // avatar, with folders created first, before changeGroupAvatar runs.
            java.io.File avatar = new java.io.File(storage.getConversation(gid).getGroupAvatarPath());
            avatar.getParentFile().mkdirs();
            java.nio.file.Files.write(avatar.toPath(), jpeg());
            service.changeGroupAvatar(storage.getConversation(gid), false);
            // peerOne's message frames are read until the change_avatar one.
            while (!"change_avatar".equals(peerOne.next("message").getAsJsonObject("message").get("msgType").getAsString())) {
                // the user's rename comes first
            }
            // Two is removed, so the user leaves a group of two.
            Conversation group = storage.getConversation(gid);
            // ifPresent makes this step do nothing when two is no longer listed.
            group.getZangiGroup().getAllMembers().stream().filter(m -> two.getUsername().equals(m.getNumber())).findFirst().ifPresent(m -> service.kickMember(group, m));
            info = infoScreen(gid);
            // Menu item 2 opens the sheet, and position 0 is tapped this time. The confirm dialog
            // and the owner list follow, where the first candidate is picked.
            Shadows.shadowOf(info).clickMenuItem(2);
            ShadowLooper.idleMainLooper();
            Fragment sheet = info.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
            ((ListView) sheet.getView()).performItemClick(null, 0, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            ((ListView) info.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SelectOwnerFragment).findFirst().get().getView()).performItemClick(null, 0, 0);
            // peerOne's message frames are read until the leave notice.
            while (!"leave".equals(peerOne.next("message").getAsJsonObject("message").get("msgType").getAsString())) {
                // two's removal comes first
            }

            // The group's chat, opened from the chats tab, words each of these.
            ConversationView chat = ChatTestHelper.tapChat(home, gid);
            String records = "";
            // Each item in the chat's adapter is bound and its texts are appended, so every
            // expected phrase, filled with the names used above, must appear followed by |.
            for (ZangiMessage m : chat.getConversationAdapter().getItems()) {
                records += ChatTestHelper.texts(ChatTestHelper.bound(chat, m.getMsgId()));
            }
            for (String words : new String[] {context.getString(com.upcosystems.upco.R.string.member_you_added, "Tom Third"),
                    context.getString(com.upcosystems.upco.R.string.member_you_kicked, "Tom Third"), context.getString(com.upcosystems.upco.R.string.group_renamed, "Team"),
                    context.getString(com.upcosystems.upco.R.string.group_renamed, "Crew"), context.getString(com.upcosystems.upco.R.string.you_changed_avatar),
                    context.getString(com.upcosystems.upco.R.string.member_you_left)}) {
                assertTrue(records, records.contains(words + "|"));
            }
            ChatTestHelper.screenshot(home.getWindow().getDecorView(), "group-records");
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aNameAndPhotoGivenOnGroupInfosEditScreenReachTheOtherMembers() throws Exception {
        connect();
        String gid = createGroup();
        // A local helper that shadows the field, so this test starts its own Home and stops it in
        // finally.
        ChatTestHelper app = new ChatTestHelper();
        try {
            while (app.nextStarted() != null) {
                // the screens the group's creation started are passed over
            }
            // The group's chat from Home's chats tab, its info from the chat's title, then the info's edit item.
            app.start(new Intent(RuntimeEnvironment.getApplication(), com.zalrebex.zangi.LauncherActivity.class));
            Intent next = app.nextStarted();
            while (!HomeActivity.class.getName().equals(next.getComponent().getClassName())) {
                next = app.nextStarted();
            }
            app.host = app.start(next);
            ChatTestHelper.tapChat(app.host, gid);
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            find(app.host.getWindow().getDecorView(), com.zalrebex.project.screens.ConversationTitleView.class).getChildAt(0).performClick();
            GroupMembersActivity info = app.cover(app.nextStarted());
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            // Menu item 1 on the info screen opens the edit screen.
            Shadows.shadowOf(info).clickMenuItem(1);
            Activity edit = app.cover(app.nextStarted());
            View screen = edit.getWindow().getDecorView();

            // The first button starts an ACTION_GET_CONTENT pick. Its result is fed back as a file
            // URI to a JPEG written to the cache.
            ChatTestHelper.all(screen, android.widget.Button.class).get(0).performClick();
            Intent pick = app.nextStarted();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            java.io.File picked = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "group.jpg");
            byte[] photo = jpeg();
            java.nio.file.Files.write(picked.toPath(), photo);
            Shadows.shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
            // The name field is set, the second button saves, and Back leaves the edit screen.
            find(screen, android.widget.EditText.class).setText("Weekend Team");
            ChatTestHelper.screenshot(screen, "group-edit");
            ChatTestHelper.all(screen, android.widget.Button.class).get(1).performClick();
            app.back();

            String got = "";
            // The next two message frames at peerOne are joined as type=info|, so changename and
            // change_avatar may arrive in either order.
            for (int i = 0; i < 2; i++) {
                JsonObject m = peerOne.next("message").getAsJsonObject("message");
                got += m.get("msgType").getAsString() + "=" + m.get("msgInfo").getAsString() + "|";
            }
            assertTrue(got, got.contains("changename=Weekend Team|") && got.contains("change_avatar="));
            // The avatar stored on TestServer under the group id's avatar.png must be exactly the
            // picked bytes.
            org.junit.Assert.assertArrayEquals(photo, ChatTestHelper.download(gid + "/avatar.png"));
            // The info screen shows the new name and a header picture 30 pixels wide.
            assertEquals("Weekend Team", find(info.getWindow().getDecorView(), com.zalrebex.project.utils.SimpleTextView.class).getText().toString());
            View header = find(info.getWindow().getDecorView(), com.google.android.material.appbar.CollapsingToolbarLayout.class);
            assertEquals(30, ((BitmapDrawable) find(header, android.widget.ImageView.class).getDrawable()).getBitmap().getWidth());
            ChatTestHelper.screenshot(info.getWindow().getDecorView(), "group-info-renamed");
        } finally {
            app.stop();
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aGroupMadeFromTheChatsTabIsListedThere() throws Exception {
        connect();
        // Home is opened with two contacts that carry the peers' numbers.
        HomeActivity home = ConversationViewTest.homeWith("Ann One", one.getUsername(), "Ben Two", two.getUsername());
        // The floating button opens the contact picker, and picking both contacts and confirming
        // creates the group.
        home.findViewById(com.upcosystems.upco.R.id.fabButton).performClick();
        ShadowLooper.idleMainLooper();
        ConversationViewTest.tapContact(home, "Ann One");
        ConversationViewTest.tapContact(home, "Ben Two");
        ConversationViewTest.confirm(home);
        // The group's info screen is started, and the group id is read from peerOne's group_create
        // frame.
        Activity info = startedActivity();
        String gid = peerOne.next("group_create").get("to").getAsString();
        ListView list = (ListView) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + com.upcosystems.upco.R.id.pager + ":0").getView();
        // await polls until the chats list holds a row with the group's id.
        assertNotNull(await(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (gid.equals(((Conversation) list.getAdapter().getItem(i)).getConversationJid())) {
                    return true;
                }
            }
            return null;
        }));
        // Closing the new group's screen shows its chat in the picker's place; Back closes the chat.
        info.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The fragment in drawer_layout is the new group's chat, and the picker's confirm button
        // is gone.
        assertEquals(gid, ((com.zalrebex.project.screens.sms.ConversationView) home.getSupportFragmentManager().findFragmentById(com.upcosystems.upco.R.id.drawer_layout)).getConversation().getConversationJid());
        assertNull(ConversationViewTest.toolbarItem(home, com.upcosystems.upco.R.id.confirm_button));
        // A Back key press closes the chat, emptying the container, and the confirm button stays
        // gone.
        home.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(home.getSupportFragmentManager().findFragmentById(com.upcosystems.upco.R.id.drawer_layout));
        assertNull(ConversationViewTest.toolbarItem(home, com.upcosystems.upco.R.id.confirm_button));
        com.zalrebex.project.screens.sms.ChatTestHelper.screenshot(home.getWindow().getDecorView(), "home-chats-after-group-chat");
    }
}
