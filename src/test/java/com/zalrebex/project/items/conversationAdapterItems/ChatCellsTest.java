package com.zalrebex.project.items.conversationAdapterItems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.ModelForContactInfoFragment;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.project.screens.sms.ChatAttachmentsTest;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.screens.sms.ConversationViewTest;
import com.zalrebex.project.screens.sms.VoiceMessageTest;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.controllers.RecordService;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.services.impl.CallsTest;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.ContactInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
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

    private CallsTest.Peer peer;
    private ActivityController<? extends Activity> controller;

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
        ChatScreenManager.INSTANCE.openConversationByJid(peer.username, null, null, false, null, null, null, false);
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        ShadowLooper.idleMainLooper();
        for (Fragment f : ((FragmentActivity) controller.get()).getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationView) {
                return (ConversationView) f;
            }
        }
        throw new AssertionError("no chat screen");
    }

    @Test
    public void aReceivedContactCardShowsAsAContactItemThatOpensTheCardsContact() throws Exception {
        peer = ConversationViewTest.appAndPeer();
        String msgId = "card" + System.currentTimeMillis();
        JsonObject message = new JsonObject();
        message.addProperty("msgId", msgId);
        message.addProperty("msgType", "contact");
        message.addProperty("msg", "Anna");
        message.addProperty("msgInfo", new Gson().toJson(Collections.singletonList(
                new ContactMessageInfo("Anna", "+15551234567", "15551234567", true))));
        message.addProperty("time", System.currentTimeMillis());
        JsonObject line = new JsonObject();
        line.addProperty("cmd", "message");
        line.addProperty("to", ConfigurationService.getInstance().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
        line.add("message", message);
        peer.send(line);
        assertNotNull("the card is received", ConversationViewTest.await(() ->
                ZangiEngine.getInstance().getMessageStorage().getMessageByMsgId(msgId, true)));

        ConversationView shown = openChat();
        ContactItem card = ConversationViewTest.await(() -> {
            Integer position = shown.getConversationAdapter().getPositionByMsgId(msgId);
            RecyclerView list = ChatAttachmentsTest.find(shown.getView(), RecyclerView.class);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder row = position == null ? null : list.findViewHolderForAdapterPosition(position);
            return row == null ? null : ChatAttachmentsTest.find(row.itemView, ContactItem.class);
        });
        assertNotNull("the card shows as a contact cell", card);
        TextView name = card.findViewById(R.id.contact_row_contact_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("Anna", name.getText().toString());

        name.performClick();
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), opened.getComponent().getClassName());
        ModelForContactInfoFragment shownContact = (ModelForContactInfoFragment) ContactsManagerHelper.INSTANCE.getContactInfo();
        assertEquals("15551234567", shownContact.getDisplayNumber());
        ActivityController<ContactInfoActivity> info = Robolectric.buildActivity(ContactInfoActivity.class, opened).setup();
        ShadowLooper.idleMainLooper();
        StringBuilder screen = new StringBuilder();
        for (TextView t : ChatAttachmentsTest.all(info.get().getWindow().getDecorView(), TextView.class)) {
            screen.append(t.getText()).append('|');
        }
        info.pause().stop().destroy();
        assertTrue(screen.toString(), screen.toString().contains("Anna|15551234567|"));
    }

    @Test
    public void aSecondTapOnAPlayingVoiceCellPausesItAndAThirdGoesOn() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        peer = ConversationViewTest.appAndPeer();
        String msgId = "voice" + System.currentTimeMillis();
        VoiceMessageTest.peerSendsVoice(peer, msgId, "AAC frames".getBytes(StandardCharsets.UTF_8));
        assertNotNull("the voice file is downloaded", ConversationViewTest.await(() -> {
            ZangiMessage m = ZangiEngine.getInstance().getMessageStorage().getMessageByMsgId(msgId, true);
            return m != null && m.getFilePath() != null && new File(m.getFilePath()).exists() ? m : null;
        }));
        ImageView play = VoiceMessageTest.playButton(openChat(), msgId);
        RecordService player = Engine.getInstance().getRecordService();
        try {
            play.performClick();
            assertEquals(RecordService.MediaState.IN_PLAY, player.getMediaPlayState());
            play.performClick();
            assertTrue("the second tap pauses", player.isPlayPaused());
            play.performClick();
            assertEquals("the third goes on", RecordService.MediaState.IN_PLAY, player.getMediaPlayState());
        } finally {
            player.stopMedia();
        }
    }
}
