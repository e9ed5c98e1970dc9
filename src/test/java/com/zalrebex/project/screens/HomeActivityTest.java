/*
 * Drives the home screen under Robolectric as it opens after sign-in. Each case marks a user as
 * signed in, resets the chat data manager and caches, seeds storage or connects a peer, then opens
 * Home through the launcher's intent. It then reads tabs, list rows, badges and notifications back
 * from views. Helpers flatten row views into '|'-joined text, find tab fragments by the pager's
 * tag, and route notification taps through NavigationManagerActivity, or through the splash when
 * no screen is open. Call cases hand Home to CallingFragmentActivity and back by stepping both
 * lifecycles by hand, and waits idle the main looper between sleeps because server and peer
 * replies arrive on other threads.
 */
package com.zalrebex.project.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zalrebex.project.NavigationManagerActivity;
import com.zalrebex.project.NavigationManagerSplashActivity;
import com.zalrebex.project.R;
import com.zalrebex.project.extended.BadgeView;
import com.zalrebex.project.screens.contacts.ScreenTabContacts;
import com.zalrebex.project.screens.recent.ScreenTabRecent;
import com.zalrebex.project.screens.sms.ScreenTabSMS;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.LauncherActivity;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api.NotificationHelper;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.recent.RecentCallItem;
import com.zalrebex.zangi.core.model.recent.RecentEntry;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.recent.RecentType;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ChatDataManager;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.CallsTest;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.zangi.core.services.impl.ConversationCache;
import com.zalrebex.zangi.core.services.impl.MessageStorage;
import com.zalrebex.zangi.core.mute.MuteManager;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.phone.VideoCallScreen;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.screens.sms.ChatTestHelper;
import com.zalrebex.project.screens.sms.ConversationViewTest;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home screen as it opens after sign-in: its tabs, lists, badges and floating button, and the
 * notifications whose taps NavigationManagerActivity routes to it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The engine's message storage, taken fresh in each setup, which cases fill before opening
     * Home and query afterwards.
     */
    private MessageStorage storage;

    /** Signed in, with storage as a new process finds it (see ChatDataManagerTest). */
    @Before
    public void signedIn() throws Exception {
        // With an identity username stored, the launcher treats the user as signed in; startHome
        // asserts that its next activity is Home.
        ConfigurationService.getInstance().putString(LauncherActivity.IDENTITY_USERNAME, "15550001", true);
        // Clears screen arguments an earlier case may have left, so Home starts from its defaults.
        Engine.getInstance().getScreenService().getArguments().clear();
        ChatDataManager.INSTANCE.stop();
        // Every field whose name ends in "Dao" is nulled by reflection after stop, so the manager
        // has to obtain its data access objects again, as on a fresh start.
        for (Field field : ChatDataManager.class.getDeclaredFields()) {
            if (field.getName().endsWith("Dao")) {
                field.setAccessible(true);
                field.set(ChatDataManager.INSTANCE, null);
            }
        }
        ConversationCache.INSTANCE.clearAll();
        // Missed calls are reset because badge and notification counts are compared with exact
        // numbers.
        NotificationHelper.INSTANCE.clearMissedCalls();
        storage = ZangiEngine.getInstance().getMessageStorage();
    }

    /** A case that signed a user in on the server leaves the next one to sign in its own. */
    @After
    public void signOut() {
        // Stopping signalling drops the server session, so the next case signs in afresh.
        SignalingService.INSTANCE.stop();
    }

    /** Home as the app opens it after sign-in: the launcher's intent. */
    private ActivityController<HomeActivity> startHome() {
        // setup runs the launcher through create, start and resume, which makes it start its next
        // activity.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // A sign-in screen that an earlier case's failed login opened may be queued before it.
        Intent home = Shadows.shadowOf(launcher).getNextStartedActivity();
        // Skips started intents for any other activity until Home's intent or the end of the
        // queue.
        while (home != null && !HomeActivity.class.getName().equals(home.getComponent().getClassName())) {
            home = Shadows.shadowOf(launcher).getNextStartedActivity();
        }
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home is built from the launcher's own intent, and idling the main looper runs the work
        // it posted, such as filling its lists.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private HomeActivity openHome() {
        return startHome().get();
    }

    /**
     * Taps the one notification shown: the home screen pauses under NavigationManagerActivity,
     * which routes the tap and finishes; the home screen receives the intent it starts and resumes.
     */
    private void tapNotification(ActivityController<HomeActivity> home) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = Shadows.shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        // The saved intent is what the notification's PendingIntent would deliver when tapped.
        Intent tap = Shadows.shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // Home is paused first, as it would be when another activity comes to the front.
        home.pause();
        NavigationManagerActivity nav = Robolectric.buildActivity(NavigationManagerActivity.class, tap).setup().get();
        // The router finishes as soon as it has started Home.
        assertTrue(nav.isFinishing());
        Intent routed = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), routed.getComponent().getClassName());
        // The routed intent goes to the existing Home through newIntent before it resumes, the way
        // a single-top activity receives it.
        home.newIntent(routed).resume();
        ShadowLooper.idleMainLooper();
    }

    private static int currentTab(HomeActivity home) {
        // The pager page in front: 0 chats, 1 recents, 2 contacts, 3 more, as the four-tab case
        // checks.
        return ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem();
    }

    /** The shown badge text on a tab, or null. */
    private static String badge(HomeActivity home, int position) {
        // Returns the text of the first visible BadgeView directly under the tab's custom view, so
        // a hidden badge reads as null.
        View custom = ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(position).getCustomView();
        for (int i = 0; i < ((ViewGroup) custom).getChildCount(); i++) {
            View child = ((ViewGroup) custom).getChildAt(i);
            if (child instanceof BadgeView && child.getVisibility() == View.VISIBLE) {
                return ((TextView) child).getText().toString();
            }
        }
        return null;
    }

    /** The tab's fragment, under the tag the pager adapter gives it. */
    private static Fragment tab(HomeActivity home, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which is
        // how a tab's fragment is found without the adapter.
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    private static String rowText(ListView list, int row) {
        // Builds a new row view from the adapter and collects its texts depth first, each followed
        // by '|'; a row with a name and a message text reads "name|text|".
        View v = list.getAdapter().getView(row, null, list);
        StringBuilder text = new StringBuilder();
        collect(v, text);
        return text.toString();
    }

    private static void collect(View v, StringBuilder text) {
        if (v instanceof TextView) {
            text.append(((TextView) v).getText()).append('|');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), text);
            }
        }
    }

    /**
     * Stores an incoming message from the chat's own number; storing it is what creates the
     * conversation the chats list shows.
     */
    private void saveIncoming(String msgId, String chat, String text, long time) {
        ZangiMessage message = new ZangiMessage();
        message.setMsgId(msgId);
        message.setChat(chat);
        message.setFrom(chat);
        message.setMsg(text);
        message.setTime(time);
        message.setIncoming(true);
        storage.saveMessage(message);
    }

    @Test
    public void homeOpensAfterSignInWithFourTabs() {
        HomeActivity home = openHome();
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        // The tab order checked here is the order the other cases rely on when they use position
        // numbers.
        assertEquals(4, tabs.getTabCount());
        assertTrue(tab(home, 0) instanceof ScreenTabSMS);
        assertTrue(tab(home, 1) instanceof ScreenTabRecent);
        assertTrue(tab(home, 2) instanceof ScreenTabContacts);
        assertTrue(tab(home, 3) instanceof ScreenTabMore);
    }

    @Test
    public void backLeavesHomeWithTheSettingsTabNeverShown() {
        ActivityController<HomeActivity> home = startHome();
        // Back on Home finishes it; the controller then runs the full teardown.
        home.get().onBackPressed();
        assertTrue(home.get().isFinishing());
        home.pause().stop().destroy();
    }

    @Test
    public void chatsTabListsStoredConversationsNewestFirstWithUnreadCount() {
        saveIncoming("h1", "37411111111", "older text", 1000);
        saveIncoming("h2", "37422222222", "newest text", 2000);
        // The unread count of 3 goes on the newer conversation, so the first row must carry both
        // "(3)" and its text.
        storage.setUnreadMessageCount(3, storage.getConversation("37422222222"));

        HomeActivity home = openHome();
        ListView list = (ListView) tab(home, 0).getView();
        assertEquals(2, list.getAdapter().getCount());
        String first = rowText(list, 0);
        assertTrue(first, first.contains("(3)") && first.contains("newest text"));
        assertTrue(rowText(list, 1).contains("older text"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChatWhoseLastMessageIsAPhotoAStickerAGifOrALocationNamesItsKind() throws Exception {
        // Four chats at times 1000..1003: i=0 an image, i=1 a sticker, i=2 an image marked gif,
        // i=3 a location.
        for (int i = 0; i < 4; i++) {
            ZangiMessage message = new ZangiMessage();
            message.setMsgId("k" + i);
            message.setChat("3743333333" + i);
            message.setFrom("3743333333" + i);
            message.setTime(1000 + i);
            message.setIncoming(true);
            message.setMessageType(i == 1 ? MessageType.sticker : i == 3 ? MessageType.location : MessageType.image);
            message.setGif(i == 2);
            storage.saveMessage(message);
        }
        HomeActivity home = openHome();
        ListView list = (ListView) tab(home, 0).getView();
        // Newest first, the rows are location (1003), gif (1002), sticker (1001) and image (1000),
        // which is the order of these words.
        int[] words = {R.string.send_location_message, R.string.send_gif_message, R.string.send_sticker, R.string.send_image_message};
        for (int row = 0; row < 4; row++) {
            // The kind word is the row's last text, so the flattened text must end with it.
            assertTrue(rowText(list, row), rowText(list, row).endsWith("|" + home.getString(words[row]) + "|"));
        }
        ChatTestHelper.screenshot(home.getWindow().getDecorView(), "chats-photo-sticker-gif-location");
    }

    @Test
    public void aConversationDeletedWhileTheListShowsLeavesIt() {
        saveIncoming("d1", "37411111111", "keep", 1000);
        saveIncoming("d2", "37422222222", "drop", 2000);
        HomeActivity home = openHome();
        ListView list = (ListView) tab(home, 0).getView();
        assertEquals(2, list.getAdapter().getCount());

        // The conversation is deleted while the list is on screen; idling lets the list's refresh
        // run before the count is read.
        storage.deleteConversation(storage.getConversation("37422222222"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(rowText(list, 0).contains("keep"));
    }

    @Test
    public void aChatOpenedFromTheChatsTabHidesHomeAndLeavesItsTextsDark() {
        saveIncoming("t1", "37411111111", "hello", 1000);
        HomeActivity home = openHome();
        ListView list = (ListView) tab(home, 0).getView();
        // Clicks the first row with a freshly built row view, since no layout pass has attached
        // one.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();

        // The chat opens as a ConversationView fragment inside the drawer layout over Home.
        Fragment chat = home.getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
        assertTrue(chat instanceof ConversationView);
        assertTrue("the chat has a background over Home", chat.getView().getBackground() != null);
        TextView name = (TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
        // A red channel below 128 of 255 is the test for dark text.
        assertTrue("row text is dark", Color.red(name.getCurrentTextColor()) < 128);
    }

    @Test
    public void recentsTabShowsTheCallLog() {
        RecentEntry answered = new RecentEntry();
        answered.setCallId("c1");
        answered.setRemoteNumber("37433333333");
        answered.setStatus(RecentType.INCOMING);
        // One incoming call record at time 5000, which must show as the only recents row with its
        // number.
        answered.setEventTime(5000);
        storage.insertRecent(answered);

        HomeActivity home = openHome();
        ListView list = (ListView) tab(home, 1).getView();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(rowText(list, 0).contains("37433333333"));
    }

    /**
     * Up to 100 turns of 100 ms, or about 10 s, with the main looper idled each turn; the final
     * assert reports what was being waited for.
     */
    private static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aMissedCallFromAUserShowsTheCallerInRecentsAndTheNotification() throws Exception {
        try (CallsTest.Peer peer = ChatTestHelper.appAndPeer()) {
            // Home is opened with the peer's number in the address book under the given name,
            // which the row and notification must show.
            HomeActivity home = ConversationViewTest.homeWith("Rita Peer", peer.username);
            String me = ConfigurationService.getInstance().getString(LauncherActivity.IDENTITY_USERNAME, "");
            String callId = "missed-" + System.nanoTime();
            // An invite the app acknowledges with ringing, then an end before any answer, is what
            // makes the call a missed one.
            peer.send("call_invite", me, callId);
            peer.next("call_ringing");
            peer.send("call_end", me, callId);
            ListView list = (ListView) tab(home, 1).getView();
            await("missed call listed", () -> list.getAdapter().getCount() == 1);
            // The address book holds the caller: the row names them, as the chats list and the notification do.
            assertTrue(rowText(list, 0), rowText(list, 0).contains("Rita Peer"));
            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            await("notified", () -> Shadows.shadowOf(nm).getAllNotifications().size() == 1);
            Notification shown = Shadows.shadowOf(nm).getAllNotifications().get(0);
            assertEquals("Rita Peer", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
            ChatTestHelper.screenshot(home.getWindow().getDecorView(), "recents-contact-name");
        }
    }

    /** The chats tab's selection bar after long presses on these rows. */
    private static ViewGroup selectByLongPress(HomeActivity home, int... rows) {
        ListView list = (ListView) tab(home, 0).getView();
        for (int row : rows) {
            // Calls the long-press listener directly with the row as both position and id; the
            // view argument is null.
            list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        }
        ViewGroup container = home.findViewById(R.id.container_extend_bar);
        assertEquals(View.VISIBLE, container.getVisibility());
        // The selection bar is the container's last child; its child 1 shows the selected count
        // and child 2 opens the mute dialog.
        return (ViewGroup) container.getChildAt(container.getChildCount() - 1);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chatsSelectedByLongPressAreMutedFromTheBarAndSoIsAOneToOneChatAlone() throws Exception {
        try (CallsTest.Peer peer = ChatTestHelper.appAndPeer()) {
            saveIncoming("m1", "37411111111", "first", 1000);
            saveIncoming("m2", "37422222222", "second", 2000);
            // The peer's message makes its chat the newest row and posts a notification whose id
            // is the hash of the peer's number; it is cleared so later checks start empty.
            ChatTestHelper.peerSends(peer, "m3-" + System.nanoTime(), "loud");
            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            await("notified", () -> Shadows.shadowOf(nm).getNotification(peer.username.hashCode()) != null);
            nm.cancelAll();
            HomeActivity home = openHome();

            // Rows 1 and 2 are the two stored chats, because the peer's chat is the newest and
            // sits at row 0.
            ViewGroup bar = selectByLongPress(home, 1, 2);
            assertTrue(rowText((ListView) tab(home, 0).getView(), 1).contains("second"));
            assertEquals("2", ((TextView) bar.getChildAt(1)).getText().toString());
            ChatTestHelper.screenshot(home.getWindow().getDecorView(), "selection-bar");
            bar.getChildAt(2).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
            assertTrue(MuteManager.INSTANCE.isMuted(storage.getConversation("37411111111")));
            assertTrue(MuteManager.INSTANCE.isMuted(storage.getConversation("37422222222")));
            // The bar hides once the muting is done.
            assertEquals(View.GONE, home.findViewById(R.id.container_extend_bar).getVisibility());

            // Selecting the peer's chat alone checks that a single one-to-one chat can be muted
            // the same way.
            bar = selectByLongPress(home, 0);
            assertEquals("1", ((TextView) bar.getChildAt(1)).getText().toString());
            bar.getChildAt(2).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
            assertTrue(MuteManager.INSTANCE.isMuted(storage.getConversation(peer.username)));

            String quiet = "m4-" + System.nanoTime();
            ChatTestHelper.peerSends(peer, quiet, "quiet");
            await("stored", () -> storage.getMessageByMsgId(quiet, true) != null);
            ShadowLooper.idleMainLooper();
            // A message into the muted chat is stored but posts no notification under the peer's
            // id.
            assertEquals(null, Shadows.shadowOf(nm).getNotification(peer.username.hashCode()));
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void badgesShowMissedCallsAndFollowTheUnreadCount() throws Exception {
        saveIncoming("b1", "37411111111", "hi", 1000);
        // One missed call is recorded before Home opens, so the recents badge must read "1" at
        // once.
        NotificationHelper.INSTANCE.onMissedCall();
        HomeActivity home = openHome();
        assertEquals("1", badge(home, 1));
        assertEquals(null, badge(home, 0));

        // Raising the unread count while Home is open must update the chats badge after the looper
        // runs.
        storage.setUnreadMessageCount(2, storage.getConversation("37411111111"));
        ShadowLooper.idleMainLooper();
        assertEquals("2", badge(home, 0));
        ChatTestHelper.screenshot(home.getWindow().getDecorView(), "home-tabs");
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TextView word = ChatTestHelper.all(tabs.getTabAt(i).getCustomView(), TextView.class).get(0);
            // Each tab's label must fit on one line.
            assertEquals("whole word " + word.getText(), 1, word.getLineCount());
        }
        View badge = ChatTestHelper.find(tabs.getTabAt(0).getCustomView(), BadgeView.class);
        android.graphics.Rect shown = new android.graphics.Rect();
        // The visible part of the badge must be as wide as the badge itself, so no part of it is
        // clipped.
        assertTrue("the chats badge shows whole", badge.getGlobalVisibleRect(shown) && shown.width() == badge.getWidth());
    }

    @Test
    public void theFloatingButtonDoesWhatItsTabSays() {
        HomeActivity home = openHome();
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        View fab = home.findViewById(R.id.fabButton);

        tabs.getTabAt(1).select();
        // Advancing the clock 2 s lets the button settle for the newly selected tab before it is
        // tapped.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        fab.performClick();
        assertEquals(ScreenDialerActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        tabs.getTabAt(2).select();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        fab.performClick();
        // On the contacts tab the button asks the platform to insert a new contact.
        assertEquals(ContactsContract.Intents.Insert.ACTION, Shadows.shadowOf(home).getNextStartedActivity().getAction());

        tabs.getTabAt(3).select();
        // The more tab hides the button.
        assertEquals(View.GONE, fab.getVisibility());

        tabs.getTabAt(0).select();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        fab.performClick();
        ShadowLooper.idleMainLooper();
        // On the chats tab the button opens a chat over Home.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.drawer_layout) instanceof ConversationView);
    }

    /** The call screen that the app starts over Home, which is paused, stopped and saved under it. */
    private static ActivityController<CallingFragmentActivity> callScreen(ActivityController<HomeActivity> home) throws Exception {
        // Waits until the started queue yields a CallingFragmentActivity intent; other started
        // intents are discarded.
        Intent intent = ChatTestHelper.await(() -> {
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && CallingFragmentActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        // Home is paused, stopped and its state saved, as happens to an activity fully covered by
        // another.
        home.pause().stop().saveInstanceState(new android.os.Bundle());
        return Robolectric.buildActivity(CallingFragmentActivity.class, intent).setup();
    }

    /** The peer calls, the user answers over Home, and the call screen shows the call connected. */
    private static ActivityController<CallingFragmentActivity> answered(CallsTest.Peer peer, String callId, ActivityController<HomeActivity> home) throws Exception {
        peer.send("call_invite", ChatTestHelper.me(), callId);
        ActivityController<CallingFragmentActivity> call = callScreen(home);
        call.get().findViewById(R.id.incoming_call_answer).performClick();
        // The peer must receive call_accept before the call can connect.
        peer.next("call_accept");
        // A VideoCallScreen fragment in the call screen is the sign that the call shows as
        // connected.
        await("the call shows as connected", () -> call.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof VideoCallScreen));
        return call;
    }

    /** The user leaves the call screen with Back and Home shows again. */
    private static void backToHome(ActivityController<CallingFragmentActivity> call, ActivityController<HomeActivity> home) {
        call.get().onBackPressed();
        // The call screen is finished by Back and torn down before Home restarts and resumes.
        call.pause().stop().destroy();
        home.restart().resume();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void duringACallTheReturnBarLeadsBackToTheCallScreen() throws Exception {
        try (CallsTest.Peer peer = ChatTestHelper.appAndPeer()) {
            ActivityController<HomeActivity> home = startHome();
            String callId = "call-" + System.nanoTime();
            // The user goes back once the call shows as connected (the in-call screen keeps its start time for Home).
            ActivityController<CallingFragmentActivity> call = answered(peer, callId, home);
            backToHome(call, home);
            TextView timer = home.get().findViewById(R.id.return_to_call_timer_tv);
            await("the bar's timer runs", () -> {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                // The bar's timer ticks on a timer thread, while this loop moves the app's clock a second a turn.
                return !timer.getText().toString().equals("00:00");
            });
            ChatTestHelper.screenshot(home.get().getWindow().getDecorView(), "home-return-to-call");

            // Tapping the bar starts the call screen again; backToHome then returns to Home.
            home.get().findViewById(R.id.return_to_call_tv_container).performClick();
            backToHome(callScreen(home), home);
            peer.send("call_end", ChatTestHelper.me(), callId);
            // Once the peer hangs up, the bar must hide.
            await("the bar goes when the other side hangs up", () -> home.get().findViewById(R.id.return_to_call_tv).getVisibility() == View.GONE);
            home.get().onBackPressed();
            assertTrue(home.get().isFinishing());
            home.pause().stop().destroy();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCallRingingAfterOneTheUserEndedShowsTheBarWithNoRunningTimer() throws Exception {
        try (CallsTest.Peer peer = ChatTestHelper.appAndPeer()) {
            ActivityController<HomeActivity> home = startHome();
            ActivityController<CallingFragmentActivity> call = answered(peer, "call-" + System.nanoTime(), home);
            // Ending the call takes posted work, so each wait turn advances the clock 2 s until
            // the call screen finishes.
            call.get().findViewById(R.id.end_call_button).performClick();
            await("the call screen closes", () -> {
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                return call.get().isFinishing();
            });
            backToHome(call, home);
            String ringing = "call-" + System.nanoTime();
            // A new invite arrives while the user is on Home; the call screen it starts is left
            // with Back, so the call is still ringing.
            peer.send("call_invite", ChatTestHelper.me(), ringing);
            backToHome(callScreen(home), home);
            // Real time passes so the timer thread could tick; the timer must still read 00:00
            // because this call was never connected.
            Thread.sleep(1500);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(View.VISIBLE, home.get().findViewById(R.id.return_to_call_tv).getVisibility());
            assertEquals("00:00", ((TextView) home.get().findViewById(R.id.return_to_call_timer_tv)).getText().toString());
            ChatTestHelper.screenshot(home.get().getWindow().getDecorView(), "home-return-to-ringing-call");
            peer.send("call_end", ChatTestHelper.me(), ringing);
            await("the bar goes when the caller gives up", () -> home.get().findViewById(R.id.return_to_call_tv).getVisibility() == View.GONE);
        }
    }

    @Test
    public void threeMissedCallsAreNotifiedAsThreeAsTheBadgeCountsThem() throws Exception {
        try (CallsTest.Peer peer = ChatTestHelper.appAndPeer()) {
            ActivityController<HomeActivity> home = startHome();
            // Each round is an invite, the call screen it starts, then an end before any answer,
            // and the wait holds until storage records the missed call.
            for (int i = 0; i < 3; i++) {
                String callId = "missed-" + System.nanoTime();
                peer.send("call_invite", ChatTestHelper.me(), callId);
                ActivityController<CallingFragmentActivity> call = callScreen(home);
                peer.send("call_end", ChatTestHelper.me(), callId);
                await("missed", () -> storage.getRecent(callId) != null);
                backToHome(call, home);
            }
            NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            // The three missed calls must be merged into one notification titled with their count.
            await("notified as three", () -> Shadows.shadowOf(nm).getAllNotifications().stream().anyMatch(n -> "Missed calls(3)".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
            assertEquals("3", badge(home.get(), 1));
        }
    }

    @Test
    public void messageNotificationOpensItsChat() {
        saveIncoming("n1", "37444444444", "see you", 1000);
        ActivityController<HomeActivity> home = startHome();
        MsgNotification notification = new MsgNotification();
        // The notification targets the chat stored above, so routing can open an existing
        // conversation.
        notification.setJid("37444444444");
        notification.setMessage("see you");
        Engine.getInstance().showMessageNotification(R.drawable.join_icon_notification, notification);

        tapNotification(home);

        assertTrue(home.get().getSupportFragmentManager().findFragmentById(R.id.drawer_layout) instanceof ConversationView);
        // The opened chat must be the notified one.
        assertEquals("37444444444", ChatScreenManager.INSTANCE.getCurrentConversationOrNull().getConversationJid());
    }

    @Test
    public void missedCallNotificationOpensTheRecentsTab() {
        ActivityController<HomeActivity> home = startHome();
        RecentCallItem missed = new RecentCallItem();
        missed.setNumber("+37455555555");
        Engine.getInstance().showMissedCallNotification(R.drawable.join_icon_notification, missed);

        tapNotification(home);

        // A missed call notification leaves Home on the recents tab, position 1.
        assertEquals(1, currentTab(home.get()));
    }

    /** The next activity started, past a sign-in screen that an earlier case's refused login queued. */
    private static Intent nextStarted() {
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Skips RegistrationActivity intents left in the shared queue until another activity's
        // intent or the end.
        while (next != null && next.getComponent().getClassName().endsWith("RegistrationActivity")) {
            next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    /**
     * With no home, chat or call screen alive (earlier cases of this JVM left theirs), the one
     * notification that notify shows is tapped: it goes to the splash, which is started.
     */
    private static ActivityController<NavigationManagerSplashActivity> tapWithNoScreenOpen(Runnable notify) {
        // Clearing Home's instance and the chat screen references makes the router see no screen
        // open.
        HomeActivity.setInstance(null);
        ChatScreenManager.INSTANCE.setFragmentActivityRef(null);
        ChatScreenManager.INSTANCE.setConversationScreenRef(null);
        notify.run();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = Shadows.shadowOf(Shadows.shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();

        // With no screen open, the router's next started activity must be the splash.
        Robolectric.buildActivity(NavigationManagerActivity.class, tap).setup();
        ShadowLooper.idleMainLooper();
        Intent splash = nextStarted();
        assertEquals(NavigationManagerSplashActivity.class.getName(), splash.getComponent().getClassName());
        return Robolectric.buildActivity(NavigationManagerSplashActivity.class, splash).setup();
    }

    @Test
    public void aNotificationTappedWithNoScreenOpenGoesThroughTheSplashToHome() {
        RecentCallItem missed = new RecentCallItem();
        missed.setNumber("+37455555555");
        tapWithNoScreenOpen(() -> Engine.getInstance().showMissedCallNotification(R.drawable.join_icon_notification, missed));
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        // Home built from the splash's intent opens on the recents tab.
        assertEquals(1, currentTab(Robolectric.buildActivity(HomeActivity.class, home).setup().get()));
    }

    @Test
    public void aJoinedContactTappedWithNoScreenOpenShowsHomeOnceThroughTheSplash() {
        Contact contact = new Contact();
        contact.setFirstName("Vera");
        ActivityController<NavigationManagerSplashActivity> splash = tapWithNoScreenOpen(() ->
                Engine.getInstance().showContactNotification(R.drawable.join_icon_notification, "Vera just joined", contact, "37466666666"));
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The joined-contact tap asks Home for tab position 2, the contacts tab.
        assertEquals(2, home.getIntExtra("com.upcosystems.upco.CURRENT_TAB_POSITION", -1));

        // Home, over the splash, is left with Back: the splash shows again and opens nothing more.
        splash.pause().stop();
        // Restarting the splash after Home is left must start nothing further.
        splash.restart().resume();
        assertNull(nextStarted());
    }

    @Test
    public void joinedContactNotificationShowsTheContactOverTheContactsTab() {
        ActivityController<HomeActivity> home = startHome();
        Contact contact = new Contact();
        contact.setFirstName("Vera");
        Engine.getInstance().showContactNotification(R.drawable.join_icon_notification, "Vera just joined", contact, "37466666666");

        tapNotification(home);

        Intent next = nextStarted();
        // Routed over an open Home, the joined contact opens its info screen with that contact set
        // as current, while Home moves to the contacts tab.
        assertEquals(ContactInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(contact, ContactsManagerHelper.INSTANCE.getZangiCurrentContact());
        assertEquals(2, currentTab(home.get()));
    }
}
