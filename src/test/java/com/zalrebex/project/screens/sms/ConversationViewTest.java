package com.zalrebex.project.screens.sms;

import static com.zalrebex.project.screens.sms.ChatTestHelper.await;
import static com.zalrebex.project.screens.sms.ChatTestHelper.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.upcosystems.upco.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.CallsTest;
import com.zalrebex.zangi.core.services.impl.ContactServiceTest;
import com.zalrebex.zangi.core.services.impl.MessageStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

/**
 * The chat screen, opened from Home's chats tab: a text typed in it goes to a second user
 * connected to the server replacement (played by a plain signalling connection), and what that
 * user sends shows in it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationViewTest {

    private final ChatTestHelper app = new ChatTestHelper();
    private final MessageStorage storage = ZangiEngine.getInstance().getMessageStorage();
    private CallsTest.Peer peer;
    private FragmentActivity host;

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** Opens the chat with a peer of this case's own from Home's chats tab. */
    private ConversationView openChat() throws Exception {
        peer = app.peer();
        ConversationView chat = app.openChat();
        host = app.host;
        return chat;
    }

    /** Types and sends a text in the chat and returns its id as the peer receives it. */
    private String sendFromChat(ConversationView chat, String text) throws Exception {
        app.type(text);
        JsonObject line = peer.next("message");
        assertEquals(text, line.getAsJsonObject("message").get("msg").getAsString());
        String id = line.getAsJsonObject("message").get("msgId").getAsString();
        assertNotNull(await(() -> chat.getConversationAdapter().getPositionByMsgId(id)));
        return id;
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
    private void pick(String msgId, int action) throws Exception {
        app.row(msgId).performClick();
        ShadowLooper.idleMainLooper();
        app.pickMenuRow(action);
    }

    private static ZangiMessage lastShown(ConversationView chat) {
        List<ZangiMessage> items = shown(chat);
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    @Test
    public void aTextTypedInTheChatReachesTheOtherUserAndShowsSentThenDelivered() throws Exception {
        ConversationView chat = openChat();
        app.type("hello there");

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
        ConversationView chat = openChat();
        app.type("  \n ");
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue("only the greeting is in the chat", storage.getLastMessage(peer.username).isIncoming());
        assertEquals(1, shown(chat).size());
    }

    @Test
    public void aMessageTheOtherUserSendsCountsAsUnreadAndShowsInTheOpenChat() throws Exception {
        peer = app.peer();
        ChatTestHelper.peerSends(peer, "u" + System.nanoTime(), "are you in?");
        assertNotNull(await(() -> {
            Conversation c = storage.getConversation(peer.username);
            return c != null && c.getUnreadMsgCount() == 1;
        }));
        ConversationView chat = openChat();
        String id = "in" + System.nanoTime();
        ChatTestHelper.peerSends(peer, id, "hi from peer");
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
        ConversationView chat = openChat();
        String first = sendFromChat(chat, "first");

        pick(first, REPLY);
        app.type("an answer");
        JsonObject line = peer.next("message").getAsJsonObject("message");
        assertEquals("an answer", line.get("msg").getAsString());
        String repId = line.get("repId").getAsString();
        assertEquals("first", storage.getMessageByMsgId(repId, true).getMsg());
    }

    @Test
    public void anEditChangesTheTextHereAndAtTheOtherUser() throws Exception {
        ConversationView chat = openChat();
        String first = sendFromChat(chat, "first");

        pick(first, EDIT);
        app.type("first, edited");
        JsonObject edit = peer.next("message").getAsJsonObject("message");
        assertEquals("edit", edit.get("msgType").getAsString());
        assertEquals(first, edit.get("rel").getAsString());
        assertEquals("first, edited", edit.get("msg").getAsString());
        assertEquals("first, edited", storage.getMessageByMsgId(first, true).getMsg());
        assertEquals("first, edited", shown(chat).get(chat.getConversationAdapter().getPositionByMsgId(first)).getMsg());
    }

    @Test
    public void deleteTakesTheMessageOffAndTellsTheOtherUserAndCopyPutsTheTextOnTheClipboard() throws Exception {
        ConversationView chat = openChat();
        String first = sendFromChat(chat, "to copy");
        String second = sendFromChat(chat, "to delete");

        pick(first, COPY);
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("to copy", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pick(second, DELETE);
        JsonObject delete = peer.next("message").getAsJsonObject("message");
        assertEquals("delete", delete.get("msgType").getAsString());
        assertEquals(second, delete.get("rel").getAsString());
        assertNull(chat.getConversationAdapter().getPositionByMsgId(second));
        assertNotNull(chat.getConversationAdapter().getPositionByMsgId(first));
    }

    @Test
    public void aMessageForwardedToAnotherChatReachesThatUser() throws Exception {
        app.peer();
        SignInResponse third = ContactServiceTest.signUp("1593" + System.nanoTime() % 1000000);
        try (CallsTest.Peer other = new CallsTest.Peer(third)) {
            Engine.getInstance().getMessagingService().sendTextMessage(third.getUsername(), "hello", null, false, null, null, false);
            other.next("message");
            ConversationView chat = openChat();
            String first = sendFromChat(chat, "worth passing on");

            pick(first, FORWARD);
            FragmentActivity forward = app.start(app.nextStarted());
            RecyclerView targets = forward.findViewById(R.id.forward_list);
            ChatTestHelper.layOut(targets);
            View row = null;
            for (TextView t : ChatTestHelper.all(targets, TextView.class)) {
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

    @Test
    public void searchFindsTheMessagesWithTheTextAndADateJumpsToThatDay() throws Exception {
        ConversationView chat = openChat();
        sendFromChat(chat, "apples and pears");
        sendFromChat(chat, "plums");
        sendFromChat(chat, "more apples");

        chat.onOptionsItemSelected(new RoboMenuItem(ConversationView.MenuIds.SEARCH_MENU_ID.ordinal()));
        chat.onQueryTextChanged("apples", 0);
        ShadowLooper.idleMainLooper();
        assertTrue(texts(chat.getView()), texts(chat.getView()).contains("2 of 2"));

        chat.searchByDateClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(texts(chat.getView()), texts(chat.getView()).contains(host.getString(R.string.no_results)));

        chat.searchByDateClick();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The peer's greeting and the three texts are of today.
        assertTrue(texts(chat.getView()), texts(chat.getView()).contains("4 of 4"));
    }
}
