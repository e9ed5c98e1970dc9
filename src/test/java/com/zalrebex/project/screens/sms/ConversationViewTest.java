package com.zalrebex.project.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.upcosystems.upco.R;
import com.zalrebex.project.adapter.ContactTabAdapter;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.contacts.ScreenTabContacts;
import com.zalrebex.project.screens.contacts.BottomSheetMenu;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.LauncherActivity;
import com.zalrebex.zangi.core.managers.AddressBook;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.services.impl.ContactSyncManager;
import com.zalrebex.zangi.screens.register.LoginActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.CallsTest;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ContactServiceTest;
import com.zalrebex.zangi.core.services.impl.MessageStorage;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.managers.SignalingEventManager;
import com.zalrebex.zangi.screens.ChatScreenManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

/**
 * The chat screen: opened the way the app opens it, a text typed in it goes to a second user
 * connected to the server replacement (played by a plain signalling connection), and what that
 * user sends shows in it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationViewTest {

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

    private CallsTest.Peer peer;
    private MessageStorage storage;

    /**
     * Signs two users up, logs the app in as the first (as the launcher does) and returns the
     * second one's phone, logged in on its own connection.
     */
    public static CallsTest.Peer appAndPeer() throws Exception {
        TestServer.start();
        long n = System.nanoTime() % 1000000;
        if (!RegistrationService.INSTANCE.isConnected()) {
            SignInResponse me = ContactServiceTest.signUp("1591" + n);
            ConfigurationService.getInstance().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", me.getUsername(), true);
            ConfigurationService.getInstance().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", me.getPassword(), true);
            SignalingEventManager.startSignaling();
            assertNotNull(await(RegistrationService.INSTANCE::isConnected));
        }
        return new CallsTest.Peer(ContactServiceTest.signUp("1592" + n));
    }

    private void connect() throws Exception {
        peer = appAndPeer();
        storage = ZangiEngine.getInstance().getMessageStorage();
    }

    /** The peer sends a text to the user signed in here. */
    public static void peerSends(CallsTest.Peer peer, String msgId, String text) throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("msgId", msgId);
        message.addProperty("msgType", "text");
        message.addProperty("msg", text);
        message.addProperty("time", System.currentTimeMillis());
        JsonObject line = new JsonObject();
        line.addProperty("cmd", "message");
        line.addProperty("to", ConfigurationService.getInstance().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
        line.add("message", message);
        peer.send(line);
    }

    /** The app stays signed in for all cases of the class; each case has a peer of its own. */
    @After
    public void stop() throws Exception {
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
        if (peer != null) {
            peer.close();
        }
    }

    private final List<ActivityController<?>> started = new java.util.ArrayList<>();

    /** Builds the activity the app started last, as Android would. */
    private FragmentActivity startedActivity() throws Exception {
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity is started", next);
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
        started.add(controller);
        FragmentActivity activity = (FragmentActivity) controller.get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static <T> T find(View view, Class<T> type) {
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

    private static ConversationView chat(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationView) {
                return (ConversationView) f;
            }
        }
        throw new AssertionError("no chat screen in " + activity);
    }

    private FragmentActivity host;

    /** Opens the chat with the peer as a contact row does, and returns its screen. */
    private ConversationView openChat() throws Exception {
        ChatScreenManager.INSTANCE.openConversationByJid(peer.username, null, null, false, null, null, null, false);
        host = startedActivity();
        return chat(host);
    }

    /** Types and sends a text in the chat and returns its id as the peer receives it. */
    private String sendFromChat(ConversationView chat, String text) throws Exception {
        type(chat, text);
        JsonObject line = peer.next("message");
        assertEquals(text, line.getAsJsonObject("message").get("msg").getAsString());
        String id = line.getAsJsonObject("message").get("msgId").getAsString();
        assertNotNull(await(() -> chat.getConversationAdapter().getPositionByMsgId(id)));
        return id;
    }

    public static void type(ConversationView chat, String text) {
        EditText input = chat.getView().findViewById(R.id.message_input);
        input.setText(text);
        input.setSelection(input.length());
        chat.getView().findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static List<ZangiMessage> shown(ConversationView chat) {
        return chat.getConversationAdapter().getItems();
    }

    private String describe(ConversationView chat) {
        StringBuilder b = new StringBuilder("chat " + chat.getConversation().getConversationJid() + " peer " + peer.username + ":");
        for (ZangiMessage m : shown(chat)) {
            b.append(' ').append(m.getMsgId()).append('/').append(m.getChat()).append('/').append(m.getStatus());
        }
        return b.toString();
    }

    /** Taps the message's row and picks the action at this row of the menu that opens. */
    public static void pick(ConversationView chat, FragmentActivity activity, String msgId, int action) {
        RecyclerView list = null;
        for (RecyclerView r : all(chat.getView(), RecyclerView.class)) {
            if (r.getAdapter() == chat.getConversationAdapter()) {
                list = r;
            }
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        int position = chat.getConversationAdapter().getPositionByMsgId(msgId);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
        BottomSheetMenu menu = (BottomSheetMenu) activity.getSupportFragmentManager().findFragmentByTag("asd");
        ListView items = (ListView) menu.getView();
        items.performItemClick(null, action, action);
        ShadowLooper.idleMainLooper();
    }

    private static <T> List<T> all(View view, Class<T> type) {
        List<T> found = new java.util.ArrayList<>();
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

    private static ZangiMessage lastShown(ConversationView chat) {
        List<ZangiMessage> items = shown(chat);
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    @Test
    public void aTextTypedInTheChatReachesTheOtherUserAndShowsSentThenDelivered() throws Exception {
        connect();
        ConversationView chat = openChat();
        type(chat, "hello there");

        JsonObject line = peer.next("message");
        assertEquals("hello there", line.getAsJsonObject("message").get("msg").getAsString());
        String msgId = line.getAsJsonObject("message").get("msgId").getAsString();
        assertNotNull(describe(chat), await(() -> lastShown(chat) != null && msgId.equals(lastShown(chat).getMsgId())
                && lastShown(chat).getStatus() == MessageStatus.serverRecived));

        JsonObject delivered = new JsonObject();
        delivered.addProperty("cmd", "delivered");
        delivered.addProperty("to", line.get("from").getAsString());
        delivered.addProperty("msgId", msgId);
        peer.send(delivered);
        assertNotNull(await(() -> storage.getMessageByMsgId(msgId, true).getStatus() == MessageStatus.delivery));
        assertNotNull(describe(chat), await(() -> lastShown(chat).getStatus() == MessageStatus.delivery));
    }

    @Test
    public void aBlankMessageIsNotSent() throws Exception {
        connect();
        ConversationView chat = openChat();
        type(chat, "  \n ");
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(storage.getLastMessage(peer.username));
        assertEquals(0, shown(chat).size());
    }

    @Test
    public void aMessageTheOtherUserSendsCountsAsUnreadAndShowsInTheOpenChat() throws Exception {
        connect();
        peerSends(peer, "u" + System.nanoTime(), "are you in?");
        assertNotNull(await(() -> {
            Conversation c = storage.getConversation(peer.username);
            return c != null && c.getUnreadMsgCount() == 1;
        }));
        ConversationView chat = openChat();
        String id = "in" + System.nanoTime();
        peerSends(peer, id, "hi from peer");
        assertNotNull(await(() -> lastShown(chat) != null && id.equals(lastShown(chat).getMsgId())));
        assertEquals("hi from peer", lastShown(chat).getMsg());
    }

    // Rows of the menu of an outgoing text: reply, copy, edit, forward, delete, info.
    private static final int REPLY = 0;
    private static final int COPY = 1;
    private static final int EDIT = 2;
    private static final int FORWARD = 3;
    private static final int DELETE = 4;

    @Test
    public void aReplyCarriesTheMessageItAnswers() throws Exception {
        connect();
        ConversationView chat = openChat();
        String first = sendFromChat(chat, "first");

        pick(chat, host, first, REPLY);
        type(chat, "an answer");
        JsonObject line = peer.next("message").getAsJsonObject("message");
        assertEquals("an answer", line.get("msg").getAsString());
        String repId = line.get("repId").getAsString();
        assertEquals("first", storage.getMessageByMsgId(repId, true).getMsg());
    }

    @Test
    public void anEditChangesTheTextHereAndAtTheOtherUser() throws Exception {
        connect();
        ConversationView chat = openChat();
        String first = sendFromChat(chat, "first");

        pick(chat, host, first, EDIT);
        type(chat, "first, edited");
        JsonObject edit = peer.next("message").getAsJsonObject("message");
        assertEquals("edit", edit.get("msgType").getAsString());
        assertEquals(first, edit.get("rel").getAsString());
        assertEquals("first, edited", edit.get("msg").getAsString());
        assertEquals("first, edited", storage.getMessageByMsgId(first, true).getMsg());
        assertEquals("first, edited", shown(chat).get(chat.getConversationAdapter().getPositionByMsgId(first)).getMsg());
    }

    @Test
    public void deleteTakesTheMessageOffAndTellsTheOtherUserAndCopyPutsTheTextOnTheClipboard() throws Exception {
        connect();
        ConversationView chat = openChat();
        String first = sendFromChat(chat, "to copy");
        String second = sendFromChat(chat, "to delete");

        pick(chat, host, first, COPY);
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("to copy", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pick(chat, host, second, DELETE);
        JsonObject delete = peer.next("message").getAsJsonObject("message");
        assertEquals("delete", delete.get("msgType").getAsString());
        assertEquals(second, delete.get("rel").getAsString());
        assertNull(chat.getConversationAdapter().getPositionByMsgId(second));
        assertNotNull(chat.getConversationAdapter().getPositionByMsgId(first));
    }

    @Test
    public void aMessageForwardedToAnotherChatReachesThatUser() throws Exception {
        connect();
        SignInResponse third = ContactServiceTest.signUp("1593" + System.nanoTime() % 1000000);
        try (CallsTest.Peer other = new CallsTest.Peer(third)) {
            Engine.getInstance().getMessagingService().sendTextMessage(third.getUsername(), "hello", null, false, null, null, false);
            other.next("message");
            ConversationView chat = openChat();
            String first = sendFromChat(chat, "worth passing on");

            pick(chat, host, first, FORWARD);
            FragmentActivity forward = startedActivity();
            RecyclerView targets = forward.findViewById(R.id.forward_list);
            targets.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            targets.layout(0, 0, 1080, 1920);
            View row = null;
            for (TextView t : all(targets, TextView.class)) {
                if (t.getText().toString().contains(third.getUsername())) {
                    row = t;
                }
            }
            assertNotNull("the other chat is offered", row);
            row.performClick();
            forward.findViewById(R.id.sand_button).performClick();
            ShadowLooper.idleMainLooper();

            ZangiMessage last = await(() -> {
                ZangiMessage m = storage.getLastMessage(third.getUsername());
                return m != null && "worth passing on".equals(m.getMsg()) ? m : null;
            });
            assertNotNull("stored in the other chat; finishing " + forward.isFinishing(), last);
            JsonObject line = other.next("message").getAsJsonObject("message");
            assertEquals("worth passing on", line.get("msg").getAsString());
            assertTrue(forward.isFinishing());
        }
    }

    /** The texts shown in the chat screen. */
    private static String texts(ConversationView chat) {
        StringBuilder b = new StringBuilder();
        for (TextView t : all(chat.getView(), TextView.class)) {
            if (t.getVisibility() == View.VISIBLE) {
                b.append(t.getText()).append('|');
            }
        }
        return b.toString();
    }

    @Test
    public void searchFindsTheMessagesWithTheTextAndADateJumpsToThatDay() throws Exception {
        connect();
        ConversationView chat = openChat();
        sendFromChat(chat, "apples and pears");
        sendFromChat(chat, "plums");
        sendFromChat(chat, "more apples");

        chat.onOptionsItemSelected(new RoboMenuItem(ConversationView.MenuIds.SEARCH_MENU_ID.ordinal()));
        chat.onQueryTextChanged("apples", 0);
        ShadowLooper.idleMainLooper();
        assertTrue(texts(chat), texts(chat).contains("2 of 2"));

        chat.searchByDateClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(texts(chat), texts(chat).contains(host.getString(R.string.no_results)));

        chat.searchByDateClick();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(texts(chat), texts(chat).contains("3 of 3"));
    }

    /**
     * Puts these users (name, number, name, number…) in the phone's address book and opens Home as
     * the launcher does after sign-in; returns once the contacts are known as users of the app.
     */
    public static HomeActivity homeWith(String... namesAndNumbers) throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AddressBook.install();
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            AddressBook.add(namesAndNumbers[i], "", "+" + namesAndNumbers[i + 1]);
        }
        Robolectric.buildActivity(LoginActivity.class).setup().get().showScreen(LoginActivity.ScreenEnum.REGISTER_OK);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent home = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!HomeActivity.class.getName().equals(home.getComponent().getClassName())) {
            home = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(2).select();
        for (int i = 1; i < namesAndNumbers.length; i += 2) {
            String number = namesAndNumbers[i];
            assertNotNull(number, await(() -> {
                Contact c = ContactSyncManager.INSTANCE.findContactByNumber(number);
                return c != null && c.isZangi();
            }));
        }
        tabs.getTabAt(0).select();
        // The chats tab's button takes no tap in the first second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens the sign-in steps started are passed over
        }
        return activity;
    }

    /** The text if a shown text view in the view shows it, else null. */
    private static String shown(View root, String text) {
        for (TextView t : all(root, TextView.class)) {
            if (t.isShown() && text.contentEquals(t.getText())) {
                return text;
            }
        }
        return null;
    }

    /** Taps the row of the contact picker (the chat's, else the screen's) that shows this name, once it shows it. */
    public static void tapContact(FragmentActivity activity, String name) throws Exception {
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("TAB_CONTACTS");
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            picker = picker == null && f instanceof ScreenTabContacts ? f : picker;
        }
        RecyclerView rows = picker.getView().findViewById(R.id.rv_contacts);
        Integer position = await(() -> {
            ContactTabAdapter adapter = (ContactTabAdapter) rows.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (name.equals(((ContactWrapper) adapter.getItem(i)).getName())) {
                    return i;
                }
            }
            return null;
        });
        assertNotNull(name + " listed", position);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.scrollToPosition(position);
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The visible toolbar item with this id, or null. */
    public static MenuItem toolbarItem(Activity activity, int id) {
        for (Toolbar bar : all(activity.getWindow().getDecorView(), Toolbar.class)) {
            MenuItem item = bar.getMenu().findItem(id);
            if (bar.isShown() && item != null && item.isVisible()) {
                return item;
            }
        }
        return null;
    }

    /** Presses the shown toolbar's confirm item. */
    public static void confirm(Activity activity) {
        MenuItem item = toolbarItem(activity, R.id.confirm_button);
        assertNotNull("confirm shown", item);
        ((MenuItemImpl) item).invoke();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aNewChatFromTheChatsTabButtonWithOneContactCarriesTextAndIsTitledWithTheirName() throws Exception {
        connect();
        HomeActivity home = homeWith("Olga Peer", peer.username);
        home.findViewById(R.id.fabButton).performClick();
        ShadowLooper.idleMainLooper();
        tapContact(home, "Olga Peer");
        confirm(home);
        ConversationView chat = chat(home);
        assertEquals(peer.username, chat.getConversation().getConversationJid());
        sendFromChat(chat, "hello from a new chat");
        assertEquals("Olga Peer", shown(chat.getView(), "Olga Peer"));
        assertNull(shown(chat.getView(), home.getString(R.string.this_number_is_not_in_your_contacts)));

        home.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(toolbarItem(home, R.id.confirm_button));
        ListView list = (ListView) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        assertTrue(((Conversation) list.getAdapter().getItem(0)).getName(), ((Conversation) list.getAdapter().getItem(0)).getName().equals("Olga Peer"));
    }

    /** Opens the chat with this jid from Home's chats list, as a tap on its row does. */
    private ConversationView fromList(HomeActivity home, String jid) throws Exception {
        ListView list = (ListView) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        Integer row = await(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (jid.equals(((Conversation) list.getAdapter().getItem(i)).getConversationJid())) {
                    return i;
                }
            }
            return null;
        });
        list.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        return chat(home);
    }

    @Test
    public void searchAndTheDateJumpWorkInAChatReopenedFromTheListAfterAForward() throws Exception {
        connect();
        SignInResponse third = ContactServiceTest.signUp("1594" + System.nanoTime() % 1000000);
        try (CallsTest.Peer other = new CallsTest.Peer(third)) {
            Engine.getInstance().getMessagingService().sendTextMessage(third.getUsername(), "hello", null, false, null, null, false);
            other.next("message");
            Engine.getInstance().getMessagingService().sendTextMessage(peer.username, "apples and pears", null, false, null, null, false);
            peer.next("message");
            HomeActivity home = homeWith();
            host = home;
            ConversationView chat = fromList(home, peer.username);
            ZangiMessage sent = await(() -> lastShown(chat));
            pick(chat, home, sent.getMsgId(), FORWARD);
            FragmentActivity forward = startedActivity();
            RecyclerView targets = forward.findViewById(R.id.forward_list);
            targets.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            targets.layout(0, 0, 1080, 1920);
            for (TextView t : all(targets, TextView.class)) {
                if (t.getText().toString().contains(third.getUsername())) {
                    t.performClick();
                }
            }
            forward.findViewById(R.id.sand_button).performClick();
            assertEquals("apples and pears", other.next("message").getAsJsonObject("message").get("msg").getAsString());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            if (home.getSupportFragmentManager().findFragmentById(R.id.drawer_layout) instanceof ConversationView) {
                home.onBackPressed();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }

            ConversationView again = fromList(home, third.getUsername());
            ((MenuItemImpl) toolbarItem(home, ConversationView.MenuIds.SEARCH_MENU_ID.ordinal())).invoke();
            again.onQueryTextChanged("apples", 0);
            ShadowLooper.idleMainLooper();
            assertTrue(texts(again), texts(again).contains("1 of 1"));
            again.searchByDateClick();
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(texts(again), texts(again).contains("2 of 2"));
        }
    }
}
