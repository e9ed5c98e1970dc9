package com.zalrebex.project.screens.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.upcosystems.upco.R;
import com.zalrebex.project.adapter.BottomSheetAdapter;
import com.zalrebex.project.bottomPanel.BottomSheet;
import com.zalrebex.project.screens.contacts.BottomSheetMenu;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.impl.CallsTest;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.sms.TakePhotoActivity;
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chat's camera (the device's camera app answers the capture intent with the file it wrote to
 * the app's EXTRA_OUTPUT), sharing a message to other apps from its menu, and opening a received
 * location from its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraShareTest {

    private CallsTest.Peer peer;
    private FragmentActivity host;
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** FileProvider keeps the roots it read in a static map; each case has a new files folder. */
    @Before
    public void forgetFileRoots() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stop() throws Exception {
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
        if (peer != null) {
            peer.close();
        }
    }

    private ActivityController<? extends Activity> build(Intent intent) throws Exception {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        started.add(c);
        ShadowLooper.idleMainLooper();
        return c;
    }

    private ConversationView openChat() throws Exception {
        peer = ConversationViewTest.appAndPeer();
        ChatScreenManager.INSTANCE.openConversationByJid(peer.username, null, null, false, null, null, null, false);
        host = (FragmentActivity) build(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationView) {
                return (ConversationView) f;
            }
        }
        throw new AssertionError("no chat screen");
    }

    /** The activity the app started last, from the host or from the application. */
    private Intent nextStarted() {
        Intent next = Shadows.shadowOf(host).getNextStartedActivity();
        return next != null ? next : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Picks this row (0 photo, 1 video) of the chat's camera menu; returns the camera screen. */
    private TakePhotoActivity openCamera(ConversationView chat, int row) throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            Shadows.shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
        ChatAttachmentsTest.find(chat.getView(), BottomSheet.class).takePhotoVideoFunctionality();
        ShadowLooper.idleMainLooper();
        clickMenuRow(row);
        Intent intent = nextStarted();
        assertNotNull("the camera screen is started", intent);
        return (TakePhotoActivity) build(intent).get();
    }

    private void clickMenuRow(int row) {
        BottomSheetMenu menu = (BottomSheetMenu) host.getSupportFragmentManager().findFragmentByTag("asd");
        ListView items = (ListView) menu.getView();
        items.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
    }

    /** The camera app writes these bytes where the app asked and answers RESULT_OK. */
    private static void capture(TakePhotoActivity screen, String action, byte[] bytes) throws Exception {
        ShadowActivity.IntentForResult request = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            out.write(bytes);
        }
        Shadows.shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private JsonObject arrived(String type, byte[] bytes) throws Exception {
        JsonObject line = peer.next("message");
        JsonObject message = line.getAsJsonObject("message");
        assertEquals(line.toString(), type, message.get("msgType").getAsString());
        assertArrayEquals(bytes, ChatAttachmentsTest.download(line.get("from").getAsString() + "/" + message.get("msgId").getAsString()));
        return message;
    }

    @Test
    public void aPhotoTakenWithTheCameraReachesTheOtherUserAndSharesAsItsFile() throws Exception {
        ConversationView chat = openChat();
        byte[] bytes = jpeg();
        TakePhotoActivity camera = openCamera(chat, 0);
        capture(camera, MediaStore.ACTION_IMAGE_CAPTURE, bytes);
        assertTrue(camera.isFinishing());

        String msgId = arrived("image", bytes).get("msgId").getAsString();

        // Share from the message's menu: the chooser carries the photo file.
        Intent send = share(chat, msgId);
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = host.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void aVideoRecordedWithTheCameraReachesTheOtherUser() throws Exception {
        ConversationView chat = openChat();
        byte[] bytes = "....ftypmp42 a short clip".getBytes(StandardCharsets.US_ASCII);
        capture(openCamera(chat, 1), MediaStore.ACTION_VIDEO_CAPTURE, bytes);

        arrived("video", bytes);
    }

    @Test
    public void aVideoPickedInTheGalleryReachesTheOtherUser() throws Exception {
        ConversationView chat = openChat();
        File clip = new File(host.getFilesDir(), "clip.mp4");
        byte[] bytes = "....ftypmp42 from the gallery".getBytes(StandardCharsets.US_ASCII);
        Files.write(clip.toPath(), bytes);

        ChatAttachmentsTest.find(chat.getView(), BottomSheet.class).openFileGalleryActivity(new Bundle());
        ZangiFileGalleryActivity gallery = (ZangiFileGalleryActivity) build(nextStarted()).get();
        // The video the user ticks in the gallery's video grid, as the grid hands it on.
        gallery.addSelectedVideo(new VideoEntry(5, clip.getPath(), 1000, System.currentTimeMillis()));
        for (TextView t : ChatAttachmentsTest.all(gallery.getWindow().getDecorView(), TextView.class)) {
            if (host.getString(R.string.send_message).contentEquals(t.getText())) {
                t.performClick();
            }
        }
        ShadowLooper.idleMainLooper();

        arrived("video", bytes);
    }

    @Test
    public void theCameraOpensOnlyOnceItsPermissionIsGranted() throws Exception {
        ConversationView chat = openChat();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ChatAttachmentsTest.find(chat.getView(), BottomSheet.class).takePhotoVideoFunctionality();
        ShadowLooper.idleMainLooper();
        clickMenuRow(0);
        // Only the system's permission question opens, not the camera.
        Intent question = nextStarted();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, question.getAction());
        assertNull(nextStarted());

        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(host).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        Intent camera = nextStarted();
        assertNotNull(camera);
        assertEquals(TakePhotoActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("photo", camera.getStringExtra(TakePhotoActivity.EXTRA_CAPTURE));
    }

    @Test
    public void aCancelledCameraSendsNothing() throws Exception {
        ConversationView chat = openChat();
        TakePhotoActivity camera = openCamera(chat, 0);
        ShadowActivity.IntentForResult request = Shadows.shadowOf(camera).getNextStartedActivityForResult();
        Shadows.shadowOf(camera).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();

        assertTrue(camera.isFinishing());
        assertNull(ZangiEngine.getInstance().getMessageStorage().getLastMessage(peer.username));
    }

    /** Taps the message and its menu's share row; returns the ACTION_SEND inside the chooser. */
    private Intent share(ConversationView chat, String msgId) throws Exception {
        RecyclerView list = null;
        for (RecyclerView r : ChatAttachmentsTest.all(chat.getView(), RecyclerView.class)) {
            if (r.getAdapter() == chat.getConversationAdapter()) {
                list = r;
            }
        }
        assertNotNull(ConversationViewTest.await(() -> chat.getConversationAdapter().getPositionByMsgId(msgId)));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(chat.getConversationAdapter().getPositionByMsgId(msgId)).itemView.performClick();
        ShadowLooper.idleMainLooper();
        BottomSheetMenu menu = (BottomSheetMenu) host.getSupportFragmentManager().findFragmentByTag("asd");
        ListView items = (ListView) menu.getView();
        int row = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((BottomSheetAdapter.BottomSheetAdapterItem) items.getAdapter().getItem(i)).getTextRes() == R.string.share_media) {
                row = i;
            }
        }
        assertTrue("the menu offers share", row >= 0);
        items.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        Intent chooser = nextStarted();
        assertNotNull("a chooser is started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void aTextSharedFromItsMenuGoesToOtherAppsAsPlainText() throws Exception {
        ConversationView chat = openChat();
        ConversationViewTest.type(chat, "see you at noon");
        String msgId = peer.next("message").getAsJsonObject("message").get("msgId").getAsString();

        Intent send = share(chat, msgId);
        assertEquals("text/plain", send.getType());
        assertEquals("see you at noon", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aContactCardSharedFromItsMenuGoesToOtherAppsAsAVCard() throws Exception {
        ConversationView chat = openChat();
        Engine.getInstance().getMessagingService().sendContactMessage(peer.username, null,
                Collections.singletonList(new ContactMessageInfo("Anna", "+15551234567", "15551234567", false)), null, false, null);
        String msgId = peer.next("message").getAsJsonObject("message").get("msgId").getAsString();

        Intent send = share(chat, msgId);
        assertEquals("text/x-vcard", send.getType());
        try (InputStream in = host.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            String card = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(card, card.contains("FN:Anna") && card.contains("TEL;TYPE=CELL:15551234567"));
        }
    }

    @Test
    public void aReceivedLocationOpensFromItsMenuAsAMapsLinkToThatPlace() throws Exception {
        ConversationView chat = openChat();
        JsonObject message = new JsonObject();
        String msgId = "loc" + System.nanoTime();
        message.addProperty("msgId", msgId);
        message.addProperty("msgType", "location");
        message.addProperty("msg", "");
        message.addProperty("msgInfo", "40.18*44.51");
        message.addProperty("time", System.currentTimeMillis());
        JsonObject line = new JsonObject();
        line.addProperty("cmd", "message");
        line.addProperty("to", ConfigurationService.getInstance().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
        line.add("message", message);
        peer.send(line);
        assertNotNull(ConversationViewTest.await(() -> ZangiEngine.getInstance().getMessageStorage().getMessageByMsgId(msgId, true)));
        ZangiMessage stored = ZangiEngine.getInstance().getMessageStorage().getMessageByMsgId(msgId, true);
        assertEquals(MessageType.location, stored.getMessageType());
        assertTrue(stored.isIncoming());

        Intent send = share(chat, msgId);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://maps.apple.com/maps?q=40.18,44.51"));
    }
}
