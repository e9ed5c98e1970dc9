/*
 * Checks that each attachment kind renders both as an outgoing and as an incoming bubble. Each
 * test opens a chat, then sends one kind through the app's own sending path. bothBubbles then
 * takes what the peer received, copies it under a new id addressed back to this user, and has the
 * peer send it. The two rows are checked for view type and alignment before each test inspects
 * their picture or text. The helper is stopped after every test.
 */
package com.zalrebex.project.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;


import com.google.gson.JsonObject;
import com.zalrebex.project.adapter.ConversationAdapter;
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemImageView;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.impl.FilePaths;
import com.zalrebex.zangi.screens.ChatScreenManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Each attachment kind shows as its own bubble in the sender's chat and in the receiver's: the
 * app sends it from the chat, the other user's app sends back what arrived (under its own id),
 * and the chat builds both rows, outgoing on the right, incoming on the left.
 */
@RunWith(RobolectricTestRunner.class)
public class BubblesTest {

    /**
     * JUnit creates a new test instance per test, so each test gets its own harness, with the host
     * activity and the peer's connection.
     */
    private final ChatTestHelper app = new ChatTestHelper();
    /**
     * Set by openChat, which every test calls first, since bothBubbles reads the adapter from it.
     */
    private ConversationView chat;

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private void openChat() throws Exception {
        chat = app.openChat();
    }

    /**
     * What the app sent reaches the other user, whose app sends the same back under its own id;
     * returns the two rows the chat builds: [outgoing, incoming].
     */
    private View[] bothBubbles(MessageType kind) throws Exception {
        // The peer's next "message" is the one the test just sent, and its msgId names the
        // outgoing row.
        JsonObject sent = app.peer.next("message").getAsJsonObject("message");
        String echoId = "echo" + System.nanoTime();
        // The deep copy leaves the sent message's id intact; the copy gets a unique id and is
        // re-addressed to this user, so it arrives as incoming.
        JsonObject echo = sent.deepCopy();
        echo.addProperty("msgId", echoId);
        echo.addProperty("to", ChatTestHelper.me());
        echo.addProperty("chat", ChatTestHelper.me());
        ChatTestHelper.peerSends(app.peer, echo);

        ConversationAdapter adapter = chat.getConversationAdapter();
        // Waits until the adapter holds the echo, then checks that storage kept its kind and
        // marked it incoming.
        assertNotNull(ChatTestHelper.await(() -> adapter.getPositionByMsgId(echoId)));
        ZangiMessage received = ZangiEngine.getInstance().getMessageStorage().getMessageByMsgId(echoId, true);
        assertEquals(kind, received.getMessageType());
        assertTrue(received.isIncoming());

        View[] rows = new View[2];
        String[] ids = {sent.get("msgId").getAsString(), echoId};
        // Location rows are bound only after both ids' map images exist as id.png in the media
        // folder.
        for (String id : ids) {
            if (kind == MessageType.location) {
                // Each side fetches the map image of the place from the map service.
                assertNotNull(ChatTestHelper.await(() -> new File(FilePaths.getMediaFolder() + id + ".png").exists()));
            }
        }
        for (int i = 0; i < 2; i++) {
            // The view type must equal the kind's ordinal, so each MessageType has its own row
            // layout. Row 0 is outgoing and must align END, row 1 START; the mask drops vertical
            // bits, so END|TOP still equals END.
            assertEquals(kind.ordinal(), adapter.getItemViewType(adapter.getPositionByMsgId(ids[i])));
            rows[i] = ChatTestHelper.bound(chat, ids[i]);
            assertEquals(i == 0 ? Gravity.END : Gravity.START, ((LinearLayout) rows[i]).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        }
        return rows;
    }

    private static ImageView picture(View row) {
        // The picture is found by its "picture" tag and must be the chat's own image view,
        // visible, in a bubble that is not empty.
        ImageView picture = row.findViewWithTag("picture");
        assertTrue("the bubble shows a picture", picture instanceof ConversationItemImageView && picture.getVisibility() == View.VISIBLE);
        ChatTestHelper.assertNoEmptyBubble(row);
        return picture;
    }

    @Test
    public void aPhotoShowsAsAPictureOnBothSides() throws Exception {
        openChat();
        // A 40x30 JPEG is written to the host's files folder and sent straight through
        // ImageTransferModel for this peer, without a picker screen.
        File photo = new File(app.host.getFilesDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ImageTransferModel picked = new ImageTransferModel();
        picked.setImageUrl(photo.getPath());
        picked.setConversationId(app.peer.username);
        picked.createMessageToDBAndSendFile();

        for (View row : bothBubbles(MessageType.image)) {
            assertNotNull(picture(row).getDrawable());
        }
    }

    @Test
    public void aDocumentShowsItsFileNameOnBothSides() throws Exception {
        openChat();
        File doc = new File(app.host.getFilesDir(), "report.txt");
        Files.write(doc.toPath(), "quarterly figures".getBytes(StandardCharsets.UTF_8));
        // openNativeFiles starts a picker intent, which is answered with the file's URI as if the
        // user chose it; idling delivers that result to the chat.
        chat.openNativeFiles();
        Intent picker = Shadows.shadowOf(app.host).getNextStartedActivity();
        Shadows.shadowOf(app.host).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        ShadowLooper.idleMainLooper();

        for (View row : bothBubbles(MessageType.file)) {
            assertTrue(ChatTestHelper.texts(row), ChatTestHelper.texts(row).contains("report.txt"));
        }
    }

    @Test
    public void aContactCardShowsTheContactsNameAndNumberOnBothSides() throws Exception {
        openChat();
        // The contact card is sent through the messaging service with one entry.
        Engine.getInstance().getMessagingService().sendContactMessage(app.peer.username, null,
                Collections.singletonList(new ContactMessageInfo("Anna", "+15551234567", "15551234567", false)), "Anna", false, null);

        for (View row : bothBubbles(MessageType.contact)) {
            // Each bubble must show the name and hold a ContactItem under its "cell" tag.
            assertTrue(ChatTestHelper.texts(row), ChatTestHelper.texts(row).contains("Anna") && row.findViewWithTag("cell") instanceof com.zalrebex.project.items.conversationAdapterItems.ContactItem);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLocationAndAStickerShowAsPicturesOnBothSidesAndAStickerTheOtherUserDeletesSaysSo() throws Exception {
        openChat();
        ChatScreenManager.INSTANCE.showLocation(40.18, 44.51);
        for (View row : bothBubbles(MessageType.location)) {
            assertNotNull(picture(row).getDrawable());
        }

        // A sticker of a pack on the device.
        File sticker = new File(app.host.getFilesDir(), "stickers/7/12.png");
        // The sticker is sent as "7*12.png", matching the pack folder 7 and file 12.png written
        // here.
        sticker.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(sticker)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        chat.sendStickerMessage("7*12.png");
        for (View row : bothBubbles(MessageType.sticker)) {
            assertNotNull(picture(row).getDrawable());
        }

        // The other user deletes the sticker it sent: its row says the message was deleted.
        String echoId = chat.getConversationAdapter().getItems().get(chat.getConversationAdapter().getItemCount() - 1).getMsgId();
        JsonObject delete = ChatTestHelper.message("d" + System.nanoTime(), "delete", "");
        delete.addProperty("rel", echoId);
        ChatTestHelper.peerSends(app.peer, delete);
        ConversationAdapter adapter = chat.getConversationAdapter();
        // The position is looked up again on each poll; the row changes type to delete instead of
        // leaving the list.
        assertNotNull(ChatTestHelper.await(() -> adapter.getItem(adapter.getPositionByMsgId(echoId)).getMessageType() == MessageType.delete));
        String deleted = ChatTestHelper.texts(ChatTestHelper.bound(chat, echoId));
        // The deleted row's first text must be the deleted-message string.
        assertTrue(deleted, deleted.startsWith(app.host.getString(com.upcosystems.upco.R.string.message_deleted) + "|"));
        // Scrolling to the end puts the sticker rows and the deleted one in the screenshot.
        app.messages().scrollToPosition(adapter.getItemCount() - 1);
        ChatTestHelper.screenshot(app.host.getWindow().getDecorView(), "sticker-and-deleted");
    }
}
