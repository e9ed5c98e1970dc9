/*
 * Tests voice messages with Robolectric. touch sends MotionEvents to the mic group inside the
 * chat's BottomSheet, and holdAndSpeak waits until RecordService and the chat both report
 * recording before writing the test's bytes into the recorder's output file. The peer's message is
 * checked by downloading its fileRemotePath. The @Before hook grants permissions, makes every
 * shadow player report three seconds of sound, and collects each player created so playerOf can
 * find the one playing a path. The last test feeds gravity, linear acceleration and proximity
 * events to check the switch between loudspeaker and earpiece.
 */
package com.zalrebex.project.screens.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.upcosystems.upco.R;
import com.zalrebex.project.CustomViewGroup;
import com.zalrebex.project.bottomPanel.BottomSheet;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.controllers.RecordService;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.CallsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Voice messages in the chat (opened from Home's chats tab): the mic button held
 * and released records and sends, slid up it locks and records on until the send button, slid
 * aside it cancels, and a voice cell plays its file, moving to the earpiece when the phone is
 * raised to the ear. The microphone and the player are Robolectric's
 * shadows; the test, as the microphone, writes the recorded sound into the recorder's file.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {

    private final ChatTestHelper app = new ChatTestHelper();
    /**
     * Synchronized because players may be created on another thread; the newest is last, and
     * playerOf searches from there.
     */
    private final List<ShadowMediaPlayer> players = java.util.Collections.synchronizedList(new ArrayList<>());

    @Before
    public void devices() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The player reports three seconds for any sound file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Each created player's shadow is recorded, so playback started by the app can be found by
        // its data source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stop() throws Exception {
        // Stops any playback or recording the record service still runs before the helper closes
        // the chat.
        Engine.getInstance().getRecordService().stopMedia();
        app.stop();
    }

    private static CustomViewGroup mic(ConversationView chat) {
        // The mic control is the BottomSheet's custom group; touch takes its last child as the
        // handle the finger presses.
        return ChatTestHelper.find(chat.getView(), BottomSheet.class).getMFantasticGroup();
    }

    /**
     * Where the last ACTION_DOWN landed. It is set only on down, so a move or up must follow a
     * down within the same test, or it starts from 0, 0.
     */
    private float downX;
    private float downY;

    /** A touch on the mic button; dx and dy move the finger from where it went down. */
    private void touch(ConversationView chat, int action, float dx, float dy) {
        CustomViewGroup mic = mic(chat);
        if (action == MotionEvent.ACTION_DOWN) {
            View handle = mic.getChildAt(mic.getChildCount() - 1);
            // The centre of the last child in the group's coordinates: a handle at left 300 with
            // width 96 gives downX 300 + 48 = 348.
            downX = handle.getLeft() + handle.getWidth() / 2f;
            downY = handle.getTop() + handle.getHeight() / 2f;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the final argument is a meta state of 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, downX + dx, downY + dy, 0);
        mic.dispatchTouchEvent(event);
        event.recycle();
        // Drains the looper so the view's posted reactions run before the next gesture step.
        ShadowLooper.idleMainLooper();
    }

    /** Holds the mic button until the recording runs; the test, as the microphone, fills its file. */
    private String holdAndSpeak(ConversationView chat, byte[] sound) throws Exception {
        assertNotNull("the mic button shows", ChatTestHelper.await(() -> mic(chat)));
        touch(chat, MotionEvent.ACTION_DOWN, 0, 0);
        RecordService recorder = Engine.getInstance().getRecordService();
        // Both the service and the chat's record state must show recording before the output file
        // name is read.
        assertNotNull("recording", ChatTestHelper.await(() ->
                recorder.getMediaRecordState() == RecordService.MediaState.RECORDING && chat.getRecordState() == com.zalrebex.project.screens.ChatSensor.RECORD_STATE.RECORD));
        String path = recorder.getOutPutFileName();
        // The bytes written here are what the upload must carry, as the download comparisons in
        // the tests check.
        Files.write(new File(path).toPath(), sound);
        return path;
    }

    /** The play button of the voice bubble of that message, once the chat shows it. */
    public static ImageView playButton(ChatTestHelper app, String msgId) throws Exception {
        // Finds the VoiceItem inside the message's row and returns its play button.
        return ChatTestHelper.find(app.row(msgId), com.zalrebex.project.items.conversationAdapterItems.VoiceItem.class).getPlayMediaButton();
    }

    private ShadowMediaPlayer playerOf(String path) {
        // Searches newest first, so a later player for the same path wins. A match needs the
        // path's data source and must really be playing; otherwise the result is null.
        for (int i = players.size() - 1; i >= 0; i--) {
            if (DataSource.toDataSource(path).equals(players.get(i).getDataSource()) && players.get(i).isReallyPlaying()) {
                return players.get(i);
            }
        }
        return null;
    }

    @Test
    public void aVoiceMessageHeldAndReleasedReachesTheOtherUserAndPlaysInTheChat() throws Exception {
        ConversationView chat = app.openChat();
        byte[] sound = "AAC frames of a spoken hello".getBytes(StandardCharsets.UTF_8);

        String path = holdAndSpeak(chat, sound);
        // Releasing where it went down, with no move, ends the recording and sends it.
        touch(chat, MotionEvent.ACTION_UP, 0, 0);

        JsonObject message = app.peer.next("message").getAsJsonObject("message");
        assertEquals(message.toString(), "voice", message.get("msgType").getAsString());
        assertEquals(message.toString(), "m4a", message.get("ext").getAsString());
        // The server's copy must equal the bytes written into the recorder's file.
        assertArrayEquals(sound, ChatTestHelper.download(message.get("fileRemotePath").getAsString()));
        String msgId = message.get("msgId").getAsString();

        playButton(app, msgId).performClick();
        ShadowLooper.idleMainLooper();
        // The sent cell plays the recorder's own path, and that message becomes the current voice
        // id.
        assertNotNull("the voice message plays", playerOf(path));
        assertEquals(msgId, Engine.getInstance().getRecordService().getCurrentVoiceId());
    }

    @Test
    public void aRecordingSlidAsideIsCancelledAndNothingIsSent() throws Exception {
        ConversationView chat = app.openChat();

        String path = holdAndSpeak(chat, "never sent".getBytes(StandardCharsets.UTF_8));
        // A full screen width to the left, as a negative offset. The finger moves a tenth of it,
        // then all of it, then releases there; for a width of 1080 the moves are -108 and -1080.
        int aside = -app.host.getResources().getDisplayMetrics().widthPixels;
        touch(chat, MotionEvent.ACTION_MOVE, aside / 10f, 0);
        touch(chat, MotionEvent.ACTION_MOVE, aside, 0);
        touch(chat, MotionEvent.ACTION_UP, aside, 0);
        // Half a second of real time and a looper drain let the cancel finish before its file is
        // checked.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        // A cancelled recording leaves no file behind.
        assertFalse("the recording is thrown away", new File(path).exists());
        EditText input = chat.getView().findViewById(R.id.message_input);
        input.setText("after the cancel");
        chat.getView().findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
        // The peer's next message must be this text, so no voice message went out before it.
        assertEquals("the next message is the text", "after the cancel", app.peer.next("message").getAsJsonObject("message").get("msg").getAsString());
    }

    @Test
    public void aRecordingSlidUpIsLockedGoesOnAfterReleaseAndIsSentByTheSendButton() throws Exception {
        ConversationView chat = app.openChat();
        byte[] sound = "AAC frames of a long story".getBytes(StandardCharsets.UTF_8);

        holdAndSpeak(chat, sound);
        // The full screen height upward, moved in the same two steps; released there, the
        // recording locks instead of stopping.
        int up = -app.host.getResources().getDisplayMetrics().heightPixels;
        touch(chat, MotionEvent.ACTION_MOVE, 0, up / 10f);
        touch(chat, MotionEvent.ACTION_MOVE, 0, up);
        touch(chat, MotionEvent.ACTION_UP, 0, up);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(com.zalrebex.project.screens.ChatSensor.RECORD_STATE.LOCK, chat.getRecordState());
        // After the release in the locked state, the service still records.
        assertEquals("the recording goes on", RecordService.MediaState.RECORDING, Engine.getInstance().getRecordService().getMediaRecordState());

        // In the locked state the send voice layout, not a release, sends the recording.
        app.sheet().getSendVoiceLayout().performClick();
        ShadowLooper.idleMainLooper();

        JsonObject message = app.peer.next("message").getAsJsonObject("message");
        assertEquals(message.toString(), "voice", message.get("msgType").getAsString());
        assertArrayEquals(sound, ChatTestHelper.download(message.get("fileRemotePath").getAsString()));
    }

    @Test
    public void aReceivedVoiceMessagePlaysAndMovesToTheEarpieceWhenThePhoneIsRaised() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = Shadows.shadowOf(sensors);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        Sensor linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A maximum range of 5 makes the reading 5 far and the reading 0 near, which is what the
        // events below send.
        Shadows.shadowOf(proximity).setMaximumRange(5f);
        shadowSensors.addSensor(gravity);
        shadowSensors.addSensor(linear);
        shadowSensors.addSensor(proximity);

        byte[] sound = "AAC frames of a reply".getBytes(StandardCharsets.UTF_8);
        // A unique id per run from the current time.
        String msgId = "msgId" + System.currentTimeMillis();
        peerSendsVoice(app.peer(), msgId, sound);
        // Answers the stored message only once its file path exists on disk, meaning the download
        // has finished.
        ZangiMessage stored = ChatTestHelper.await(() -> {
            ZangiMessage m = ZangiEngine.getInstance().getMessageStorage().getMessageByMsgId(msgId, true);
            return m != null && m.getFilePath() != null && new File(m.getFilePath()).exists() ? m : null;
        });
        assertNotNull("the voice file is downloaded", stored);
        assertArrayEquals(sound, Files.readAllBytes(new File(stored.getFilePath()).toPath()));

        app.openChat();
        playButton(app, msgId).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull("the voice message plays", playerOf(stored.getFilePath()));

        // Waits until playback has registered its sensor listeners; events sent before that would
        // reach no one.
        assertNotNull("the raise-to-ear sensors listen", ChatTestHelper.await(() -> !shadowSensors.getListeners().isEmpty()));
        AudioManager audio = (AudioManager) app.host.getSystemService(Context.AUDIO_SERVICE);
        // The speaker is switched on first, so seeing it off afterwards shows that the earpiece
        // took over.
        audio.setSpeakerphoneOn(true);
        // Held upright and tilted, raised up then brought back, and the ear covers the sensor.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {3f, 9f, 0f}).build());
        // Eight upward accelerations of 2 along y, then eight downward, make the raise and the
        // return.
        for (int i = 0; i < 8; i++) {
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(linear, new float[] {0f, 2f, 0f}).build());
        }
        for (int i = 0; i < 8; i++) {
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(linear, new float[] {0f, -2f, 0f}).build());
        }
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
        ShadowLooper.idleMainLooper();

        assertFalse("the earpiece plays it", audio.isSpeakerphoneOn());
        assertNotNull("it goes on playing", playerOf(stored.getFilePath()));

        // Proximity back at its maximum of 5: the phone is away from the ear.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
        ShadowLooper.idleMainLooper();
        assertTrue("taken from the ear, the loudspeaker is back", audio.isSpeakerphoneOn());
        assertTrue("and the playback pauses", Engine.getInstance().getRecordService().isPlayPaused());
    }

    /** The peer stores a voice file in the server's file store and sends its message. */
    public static void peerSendsVoice(CallsTest.Peer peer, String msgId, byte[] sound) throws Exception {
        String remotePath = peer.username + "/" + msgId;
        // PUT the sound under the peer's name and the message id in the server's messages store,
        // the path the message gives as fileRemotePath.
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:" + TestServer.start() + "/files/messages/" + remotePath).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(sound);
        }
        // The server must answer 200 before the message is sent, so the receiver never points at a
        // missing file.
        assertEquals(200, put.getResponseCode());
        JsonObject message = ChatTestHelper.message(msgId, "voice", "3");
        message.addProperty("msgInfo", "");
        message.addProperty("ext", "m4a");
        message.addProperty("fileRemotePath", remotePath);
        // fileSize is the sound's byte count; for the reply text in the sensor test it is 21.
        message.addProperty("fileSize", sound.length);
        ChatTestHelper.peerSends(peer, message);
    }
}
