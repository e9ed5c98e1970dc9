/*
 * Checks that ChatDataManager.INSTANCE keeps conversations, messages, unread counts and deletions
 * in its database and not only in memory. Each test saves incoming messages through save, then
 * calls restart, so every read after it has to come back from storage. restart stops the manager,
 * drops each cached DAO field and clears ConversationCache. startFresh runs restart before every
 * test because all tests share the one singleton. ANNA and BORIS serve only as conversation keys.
 */
package com.zalrebex.zangi.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatDataManagerTest {

    private static final String ANNA = "37411111111";
    private static final String BORIS = "37422222222";

    private final ChatDataManager storage = ChatDataManager.INSTANCE;

    @Before
    public void startFresh() throws Exception {
        restart();
    }

    /** What a new process sees: the database closed and reopened, no cached DAOs or conversations. */
    private void restart() throws Exception {
        storage.stop();
        // Every declared field whose name ends in "Dao" is set to null through reflection,
        // whatever its type, so the next call has to build it again. stop runs first, so storage
        // is closed before these fields are dropped.
        for (Field field : ChatDataManager.class.getDeclaredFields()) {
            if (field.getName().endsWith("Dao")) {
                field.setAccessible(true);
                field.set(storage, null);
            }
        }
        ConversationCache.INSTANCE.clearAll();
    }

    /**
     * The message is incoming, and its chat and sender are both the given number. time places it
     * within its conversation and among conversations. The object returned is the one saveMessage
     * was given, so a test can read its id afterwards.
     */
    private ZangiMessage save(String msgId, String chat, String text, long time) {
        ZangiMessage message = new ZangiMessage();
        message.setMsgId(msgId);
        message.setChat(chat);
        message.setFrom(chat);
        message.setMsg(text);
        message.setTime(time);
        message.setIncoming(true);
        storage.saveMessage(message);
        return message;
    }

    @Test
    public void conversationAndMessagesAreReadBackAfterRestart() throws Exception {
        save("m1", ANNA, "hello", 1000);
        save("m2", ANNA, "how are you", 2000);

        restart();

        Conversation conversation = storage.getConversation(ANNA);
        assertNotNull(conversation);
        // The conversation's message is m2, the one saved with the later time (2000 against 1000).
        assertEquals("m2", conversation.getZangiMessages().getMsgId());
        List<ZangiMessage> messages = storage.getMessages(ANNA, 10, 0);
        // Both messages come back oldest first: hello at 1000, then how are you at 2000.
        assertEquals(2, messages.size());
        assertEquals("hello", messages.get(0).getMsg());
        assertEquals("how are you", messages.get(1).getMsg());
    }

    @Test
    public void conversationsAreOrderedNewestUpdateFirst() throws Exception {
        save("m1", ANNA, "first", 1000);
        save("m2", BORIS, "second", 2000);
        // BORIS's message at 2000 is newer than ANNA's at 1000, so BORIS heads the list. m3 at
        // 3000 then moves ANNA back to the top.
        assertEquals(BORIS, storage.getAllConversations().get(0).getConversationJid());

        save("m3", ANNA, "third", 3000);
        assertEquals(ANNA, storage.getAllConversations().get(0).getConversationJid());

        // The same order after restart shows that it is kept in the database, not only in the
        // cache.
        restart();
        List<Conversation> conversations = storage.getAllConversations();
        assertEquals(ANNA, conversations.get(0).getConversationJid());
        assertEquals(BORIS, conversations.get(1).getConversationJid());
    }

    @Test
    public void unreadCountIsKeptAndClearedWhenTheConversationIsRead() throws Exception {
        save("m1", ANNA, "one", 1000);
        save("m2", ANNA, "two", 2000);
        // The count is set on the conversation as read back, and getGroupMessages then returns
        // both saved messages.
        storage.setUnreadMessageCount(2, storage.getConversation(ANNA));
        assertEquals(2, storage.getGroupMessages(ANNA).size());

        restart();
        assertEquals(2, storage.getUnreadCount(ANNA));

        // purgeJid clears the stored count and empties what getGroupMessages returns for the
        // number.
        storage.purgeJid(ANNA);
        assertEquals(0, storage.getUnreadCount(ANNA));
        assertTrue(storage.getGroupMessages(ANNA).isEmpty());
    }

    @Test
    public void deletingTheLastMessageMakesThePreviousOneLast() throws Exception {
        ZangiMessage first = save("m1", ANNA, "one", 1000);
        save("m2", ANNA, "two", 2000);

        // The newest message, m2 at 2000, is deleted by its msgId. The conversation then points
        // back at m1, whose id is read from the object saveMessage stored.
        storage.deleteMessages("m2");

        assertNull(storage.getLatestMessage("m2"));
        assertEquals(first.getId(), storage.getConversation(ANNA).getLastMessageId());
        restart();
        assertEquals("m1", storage.getConversation(ANNA).getZangiMessages().getMsgId());
        assertEquals(1, storage.getMessages(ANNA, 10, 0).size());
    }

    @Test
    public void deletingAConversationRemovesItAndItsMessages() throws Exception {
        save("m1", ANNA, "one", 1000);
        save("m2", BORIS, "two", 2000);
        Conversation anna = storage.getConversation(ANNA);

        // Removal is checked by number and by the conversation's own id, then again after restart,
        // when only BORIS's conversation is left.
        storage.deleteConversation(anna);

        assertNull(storage.getConversation(ANNA));
        assertNull(storage.getConversationById(anna.getConversationFildId()));
        assertTrue(storage.getMessages(ANNA, 10, 0).isEmpty());
        restart();
        assertNull(storage.getConversation(ANNA));
        assertEquals(1, storage.getAllConversations().size());
    }
}
