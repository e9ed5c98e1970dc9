package com.zalrebex.project.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.upcosystems.upco.R;
import com.zalrebex.project.bottomPanel.BottomBar;
import com.zalrebex.project.bottomPanel.BottomSheet;
import com.zalrebex.project.bottomPanel.ChatSmilesView;
import com.zalrebex.project.bottomPanel.SmileTag;
import com.zalrebex.project.core.model.sticker.Bucket;
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.services.impl.GroupChatTest;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore;
import com.zalrebex.zangi.screens.settings.more.settings.SettingsJobsTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The sticker market (Settings, then the sticker store: a free pack the server's store holds is
 * added and its sticker is sent from the chat's sticker tab) and link previews (a page the server
 * replacement serves, previewed while typing its link and under a received message).
 */
@RunWith(RobolectricTestRunner.class)
public class StickerMarketAndLinkPreviewTest {

    private final ChatTestHelper app = new ChatTestHelper();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Lays the view out on a phone's area; answers the shown view with this text or description. */
    private static View shown(View root, String text) {
        ChatTestHelper.layOut(root);
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : found) {
            if (v.isShown()) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void aFreePackAddedInTheStoreShowsInTheChatsStickerTabAndItsStickerIsSent() throws Exception {
        TestServer.start();
        GroupChatTest.put("stickers/market.json", ("[{\"bucketId\":41,\"key\":\"cats\",\"name\":\"Cats\",\"free\":true},"
                + "{\"bucketId\":42,\"key\":\"dogs\",\"name\":\"Dogs\",\"free\":false}]").getBytes(StandardCharsets.UTF_8));
        GroupChatTest.put("stickers/41/list.json", "[{\"id\":4101,\"name\":\"purr.png\"}]".getBytes(StandardCharsets.UTF_8));
        GroupChatTest.put("stickers/41/purr.png", png());
        app.peer();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ScreenTabMore settings = SettingsJobsTest.settingsTab();
        settings.onMenuItemClick(settings.getString(R.string.stickers_store_text), null);
        Activity store = app.start(app.nextStarted());
        ListView packs = ChatTestHelper.find(store.getWindow().getDecorView(), ListView.class);
        assertNotNull("the market lists the store's packs", ChatTestHelper.await(() -> packs.getCount() == 2));
        assertEquals("Cats", packs.getItemAtPosition(0));
        assertEquals("Dogs", packs.getItemAtPosition(1));
        packs.performItemClick(packs.getAdapter().getView(1, null, packs), 1, 1);
        packs.performItemClick(packs.getAdapter().getView(0, null, packs), 0, 0);
        ZangiStickerServiceImpl service = ZangiStickerServiceImpl.getInstance();
        assertNotNull("the free pack is added", ChatTestHelper.await(() -> {
            Bucket pack = service.getBucketByKey(41);
            return pack != null && pack.isDownloaded;
        }));
        assertEquals("a paid pack is not added", null, service.getBucketByKey(42));

        app.openChat();
        BottomSheet sheet = app.sheet();
        sheet.onSmileButtonClick(SmileTag.SMILE);
        ChatSmilesView smiles = sheet.getChatSmilesView();
        smiles.getBottomBar().setBottomBarState(BottomBar.BottomBarState.STICKER);
        smiles.onStateChanged(BottomBar.BottomBarState.STICKER);
        View sticker = shown(smiles, "41*purr.png");
        assertNotNull("the pack's sticker is in the sticker tab", sticker);
        sticker.performClick();

        JsonObject message = app.peer.next("message").getAsJsonObject("message");
        assertEquals(message.toString(), "41*purr.png", message.get("msgInfo").getAsString());
    }

    /** A page of the server replacement with a title, a description and an image; answers its address. */
    private static String page(String name, String title) throws Exception {
        String base = "http://127.0.0.1:" + TestServer.start() + "/files/pages/" + name;
        GroupChatTest.put("pages/" + name + ".png", png());
        GroupChatTest.put("pages/" + name + ".html", ("<html><head><title>Plain</title><meta property=\"og:title\" content=\"" + title + "\">"
                + "<meta name=\"description\" content=\"Ships and tides\"><meta property=\"og:image\" content=\"" + base + ".png\">"
                + "</head><body>x</body></html>").getBytes(StandardCharsets.UTF_8));
        return base + ".html";
    }

    @Test
    public void aLinkTypedInTheChatShowsThePreviewOfItsPage() throws Exception {
        String url = page("harbour", "Harbour news");
        ConversationView chat = app.openChat();
        BottomSheet sheet = app.sheet();

        EditText input = chat.getView().findViewById(R.id.message_input);
        TextView preview = null;
        for (int i = 0; i < 3 && preview == null; i++) { // text typed while the chat still opens is cleared by it
            input.setText("look " + url);
            input.setSelection(input.length());
            preview = ChatTestHelper.await(() -> {
                TextView v = sheet.getLinkPreviewView();
                return v != null && v.getVisibility() == View.VISIBLE ? v : null;
            });
        }
        assertNotNull("no preview shown", preview);
        assertEquals("Harbour news\nShips and tides", preview.getText().toString());

        input.setText("");
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    public void aReceivedLinkShowsThePreviewOfItsPageInItsRow() throws Exception {
        String url = page("market", "Market days");
        ConversationView chat = app.openChat();

        ChatTestHelper.peerSends(app.peer, "link" + System.nanoTime(), "read " + url);

        assertNotNull("the row shows no preview", ChatTestHelper.await(() -> shown(chat.getView(), "Market days")));
    }
}
