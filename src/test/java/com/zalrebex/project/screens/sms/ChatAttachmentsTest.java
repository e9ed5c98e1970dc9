package com.zalrebex.project.screens.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.upcosystems.upco.R;
import com.zalrebex.project.bottomPanel.BottomSheet;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel;
import com.zalrebex.zangi.core.managers.ContactsManagerDB;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.storage.ContactCache;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.CallsTest;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.sms.MapLocationPicker;
import com.zalrebex.zangi.screens.sms.gallery.GalleryTransferManager;
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Attachments sent from the chat screen (opened as ConversationViewTest opens it) reach a second
 * user through the server replacement with their content.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentsTest {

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
        ShadowLooper.idleMainLooper();
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationView) {
                return (ConversationView) f;
            }
        }
        throw new AssertionError("no chat screen");
    }

    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Answers the activity the chat started last with this result, as Android does. */
    private void answer(Intent result) {
        Intent started = Shadows.shadowOf(host).getNextStartedActivity();
        assertNotNull("a picker is started", started);
        Shadows.shadowOf(host).receiveResult(started, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }

    public static byte[] download(String remotePath) throws Exception {
        URL url = new URL("http://127.0.0.1:" + TestServer.start() + "/files/messages/" + remotePath);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aDocumentPickedInTheChatReachesTheOtherUserWhoCanDownloadIt() throws Exception {
        ConversationView chat = openChat();
        File doc = new File(host.getFilesDir(), "report.txt");
        byte[] bytes = "quarterly figures".getBytes(StandardCharsets.UTF_8);
        Files.write(doc.toPath(), bytes);

        chat.openNativeFiles();
        answer(new Intent().setData(Uri.fromFile(doc)));

        JsonObject line = peer.next("message");
        JsonObject message = line.getAsJsonObject("message");
        assertEquals(line.toString(), "file", message.get("msgType").getAsString());
        assertEquals("txt", message.get("ext").getAsString());
        assertArrayEquals(bytes, download(line.get("from").getAsString() + "/" + message.get("msgId").getAsString()));
    }

    @Test
    public void aDocumentOfThreeHundredMegabytesIsRefused() throws Exception {
        ConversationView chat = openChat();
        File big = new File(host.getFilesDir(), "film.bin");
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(big, "rw")) {
            f.setLength(314572800L);
        }

        chat.openNativeFiles();
        answer(new Intent().setData(Uri.fromFile(big)));
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_layout_text);
        assertEquals(host.getString(R.string.file_size_is_too_big), toast.getText().toString());
        assertNull(ZangiEngine.getInstance().getMessageStorage().getLastMessage(peer.username));
        big.delete();
    }

    @Test
    public void aPhotoPickedInTheGalleryReachesTheOtherUserWhoCanDownloadIt() throws Exception {
        ConversationView chat = openChat();
        File photo = new File(host.getFilesDir(), "beach.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        byte[] bytes = Files.readAllBytes(photo.toPath());

        find(chat.getView(), BottomSheet.class).openFileGalleryActivity(new Bundle());
        Intent started = Shadows.shadowOf(host).getNextStartedActivity();
        if (started == null) {
            started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("the gallery is started", started);
        ActivityController<ZangiFileGalleryActivity> gallery = Robolectric.buildActivity(ZangiFileGalleryActivity.class, started).setup();
        // The photo the user ticks in the gallery, as its grid records it.
        ImageTransferModel picked = new ImageTransferModel();
        picked.setImageUrl(photo.getPath());
        GalleryTransferManager.INSTANCE.addTransfer(picked);
        for (TextView t : all(gallery.get().getWindow().getDecorView(), TextView.class)) {
            if (host.getString(R.string.send_message).contentEquals(t.getText())) {
                t.performClick();
            }
        }
        ShadowLooper.idleMainLooper();

        JsonObject line = peer.next("message");
        JsonObject message = line.getAsJsonObject("message");
        assertEquals(line.toString(), "image", message.get("msgType").getAsString());
        assertArrayEquals(bytes, download(line.get("from").getAsString() + "/" + message.get("msgId").getAsString()));
        gallery.pause().stop().destroy();
    }

    @Test
    public void aContactCardPickedInTheChatReachesTheOtherUserWithItsNumber() throws Exception {
        ConversationView chat = openChat();
        Contact contact = new Contact();
        contact.setIdentifire("77");
        contact.setFirstName("Anna");
        ContactNumber item = new ContactNumber();
        item.setNumber("+15551234567");
        item.setFullNumber("15551234567");
        ContactNumber number = ContactsManagerDB.createContactNumber(item, contact);
        contact.addContactNumberObject(number);
        ZangiEngine.getInstance().getMessageStorage().saveContactNumber(number);
        ZangiEngine.getInstance().getMessageStorage().updateContact(contact);
        ContactCache.INSTANCE.clear();
        ContactCache.INSTANCE.load();

        find(chat.getView(), BottomSheet.class).openSendContactActivity();
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started == null) {
            started = Shadows.shadowOf(host).getNextStartedActivity();
        }
        assertNotNull("the contact picker is started", started);
        ActivityController<? extends Activity> picker = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        ShadowLooper.idleMainLooper();
        android.widget.ListView list = find(picker.get().getWindow().getDecorView(), android.widget.ListView.class);
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("Anna".equals(String.valueOf(list.getItemAtPosition(i)))) {
                row = i;
            }
        }
        assertTrue("the contact is offered", row >= 0);
        list.setItemChecked(row, true);
        for (android.widget.Button b : all(picker.get().getWindow().getDecorView(), android.widget.Button.class)) {
            if (host.getString(R.string.send).contentEquals(b.getText())) {
                b.performClick();
            }
        }
        ShadowLooper.idleMainLooper();

        JsonObject message = peer.next("message").getAsJsonObject("message");
        assertEquals(message.toString(), "contact", message.get("msgType").getAsString());
        assertTrue(message.toString(), message.get("msgInfo").getAsString().contains("15551234567"));
        picker.pause().stop().destroy();
    }

    public static <T> java.util.List<T> all(View view, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    @Test
    public void aPlaceChosenOnTheMapReachesTheOtherUserAsLatitudeStarLongitude() throws Exception {
        ConversationView chat = openChat();
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");

        find(chat.getView(), BottomSheet.class).openLocationActivity();
        answer(new Intent().putExtra(MapLocationPicker.EXTRA_LATITUDE, 40.18).putExtra(MapLocationPicker.EXTRA_LONGITUDE, 44.51));

        JsonObject line = peer.next("message").getAsJsonObject("message");
        assertEquals(line.toString(), "40.18*44.51", line.get("msgInfo").getAsString());
        ZangiMessage stored = ZangiEngine.getInstance().getMessageStorage().getMessageByMsgId(line.get("msgId").getAsString(), true);
        assertEquals("40.18*44.51", stored.getMsgInfo());
    }

    @Test
    public void aStickerChosenInTheChatReachesTheOtherUserWithItsId() throws Exception {
        ConversationView chat = openChat();
        chat.sendStickerMessage("7_12");

        JsonObject line = peer.next("message").getAsJsonObject("message");
        assertEquals(line.toString(), "7_12", line.get("msgInfo").getAsString());
    }
}
