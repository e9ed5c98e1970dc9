/*
 * Drives chat cells under Robolectric with a peer connection from ChatTestHelper, which also opens
 * the chat and finds a message's row by its id. Each case has the peer send a message, waits until
 * storage holds it (and, for voice, until its file exists), opens the chat and taps views in the
 * message's cell. It then reads back what the tap started: the next activity and the shown contact
 * model, or the record service's play state. The helper is stopped after every case.
 */
package com.zalrebex.project.items.conversationAdapterItems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.ModelForContactInfoFragment;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.project.screens.sms.ChatTestHelper;
import com.zalrebex.project.screens.sms.VoiceMessageTest;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.controllers.RecordService;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.screens.ContactInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * The chat's cells: a contact card the other user sends shows in the chat as a ContactItem, whose
 * tap opens the contact info screen on the card's number; a voice cell's play button pauses and
 * resumes its playback. (A received voice message starting from its VoiceItem is VoiceMessageTest's.)
 */
@RunWith(RobolectricTestRunner.class)
public class ChatCellsTest {

    /**
     * One helper per case holds the peer connection and the opened chat; stop in the After method
     * releases them.
     */
    private final ChatTestHelper app = new ChatTestHelper();

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void aReceivedContactCardShowsAsAContactItemThatOpensTheCardsContact() throws Exception {
        String msgId = "card" + System.currentTimeMillis();
        // The card message carries its contact as a JSON list of ContactMessageInfo in "msgInfo",
        // built here with Gson the way the app reads it.
        JsonObject message = ChatTestHelper.message(msgId, "contact", "Anna");
        message.addProperty("msgInfo", new Gson().toJson(Collections.singletonList(
                new ContactMessageInfo("Anna", "+15551234567", "15551234567", true))));
        ChatTestHelper.peerSends(app.peer(), message);
        // Delivery is asynchronous, so await polls storage until the message with this id appears.
        assertNotNull("the card is received", ChatTestHelper.await(() ->
                ZangiEngine.getInstance().getMessageStorage().getMessageByMsgId(msgId, true)));

        app.openChat();
        // The row may hold the cell inside other views, so find searches it for a ContactItem.
        ContactItem card = ChatTestHelper.find(app.row(msgId), ContactItem.class);
        assertNotNull("the card shows as a contact cell", card);
        TextView name = card.findViewById(R.id.contact_row_contact_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("Anna", name.getText().toString());

        // Tapping the name starts ContactInfoActivity and stores the contact's model in
        // ContactsManagerHelper, which the next lines read back.
        name.performClick();
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), opened.getComponent().getClassName());
        ModelForContactInfoFragment shownContact = (ModelForContactInfoFragment) ContactsManagerHelper.INSTANCE.getContactInfo();
        // The displayed number is the card's bare number, not the one with the leading '+'.
        assertEquals("15551234567", shownContact.getDisplayNumber());
        String screen = ChatTestHelper.texts(app.<ContactInfoActivity>start(opened).getWindow().getDecorView());
        // texts joins the screen's TextView texts with '|', so the name and number must appear as
        // neighbouring texts.
        assertTrue(screen, screen.contains("Anna|15551234567|"));
    }

    @Test
    public void aSecondTapOnAPlayingVoiceCellPausesItAndAThirdGoesOn() throws Exception {
        // Every media source reports a 3000 ms duration, so the shadow media player can prepare
        // and play the downloaded file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Playback reads the voice file from storage, so both storage permissions are granted
        // first.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String msgId = "voice" + System.currentTimeMillis();
        VoiceMessageTest.peerSendsVoice(app.peer(), msgId, "AAC frames".getBytes(StandardCharsets.UTF_8));
        assertNotNull("the voice file is downloaded", ChatTestHelper.await(() -> {
            ZangiMessage m = ZangiEngine.getInstance().getMessageStorage().getMessageByMsgId(msgId, true);
            // The message alone is not enough: the await continues until its file path is set and
            // the file is on disk.
            return m != null && m.getFilePath() != null && new File(m.getFilePath()).exists() ? m : null;
        }));
        app.openChat();
        ImageView play = VoiceMessageTest.playButton(app, msgId);
        RecordService player = Engine.getInstance().getRecordService();
        try {
            play.performClick();
            // The first tap starts playback, the second pauses it, and the third resumes it.
            assertEquals(RecordService.MediaState.IN_PLAY, player.getMediaPlayState());
            play.performClick();
            assertTrue("the second tap pauses", player.isPlayPaused());
            play.performClick();
            assertEquals("the third goes on", RecordService.MediaState.IN_PLAY, player.getMediaPlayState());
        } finally {
            // Stops playback even when an assertion fails, so the shared record service is not
            // left playing in a later case.
            player.stopMedia();
        }
    }
}
