package com.zalrebex.project.bottomPanel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.upcosystems.upco.R;
import com.zalrebex.project.screens.contacts.BottomSheetMenu;
import com.zalrebex.project.screens.gifs.GifLinearLayout;
import com.zalrebex.project.screens.gifs.GifPreviewFragment;
import com.zalrebex.project.screens.sms.ChatAttachmentsTest;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.screens.sms.ConversationViewTest;
import com.zalrebex.zangi.core.services.impl.CallsTest;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.GroupChatTest;
import com.zalrebex.zangi.screens.ChatScreenManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * GIFs searched in the chat's smile panel (the search service is the server replacement's file
 * store) sent, received, saved and deleted; emoji tapped into the chat's input, kept in the
 * recents and cleared from them.
 */
@RunWith(RobolectricTestRunner.class)
public class GifAndEmojiTest {

    private CallsTest.Peer peer;
    private ActivityController<? extends Activity> controller;
    private FragmentActivity host;

    @After
    public void stop() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (peer != null) {
            peer.close();
        }
    }

    private ConversationView openChat() throws Exception {
        peer = ConversationViewTest.appAndPeer();
        ChatScreenManager.INSTANCE.openConversationByJid(peer.username, null, null, false, null, null, null, false);
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        host = (FragmentActivity) controller.get();
        // The chat restores its draft 600 ms after it shows, before the user types.
        Thread.sleep(800);
        ShadowLooper.idleMainLooper();
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationView) {
                return (ConversationView) f;
            }
        }
        throw new AssertionError("no chat screen");
    }

    /** A 6x4 GIF picture. */
    private static byte[] gif() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(6, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "gif", out);
        return out.toByteArray();
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Opens the smile panel's GIF tab, types the query into the input and answers the first GIF found. */
    private static ImageView search(ConversationView chat, String query) throws Exception {
        BottomSheet sheet = ChatAttachmentsTest.find(chat.getView(), BottomSheet.class);
        sheet.onSmileButtonClick(SmileTag.SMILE);
        ChatSmilesView smiles = sheet.getChatSmilesView();
        smiles.getBottomBar().setBottomBarState(BottomBar.BottomBarState.GIF);
        smiles.onStateChanged(BottomBar.BottomBarState.GIF);
        EditText input = chat.getView().findViewById(R.id.message_input);
        input.performClick();
        input.setText(query);
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        GifLinearLayout results = sheet.getGifsLinearLayout();
        return ConversationViewTest.await(() -> ChatAttachmentsTest.find(results, ImageView.class));
    }

    /** The chat shows the message with this id as a GIF (its picture). */
    private static boolean shownAsGif(ConversationView chat, String msgId) {
        Integer position = chat.getConversationAdapter().getPositionByMsgId(msgId);
        for (RecyclerView list : ChatAttachmentsTest.all(chat.getView(), RecyclerView.class)) {
            if (position != null && list.getAdapter() == chat.getConversationAdapter()) {
                layOut(list);
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
                View picture = row == null ? null : row.itemView.findViewWithTag("gif_picture");
                return picture != null && picture.getVisibility() == View.VISIBLE;
            }
        }
        return false;
    }

    @Test
    public void aGifSearchedInTheSmilePanelReachesTheOtherUserIntactAndShowsAsAGifOnBothSides() throws Exception {
        byte[] bytes = gif();
        GroupChatTest.put("gifs/search/cats", "tabby.gif\n".getBytes(StandardCharsets.UTF_8));
        GroupChatTest.put("gifs/tabby.gif", bytes);
        ConversationView chat = openChat();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        search(chat, "Cats").performClick();

        JsonObject message = peer.next("message").getAsJsonObject("message");
        assertTrue(message.toString(), message.get("gif").getAsBoolean());
        String address = message.get("fileRemotePath").getAsString();
        try (InputStream in = new URL(address).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        String sent = message.get("msgId").getAsString();
        assertNotNull("the sender's chat shows the GIF", ConversationViewTest.await(() -> shownAsGif(chat, sent)));

        // The other user sends it back.
        JsonObject back = new JsonObject();
        back.addProperty("msgId", "gif" + System.nanoTime());
        back.addProperty("msgType", "image");
        back.addProperty("gif", true);
        back.addProperty("ext", "gif");
        back.addProperty("fileRemotePath", address);
        back.addProperty("time", System.currentTimeMillis());
        JsonObject line = new JsonObject();
        line.addProperty("cmd", "message");
        line.addProperty("to", ConfigurationService.getInstance().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
        line.add("message", back);
        peer.send(line);
        assertNotNull("the receiver's chat shows the GIF", ConversationViewTest.await(() -> shownAsGif(chat, back.get("msgId").getAsString())));
    }

    /** Long-presses the GIF, taps its preview and picks the menu's second action (save or delete). */
    private void secondActionOf(View gif) {
        gif.performLongClick();
        ShadowLooper.idleMainLooper();
        GifPreviewFragment preview = null;
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof GifPreviewFragment) {
                preview = (GifPreviewFragment) f;
            }
        }
        assertNotNull("the GIF's preview opens", preview);
        preview.getView().performClick();
        ShadowLooper.idleMainLooper();
        ListView items = (ListView) ((BottomSheetMenu) host.getSupportFragmentManager().findFragmentByTag("asd")).getView();
        items.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
    }

    /** The GIFs the GIF tab shows, after it is opened again. */
    private static RecyclerView savedTab(ConversationView chat) {
        ChatSmilesView smiles = ChatAttachmentsTest.find(chat.getView(), BottomSheet.class).getChatSmilesView();
        smiles.onStateChanged(BottomBar.BottomBarState.GIF);
        RecyclerView saved = ChatAttachmentsTest.find(smiles, ChatSmileViewBottomAdapterGifItem.class).getRecyclerView();
        layOut(saved);
        return saved;
    }

    @Test
    public void aGifFoundIsSavedToTheGifTabAndDeletedFromIt() throws Exception {
        GroupChatTest.put("gifs/search/dogs", "rex.gif".getBytes(StandardCharsets.UTF_8));
        GroupChatTest.put("gifs/rex.gif", gif());
        ConversationView chat = openChat();

        secondActionOf(search(chat, "dogs"));
        RecyclerView saved = savedTab(chat);
        assertEquals(1, saved.getAdapter().getItemCount());

        secondActionOf(saved.getChildAt(0));
        assertEquals(0, savedTab(chat).getAdapter().getItemCount());
    }

    @Test
    public void aTappedEmojiIsSentFromTheInputListedInRecentsAndClearedFromThem() throws Exception {
        ConversationView chat = openChat();
        BottomSheet sheet = ChatAttachmentsTest.find(chat.getView(), BottomSheet.class);
        sheet.onSmileButtonClick(SmileTag.SMILE);
        ChatSmilesView.EmojiView emoji = sheet.getChatSmilesView().getEmojiView();
        layOut(sheet.getChatSmilesView());
        TextView cell = (TextView) ((ViewGroup) emoji.getChildAt(1)).getChildAt(2);
        String symbol = cell.getText().toString();

        cell.performClick();
        EditText input = chat.getView().findViewById(R.id.message_input);
        assertEquals(symbol, input.getText().toString());
        chat.getView().findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(symbol, peer.next("message").getAsJsonObject("message").get("msg").getAsString());

        RecyclerView recents = (RecyclerView) emoji.getChildAt(0);
        layOut(recents);
        assertEquals(symbol, ((TextView) recents.getChildAt(0)).getText().toString());
        recents.performLongClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, recents.getAdapter().getItemCount());
    }
}
