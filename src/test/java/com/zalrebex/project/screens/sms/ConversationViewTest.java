/*
 * Robolectric tests that drive the chat screen end to end. A CallsTest.Peer stands for the other
 * user, and the ChatTestHelper in app opens screens, types and lays out views. Each test acts
 * through the UI and then checks three things: the JSON lines the peer receives, what
 * MessageStorage holds and what the conversation adapter shows. The fields peer and host are set
 * by openChat, or by homeWith plus chatIn. sendFromChat, describe and the layout checks read them,
 * so one of those setups must run first. Polling goes through await, and app.stop runs after every
 * test.
 */
package com.zalrebex.project.screens.sms;

import static com.zalrebex.project.screens.sms.ChatTestHelper.await;
import static com.zalrebex.project.screens.sms.ChatTestHelper.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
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
import com.zalrebex.project.bottomPanel.ReplyView;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.contacts.ScreenTabContacts;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.LauncherActivity;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.managers.AddressBook;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.CallsTest;
import com.zalrebex.zangi.core.services.impl.ContactServiceTest;
import com.zalrebex.zangi.core.services.impl.ContactSyncManager;
import com.zalrebex.zangi.core.services.impl.MessageStorage;
import com.zalrebex.zangi.screens.register.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The chat screen, opened from Home's chats tab: a text typed in it goes to a second user
 * connected to the server replacement (played by a plain signalling connection), and what that
 * user sends shows in it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationViewTest {

    /**
     * JUnit 4 builds a new instance of this class for every test method, so each test gets its own
     * helper and no helper state carries between tests.
     */
    private final ChatTestHelper app = new ChatTestHelper();
    /**
     * Read once from the engine singleton when the instance is built. Tests check stored messages
     * and conversations here as well as on screen.
     */
    private final MessageStorage storage = ZangiEngine.getInstance().getMessageStorage();
    /**
     * Null until openChat, or a test, assigns it. sendFromChat and describe read it, so they must
     * not run before one of these.
     */
    private CallsTest.Peer peer;
    /**
     * The activity showing the chat. Screenshots, the clipboard, key events and the search layout
     * checks all go through it. chatIn resets it when a test moves to a Home built elsewhere.
     */
    private FragmentActivity host;

    @After
    public void stop() throws Exception {
        // @After runs even when the test failed, so the helper is stopped whatever the result.
        app.stop();
    }

    /** Opens the chat with a peer of this case's own from Home's chats tab. */
    private ConversationView openChat() throws Exception {
        // The peer is taken before the chat opens. host is copied from the helper only after
        // app.openChat, once that call has set it.
        peer = app.peer();
        ConversationView chat = app.openChat();
        host = app.host;
        return chat;
    }

    /** Types and sends a text in the chat and returns its id as the peer receives it. */
    private String sendFromChat(ConversationView chat, String text) throws Exception {
        app.type(text);
        // The nested message object of the peer's next message line carries the text under msg and
        // the id under msgId.
        JsonObject line = peer.next("message");
        assertEquals(text, line.getAsJsonObject("message").get("msg").getAsString());
        String id = line.getAsJsonObject("message").get("msgId").getAsString();
        // The id must also reach the chat's adapter, not just the wire, before it is handed back.
        // Callers can then pick that row straight away.
        assertNotNull(await(() -> chat.getConversationAdapter().getPositionByMsgId(id)));
        return id;
    }

    /**
     * Reads the adapter's items directly. lastShown and describe both go through it.
     */
    private static List<ZangiMessage> shown(ConversationView chat) {
        return chat.getConversationAdapter().getItems();
    }

    /**
     * Builds an assertion message so that a timed-out wait prints what the list held. It gives the
     * chat's jid, the peer's username, then each shown message as id/chat/status separated by
     * spaces.
     */
    private String describe(ConversationView chat) {
        StringBuilder b = new StringBuilder("chat " + chat.getConversation().getConversationJid() + " peer " + peer.username + ":");
        for (ZangiMessage m : shown(chat)) {
            b.append(' ').append(m.getMsgId()).append('/').append(m.getChat()).append('/').append(m.getStatus());
        }
        return b.toString();
    }

    /** Taps the message's row and picks the action at this row of the menu that opens. */
    private void pick(String msgId, int action) throws Exception {
        // Idling the main looper runs what the tap posted, so the menu is open before one of its
        // rows is picked.
        app.row(msgId).performClick();
        ShadowLooper.idleMainLooper();
        app.pickMenuRow(action);
    }

    private static ZangiMessage lastShown(ConversationView chat) {
        List<ZangiMessage> items = shown(chat);
        // Null on an empty list. The await lambdas therefore check lastShown against null before
        // reading its id or status.
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTextTypedInTheChatReachesTheOtherUserAndShowsSentThenDelivered() throws Exception {
        ConversationView chat = openChat();
        ChatTestHelper.screenshot(host.getWindow().getDecorView(), "chat");
        ((TextView) chat.getView().findViewById(R.id.message_input)).setText("hello there");
        ChatTestHelper.screenshot(host.getWindow().getDecorView(), "chat-typing");
        app.type("hello there");

        JsonObject line = peer.next("message");
        assertEquals("hello there", line.getAsJsonObject("message").get("msg").getAsString());
        String msgId = line.getAsJsonObject("message").get("msgId").getAsString();
        // Passes only once the newest row is this message and its status has become serverRecived.
        // describe supplies the failure text.
        assertNotNull(describe(chat), await(() -> lastShown(chat) != null && msgId.equals(lastShown(chat).getMsgId())
                && lastShown(chat).getStatus() == MessageStatus.serverRecived));

        // Plays the peer's delivery receipt: cmd delivered, addressed back to the from value of
        // the line it received, and naming the message's id.
        JsonObject delivered = new JsonObject();
        delivered.addProperty("cmd", "delivered");
        delivered.addProperty("to", line.get("from").getAsString());
        delivered.addProperty("msgId", msgId);
        peer.send(delivered);
        // The stored status is checked before the shown one. A failure then tells apart a change
        // that was never stored from one that was stored but not redrawn.
        assertNotNull(await(() -> storage.getMessageByMsgId(msgId, true).getStatus() == MessageStatus.delivery));
        assertNotNull(describe(chat), await(() -> lastShown(chat).getStatus() == MessageStatus.delivery));
    }

    @Test
    public void aBlankMessageIsNotSent() throws Exception {
        ConversationView chat = openChat();
        // Two spaces, a line break and a space: input made only of whitespace.
        app.type("  \n ");
        // Nothing is awaited here, because nothing should arrive. The pause and the looper run
        // give any wrongly sent message the chance to be stored and shown.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // The opened chat already holds one incoming message. If the last stored one is still
        // incoming, the whitespace was not stored as an outgoing text.
        assertTrue("only the greeting is in the chat", storage.getLastMessage(peer.username).isIncoming());
        // One row means the list also gained nothing beyond that first incoming message.
        assertEquals(1, shown(chat).size());
    }

    @Test
    public void aTextOverTheLimitIsCutToItAndSent() throws Exception {
        openChat();
        // 15001 characters is one over the limit, so the peer must get exactly the first 15000.
        String text = "x".repeat(15001);
        app.type(text);
        assertEquals(text.substring(0, 15000), peer.next("message").getAsJsonObject("message").get("msg").getAsString());
    }

    @Test
    public void aMessageTheOtherUserSendsCountsAsUnreadAndShowsInTheOpenChat() throws Exception {
        // The peer writes before any chat is open, so the message lands in storage as unread
        // rather than being shown.
        peer = app.peer();
        // A nanoTime suffix keeps the message id unique across runs against the same server.
        ChatTestHelper.peerSends(peer, "u" + System.nanoTime(), "are you in?");
        assertNotNull(await(() -> {
            Conversation c = storage.getConversation(peer.username);
            // Exactly one unread, matching the single message just sent. The conversation may not
            // exist yet, hence the null check.
            return c != null && c.getUnreadMsgCount() == 1;
        }));
        ConversationView chat = openChat();
        String id = "in" + System.nanoTime();
        ChatTestHelper.peerSends(peer, id, "hi from peer");
        // With the chat now open, a second incoming message must show as the newest row. Its text
        // is checked once it has.
        assertNotNull(await(() -> lastShown(chat) != null && id.equals(lastShown(chat).getMsgId())));
        assertEquals("hi from peer", lastShown(chat).getMsg());
    }

    // Rows of the menu of an outgoing text: reply, copy, edit, forward, delete, info.
    private static final int REPLY = 0;
    private static final int COPY = 1;
    private static final int EDIT = 2;
    private static final int FORWARD = 3;
    /**
     * Info is the sixth row and is never picked in these tests, so it has no constant. The indices
     * count from the top of the menu.
     */
    private static final int DELETE = 4;

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aReplyCarriesTheMessageItAnswersAndBothSidesShowItsText() throws Exception {
        ConversationView chat = openChat();
        // The first text is sent and confirmed on both sides before any menu is opened on its row.
        String first = sendFromChat(chat, "first");

        // The reply bar's Close button reads and closes the bar.
        pick(first, REPLY);
        ChatTestHelper.screenshot(host.getWindow().getDecorView(), "reply-bar");
        // The last ImageView inside the reply bar is taken as its Close button.
        List<ImageView> bar = ChatTestHelper.all(ChatTestHelper.find(chat.getView(), ReplyView.class), ImageView.class);
        ImageView close = bar.get(bar.size() - 1);
        ChatTestHelper.assertShowsItsWord(close, close.getDrawable());
        close.performClick();
        // Once closed, the ReplyView is gone from the chat's view tree entirely, not just hidden.
        assertNull(ChatTestHelper.find(chat.getView(), ReplyView.class));
        // The bar is opened again so that the next typed text goes out as a reply.
        pick(first, REPLY);
        app.type("an answer");
        JsonObject line = peer.next("message").getAsJsonObject("message");
        assertEquals("an answer", line.get("msg").getAsString());
        // repId holds the msgId the peer received for the first message, the same id the chat uses
        // for its row.
        assertEquals("the id the other user knows the message by", first, line.get("repId").getAsString());
        String sent = line.get("msgId").getAsString();
        // The row shows the quoted message, a line break, then the answer, as the first text of
        // the row's joined texts.
        assertTrue(texts(app.row(sent)), texts(app.row(sent)).startsWith("first\nan answer|"));

        // The other user answers the same message: the reply arrives linked to it.
        JsonObject answer = ChatTestHelper.message("in" + System.nanoTime(), "text", "got it");
        answer.addProperty("repId", first);
        ChatTestHelper.peerSends(peer, answer);
        String received = answer.get("msgId").getAsString();
        // Returns the stored reply target once the incoming message is stored and linked. Until
        // then the lambda yields null.
        ZangiMessage replied = await(() -> {
            ZangiMessage m = storage.getMessageByMsgId(received, true);
            return m == null ? null : m.getReplyMessage();
        });
        assertEquals("first", replied.getMsg());
        assertTrue(texts(app.row(received)), texts(app.row(received)).startsWith("first\ngot it|"));
        // Scrolls to the newest row so the screenshot shows the reply just received.
        app.messages().scrollToPosition(shown(chat).size() - 1);
        ChatTestHelper.screenshot(host.getWindow().getDecorView(), "reply");
    }

    @Test
    public void anEditChangesTheTextHereAndAtTheOtherUser() throws Exception {
        ConversationView chat = openChat();
        String first = sendFromChat(chat, "first");

        // Picking Edit puts the chat in edit mode, so the next typed text replaces the first
        // message instead of going out as new.
        pick(first, EDIT);
        app.type("first, edited");
        JsonObject edit = peer.next("message").getAsJsonObject("message");
        // The edit travels as its own message of type edit whose rel names the original's id,
        // while msg carries the new text.
        assertEquals("edit", edit.get("msgType").getAsString());
        assertEquals(first, edit.get("rel").getAsString());
        assertEquals("first, edited", edit.get("msg").getAsString());
        assertEquals("first, edited", storage.getMessageByMsgId(first, true).getMsg());
        // The edited text must show at the original message's own position, not as a new row.
        assertEquals("first, edited", shown(chat).get(chat.getConversationAdapter().getPositionByMsgId(first)).getMsg());
    }

    @Test
    public void deleteTakesTheMessageOffAndTellsTheOtherUserAndCopyPutsTheTextOnTheClipboard() throws Exception {
        ConversationView chat = openChat();
        String first = sendFromChat(chat, "to copy");
        // Two texts are sent so one can be copied and the other deleted, and the survivor can be
        // checked.
        String second = sendFromChat(chat, "to delete");

        pick(first, COPY);
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is read back from the primary clip's first item on the host's clipboard.
        assertEquals("to copy", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pick(second, DELETE);
        // Deletion is sent to the peer as a message of type delete whose rel names the removed
        // message's id.
        JsonObject delete = peer.next("message").getAsJsonObject("message");
        assertEquals("delete", delete.get("msgType").getAsString());
        assertEquals(second, delete.get("rel").getAsString());
        // The deleted message has no adapter position any more, while the copied one keeps its
        // own.
        assertNull(chat.getConversationAdapter().getPositionByMsgId(second));
        assertNotNull(chat.getConversationAdapter().getPositionByMsgId(first));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aMessageForwardedToAnotherChatReachesThatUser() throws Exception {
        // Creates the helper's peer. The test reads it back from app.peer once Home is open.
        app.peer();
        // The number is a fixed prefix plus the last six digits of nanoTime. A nanoTime ending in
        // 1234567 gives 1593234567, and leading zeros of the remainder are dropped.
        SignInResponse third = ContactServiceTest.signUp("1593" + System.nanoTime() % 1000000);
        // try-with-resources closes the three peers in reverse order when the block ends, even
        // when an assertion fails.
        try (CallsTest.Peer other = new CallsTest.Peer(third);
             CallsTest.Peer tara = new CallsTest.Peer(ContactServiceTest.signUp("1594" + System.nanoTime() % 1000000));
             CallsTest.Peer uma = new CallsTest.Peer(ContactServiceTest.signUp("1595" + System.nanoTime() % 1000000))) {
            // Gives the app an existing chat with the third user. The forward screen later has to
            // offer that chat.
            Engine.getInstance().getMessagingService().sendTextMessage(third.getUsername(), "hello", null, false, null, null, false);
            // Takes the hello off the third user's queue, so a later next("message") there reads
            // the forwarded text.
            other.next("message");
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
            AddressBook.install();
            // Each of the two contacts goes into the address book under the number made of "+" and
            // its username.
            for (CallsTest.Peer contact : new CallsTest.Peer[] {tara, uma}) {
                AddressBook.add("Contact " + contact.username, "", "+" + contact.username);
            }
            // The sign-in's last step lets the address book sync; the contacts tab runs it.
            Robolectric.buildActivity(LoginActivity.class).setup().get().showScreen(LoginActivity.ScreenEnum.REGISTER_OK);
            // Every activity start queued so far is discarded.
            while (app.nextStarted() != null) {
                // the screens it started are passed over
            }
            host = app.home();
            ((TabLayout) host.findViewById(R.id.tab_layout)).getTabAt(2).select();
            for (CallsTest.Peer contact : new CallsTest.Peer[] {tara, uma}) {
                // Waits until each added number is a known contact flagged as a user of the app.
                // Only then can the forward screen offer them.
                assertNotNull(await(() -> {
                    Contact c = ContactSyncManager.INSTANCE.findContactByNumber(contact.username);
                    return c != null && c.isZangi();
                }));
            }
            peer = app.peer;
            // A message from the peer makes its conversation appear in the chats list, so tapChat
            // can open it.
            ChatTestHelper.peerSends(peer, "hi" + System.nanoTime(), "hello");
            assertNotNull(await(() -> storage.getConversation(peer.username)));
            ConversationView chat = app.chat = ChatTestHelper.tapChat(host, peer.username);
            String msgId = sendFromChat(chat, "worth passing on");

            // Forwarded to the third user's chat, from there on to the first one's, then to two
            // contacts with no chat yet: Home, stopped under the forward screen, comes back each time
            // showing the chat forwarded to, its input whole and its messages' menu at hand.
            for (CallsTest.Peer to : new CallsTest.Peer[] {other, peer, tara, uma}) {
                pick(msgId, FORWARD);
                // The forward screen is the activity started by picking Forward.
                FragmentActivity forward = app.cover(app.nextStarted());
                RecyclerView targets = forward.findViewById(R.id.forward_list);
                ChatTestHelper.layOut(targets);
                View row = null;
                // The last text view mentioning the target's username is taken as its row. If none
                // does, row stays null and the assertion below fails.
                for (TextView t : ChatTestHelper.all(targets, TextView.class)) {
                    if (t.getText().toString().contains(to.username)) {
                        row = t;
                    }
                }
                assertNotNull("the other chat is offered", row);
                row.performClick();
                forward.findViewById(R.id.sand_button).performClick();
                ShadowLooper.idleMainLooper();
                // The target peer must receive the forwarded text itself. The forward screen
                // finishes once it has sent.
                assertEquals("worth passing on", to.next("message").getAsJsonObject("message").get("msg").getAsString());
                assertTrue(forward.isFinishing());

                app.back();
                assertFalse("Home stays", host.isFinishing());
                // chatIn rereads Home's chat and updates host and the helper, so later picks act
                // on the chat forwarded to.
                assertEquals(to.username, chatIn((HomeActivity) host).getConversation().getConversationJid());
                assertTrue(app.sheet().getMessageInput().isShown() && app.sheet().getMFantasticGroup().isShown());
                // The forwarded copy is now the newest message in the target's chat. The next
                // round forwards that copy, chaining each chat to the next.
                msgId = storage.getLastMessage(to.username).getMsgId();
            }
            ChatTestHelper.screenshot(host.getWindow().getDecorView(), "forwarded-to-chat");
            host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // With Back the chat leaves drawer_layout, which Home then shows as the chats list,
            // while Home itself keeps running.
            assertNull("Back goes to the chats list", host.getSupportFragmentManager().findFragmentById(R.id.drawer_layout));
            assertFalse(host.isFinishing());
        }
    }

    /**
     * Empties the chat's search field with its clear button and taps the date control that then
     * slides out under it, once it shows on the screen below the toolbar and the field.
     */
    private void jumpToDate(ConversationView chat, boolean screenshot) throws Exception {
        View decor = host.getWindow().getDecorView();
        View field = ChatTestHelper.find(decor, com.zalrebex.project.screens.widget.ToolbarSearchView.SearchEditText.class);
        ((android.view.ViewGroup) field.getParent()).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ChatTestHelper.layOut(decor);
        TextView control = null;
        for (TextView t : ChatTestHelper.all(decor, TextView.class)) {
            // Keeps the last shown text view whose text equals the jump_to_date string. It stays
            // null if none is visible.
            control = t.isShown() && host.getString(R.string.jump_to_date).contentEquals(t.getText()) ? t : control;
        }
        assertNotNull(texts(decor), control);
        int[] at = new int[2];
        control.getLocationOnScreen(at);
        int[] fieldAt = new int[2];
        field.getLocationOnScreen(fieldAt);
        // The first child of the field's grandparent is taken as the toolbar the field must sit
        // under.
        View bar = ((android.view.ViewGroup) field.getParent().getParent()).getChildAt(0);
        int[] barAt = new int[2];
        bar.getLocationOnScreen(barAt);
        assertTrue(fieldAt[1] + " under the toolbar", fieldAt[1] >= barAt[1] + bar.getHeight());
        // The control's top must not rise above the field's bottom, and its bottom must stay
        // within the decor's height.
        assertTrue(at[1] + " under the field, on the screen", at[1] >= fieldAt[1] + field.getHeight() && at[1] + control.getHeight() <= decor.getHeight());
        if (screenshot) {
            ChatTestHelper.screenshot(decor, "search-by-date");
        }
        control.performClick();
    }

    /**
     * Picks this day in the date picker: the band, shown, says this result, and the message found
     * shows between the search row and the band.
     */
    private void pickDay(ConversationView chat, Calendar day, String msgId, String result) throws Exception {
        // The latest dialog is the date picker opened by the control's tap.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH counts from zero, as the picker's month argument does, so the value
        // passes over unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View decor = host.getWindow().getDecorView();
        // Posted work is run and the window laid out twice. The screen positions read below then
        // reflect the jump to the picked day.
        ShadowLooper.idleMainLooper();
        ChatTestHelper.layOut(decor);
        ShadowLooper.idleMainLooper();
        ChatTestHelper.layOut(decor);
        View band = ChatTestHelper.find(decor, com.zalrebex.project.bottomPanel.BottomSearchView.class);
        // The band's joined texts must begin with the result, such as "1 of 1", followed by the
        // separator.
        assertTrue(result + " in " + texts(band), band.isShown() && texts(band).startsWith(result + "|"));
        // findViewHolderForAdapterPosition returns null when the found message's row is not laid
        // out, which the next assertion reports.
        RecyclerView.ViewHolder found = chat.getConversationScreen().getRecyclerView().findViewHolderForAdapterPosition(chat.getConversationAdapter().getPositionByMsgId(msgId));
        assertNotNull(msgId + " laid out", found);
        View searchRow = (View) ChatTestHelper.find(decor, com.zalrebex.project.screens.widget.ToolbarSearchView.SearchEditText.class).getParent();
        int[] rowAt = new int[2], searchAt = new int[2], bandAt = new int[2];
        found.itemView.getLocationOnScreen(rowAt);
        searchRow.getLocationOnScreen(searchAt);
        band.getLocationOnScreen(bandAt);
        // The row's top must sit at or below the search row's bottom, and its bottom at or above
        // the band's top.
        assertTrue(rowAt[1] + " under " + searchAt[1] + "+" + searchRow.getHeight() + ", over " + bandAt[1],
                rowAt[1] >= searchAt[1] + searchRow.getHeight() && rowAt[1] + found.itemView.getHeight() <= bandAt[1]);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void searchFindsTheMessagesWithTheTextAndADateJumpsToThatDay() throws Exception {
        // The peer wrote once yesterday, then so often today that yesterday's message is out of sight.
        peer = app.peer();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        JsonObject old = ChatTestHelper.message("old" + System.nanoTime(), "text", "from yesterday");
        // Setting time to one day back stores this message under yesterday.
        old.addProperty("time", yesterday.getTimeInMillis());
        ChatTestHelper.peerSends(peer, old);
        for (int i = 0; i < 8; i++) {
            ChatTestHelper.peerSends(peer, "news" + i + System.nanoTime(), "news " + i);
        }
        // One message from yesterday plus eight from today makes nine stored messages, fetched
        // with a limit of 20 from offset 0.
        assertNotNull(await(() -> storage.getMessages(peer.username, 20, 0).size() == 9));
        ConversationView chat = openChat();
        sendFromChat(chat, "apples and pears");
        sendFromChat(chat, "plums");
        // Two of the three sent texts contain "apples". The last one's id is what today's jump
        // must find.
        String last = sendFromChat(chat, "more apples");

        // Search is opened through the options handler with a menu item whose id is the ordinal of
        // SEARCH_MENU_ID.
        chat.onOptionsItemSelected(new RoboMenuItem(ConversationView.MenuIds.SEARCH_MENU_ID.ordinal()));
        chat.onQueryTextChanged("apples", 0);
        ShadowLooper.idleMainLooper();
        // "apples and pears" and "more apples" make the two matches.
        assertTrue(texts(chat.getView()), texts(chat.getView()).contains("2 of 2"));

        jumpToDate(chat, true);
        // Yesterday holds only the old message, so the band reads one of one and that message must
        // be laid out.
        pickDay(chat, yesterday, old.get("msgId").getAsString(), "1 of 1");
        ChatTestHelper.screenshot(host.getWindow().getDecorView(), "date-jump");

        jumpToDate(chat, false);
        // Today holds the eight incoming news messages and the three sent texts: 8 + 3 = 11, and
        // the last text must be the one in view.
        pickDay(chat, Calendar.getInstance(), last, "11 of 11");
    }

    /**
     * Puts these users (name, number, name, number…) in the phone's address book and opens Home as
     * the launcher does after sign-in; returns once the contacts are known as users of the app.
     */
    public static HomeActivity homeWith(String... namesAndNumbers) throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AddressBook.install();
        // Names sit at even indices and numbers at the following odd ones. An odd count would
        // index past the end of the array.
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            AddressBook.add(namesAndNumbers[i], "", "+" + namesAndNumbers[i + 1]);
        }
        Robolectric.buildActivity(LoginActivity.class).setup().get().showScreen(LoginActivity.ScreenEnum.REGISTER_OK);
        // The launcher is started after the sign-in step. The loop below finds the Home start
        // among the activity starts it queues.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent home = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Starts are skipped until Home's. Home must be among them, or the null intent fails on
        // getComponent.
        while (!HomeActivity.class.getName().equals(home.getComponent().getClassName())) {
            home = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Home is built from the intent the launcher queued, so it gets the same extras.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // The contacts tab is selected so the address book sync runs. Each number is then awaited
        // as a user of the app.
        tabs.getTabAt(2).select();
        for (int i = 1; i < namesAndNumbers.length; i += 2) {
            String number = namesAndNumbers[i];
            assertNotNull(number, await(() -> {
                Contact c = ContactSyncManager.INSTANCE.findContactByNumber(number);
                return c != null && c.isZangi();
            }));
        }
        // Back on the chats tab once every contact is known.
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
        // Only views actually shown count. A hidden view with the same text leaves the result
        // null.
        for (TextView t : ChatTestHelper.all(root, TextView.class)) {
            if (t.isShown() && text.contentEquals(t.getText())) {
                return text;
            }
        }
        return null;
    }

    /** Taps the row of the contact picker (the chat's, else the screen's) that shows this name, once it shows it. */
    public static void tapContact(FragmentActivity activity, String name) throws Exception {
        // The tagged contacts fragment comes first. Failing that, the loop keeps the first
        // ScreenTabContacts found, since picker is no longer null afterwards.
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("TAB_CONTACTS");
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            picker = picker == null && f instanceof ScreenTabContacts ? f : picker;
        }
        RecyclerView rows = picker.getView().findViewById(R.id.rv_contacts);
        // Polls the adapter until a row's ContactWrapper has exactly this name and yields its
        // position. Null means it never appeared.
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
        // The list is laid out, scrolled, then laid out again, so that a view holder exists for
        // the position before it is tapped.
        ChatTestHelper.layOut(rows);
        rows.scrollToPosition(position);
        ChatTestHelper.layOut(rows);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The visible toolbar item with this id, or null. */
    public static MenuItem toolbarItem(Activity activity, int id) {
        // Takes the first toolbar that is shown and has a visible item with this id. Hidden
        // toolbars and hidden items are passed over.
        for (Toolbar bar : ChatTestHelper.all(activity.getWindow().getDecorView(), Toolbar.class)) {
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

    /** The chat shown in Home. */
    private ConversationView chatIn(HomeActivity home) {
        // Besides returning the chat, this sets host and the helper's host and chat, so later
        // helper calls work on this Home.
        host = home;
        app.host = home;
        app.chat = (ConversationView) home.getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
        return app.chat;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewChatFromTheChatsTabButtonWithOneContactCarriesTextAndIsTitledWithTheirName() throws Exception {
        peer = app.peer();
        HomeActivity home = homeWith("Olga Peer", peer.username);
        // The chats tab's button opens the contact picker inside Home.
        home.findViewById(R.id.fabButton).performClick();
        // The first contact of the picker is ticked by a tap on its place on the screen.
        RecyclerView rows = await(() -> ChatTestHelper.find(home.findViewById(R.id.conversation_background), RecyclerView.class));
        View first = await(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (texts(rows.getChildAt(i)).contains("Olga Peer")) {
                    return rows.getChildAt(i);
                }
            }
            return null;
        });
        int[] at = new int[2];
        first.getLocationInWindow(at);
        // A down and an up event at the centre of the row, sent through the decor view, so the tap
        // passes through real touch dispatch.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + first.getWidth() / 2f, at[1] + first.getHeight() / 2f, 0));
        }
        ShadowLooper.idleMainLooper();
        // Ticking an address book contact must not bring up the not-in-your-contacts notice.
        assertNull(shown(home.getWindow().getDecorView(), home.getString(R.string.this_number_is_not_in_your_contacts)));
        ChatTestHelper.screenshot(home.getWindow().getDecorView(), "new-chat-picker");
        confirm(home);
        ConversationView chat = chatIn(home);
        // Confirming opens a chat whose jid is the peer's username.
        assertEquals(peer.username, chat.getConversation().getConversationJid());
        sendFromChat(chat, "hello from a new chat");
        // After a text has been sent, the chat shows the contact's address book name.
        assertEquals("Olga Peer", shown(chat.getView(), "Olga Peer"));
        assertNull(shown(chat.getView(), home.getString(R.string.this_number_is_not_in_your_contacts)));

        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Back closes the chat, and the confirm item goes with it.
        assertNull(toolbarItem(home, R.id.confirm_button));
        // "android:switcher:" plus the pager id plus ":0" is the tag FragmentPagerAdapter gives
        // its first page. Its view is the chats list, whose first row must carry the contact's
        // name.
        ListView list = (ListView) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        assertEquals("Olga Peer", ((Conversation) list.getItemAtPosition(0)).getName());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aChatWithAnAddressBookContactOpenedFromTheChatsTabShowsTheirNameAndOffersNoAdding() throws Exception {
        peer = app.peer();
        HomeActivity home = homeWith("Ute Sommer", peer.username);
        String msgId = "u" + System.nanoTime();
        ChatTestHelper.peerSends(peer, msgId, "lunch?");
        ChatTestHelper.tapChat(home, peer.username);
        ConversationView chat = chatIn(home);
        pick(msgId, REPLY);
        // The reply bar quotes the sender by address book name and then the message text.
        assertEquals("Ute Sommer|lunch?|", texts(ChatTestHelper.find(chat.getView(), ReplyView.class)));
        assertNull(shown(chat.getView(), home.getString(R.string.this_number_is_not_in_your_contacts)));
        // A contact already in the address book gets no add-contact item in the toolbar.
        assertNull(toolbarItem(home, ConversationView.MenuIds.ADD_CONTACT_MENU_ID.ordinal()));
        ChatTestHelper.screenshot(home.getWindow().getDecorView(), "contact-chat-reply");
    }

    @Test
    public void searchAndTheDateJumpWorkInAChatReopenedFromTheListAfterAForward() throws Exception {
        app.peer();
        SignInResponse third = ContactServiceTest.signUp("1594" + System.nanoTime() % 1000000);
        try (CallsTest.Peer other = new CallsTest.Peer(third)) {
            Engine.getInstance().getMessagingService().sendTextMessage(third.getUsername(), "hello", null, false, null, null, false);
            other.next("message");
            ConversationView chat = openChat();
            // The sent text's row is picked for Forward right away, since sendFromChat returns its
            // id.
            pick(sendFromChat(chat, "apples and pears"), FORWARD);
            FragmentActivity forward = app.start(app.nextStarted());
            RecyclerView targets = forward.findViewById(R.id.forward_list);
            ChatTestHelper.layOut(targets);
            for (TextView t : ChatTestHelper.all(targets, TextView.class)) {
                // Each text view mentioning the third user's username is tapped, ticking that chat
                // as the target.
                if (t.getText().toString().contains(third.getUsername())) {
                    t.performClick();
                }
            }
            forward.findViewById(R.id.sand_button).performClick();
            assertEquals("apples and pears", other.next("message").getAsJsonObject("message").get("msg").getAsString());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // If a chat is still shown after the forward, Back returns Home to the chats list, so
            // the list is reachable below.
            if (host.getSupportFragmentManager().findFragmentById(R.id.drawer_layout) instanceof ConversationView) {
                host.onBackPressed();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }

            ListView chats = (ListView) host.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
            for (int i = 0; i < chats.getCount(); i++) {
                // The list row whose conversation jid is the third user's is clicked to reopen
                // that chat.
                if (third.getUsername().equals(((Conversation) chats.getItemAtPosition(i)).getConversationJid())) {
                    chats.performItemClick(null, i, i);
                }
            }
            ShadowLooper.idleMainLooper();
            ConversationView again = chatIn((HomeActivity) host);
            ((MenuItemImpl) toolbarItem(host, ConversationView.MenuIds.SEARCH_MENU_ID.ordinal())).invoke();
            again.onQueryTextChanged("apples", 0);
            ShadowLooper.idleMainLooper();
            // Only the forwarded text contains "apples" in this chat.
            assertTrue(texts(again.getView()), texts(again.getView()).contains("1 of 1"));
            again.searchByDateClick();
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Two hits, the hello sent at the start and the forwarded text, show that the date
            // search works in the reopened chat.
            assertTrue(texts(again.getView()), texts(again.getView()).contains("2 of 2"));
        }
    }
}
