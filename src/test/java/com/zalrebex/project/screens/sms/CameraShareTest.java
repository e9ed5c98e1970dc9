/*
 * Exercises the chat's camera, gallery and share paths, with Robolectric playing the other apps. A
 * camera activity is registered for both capture intents, and capture acts as that app: it writes
 * bytes to the request's EXTRA_OUTPUT URI and answers RESULT_OK, after which arrived confirms what
 * the peer got. share opens a message's bottom-sheet menu, taps its share row and unwraps the
 * chooser; each share test inspects the inner ACTION_SEND for type, text or stream. FileProvider's
 * static root cache is cleared before each test, and the helper is stopped after it.
 */
package com.zalrebex.project.screens.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.upcosystems.upco.R;
import com.zalrebex.project.adapter.BottomSheetAdapter;
import com.zalrebex.project.screens.contacts.BottomSheetMenu;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.screens.sms.TakePhotoActivity;
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The chat's camera (the device's camera app answers the capture intent with the file it wrote to
 * the app's EXTRA_OUTPUT), sharing a message to other apps from its menu, and opening a received
 * location from its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraShareTest {

    /**
     * JUnit makes a new instance per test, so each test has its own host activity and peer.
     */
    private final ChatTestHelper app = new ChatTestHelper();

    /** FileProvider keeps the roots it read in a static map; each case has a new files folder. */
    @Before
    public void forgetFileRoots() throws Exception {
        // Reflection reaches the private static field; clearing it before the chat opens makes the
        // first FileProvider lookup read its roots again.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** Picks this row (0 photo, 1 video) of the chat's camera menu; returns the camera screen. */
    private TakePhotoActivity openCamera(int row) throws Exception {
        // Granting CAMERA up front skips the permission question, which is tested on its own
        // below.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // One ResolveInfo is registered for both capture actions, so photo and video each find a
        // camera app to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            Shadows.shadowOf(app.host.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
        // Idling lets the camera menu appear before the row is tapped; the TakePhotoActivity that
        // the tap starts is then built by hand.
        app.sheet().takePhotoVideoFunctionality();
        ShadowLooper.idleMainLooper();
        app.pickMenuRow(row);
        return app.start(app.nextStarted());
    }

    /** The camera app writes these bytes where the app asked and answers RESULT_OK. */
    private static void capture(TakePhotoActivity screen, String action, byte[] bytes) throws Exception {
        // TakePhotoActivity must have started the capture for a result with the expected action,
        // and its EXTRA_OUTPUT is where the bytes go.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            out.write(bytes);
        }
        // The result intent is empty because the data is already in the output file; idling lets
        // the camera screen handle it.
        Shadows.shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void aPhotoTakenWithTheCameraReachesTheOtherUserAndSharesAsItsFile() throws Exception {
        app.openChat();
        byte[] bytes = jpeg();
        TakePhotoActivity camera = openCamera(0);
        capture(camera, MediaStore.ACTION_IMAGE_CAPTURE, bytes);
        // The camera screen finishes after passing the photo on.
        assertTrue(camera.isFinishing());

        // The peer's received image message, matched to these bytes, supplies the id used to find
        // the chat row.
        String msgId = app.arrived("image", bytes).get("msgId").getAsString();

        // Share from the message's menu: the chooser carries the photo file.
        Intent send = share(msgId);
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must read back the exact captured bytes.
        try (InputStream in = app.host.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void aVideoRecordedWithTheCameraReachesTheOtherUser() throws Exception {
        ConversationView chat = app.openChat();
        byte[] bytes = "....ftypmp42 a short clip".getBytes(StandardCharsets.US_ASCII);
        capture(openCamera(1), MediaStore.ACTION_VIDEO_CAPTURE, bytes);

        assertNotNull("the chat shows the video", app.row(app.arrived("video", bytes).get("msgId").getAsString()));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aVideoPickedInTheGalleryReachesTheOtherUser() throws Exception {
        app.openChat();
        File clip = new File(app.host.getFilesDir(), "clip.mp4");
        byte[] bytes = "....ftypmp42 from the gallery".getBytes(StandardCharsets.US_ASCII);
        Files.write(clip.toPath(), bytes);
        // The phone's media store lists the clip in its Camera folder.
        Object[] row = {5, clip.getPath(), 1000, System.currentTimeMillis(), "Camera"};
        // The media-store provider returns this one row only for external video queries and an
        // empty cursor for anything else, so the gallery lists a single Camera folder of videos.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                MatrixCursor videos = new MatrixCursor(new String[]{"_id", "_data", "duration", "datetaken", "bucket_display_name"});
                if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                    videos.addRow(row);
                }
                return videos;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues v) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });

        app.sheet().openFileGalleryActivity(new Bundle());
        ZangiFileGalleryActivity gallery = app.start(app.nextStarted());
        View window = gallery.getWindow().getDecorView();
        // Selecting tab 1 shows a folder grid, which is polled until it holds exactly the one
        // folder.
        ChatTestHelper.find(window, TabLayout.class).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        GridView folders = ChatTestHelper.await(() -> {
            GridView grid = ChatTestHelper.find(window, GridView.class);
            return grid != null && grid.getCount() == 1 ? grid : null;
        });
        // Layout creates the grid's child views so the folder can be clicked.
        ChatTestHelper.layOut(window);
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        ChatTestHelper.layOut(window);
        RecyclerView album = window.findViewById(R.id.video_items_tumbnails_grid);
        // The first thumbnail is the gallery's own cell class, which exposes its tick icon.
        View cell = album.findViewHolderForAdapterPosition(0).itemView;
        View tick = ((com.zalrebex.zangi.screens.ui.GalleryImageAndVideoThumnalsAdapterUi) cell).getSelectedIcon();
        cell.performClick();
        assertEquals("a tapped video is ticked", View.VISIBLE, tick.getVisibility());
        cell.performClick();
        assertEquals("a second tap takes its tick away", View.GONE, tick.getVisibility());
        // A third tap ticks the video again, so it ends up selected for sending.
        cell.performClick();
        ChatTestHelper.screenshot(window, "gallery-video-folder");
        // Back from inside a folder must return to the gallery's tabs instead of closing it.
        gallery.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNotNull("Back leads from the folder to the gallery's tabs", ChatTestHelper.find(window, TabLayout.class));
        // The send button is found among every TextView by its label and clicked.
        for (TextView t : ChatTestHelper.all(window, TextView.class)) {
            if (app.host.getString(R.string.send_message).contentEquals(t.getText())) {
                t.performClick();
            }
        }
        ShadowLooper.idleMainLooper();

        // The test passes once the peer receives the gallery clip's bytes as a video.
        app.arrived("video", bytes);
    }

    @Test
    public void theCameraOpensOnlyOnceItsPermissionIsGranted() throws Exception {
        app.openChat();
        // With CAMERA denied, picking the photo row has to ask for the permission.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        app.sheet().takePhotoVideoFunctionality();
        ShadowLooper.idleMainLooper();
        app.pickMenuRow(0);
        // Only the system's permission question opens, not the camera.
        Intent question = app.nextStarted();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, question.getAction());
        // Nothing else starts after the question.
        assertNull(app.nextStarted());

        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(app.host).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is fed back by hand with the same request code, as the system would; row 0
        // then opens TakePhotoActivity with EXTRA_CAPTURE set to "photo".
        app.host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        Intent camera = app.nextStarted();
        assertNotNull(camera);
        assertEquals(TakePhotoActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("photo", camera.getStringExtra(TakePhotoActivity.EXTRA_CAPTURE));
    }

    @Test
    public void aCancelledCameraSendsNothing() throws Exception {
        ConversationView chat = app.openChat();
        TakePhotoActivity camera = openCamera(0);
        ShadowActivity.IntentForResult request = Shadows.shadowOf(camera).getNextStartedActivityForResult();
        // A cancelled capture returns RESULT_CANCELED and no data.
        Shadows.shadowOf(camera).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();

        assertTrue(camera.isFinishing());
        // The chat's last message is still the peer's incoming greeting, so the cancel stored
        // nothing outgoing.
        assertTrue("only the greeting is in the chat", ZangiEngine.getInstance().getMessageStorage().getLastMessage(app.peer.username).isIncoming());
    }

    /** Taps the message and its menu's share row; returns the ACTION_SEND inside the chooser. */
    private Intent share(String msgId) throws Exception {
        app.row(msgId).performClick();
        ShadowLooper.idleMainLooper();
        // The menu fragment is found by the tag "asd".
        BottomSheetMenu menu = (BottomSheetMenu) app.host.getSupportFragmentManager().findFragmentByTag("asd");
        ListView items = (ListView) menu.getView();
        int row = -1;
        // Rows are matched by their text resource; the loop keeps the last row that is
        // share_media.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((BottomSheetAdapter.BottomSheetAdapterItem) items.getAdapter().getItem(i)).getTextRes() == R.string.share_media) {
                row = i;
            }
        }
        assertTrue("the menu offers share", row >= 0);
        // The click passes no view, only the row position.
        items.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        Intent chooser = app.nextStarted();
        assertNotNull("a chooser is started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void aTextSharedFromItsMenuGoesToOtherAppsAsPlainText() throws Exception {
        app.openChat();
        app.type("see you at noon");
        // The typed message's id is read from the peer's copy.
        String msgId = app.peer.next("message").getAsJsonObject("message").get("msgId").getAsString();

        Intent send = share(msgId);
        assertEquals("text/plain", send.getType());
        assertEquals("see you at noon", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aContactCardSharedFromItsMenuGoesToOtherAppsAsAVCard() throws Exception {
        app.openChat();
        // This card goes out with a null display name.
        Engine.getInstance().getMessagingService().sendContactMessage(app.peer.username, null,
                Collections.singletonList(new ContactMessageInfo("Anna", "+15551234567", "15551234567", false)), null, false, null);
        String msgId = app.peer.next("message").getAsJsonObject("message").get("msgId").getAsString();

        Intent send = share(msgId);
        // The card is shared as a vCard stream that must hold the formatted-name line and the
        // cell-number line.
        assertEquals("text/x-vcard", send.getType());
        try (InputStream in = app.host.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            String card = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(card, card.contains("FN:Anna") && card.contains("TEL;TYPE=CELL:15551234567"));
        }
    }

    @Test
    public void aReceivedLocationOpensFromItsMenuAsAMapsLinkToThatPlace() throws Exception {
        app.openChat();
        String msgId = "loc" + System.nanoTime();
        JsonObject message = ChatTestHelper.message(msgId, "location", "");
        // msgInfo holds latitude and longitude joined by '*', and the peer sends it as an incoming
        // location.
        message.addProperty("msgInfo", "40.18*44.51");
        ChatTestHelper.peerSends(app.peer, message);
        assertNotNull(ChatTestHelper.await(() -> ZangiEngine.getInstance().getMessageStorage().getMessageByMsgId(msgId, true)));
        ZangiMessage stored = ZangiEngine.getInstance().getMessageStorage().getMessageByMsgId(msgId, true);
        assertEquals(MessageType.location, stored.getMessageType());
        assertTrue(stored.isIncoming());

        Intent send = share(msgId);
        assertEquals("text/plain", send.getType());
        // The shared text must end with a maps link to the same coordinates, joined by a comma.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://maps.apple.com/maps?q=40.18,44.51"));
    }
}
