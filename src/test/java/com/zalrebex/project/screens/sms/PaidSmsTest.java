package com.zalrebex.project.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.upcosystems.upco.R;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.controllers.ScreenService;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.ContactServiceTest;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.zangi.managers.SignalingEventManager;
import com.zalrebex.zangi.screens.ChatScreenManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** A chat message to a number that is not a user goes out as a paid SMS, charged on the server. */
@RunWith(RobolectricTestRunner.class)
public class PaidSmsTest {
    private static final String NON_USER = "447700900123";

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static double balance() {
        return ((Number) ContactService.getInstance().getUserBalance().getBody().get("balance")).doubleValue();
    }

    /** Types the text in the chat and sends it; the server refuses it (no such user) and the chat offers a paid SMS: send. */
    private static Dialog sendSms(ConversationView chat, String text) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        EditText input = chat.getView().findViewById(R.id.message_input);
        input.setText(text);
        input.setSelection(text.length());
        chat.getView().findViewById(R.id.send_button).performClick();
        await("paid SMS offered", () -> ShadowDialog.getLatestDialog() != before);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView question = offer.findViewById(android.R.id.message);
        assertEquals(chat.getString(R.string.send_GSM_message), question.getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return offer;
    }

    @After
    public void stop() {
        SignalingService.INSTANCE.stop();
    }

    @Test
    public void aPaidSmsIsChargedAndRefusedWithoutCredit() throws Exception {
        TestServer.start();
        SignInResponse me = ContactServiceTest.signUp("1588" + System.nanoTime() % 1000000);
        ConfigurationService.getInstance().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", me.getUsername(), true);
        ConfigurationService.getInstance().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", me.getPassword(), true);

        SignalingEventManager.startSignaling();
        await("logged in", RegistrationService.INSTANCE::isConnected);
        ChatScreenManager.INSTANCE.openConversationByJid(NON_USER, null, null, false, null, null, null, false);
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull("the chat is started", next);
        } while (next.getSerializableExtra(ScreenService.FRAGMENT_NAME) != ConversationView.class);
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ConversationView chat = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConversationView) {
                chat = (ConversationView) f;
            }
        }
        assertNotNull(chat);

        Dialog offer = sendSms(chat, "no credit yet");
        await("refused", () -> ShadowDialog.getLatestDialog() != offer);
        TextView refusal = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.not_enough_credit), refusal.getText().toString());
        assertEquals(0.0, balance(), 0.001);

        TestServer.credit(me.getUsername(), "1");
        Intent delivered = new Intent("com.upcosystems.upco.XMPP_MESSAGE_IS_DELIVERED");
        sendSms(chat, "hello");
        await("sent", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> delivered.getAction().equals(i.getAction())));
        assertEquals(0.95, balance(), 0.001);
    }
}
