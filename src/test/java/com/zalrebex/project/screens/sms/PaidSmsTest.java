/*
 * Runs one end-to-end scenario under Robolectric against the local TestServer. A fresh account is
 * signed up, its credentials are stored in ConfigurationService and signaling is started and
 * awaited. The UI then goes from the launcher to Home, through the recents tab's button to the
 * keypad, and through the keypad's call-type list to a chat with NON_USER. Two sends through
 * sendSms follow. With zero balance the send is refused with the not-enough-credit text and the
 * balance stays 0; after a credit of 1 the send completes, a delivered broadcast goes out and the
 * balance falls to 0.95. The @After hook stops the helper's activities and then signaling.
 */
package com.zalrebex.project.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.upcosystems.upco.R;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.zangi.LauncherActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.ContactServiceTest;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.zangi.managers.SignalingEventManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A chat message to a number that is not a user goes out as a paid SMS, charged on the server. */
@RunWith(RobolectricTestRunner.class)
public class PaidSmsTest {
    /**
     * Dialled with a leading plus on the keypad, but expected later as the conversation's JID
     * without it, so the chat is keyed by the bare digits.
     */
    private static final String NON_USER = "447700900123";

    /**
     * Polls up to 100 times, sleeping 100 ms and draining the paused main looper each round, so
     * about ten seconds in all. Draining matters because replies and UI updates are posted to the
     * main thread, which Robolectric runs only when asked. The final assertTrue checks the
     * condition once more, so a timeout fails with the given label instead of returning quietly.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Asks ContactService for the balance on each call. The body's value is cast to Number rather
     * than Double, so a reply of 0 also converts, giving 0.0.
     */
    private static double balance() {
        return ((Number) ContactService.getInstance().getUserBalance().getBody().get("balance")).doubleValue();
    }

    /** Types the text in the chat and sends it; the server refuses it (no such user) and the chat offers a paid SMS: send. */
    private static Dialog sendSms(ConversationView chat, String text) throws InterruptedException {
        // Keeps the dialog shown before the send so the wait can tell when a new one appears.
        // Identity is compared rather than null because an earlier dialog stays the latest until
        // another replaces it.
        Dialog before = ShadowDialog.getLatestDialog();
        EditText input = chat.getView().findViewById(R.id.message_input);
        input.setText(text);
        input.setSelection(text.length());
        chat.getView().findViewById(R.id.send_button).performClick();
        await("paid SMS offered", () -> ShadowDialog.getLatestDialog() != before);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView question = offer.findViewById(android.R.id.message);
        // Confirms the dialog is the paid SMS question, not some other dialog, before accepting it
        // with the positive button.
        assertEquals(chat.getString(R.string.send_GSM_message), question.getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The offer is returned so the caller can wait for the next dialog, such as the refusal,
        // to replace it.
        return offer;
    }

    private final ChatTestHelper app = new ChatTestHelper();

    @After
    public void stop() throws Exception {
        app.stop();
        // SignalingService.INSTANCE is the singleton the test started through startSignaling;
        // stopping it here, after the activities, keeps its connection from outliving the test.
        SignalingService.INSTANCE.stop();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPaidSmsIsChargedAndRefusedWithoutCredit() throws Exception {
        TestServer.start();
        // The user name ends in the last six digits of nanoTime, so repeated runs against one
        // server get different accounts. For example, nanoTime 123456789012 gives 789012 and the
        // name 1588789012; leading zeros drop, so a remainder of 5 gives 15885.
        SignInResponse me = ContactServiceTest.signUp("1588" + System.nanoTime() % 1000000);
        // Both credentials are stored before startSignaling, and the connection is then awaited
        // through RegistrationService.isConnected.
        ConfigurationService.getInstance().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", me.getUsername(), true);
        ConfigurationService.getInstance().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", me.getPassword(), true);

        SignalingEventManager.startSignaling();
        await("logged in", RegistrationService.INSTANCE::isConnected);
        // Granted on the shadow application before any activity starts, so no runtime permission
        // request interrupts the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Home's recents tab, its button opens the keypad over Home: the number, then Message, then OK.
        app.start(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        // The launcher starts Home; nextStarted takes that intent and app.start brings the
        // activity up.
        HomeActivity activity = app.start(app.nextStarted());
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Runs two seconds of main-looper time so the tab switch settles before the button is
        // clicked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.findViewById(R.id.fabButton).performClick();
        // cover puts the keypad over Home, which stays alive underneath, so its fragment manager
        // can be read after the keypad is gone.
        ScreenDialerActivity keypad = app.cover(app.nextStarted());
        // The keypad's Info button reads and opens Settings over the keypad.
        ChatTestHelper.screenshot(keypad.getWindow().getDecorView(), "keypad");
        ImageView info = keypad.findViewById(R.id.info_image_view_id);
        ChatTestHelper.assertShowsItsWord(info, info.getDrawable());
        info.performClick();
        BaseFragmentActivity settings = app.cover(app.nextStarted());
        // Settings must open on ScreenTabMore as its first fragment, which shows that the Info
        // button led there.
        assertTrue(settings.getSupportFragmentManager().getFragments().get(0) instanceof ScreenTabMore);
        app.back();
        keypad.<EditText>findViewById(R.id.screen_tab_dialer_editText_number).setText("+" + NON_USER);
        keypad.findViewById(R.id.dialler_button).performClick();
        // A real one-second sleep and then a looper drain give the dial button's work time to post
        // the call-type dialog.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        // Picks position 2 of the call-type list, the entry this flow expects to lead to the SMS
        // warning asserted next.
        ShadowDialog.getLatestDialog().<ListView>findViewById(R.id.call_type_list).performItemClick(null, 2, 2);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(keypad.getString(R.string.sms_warning_message), warning.<TextView>findViewById(android.R.id.message).getText().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Closing the keypad returns to Home, which now hosts the chat in its drawer_layout
        // container.
        app.back();
        ConversationView chat = (ConversationView) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
        assertEquals(NON_USER, chat.getConversation().getConversationJid());

        // With no credit, the server's refusal replaces the accepted offer as the latest dialog,
        // and the balance must still read 0.
        Dialog offer = sendSms(chat, "no credit yet");
        await("refused", () -> ShadowDialog.getLatestDialog() != offer);
        TextView refusal = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.not_enough_credit), refusal.getText().toString());
        assertEquals(0.0, balance(), 0.001);

        // Credits one unit on the server; the successful send below must then cost 0.05, since 1 -
        // 0.05 leaves the 0.95 asserted.
        TestServer.credit(me.getUsername(), "1");
        // Only this intent's action is used, to match against the broadcasts the application has
        // sent.
        Intent delivered = new Intent("com.upcosystems.upco.XMPP_MESSAGE_IS_DELIVERED");
        sendSms(chat, "hello");
        // The send counts as done once any broadcast the application sent carries the delivered
        // action.
        await("sent", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> delivered.getAction().equals(i.getAction())));
        assertEquals(0.95, balance(), 0.001);
        ChatTestHelper.screenshot(activity.getWindow().getDecorView(), "paid-sms-chat");
    }
}
