/*
 * Drives the chat's attachment paths end to end under Robolectric: each case opens a chat with a
 * newly signed-up peer through ChatTestHelper, answers a picker or taps the attach sheet, then
 * reads what the peer's connection receives and, for files, the bytes the test server stored.
 * Pickers are answered through answer(), which takes the intent the app started last and returns
 * RESULT_OK to the host activity. sharedMedia() stores the shared-media activity in the shared
 * field, so openDocument() and the screenshots only work after it has run. After each case, stop()
 * ends every started activity and closes the peer's connection.
 */
package com.zalrebex.project.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.upcosystems.upco.R;
import com.zalrebex.project.bottomPanel.BottomSheet;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.controllers.ScreenService;
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel;
import com.zalrebex.zangi.core.managers.ContactsManagerDB;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.storage.ContactCache;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.GroupChatTest;
import com.zalrebex.zangi.screens.sms.MapLocationPicker;
import com.zalrebex.zangi.screens.sms.gallery.GalleryTransferManager;
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Attachments sent from the chat (opened from Home's chats tab) reach a second user through the
 * server replacement with their content.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentsTest {

    /**
     * JUnit builds a new test instance for each case, so each case gets its own helper and,
     * through it, its own peer.
     */
    private final ChatTestHelper app = new ChatTestHelper();
    /**
     * The shared-media activity that sharedMedia() opened last; null until it runs.
     */
    private Activity shared;

    @After
    public void stop() throws Exception {
        // Reverses the order of started activities, destroys them and closes the peer, so the next
        // case starts from an empty activity stack.
        app.stop();
    }

    /** Answers the activity the chat started last with this result, as Android does. */
    private void answer(Intent result) {
        // Fails here if the tap did not start any picker, rather than later with a null intent.
        Intent started = app.nextStarted();
        assertNotNull("a picker is started", started);
        // Hands the result to the host for the very intent it started, which is how its
        // onActivityResult is matched; the looper is then run so the chat handles it.
        Shadows.shadowOf(app.host).receiveResult(started, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens the chat's shared media from its toolbar menu on this tab; returns the tab's list once
     * it holds at least this many rows, laid out on a phone's area.
     */
    private RecyclerView sharedMedia(int tab, int rows) throws Exception {
        // The user lets the app read the phone's storage when it asks.
        Shadows.shadowOf(app.host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((MenuItemImpl) ConversationViewTest.toolbarItem(app.host, ConversationView.MenuIds.SHARED_MEDIA_MENU_ID.ordinal())).invoke();
        // Kept in the field because openDocument() asks this activity, not the application, for
        // the viewer it starts.
        shared = app.start(app.nextStarted());
        View root = shared.getWindow().getDecorView();
        ChatTestHelper.find(root, TabLayout.class).getTabAt(tab).select();
        // await polls up to 100 times, 100 ms apart, so a tab whose list fills later has about ten
        // seconds.
        RecyclerView list = ChatTestHelper.await(() -> {
            ChatTestHelper.layOut(root);
            for (RecyclerView shown : ChatTestHelper.all(root, RecyclerView.class)) {
                // Several lists can exist under the window, one per tab page; only the visible one
                // with an adapter holding at least the wanted number of rows is taken.
                if (shown.isShown() && shown.getAdapter() != null && shown.getAdapter().getItemCount() >= rows) {
                    return shown;
                }
            }
            return null;
        });
        assertNotNull(rows + " rows on tab " + tab, list);
        return list;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDocumentPickedInTheChatReachesTheOtherUserWhoCanDownloadIt() throws Exception {
        ConversationView chat = app.openChat();
        File doc = new File(app.host.getFilesDir(), "report.txt");
        byte[] bytes = "quarterly figures".getBytes(StandardCharsets.UTF_8);
        Files.write(doc.toPath(), bytes);

        chat.openNativeFiles();
        answer(new Intent().setData(Uri.fromFile(doc)));

        // arrived() checks that the peer got a "file" message and that the server holds exactly
        // these bytes; "txt" comes from the picked file's name, report.txt.
        assertEquals("txt", app.arrived("file", bytes).get("ext").getAsString());

        // The other user sends a document as the app sends one; the chat's shared documents name both.
        String id = "doc" + System.nanoTime();
        // The content is stored on the test server under messages/, while fileRemotePath omits
        // that prefix, just as download() adds it back.
        GroupChatTest.put("messages/" + app.peer.username + "/" + id, "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        JsonObject received = ChatTestHelper.message(id, "file", "");
        received.addProperty("msgInfo", "{\"fileName\":\"minutes\",\"fileType\":\"pdf\",\"fileSize\":8}");
        received.addProperty("ext", "pdf");
        // 8 is the length in bytes of "%PDF-1.4", the content stored above.
        received.addProperty("fileSize", 8);
        received.addProperty("fileRemotePath", app.peer.username + "/" + id);
        // The user lets the app keep it on the phone's storage.
        Shadows.shadowOf(app.host.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatTestHelper.peerSends(app.peer, received);
        // The document tab is read only once the received message is stored and valid as a file,
        // so both documents can be listed.
        assertNotNull(ChatTestHelper.await(() -> {
            ZangiMessage m = ZangiEngine.getInstance().getMessageStorage().getMessageByMsgId(id, true);
            return m != null && m.isValidFile();
        }));
        // Tab 2 is the documents tab here; two rows means the sent and the received document.
        RecyclerView documents = sharedMedia(2, 2);
        String names = ChatTestHelper.texts(documents);
        // texts() ends every visible text with '|', so "report|" matches a text ending in the sent
        // name and "PDF|" matches the received file's type label.
        assertTrue(names, names.contains("report|") && names.contains("minutes|") && names.contains("PDF|"));
        ChatTestHelper.screenshot(shared.getWindow().getDecorView(), "shared-documents");

        // The viewer for the sent document must point at a file with the same last path segment as
        // the one picked.
        assertEquals(Uri.fromFile(doc).getLastPathSegment(), openDocument(documents, "report").getData().getLastPathSegment());
        // The received one opens as the sent one does.
        assertEquals("%PDF-1.4", new String(shared.getContentResolver().openInputStream(openDocument(documents, "minutes").getData()).readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Taps the shared document of this name; returns the viewer it asks Android for. */
    private Intent openDocument(RecyclerView documents, String name) {
        for (TextView shown : ChatTestHelper.all(documents, TextView.class)) {
            // Only an exact text match is tapped, through its parent row; with no match nothing
            // starts and the assertion below fails, naming the document.
            if (name.contentEquals(shown.getText())) {
                ((View) shown.getParent()).performClick();
            }
        }
        Intent open = Shadows.shadowOf(shared).getNextStartedActivity();
        assertEquals(name, Intent.ACTION_VIEW, open == null ? null : open.getAction());
        return open;
    }

    @Test
    public void aDocumentOfThreeHundredMegabytesIsRefused() throws Exception {
        ConversationView chat = app.openChat();
        File big = new File(app.host.getFilesDir(), "film.bin");
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(big, "rw")) {
            // 314572800 bytes is 300 × 1048576, a sparse file, so the disk is not filled.
            f.setLength(314572800L);
        }

        chat.openNativeFiles();
        answer(new Intent().setData(Uri.fromFile(big)));
        // Waits half a second, then runs the main looper, so a toast posted in the meantime is
        // shown before it is read.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_layout_text);
        assertEquals(app.host.getString(R.string.file_size_is_too_big), toast.getText().toString());
        // The peer's greeting from openChat() is still the last message, so nothing outgoing was
        // stored for the refused file.
        assertTrue("only the greeting is in the chat", ZangiEngine.getInstance().getMessageStorage().getLastMessage(app.peer.username).isIncoming());
        big.delete();
    }

    /** Taps the shown view with this text in the activity. */
    private static void tap(Activity activity, int text) {
        for (TextView t : ChatTestHelper.all(activity.getWindow().getDecorView(), TextView.class)) {
            if (activity.getString(text).contentEquals(t.getText())) {
                // Every visible text that equals the string is clicked, and then the looper is run
                // once for all of them.
                t.performClick();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void twoPhotosPickedInTheGalleryReachTheOtherUserWhoCanDownloadThemAndShowInTheChat() throws Exception {
        app.openChat();
        byte[][] bytes = new byte[2][];
        app.sheet().openFileGalleryActivity(new Bundle());
        ZangiFileGalleryActivity gallery = app.start(app.nextStarted());
        for (int i = 0; i < 2; i++) {
            File photo = new File(app.host.getFilesDir(), "beach" + i + ".png");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
                Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                // A plain orange 8×8 picture, so the thumbnail below can be checked by a single
                // pixel.
                picture.eraseColor(Color.rgb(255, 140, 0));
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Alike, as the two may reach the other user in either order.
            bytes[i] = Files.readAllBytes(photo.toPath());
            // The photos the user ticks in the gallery, as its grid records them.
            ImageTransferModel picked = new ImageTransferModel();
            picked.setImageUrl(photo.getPath());
            // Registering the file with the transfer manager stands for ticking it in the
            // gallery's grid, which the Send tap then reads.
            GalleryTransferManager.INSTANCE.addTransfer(picked);
        }
        tap(gallery, R.string.send_message);

        for (int i = 0; i < 2; i++) {
            // row() waits until the chat's list shows a row for the message id the peer received.
            assertNotNull("the chat shows the photo", app.row(app.arrived("image", bytes[i]).get("msgId").getAsString()));
        }

        // The chat's shared media show the sent photos' thumbnails.
        RecyclerView media = sharedMedia(0, 1);
        ImageView thumbnail = ChatTestHelper.find(media, ImageView.class);
        // The first pixel must be the orange of the sent photos, so the thumbnail is drawn from
        // their content and not from a placeholder.
        assertNotNull(ChatTestHelper.await(() -> thumbnail.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(0, 0) == Color.rgb(255, 140, 0)));
        ChatTestHelper.screenshot(shared.getWindow().getDecorView(), "shared-media");
    }

    @Test
    public void twoContactCardsPickedInTheChatReachTheOtherUserWithTheirNumbers() throws Exception {
        app.openChat();
        String[][] people = {{"Anna", "15551234567"}, {"Boris", "15557654321"}};
        for (String[] person : people) {
            Contact contact = new Contact();
            contact.setIdentifire(person[1]);
            contact.setFirstName(person[0]);
            ContactNumber item = new ContactNumber();
            // The number is stored with a leading "+", the full number without it, both built from
            // the same digits.
            item.setNumber("+" + person[1]);
            item.setFullNumber(person[1]);
            ContactNumber number = ContactsManagerDB.createContactNumber(item, contact);
            contact.addContactNumberObject(number);
            ZangiEngine.getInstance().getMessageStorage().saveContactNumber(number);
            ZangiEngine.getInstance().getMessageStorage().updateContact(contact);
        }
        // Reloading the cache makes the newly saved contacts visible to the contact picker.
        ContactCache.INSTANCE.clear();
        ContactCache.INSTANCE.load();

        app.sheet().openSendContactActivity();
        Activity picker = app.start(app.nextStarted());
        android.widget.ListView list = ChatTestHelper.find(picker.getWindow().getDecorView(), android.widget.ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            // The picker's items are matched by their string form, which must be the first name.
            String name = String.valueOf(list.getItemAtPosition(i));
            if (name.equals("Anna") || name.equals("Boris")) {
                list.setItemChecked(i, true);
            }
        }
        assertEquals("both contacts are offered and ticked", 2, list.getCheckedItemCount());
        tap(picker, R.string.send);

        JsonObject message = app.peer.next("message").getAsJsonObject("message");
        assertEquals(message.toString(), "contact", message.get("msgType").getAsString());
        String cards = message.get("msgInfo").getAsString();
        // The message's msgInfo must carry both numbers, so both cards went out in one message.
        assertTrue(cards, cards.contains("15551234567") && cards.contains("15557654321"));
    }

    @Test
    public void aPlaceChosenOnTheMapReachesTheOtherUserAsLatitudeStarLongitude() throws Exception {
        app.openChat();
        // Marks GPS as an allowed provider so the location button opens the map picker instead of
        // stopping at disabled location.
        Settings.Secure.putString(app.host.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");

        app.sheet().openLocationActivity();
        answer(new Intent().putExtra(MapLocationPicker.EXTRA_LATITUDE, 40.18).putExtra(MapLocationPicker.EXTRA_LONGITUDE, 44.51));

        JsonObject line = app.peer.next("message").getAsJsonObject("message");
        // Latitude and longitude travel joined by '*', 40.18 and 44.51 giving "40.18*44.51", and
        // are stored the same way.
        assertEquals(line.toString(), "40.18*44.51", line.get("msgInfo").getAsString());
        ZangiMessage stored = ZangiEngine.getInstance().getMessageStorage().getMessageByMsgId(line.get("msgId").getAsString(), true);
        assertEquals("40.18*44.51", stored.getMsgInfo());
    }

    @Test
    public void aStickerChosenInTheChatReachesTheOtherUserWithItsId() throws Exception {
        app.openChat().sendStickerMessage("7_12");

        JsonObject line = app.peer.next("message").getAsJsonObject("message");
        // The sticker's id is sent unchanged as msgInfo.
        assertEquals(line.toString(), "7_12", line.get("msgInfo").getAsString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theAttachSheetsFiveButtonsShowWholeAndEachOpensItsPicker() throws Exception {
        app.openChat();
        Settings.Secure.putString(app.host.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");
        StringBuilder opened = new StringBuilder();
        // The sheet is opened again in each round, and round i taps the i-th image button.
        for (int i = 0; i < 5; i++) {
            // The user taps Attach, at the left of the input bar.
            BottomSheet bar = app.sheet();
            long now = SystemClock.uptimeMillis();
            // At xxhdpi, 75 px is 25 dp from the left edge, halfway up the input bar.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 75, bar.getHeight() / 2f, 0));
            ShadowLooper.idleMainLooper();
            View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            List<ImageView> buttons = ChatTestHelper.all(sheet, ImageView.class);
            for (ImageView button : buttons) {
                Rect shown = new Rect();
                // The phone here is 360 dp × 3 = 1080 px wide; every button must be drawn at full
                // width and end within that edge.
                assertTrue("a whole button", button.getGlobalVisibleRect(shown) && shown.width() == button.getWidth() && shown.right <= 1080);
            }
            if (i == 0) {
                ChatTestHelper.screenshot(sheet, "attach-sheet");
            }
            // Relies on the sheet's image buttons being found in the order Gallery, Camera, File,
            // Location, Contact.
            buttons.get(i).performClick();
            ShadowLooper.idleMainLooper();
            // Only the first intent counts; the loop below drains the rest so the next round
            // starts with nothing queued.
            Intent started = app.nextStarted();
            while (app.nextStarted() != null) {
                // The launcher's later start of Home is passed over.
            }
            Object fragment = started == null ? null : started.getSerializableExtra(ScreenService.FRAGMENT_NAME);
            // With no intent, Camera's menu is shown in place as the fragment tagged "asd";
            // otherwise the name comes from the fragment class extra, then the component, then the
            // action. The replaceAll below strips package prefixes, so
            // "android.intent.action.OPEN_DOCUMENT" becomes "OPEN_DOCUMENT".
            opened.append(started == null ? app.host.getSupportFragmentManager().findFragmentByTag("asd").getClass().getName()
                    : fragment != null ? ((Class<?>) fragment).getName() : started.getComponent() != null ? started.getComponent().getClassName()
                    : started.getAction()).append('|');
        }
        // Gallery, Camera (its photo or video menu), File, Location and Contact.
        assertEquals("ZangiFileGalleryActivity|BottomSheetMenu|OPEN_DOCUMENT|MapLocationPicker|MultiSelectListFragment|",
                opened.toString().replaceAll("[\\w$]*\\.", ""));
    }
}
