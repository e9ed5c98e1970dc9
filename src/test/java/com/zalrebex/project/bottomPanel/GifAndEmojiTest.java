/*
 * Each test seeds the file store with GifAndEmojiTest's own gif() bytes and a search listing,
 * using GroupChatTest.put, then opens the chat. search() drives the smile panel's GIF tab from the
 * chat input and returns the first result. shownAsGif() checks a message row, and tapEmoji() taps
 * emoji cells. secondActionOf() and savedTab() save and delete GIFs through the preview menu. The
 * ChatTestHelper field holds the chat, host activity and peer for one test and is stopped after
 * it.
 */
package com.zalrebex.project.bottomPanel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.upcosystems.upco.R;
import com.zalrebex.project.screens.gifs.GifLinearLayout;
import com.zalrebex.project.screens.gifs.GifPreviewFragment;
import com.zalrebex.project.screens.sms.ChatTestHelper;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.screens.sms.ConversationViewTest;
import com.zalrebex.zangi.core.services.impl.GroupChatTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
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

    /**
     * One helper per test instance, released in stop().
     */
    private final ChatTestHelper app = new ChatTestHelper();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** A 6x4 GIF picture. */
    private static byte[] gif() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO encodes a blank 6x4 RGB image as GIF, giving valid GIF bytes without any file on
        // disk.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(6, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "gif", out);
        return out.toByteArray();
    }

    /** Opens the smile panel's GIF tab, types the query into the input and answers the first GIF found. */
    private ImageView search(String query) throws Exception {
        BottomSheet sheet = app.sheet();
        // The panel is opened on its smile tab first; the GIF tab lives inside it.
        sheet.onSmileButtonClick(SmileTag.SMILE);
        ChatSmilesView smiles = sheet.getChatSmilesView();
        // The bar's state is set and the panel is told of the change, so the GIF tab is active
        // whether or not one step triggers the other.
        smiles.getBottomBar().setBottomBarState(BottomBar.BottomBarState.GIF);
        smiles.onStateChanged(BottomBar.BottomBarState.GIF);
        EditText input = app.chat.getView().findViewById(R.id.message_input);
        input.performClick();
        input.setText(query);
        // The caret at the end of the query, as after typing it.
        input.setSelection(query.length());
        // Advances the main looper 600 ms so any delay before the search runs has passed.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        GifLinearLayout results = sheet.getGifsLinearLayout();
        // The chat, still opening, may clear its input once: the user types again and waits.
        return ChatTestHelper.await(() -> {
            // An emptied input is refilled and the clock advanced again. Then the first ImageView
            // among the results is looked for, null while there is none.
            if (input.length() == 0) {
                input.setText(query);
                input.setSelection(query.length());
                ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            return ChatTestHelper.find(results, ImageView.class);
        });
    }

    /** The chat shows the message with this id as a GIF: its picture, once, and no empty bubble. */
    private boolean shownAsGif(String msgId) throws Exception {
        View row = app.row(msgId);
        // The GIF's picture is found by its "picture" tag.
        ImageView picture = row.findViewWithTag("picture");
        ChatTestHelper.assertNoEmptyBubble(row);
        // Exactly one ImageView in the row, so the GIF is not drawn a second time as another
        // image.
        return picture != null && picture.getVisibility() == View.VISIBLE && picture.getDrawable() != null
                && ChatTestHelper.all(row, ImageView.class).size() == 1;
    }

    /** Taps the emoji at this place of the panel's first page into the input; answers it. */
    private String tapEmoji(int cell) {
        ChatSmilesView.EmojiView emoji = app.sheet().getChatSmilesView().getEmojiView();
        // Laid out first so the panel's pages have their child cells.
        ChatTestHelper.layOut(app.sheet().getChatSmilesView());
        // Child 1 of the emoji view holds the first page of cells; child 0 is the recents list
        // used later.
        TextView tapped = (TextView) ((ViewGroup) emoji.getChildAt(1)).getChildAt(cell);
        tapped.performClick();
        return tapped.getText().toString();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void twoEmojiAreSentListedInRecentsAndClearedThenAGifSearchedReachesTheOtherUserIntactAndShowsOnBothSides() throws Exception {
        byte[] bytes = gif();
        // The search listing names one file per line, and the GIF itself is stored under that
        // name.
        GroupChatTest.put("gifs/search/cats", "tabby.gif\n".getBytes(StandardCharsets.UTF_8));
        GroupChatTest.put("gifs/tabby.gif", bytes);
        ConversationView chat = app.openChat();
        // Storage permissions are granted before anything is saved or sent.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        app.sheet().onSmileButtonClick(SmileTag.SMILE);
        ChatTestHelper.screenshot(app.host.getWindow().getDecorView(), "smile-panel");
        // Cells 2 and 3 are tapped; their texts together are what the input must hold.
        String symbols = tapEmoji(2) + tapEmoji(3);
        EditText input = chat.getView().findViewById(R.id.message_input);
        assertEquals(symbols, input.getText().toString());
        chat.getView().findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
        // The peer receives both emoji as the message text.
        assertEquals(symbols, app.peer.next("message").getAsJsonObject("message").get("msg").getAsString());
        assertEquals("the input is cleared", "", input.getText().toString());

        RecyclerView recents = (RecyclerView) app.sheet().getChatSmilesView().getEmojiView().getChildAt(0);
        ChatTestHelper.layOut(recents);
        // Recents now list the two emoji sent, and the first one listed is one of them.
        assertEquals(ChatTestHelper.texts(recents), 2, recents.getAdapter().getItemCount());
        assertTrue(ChatTestHelper.texts(recents), symbols.contains(((TextView) recents.getChildAt(0)).getText()));
        // The long press asks for confirmation, and the positive button clears the recents.
        recents.performLongClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, recents.getAdapter().getItemCount());

        // The capitalised query must still find the lower-case listing gifs/search/cats.
        search("Cats").performClick();

        JsonObject message = app.peer.next("message").getAsJsonObject("message");
        // The message is flagged as a GIF.
        assertTrue(message.toString(), message.get("gif").getAsBoolean());
        String address = message.get("fileRemotePath").getAsString();
        // Downloading fileRemotePath returns the exact bytes seeded, so the upload kept the file
        // intact.
        try (InputStream in = new URL(address).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        String sent = message.get("msgId").getAsString();
        assertNotNull("the sender's chat shows the GIF", ChatTestHelper.await(() -> shownAsGif(sent)));

        // The other user sends it back.
        JsonObject back = ChatTestHelper.message("gif" + System.nanoTime(), "image", "");
        back.addProperty("gif", true);
        back.addProperty("ext", "gif");
        // The reply reuses the sender's remote path, so both messages point at the same stored
        // file.
        back.addProperty("fileRemotePath", address);
        ChatTestHelper.peerSends(app.peer, back);
        assertNotNull("the receiver's chat shows the GIF", ChatTestHelper.await(() -> shownAsGif(back.get("msgId").getAsString())));

        // The chat's shared media show both GIFs' pictures.
        ((MenuItemImpl) ConversationViewTest.toolbarItem(app.host, ConversationView.MenuIds.SHARED_MEDIA_MENU_ID.ordinal())).invoke();
        // The activity the menu started is brought up by the helper, and its window is inspected.
        View media = app.start(app.nextStarted()).getWindow().getDecorView();
        assertNotNull("two GIF pictures in " + ChatTestHelper.texts(media), ChatTestHelper.await(() -> {
            ChatTestHelper.layOut(media);
            int pictures = 0;
            for (ImageView cell : ChatTestHelper.all(media, ImageView.class)) {
                // Counts shown ImageViews whose drawable is Glide's GifDrawable. Two means both
                // the sent and the received GIF.
                pictures += cell.isShown() && cell.getDrawable() instanceof com.bumptech.glide.load.resource.gif.GifDrawable ? 1 : 0;
            }
            return pictures == 2;
        }));
        ChatTestHelper.screenshot(media, "shared-gifs");
    }

    /** Long-presses the GIF, taps its preview and picks the menu's second action (save or delete). */
    private void secondActionOf(View gif) {
        // The long press opens a GifPreviewFragment; if there are several, the last one in the
        // list is kept.
        gif.performLongClick();
        ShadowLooper.idleMainLooper();
        GifPreviewFragment preview = null;
        for (Fragment f : app.host.getSupportFragmentManager().getFragments()) {
            if (f instanceof GifPreviewFragment) {
                preview = (GifPreviewFragment) f;
            }
        }
        assertNotNull("the GIF's preview opens", preview);
        // Tapping the preview opens its menu, and row 1 is the second action.
        preview.getView().performClick();
        ShadowLooper.idleMainLooper();
        app.pickMenuRow(1);
    }

    /** The GIFs the GIF tab shows, after it is opened again. */
    private RecyclerView savedTab() {
        ChatSmilesView smiles = app.sheet().getChatSmilesView();
        // Running onStateChanged again reloads the tab, so a newly saved GIF shows up.
        smiles.onStateChanged(BottomBar.BottomBarState.GIF);
        // The GIF tab's list is reached through its adapter item view.
        RecyclerView saved = ChatTestHelper.find(smiles, ChatSmileViewBottomAdapterGifItem.class).getRecyclerView();
        ChatTestHelper.layOut(saved);
        return saved;
    }

    @Test
    public void aGifFoundIsSavedToTheGifTabAndDeletedFromIt() throws Exception {
        // The single name without a trailing newline still lists one result.
        GroupChatTest.put("gifs/search/dogs", "rex.gif".getBytes(StandardCharsets.UTF_8));
        GroupChatTest.put("gifs/rex.gif", gif());
        app.openChat();

        // On a search result, the second action saves the GIF, and the tab then shows one item.
        secondActionOf(search("dogs"));
        RecyclerView saved = savedTab();
        assertEquals(1, saved.getAdapter().getItemCount());

        // On the saved item, the second action deletes it, leaving the tab empty.
        secondActionOf(saved.getChildAt(0));
        assertEquals(0, savedTab().getAdapter().getItemCount());
    }
}
