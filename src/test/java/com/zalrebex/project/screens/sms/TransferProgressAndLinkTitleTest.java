/*
 * Three Robolectric scenarios in a one-to-one chat opened by ChatTestHelper; storage permissions
 * are granted before each test and the helper is stopped after. The first sends a 300 KiB document
 * through a file picker result. It also follows a received document through a listener registered
 * with FileTransferProgress, checking that progress climbs strictly to 1.0. The second previews
 * two pages built by StickerMarketAndLinkPreviewTest.page, opens shared media from the chat menu
 * and checks that the Links tab names both, also after the activity is recreated. The third checks
 * that a received voice row and a received contact row each show the formatted time in exactly one
 * shown view.
 */
package com.zalrebex.project.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalrebex.project.core.FileWorker.FileTransferManagerProgressModel;
import com.zalrebex.project.core.FileWorker.FileTransferProgress;
import com.zalrebex.project.screens.shared.media.SharedMediaActivity;
import com.zalrebex.project.utils.SimpleTextView;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.impl.GroupChatTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.ref.Reference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * In a one-to-one chat: a document's transfer reports its progress to what the chat's cells follow,
 * the shared links list names each link's page, and a voice or contact row shows its time once.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferProgressAndLinkTitleTest {

    private final ChatTestHelper h = new ChatTestHelper();

    @Before
    public void storage() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() throws Exception {
        h.stop();
    }

    @Test
    public void aDocumentSentAndOneReceivedReportTheirProgressFromZeroToDone() throws Exception {
        ConversationView chat = h.openChat();
        File doc = new File(RuntimeEnvironment.getApplication().getFilesDir(), "atlas.pdf");
        // 300 * 1024 = 307200 bytes of zeros; only the size matters for the transfer.
        Files.write(doc.toPath(), new byte[300 * 1024]);
        chat.openNativeFiles();
        // The chat starts a picker; the shadow hands back a result as if the user chose doc, which
        // starts the upload.
        Intent picker = Shadows.shadowOf(h.host).getNextStartedActivity();
        Shadows.shadowOf(h.host).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        String sent = h.peer.next("message").getAsJsonObject("message").get("msgId").getAsString();
        // By the time the peer has the message, the sent file's progress must read exactly 1.0,
        // with zero tolerance.
        assertEquals(1.0, FileTransferProgress.INSTANCE.getProgress(sent), 0);

        // The test follows the received one as a cell registered for its message does, and holds
        // it as the chat holds its cell.
        String received = "doc" + System.nanoTime();
        // Synchronized because progress callbacks may arrive on another thread while the test
        // reads the list.
        List<Double> progress = Collections.synchronizedList(new ArrayList<>());
        FileTransferManagerProgressModel cell = progress::add;
        FileTransferProgress.INSTANCE.addProgressModel(received, cell);
        String remotePath = h.peer.username + "/" + received;
        // The bytes are stored under the same path the message gives as fileRemotePath: the peer's
        // name, a slash, then the message id.
        GroupChatTest.put("messages/" + remotePath, new byte[300 * 1024]);
        JsonObject message = ChatTestHelper.message(received, "file", "map.pdf");
        message.addProperty("ext", "pdf");
        message.addProperty("fileRemotePath", remotePath);
        // fileSize matches the stored bytes, 307200.
        message.addProperty("fileSize", 300 * 1024);
        ChatTestHelper.peerSends(h.peer, message);
        assertNotNull("the document is downloaded", ChatTestHelper.await(() -> progress.contains(1.0)));
        // reachabilityFence keeps the listener strongly reachable until after the wait, so it
        // cannot be collected while the download still reports.
        Reference.reachabilityFence(cell);
        // Needs at least three reports, the first below half and each above the one before. For
        // example, 0.2, 0.6, 1.0 passes, while a single jump to 1.0 or a repeated value fails.
        assertTrue(progress.toString(), progress.size() > 2 && progress.get(0) < 0.5);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        }
    }

    @Test
    public void theLinksTabShowsThePageTitleOfASentAndOfAReceivedLink() throws Exception {
        String sentUrl = StickerMarketAndLinkPreviewTest.page("harbour", "Harbour news");
        String receivedUrl = StickerMarketAndLinkPreviewTest.page("market", "Market days");
        ConversationView chat = h.openChat();
        h.type("look " + sentUrl);
        // Takes the peer's copy of the typed link off the queue before the received link is sent.
        h.peer.next("message");
        ChatTestHelper.peerSends(h.peer, "link" + System.nanoTime(), "read " + receivedUrl);
        assertNotNull("the chat previews both pages", ChatTestHelper.await(() ->
                StickerMarketAndLinkPreviewTest.shown(chat.getView(), "Harbour news") != null
                        && StickerMarketAndLinkPreviewTest.shown(chat.getView(), "Market days") != null));

        // The shared media item is chosen by the ordinal of its MenuIds entry. The activity it
        // starts is then built and set up through Robolectric directly.
        chat.onOptionsItemSelected(new RoboMenuItem(ConversationView.MenuIds.SHARED_MEDIA_MENU_ID.ordinal()));
        ActivityController<SharedMediaActivity> media = Robolectric.buildActivity(SharedMediaActivity.class, h.nextStarted()).setup();
        View shared = media.get().getWindow().getDecorView();
        // Tab 1 is the Links tab that the following assertions read.
        ChatTestHelper.find(shared, TabLayout.class).getTabAt(1).select();
        assertNotNull("the Links tab names both pages", ChatTestHelper.await(() ->
                StickerMarketAndLinkPreviewTest.shown(shared, "Harbour news") != null
                        && StickerMarketAndLinkPreviewTest.shown(shared, "Market days") != null));

        // Turned sideways, the screen is made anew and stays on the Links tab.
        media.recreate();
        // The decor view is fetched again because recreate replaces the activity instance.
        View turned = media.get().getWindow().getDecorView();
        assertNotNull("the turned Links tab names both pages", ChatTestHelper.await(() ->
                StickerMarketAndLinkPreviewTest.shown(turned, "Harbour news") != null
                        && StickerMarketAndLinkPreviewTest.shown(turned, "Market days") != null));
        // Built through Robolectric.buildActivity rather than the helper, so the test pauses,
        // stops and destroys it itself.
        media.pause().stop().destroy();
    }

    @Test
    public void aVoiceRowAndAContactRowShowTheirTimeOnce() throws Exception {
        String voice = "voice" + System.nanoTime();
        String card = "card" + System.nanoTime();
        // Both messages are received and stored before the chat opens.
        VoiceMessageTest.peerSendsVoice(h.peer(), voice, "AAC frames".getBytes());
        JsonObject contact = ChatTestHelper.message(card, "contact", "Anna");
        // msgInfo holds a JSON list with one ContactMessageInfo.
        contact.addProperty("msgInfo", new Gson().toJson(Collections.singletonList(
                new ContactMessageInfo("Anna", "+15551234567", "15551234567", true))));
        ChatTestHelper.peerSends(h.peer, contact);
        // Waits for the contact message, the second one sent, to be stored before the chat opens.
        assertNotNull(ChatTestHelper.await(() -> ZangiEngine.getInstance().getMessageStorage().getMessageByMsgId(card, true)));
        h.openChat();

        for (String msgId : new String[] {voice, card}) {
            View row = h.row(msgId);
            ZangiMessage message = ZangiEngine.getInstance().getMessageStorage().getMessageByMsgId(msgId, true);
            // Formats the time with the host's time format, so it matches the 12 or 24 hour form
            // the row uses.
            String time = DateFormat.getTimeFormat(h.host).format(new Date(message.getTime()));
            List<String> times = new ArrayList<>();
            for (View v : ChatTestHelper.all(row, View.class)) {
                // SimpleTextView is read separately because it is not a TextView; any other view
                // gives empty text, which is never counted.
                CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v instanceof SimpleTextView ? ((SimpleTextView) v).getText() : "";
                // Only shown views count. A row that displays the time twice gives a list of size
                // 2 and fails, and one that displays it nowhere gives 0.
                if (v.isShown() && text.toString().contains(time)) {
                    times.add(text.toString());
                }
            }
            assertEquals(msgId + " " + times, 1, times.size());
        }
    }
}
