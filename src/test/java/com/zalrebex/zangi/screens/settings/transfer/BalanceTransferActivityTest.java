/*
 * Runs the app under Robolectric against TestServer to check balance transfers. Setup signs up two
 * fresh users, stores the first one's credentials in ConfigurationService, starts signalling and
 * waits for registration. fillIn walks from LauncherActivity through Home's fourth pager tab, its
 * balance row and the balance screen's third button to the transfer form, then types the number
 * and amount and taps next. transfer and confirmAndBack then press the confirm menu item. Balances
 * are read for whichever user signInAs stored last, and chat rows are matched by the msgId that
 * the receiving peer got. Home is kept in a field, so a second fillIn in one test reuses it
 * instead of launching again.
 */
package com.zalrebex.zangi.screens.settings.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.upcosystems.upco.R;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.sms.ChatTestHelper;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.zangi.LauncherActivity;
import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.services.impl.CallsTest;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.ContactServiceTest;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.zangi.managers.SignalingEventManager;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabItem;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Credit transfer from the balance screen that Home's settings tab opens: the server moves the amount, the chat gets the message. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTransferActivityTest {
    /**
     * Configuration keys under which signInAs puts the credentials; setup writes them before
     * signalling starts, and the tests rewrite them to switch which account balance() reads.
     */
    private static final String USERNAME = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    private static final String PASSWORD = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b";

    /**
     * me is the sender, signed in at setup; other only receives, and its balance is read by
     * switching the stored credentials to it.
     */
    private SignInResponse me;
    private SignInResponse other;
    private final ChatTestHelper app = new ChatTestHelper();
    /**
     * Null until the first fillIn launches the app; later calls in the same test go straight to
     * its settings tab.
     */
    private HomeActivity home;

    /**
     * Polls up to 100 times, sleeping 100 ms and then draining the main looper, so it gives up
     * after about 10 s and fails with the message what. A condition that is already true returns
     * at once, and the drain is needed because work posted to the main thread runs only when the
     * test idles the looper.
     */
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

    /**
     * The JSON "balance" is cast to Number, so an integer such as 1 and a decimal such as 7.5 both
     * work; a body without that key throws.
     */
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
        // Signalling starts only after signInAs, so it logs in as me; await then blocks until
        // RegistrationService reports a connection.
        SignalingEventManager.startSignaling();
        await("logged in", RegistrationService.INSTANCE::isConnected);
    }

    @After
    public void stop() throws Exception {
        app.stop();
        SignalingService.INSTANCE.stop();
    }

    /**
     * Opens the transfer screen from the app's start as a user does (Home, the settings tab's
     * balance row, transfer), each screen over the last, fills it in and taps next.
     */
    private BalanceTransferActivity fillIn(String number, String amount) throws Exception {
        if (home == null) {
            // The launcher is started first, and the intent it starts in turn is used to start
            // Home.
            app.start(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
            home = app.start(nextStarted());
        }
        // FragmentPagerAdapter tags its fragments by pager id and position, so position 3 is the
        // fourth tab.
        ScreenTabMore tab = (ScreenTabMore) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
        RecyclerView menu = ChatTestHelper.find(tab.getView(), RecyclerView.class);
        // Without a layout pass the RecyclerView binds no rows, and the search below would find
        // none to click.
        ChatTestHelper.layOut(menu);
        for (ScreenTabItem row : ChatTestHelper.all(menu, ScreenTabItem.class)) {
            if (tab.getString(R.string.title_balance_more).contentEquals(row.getTitleView().getText())) {
                row.performClick();
            }
        }
        BuyCreditActivity balance = app.cover(nextStarted());
        // The balance text stays empty until the server's answer is shown; the transfer button is
        // only pressed after that.
        await("balance shown", () -> balance.balanceView.getText().length() > 0);
        ((ViewGroup) balance.balanceView.getParent()).getChildAt(2).performClick();
        BalanceTransferActivity activity = app.cover(nextStarted());
        // In the form, child 0 is the number field, child 1 the amount field and child 2 the next
        // button.
        ViewGroup form = form(activity);
        ((EditText) form.getChildAt(0)).setText(number);
        ((EditText) form.getChildAt(1)).setText(amount);
        form.getChildAt(2).performClick();
        // Runs the click's posted work so that the confirm step is on screen when the caller
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent nextStarted() {
        // Each call takes the next intent off Robolectric's queue of started activities, or null
        // when the queue is empty, so the calls must follow the order in which the screens start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ViewGroup form(BalanceTransferActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // A fixed path of children (content, child 0, its child 1, that view's child 0); a change
        // to the screen's layout breaks it.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getChildAt(0);
    }

    /** Fills the transfer in and confirms it. */
    private BalanceTransferActivity transfer(String number, String amount) throws Exception {
        // Confirms without waiting for the server, so the callers wait for whatever outcome they
        // expect.
        BalanceTransferActivity activity = fillIn(number, amount);
        shadowOf(activity).clickMenuItem(R.id.confirm_item);
        return activity;
    }

    /** Confirms the transfer filled in, goes back to Home and checks the row the chat there shows for it. */
    private void confirmAndBack(BalanceTransferActivity activity, String text) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.confirm_item);
        // The screen finishes only after the transfer succeeds; the two presses of Back then close
        // the balance screen and return to Home.
        await("finished", activity::isFinishing);
        app.back();
        app.back();
        // The chat fragment sits in the drawer layout and must be the conversation with other.
        app.chat = (ConversationView) home.getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
        assertEquals(other.getUsername(), app.chat.getConversation().getConversationJid());
        // The peer's next received "message" line supplies the msgId of the row to read; the row's
        // texts must begin with the transfer text followed by the separator.
        String row = ChatTestHelper.texts(app.row(app.peer.next("message").getAsJsonObject("message").get("msgId").getAsString()));
        assertTrue(row, row.startsWith(text + "|"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTransferMovesTheAmountOnTheServerAndPostsTheMessageInTheChat() throws Exception {
        TestServer.credit(me.getUsername(), "10");
        app.peer = new CallsTest.Peer(other);
        String u = other.getUsername();
        BalanceTransferActivity activity = fillIn("+" + u.charAt(0) + " " + u.substring(1, 4) + " " + u.substring(4), "2,50");
        // The form gives way to the confirm step, and Back brings it again.
        assertEquals(View.GONE, form(activity).getVisibility());
        ChatTestHelper.screenshot(activity.getWindow().getDecorView(), "transfer-confirm");
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, form(activity).getVisibility());
        // After Back, the action bar shows the activity's own title again.
        assertEquals(activity.getTitle(), activity.getSupportActionBar().getTitle());
        // Pressing next again restores the confirm step that confirmAndBack then confirms.
        form(activity).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Home, stopped under the transfer screens, shows the chat with the transfer once it is back.
        String sent = activity.getString(R.string.balance_transfer_text);
        confirmAndBack(activity, String.format(sent, "2.50 USD", "+" + u));
        assertEquals(7.5, balance(), 0.001);

        // The chats list words it as the chat does.
        home.onBackPressed();
        ListView chats = (ListView) home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        String listed = ChatTestHelper.texts(chats.getAdapter().getView(0, null, chats));
        assertTrue(listed, listed.endsWith("|" + String.format(sent, "2.50 USD", "+" + u) + "|"));
        ChatTestHelper.screenshot(home.getWindow().getDecorView(), "chats-transfer");
        // The bare digits without "+" are also accepted, and an amount of 1 is shown as "1 USD",
        // not "1.00 USD".
        confirmAndBack(fillIn(u, "1"), String.format(sent, "1 USD", "+" + u));
        // The other side's transfer to this user reads as received.
        JsonObject notice = ChatTestHelper.message("t" + System.nanoTime(), "msg_type_balance", "");
        notice.addProperty("msgInfo", "{\"amount\":\"1.50\",\"from\":\"" + u + "\",\"to\":\"" + me.getUsername() + "\",\"errCode\":-1}");
        ChatTestHelper.peerSends(app.peer, notice);
        String row = ChatTestHelper.texts(app.row(notice.get("msgId").getAsString()));
        // The incoming transfer uses the received wording with "+" and the sender's digits.
        assertTrue(row, row.startsWith(String.format(activity.getString(R.string.received), "1.50 USD", "+" + u) + "|"));
        app.messages().scrollToPosition(2);
        ChatTestHelper.screenshot(home.getWindow().getDecorView(), "transfer-chat");
        signInAs(other);
        assertEquals(3.5, balance(), 0.001);
    }

    @Test
    public void aNumberWithNoDigitsIsRefusedAsInvalid() throws Exception {
        // "+" has no digits, so the screen refuses it with a toast and no fragment is added for a
        // confirm step.
        BalanceTransferActivity activity = transfer("+", "1");
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_layout_text);
        assertEquals(activity.getString(R.string.invalid_number), toast.getText().toString());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void aTransferAboveTheBalanceIsRefused() throws Exception {
        TestServer.credit(me.getUsername(), "1");
        BalanceTransferActivity activity = transfer(other.getUsername(), "5");
        // With 1 on the account a transfer of 5 fails, and the error arrives as a dialog rather
        // than closing the screen.
        await("refused", () -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.transfer_faild_text), message.getText().toString());
        assertFalse(activity.isFinishing());
        assertEquals(1.0, balance(), 0.001);
        // Neither balance moved: 1 for me, 0 for other.
        signInAs(other);
        assertEquals(0.0, balance(), 0.001);
        // Once the balance covers it, confirming again sends it.
        signInAs(me);
        // 1 + 5 = 6 covers the 5, so the repeated confirm succeeds and leaves 6 − 5 = 1.
        TestServer.credit(me.getUsername(), "5");
        shadowOf(activity).clickMenuItem(R.id.confirm_item);
        await("the second confirm never sent it", activity::isFinishing);
        assertEquals(1.0, balance(), 0.001);
    }
}
