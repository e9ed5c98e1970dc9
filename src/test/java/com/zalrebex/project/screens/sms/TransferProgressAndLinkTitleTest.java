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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalrebex.project.core.FileWorker.FileTransferProgress;
import com.zalrebex.project.utils.SimpleTextView;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.impl.CallsTest;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.GroupChatTest;
import com.zalrebex.zangi.screens.ChatScreenManager;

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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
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

    private CallsTest.Peer peer;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Before
    public void storage() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() throws Exception {
        for (ActivityController<? extends Activity> c : started) {
            c.pause().stop().destroy();
        }
        if (peer != null) {
            peer.close();
        }
    }

    private Activity startNext() throws Exception {
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        started.add(c);
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    private ConversationView openChat() throws Exception {
        ChatScreenManager.INSTANCE.openConversationByJid(peer.username, null, null, false, null, null, null, false);
        for (Fragment f : ((FragmentActivity) startNext()).getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationView) {
                return (ConversationView) f;
            }
        }
        throw new AssertionError("no chat screen");
    }

    /** The peer sends a message of that type with these fields. */
    private void peerSends(String msgId, String type, String fields) throws Exception {
        JsonObject message = new Gson().fromJson("{" + fields + "}", JsonObject.class);
        message.addProperty("msgId", msgId);
        message.addProperty("msgType", type);
        message.addProperty("time", System.currentTimeMillis());
        JsonObject line = new JsonObject();
        line.addProperty("cmd", "message");
        line.addProperty("to", ConfigurationService.getInstance().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
        line.add("message", message);
        peer.send(line);
    }

    @Test
    public void aDocumentSentAndOneReceivedReportTheirProgressFromZeroToDone() throws Exception {
        peer = ConversationViewTest.appAndPeer();
        ConversationView chat = openChat();
        File doc = new File(RuntimeEnvironment.getApplication().getFilesDir(), "atlas.pdf");
        Files.write(doc.toPath(), new byte[300 * 1024]);
        chat.openNativeFiles();
        Intent picker = Shadows.shadowOf(chat.getActivity()).getNextStartedActivity();
        Shadows.shadowOf(chat.getActivity()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        String sent = peer.next("message").getAsJsonObject("message").get("msgId").getAsString();
        assertEquals(1.0, FileTransferProgress.INSTANCE.getProgress(sent), 0);

        // The test follows the received one as a cell registered for its message does.
        String received = "doc" + System.nanoTime();
        List<Double> progress = Collections.synchronizedList(new ArrayList<>());
        FileTransferProgress.INSTANCE.addProgressModel(received, progress::add);
        GroupChatTest.put("messages/" + peer.username + "/" + received, new byte[300 * 1024]);
        peerSends(received, "file", "\"ext\":\"pdf\",\"msg\":\"map.pdf\",\"fileRemotePath\":\"" + peer.username + "/" + received + "\",\"fileSize\":307200");
        assertNotNull("the document is downloaded", ConversationViewTest.await(() -> progress.contains(1.0)));
        assertTrue(progress.toString(), progress.size() > 2 && progress.get(0) < 0.5);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        }
    }

    @Test
    public void theLinksTabShowsThePageTitleOfASentAndOfAReceivedLink() throws Exception {
        String sentUrl = StickerMarketAndLinkPreviewTest.page("harbour", "Harbour news");
        String receivedUrl = StickerMarketAndLinkPreviewTest.page("market", "Market days");
        peer = ConversationViewTest.appAndPeer();
        ConversationView chat = openChat();
        ConversationViewTest.type(chat, "look " + sentUrl);
        peer.next("message");
        ConversationViewTest.peerSends(peer, "link" + System.nanoTime(), "read " + receivedUrl);
        assertNotNull("the chat previews both pages", ConversationViewTest.await(() ->
                StickerMarketAndLinkPreviewTest.shown(chat.getView(), "Harbour news") != null
                        && StickerMarketAndLinkPreviewTest.shown(chat.getView(), "Market days") != null));

        chat.onOptionsItemSelected(new RoboMenuItem(ConversationView.MenuIds.SHARED_MEDIA_MENU_ID.ordinal()));
        View shared = startNext().getWindow().getDecorView();
        ChatAttachmentsTest.find(shared, TabLayout.class).getTabAt(1).select();
        assertNotNull("the Links tab names both pages", ConversationViewTest.await(() ->
                StickerMarketAndLinkPreviewTest.shown(shared, "Harbour news") != null
                        && StickerMarketAndLinkPreviewTest.shown(shared, "Market days") != null));
    }

    @Test
    public void aVoiceRowAndAContactRowShowTheirTimeOnce() throws Exception {
        peer = ConversationViewTest.appAndPeer();
        String voice = "voice" + System.nanoTime();
        String card = "card" + System.nanoTime();
        VoiceMessageTest.peerSendsVoice(peer, voice, "AAC frames".getBytes());
        peerSends(card, "contact", "\"msg\":\"Anna\",\"msgInfo\":" + new Gson().toJson(new Gson().toJson(
                Collections.singletonList(new ContactMessageInfo("Anna", "+15551234567", "15551234567", true)))));
        assertNotNull(ConversationViewTest.await(() -> ZangiEngine.getInstance().getMessageStorage().getMessageByMsgId(card, true)));
        ConversationView chat = openChat();

        for (String msgId : new String[] {voice, card}) {
            View row = ConversationViewTest.await(() -> {
                Integer position = chat.getConversationAdapter().getPositionByMsgId(msgId);
                RecyclerView list = ChatAttachmentsTest.find(chat.getView(), RecyclerView.class);
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                RecyclerView.ViewHolder holder = position == null ? null : list.findViewHolderForAdapterPosition(position);
                return holder == null ? null : holder.itemView;
            });
            ZangiMessage message = ZangiEngine.getInstance().getMessageStorage().getMessageByMsgId(msgId, true);
            String time = DateFormat.getTimeFormat(chat.getContext()).format(new Date(message.getTime()));
            List<String> times = new ArrayList<>();
            for (View v : ChatAttachmentsTest.all(row, View.class)) {
                CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v instanceof SimpleTextView ? ((SimpleTextView) v).getText() : "";
                if (v.isShown() && text.toString().contains(time)) {
                    times.add(text.toString());
                }
            }
            assertEquals(msgId + " " + times, 1, times.size());
        }
    }
}
