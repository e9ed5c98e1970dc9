package com.zalrebex.zangi.screens.settings.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.upcosystems.upco.R;
import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.CallsTest;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.ContactServiceTest;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.zangi.managers.SignalingEventManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Credit transfer from the balance screen: the server moves the amount, the chat gets the message. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTransferActivityTest {
    private static final String USERNAME = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    private static final String PASSWORD = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b";

    private SignInResponse me;
    private SignInResponse other;

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static void signInAs(SignInResponse user) {
        ConfigurationService.getInstance().putString(USERNAME, user.getUsername(), true);
        ConfigurationService.getInstance().putString(PASSWORD, user.getPassword(), true);
    }

    private static double balance() {
        return ((Number) ContactService.getInstance().getUserBalance().getBody().get("balance")).doubleValue();
    }

    @Before
    public void signUpTwoUsersAndLogIn() throws Exception {
        TestServer.start();
        long n = System.nanoTime() % 1000000;
        me = ContactServiceTest.signUp("1583" + n);
        other = ContactServiceTest.signUp("1584" + n);
        signInAs(me);
        SignalingEventManager.startSignaling();
        await("logged in", RegistrationService.INSTANCE::isConnected);
    }

    @After
    public void stop() {
        SignalingService.INSTANCE.stop();
    }

    /** Opens the transfer screen from the balance screen, fills it in and confirms. */
    private BalanceTransferActivity transfer(String number, String amount) throws Exception {
        BuyCreditActivity balance = Robolectric.buildActivity(BuyCreditActivity.class).setup().get();
        await("balance shown", () -> balance.balanceView.getText().length() > 0);
        ((ViewGroup) balance.balanceView.getParent()).getChildAt(2).performClick();
        Intent next = shadowOf(balance).getNextStartedActivity();
        BalanceTransferActivity activity = Robolectric.buildActivity(BalanceTransferActivity.class, next).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup form = (ViewGroup) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(number);
        ((EditText) form.getChildAt(1)).setText(amount);
        form.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.confirm_item);
        return activity;
    }

    @Test
    public void aTransferMovesTheAmountOnTheServerAndPostsTheMessageInTheChat() throws Exception {
        TestServer.credit(me.getUsername(), "10");
        try (CallsTest.Peer peer = new CallsTest.Peer(other)) {
            String u = other.getUsername();
            BalanceTransferActivity activity = transfer("+" + u.charAt(0) + " " + u.substring(1, 4) + " " + u.substring(4), "2,50");
            await("finished", activity::isFinishing);

            assertEquals(7.5, balance(), 0.001);
            JsonObject line = peer.next("message");
            assertEquals(me.getUsername(), line.get("from").getAsString());
            assertEquals("2.50 " + other.getUsername() + " USD", line.getAsJsonObject("message").get("msg").getAsString());
            ZangiMessage inChat = ZangiEngine.getInstance().getMessageStorage().getLastMessage(other.getUsername());
            assertEquals("2.50 USD", inChat.getMsgInfo());
        }
        signInAs(other);
        assertEquals(2.5, balance(), 0.001);
    }

    @Test
    public void aNumberWithNoDigitsIsRefusedAsInvalid() throws Exception {
        BalanceTransferActivity activity = transfer("+", "1");
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_layout_text);
        assertEquals(activity.getString(R.string.invalid_number), toast.getText().toString());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void aTransferAboveTheBalanceIsRefused() throws Exception {
        TestServer.credit(me.getUsername(), "1");
        BalanceTransferActivity activity = transfer(other.getUsername(), "5");
        await("refused", () -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.transfer_faild_text), message.getText().toString());
        assertFalse(activity.isFinishing());
        assertEquals(1.0, balance(), 0.001);
        signInAs(other);
        assertEquals(0.0, balance(), 0.001);
    }
}
