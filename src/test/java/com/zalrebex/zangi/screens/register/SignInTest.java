/*
 * Drives sign-in end to end under Robolectric, from LauncherActivity with an empty stored username
 * and password to the home screen. Each test follows the intent the launcher starts into
 * LoginActivity, then walks the pages by clicking their views and polling the fragment manager for
 * the next resumed page. A local TestServer issues the PINs, codes and caller numbers, and tests
 * read them back with lastPin rather than guessing them. Shared helpers take a phone number or
 * email through the PIN and permission pages, wait for a HomeActivity intent and a REGISTRATION_OK
 * event, and tests finish by checking the username stored in ConfigurationService.
 */
package com.zalrebex.zangi.screens.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.upcosystems.upco.R;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.sms.ChatTestHelper;
import com.zalrebex.project.screens.register.RegistrationPermissionsFragment;
import com.zalrebex.project.screens.ui.RegistrationPermissionFragmentUI;
import com.zalrebex.zangi.LauncherActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.events.RegistrationEventType;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.HttpApi;
import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Sign-in as the user does it: from the launcher with no identity to the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {

    /**
     * Filled by the EventBus listener registered in noIdentity, one event type per registration
     * event. It is copy-on-write so contains and the failure message can read it while the
     * listener adds to it.
     */
    private final List<RegistrationEventType> seen = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can recreate the activity; login then points at a destroyed instance and must
     * be read again from the controller.
     */
    private ActivityController<LoginActivity> controller;
    private LoginActivity login;

    @Before
    public void noIdentity() throws Exception {
        // The server must be running before any page is built, so the requests those pages send
        // have somewhere to go.
        TestServer.start();
        // Blank credentials make every test start with no identity; later checks compare the
        // stored username with "" to prove nothing was saved.
        ConfigurationService.getInstance().putString(EnterPinFragment.USERNAME, "", true);
        ConfigurationService.getInstance().putString(EnterPinFragment.PASSWORD, "", true);
        EventBus.INSTANCE.register(this, EventBus.EventType.REGISTRATION_EVENT,
                data -> seen.add(((RegistrationEventArgs) data).getEventType()));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher's own started intent is reused, so LoginActivity gets whatever extras a
        // real launch from the launcher would give it.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(LoginActivity.class, next).setup();
        login = controller.get();
    }

    @After
    public void stop() {
        // Stops the signalling that a successful sign-in logged in, and unregisters so this
        // instance's list stops receiving events once the test has ended.
        SignalingService.INSTANCE.stop();
        EventBus.INSTANCE.unregister(this);
    }

    /**
     * The short sleep lets background work, such as replies from the test server, post to the main
     * looper before idle runs everything queued there.
     */
    private void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the sign-in host shows a page of this class. */
    private <T extends Fragment> T page(Class<T> type) throws InterruptedException {
        // Up to 100 passes of at least 50 ms each, so about five seconds before failing. Only a
        // resumed fragment counts, so a page still being replaced is never returned.
        for (int i = 0; i < 100; i++) {
            idle();
            for (Fragment f : login.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isResumed()) {
                    return type.cast(f);
                }
            }
        }
        // Lists the fragments present, which shows the page the flow stopped on.
        throw new AssertionError("no " + type.getSimpleName() + " in " + login.getSupportFragmentManager().getFragments());
    }

    /**
     * The phone and email buttons lead to the same EnterEmailFragment; only what it asks for
     * differs.
     */
    private EnterEmailScreenView numberOrEmailPage(boolean phone) throws InterruptedException {
        SignInScreenView first = (SignInScreenView) page(SignInScreen.class).getView();
        (phone ? first.getPhoneButton() : first.getEmailButton()).performClick();
        return (EnterEmailScreenView) page(EnterEmailFragment.class).getView();
    }

    /** The number page fills the detected country's calling code; the national number is typed as it invites. */
    private EnterPinFragment askForPin(String national) throws Exception {
        EnterEmailScreenView view = numberOrEmailPage(true);
        // Waits until country detection has put more than one character into the code field; the
        // prompts checked later prefix "1" because of the +1 asserted here.
        ChatTestHelper.await(() -> view.getCountryCode().getText().length() > 1);
        assertEquals("United States +1", view.getTvCountry().getText() + " " + view.getCountryCode().getText());
        view.getEtText().setText(national);
        ChatTestHelper.screenshot(login.getWindow().getDecorView(), "signin-number-page");
        view.getFloatingActionButton().performClick();
        return page(EnterPinFragment.class);
    }

    /**
     * The page's layout is read by position: child 0 holds the prompt that assertAsks reads, child
     * 1 the input, and child 2 the control that submits it.
     */
    private void typePin(EnterPinFragment fragment, String pin) {
        LinearLayout root = (LinearLayout) fragment.getView();
        ((EditText) root.getChildAt(1)).setText(pin);
        root.getChildAt(2).performClick();
    }

    /** The PIN page says what it asks for (shown in the screenshot of that name). */
    private void assertAsks(EnterPinFragment page, String prompt, String shot) throws Exception {
        assertEquals(prompt, ((TextView) ((LinearLayout) page.getView()).getChildAt(0)).getText().toString());
        ChatTestHelper.screenshot(login.getWindow().getDecorView(), shot);
    }

    /** The contacts and storage steps, answered yes, then the home screen with the signalling logged in. */
    private Intent permissionStepsToHome() throws InterruptedException {
        // One pass per permission step. Each pass clicks continue, grants exactly what the
        // activity last requested, and delivers the answer directly; the new int array is all
        // zeros, which equals PERMISSION_GRANTED for every entry.
        for (int step = 0; step < 2; step++) {
            RegistrationPermissionsFragment permissions = page(RegistrationPermissionsFragment.class);
            ((RegistrationPermissionFragmentUI) permissions.getView()).getContinueBtn().performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        // Every started intent is drained on each pass and only the HomeActivity one is kept, so
        // intents for other components never stop the loop.
        Intent home = null;
        for (int i = 0; i < 100 && home == null; i++) {
            idle();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && HomeActivity.class.getName().equals(next.getComponent().getClassName())) {
                    home = next;
                }
            }
        }
        assertNotNull(home);
        // A longer wait, up to 400 passes, because the signalling login reports REGISTRATION_OK
        // only after the home intent has been started.
        for (int i = 0; i < 400 && !seen.contains(RegistrationEventType.REGISTRATION_OK); i++) {
            idle();
        }
        assertTrue("saw " + seen, seen.contains(RegistrationEventType.REGISTRATION_OK));
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.READ_CONTACTS));
        return home;
    }

    /** The app's toasts carry their text in the app's own toast layout. */
    private static String toastText() {
        // Null when no toast has appeared yet, which keeps awaitToast polling. The text is read
        // from the app's toast layout because the app's toasts carry it in that view.
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_layout_text)).getText().toString();
    }

    /** The PIN arrives as the SMS that SmsListener reads (a GSM deliver PDU in UCS-2). */
    private void receiveSms(String text) {
        // Builds the PDU byte by byte; receivers parse it as the "3gpp" format named in the
        // intent.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        String from = "15555550123";
        // The address length counts digits, 11 for this sender, not bytes.
        pdu.write(from.length());
        pdu.write(0x91);
        // An odd digit count is padded with F so the digits pair up. Each pair is packed with the
        // second digit in the high nibble, so "15" becomes 0x51 and the final "3F" becomes 0xF3.
        String digits = from + (from.length() % 2 == 1 ? "F" : "");
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Character.digit(digits.charAt(i), 16) | (Character.digit(digits.charAt(i + 1), 16) << 4));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x61, 0x41, 0x21, 0x00, 0x00});
        // UTF-16BE gives two bytes per character, matching UCS-2 for this text. The single length
        // byte limits the body to 255 bytes, so the text must stay under 128 characters.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        // SMS_RECEIVED carries its PDUs as an Object array under "pdus", which is where receivers
        // of this broadcast read them.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
    }

    @Test
    public void aNumberAndTheSmsPinSignInThroughThePermissionAndAutostartStepsToHome() throws Exception {
        // nanoTime gives each run its own number, so the server holds no earlier account for it.
        // The remainder is not zero-padded, so the number can be shorter than seven digits after
        // the prefix.
        String national = "558" + System.nanoTime() % 10000000;
        assertAsks(askForPin(national), app.getString(R.string.enter_sms_pin_text, "1" + national), "signin-sms-pin-page");
        Dialog verifying = ShadowDialog.getLatestDialog();
        // Waiting for the SMS must not leave a verifying dialog on screen.
        assertFalse(verifying != null && verifying.isShowing());
        // The PIN is read from the server under the full number, with the country code the page
        // detected.
        String pin = TestServer.lastPin("1" + national);
        // The PIN comes only inside the SMS text; nothing is typed on the PIN page.
        receiveSms("Your code is " + pin + ". From 15555550123");
        Intent home = permissionStepsToHome();
        assertEquals("1" + national, ConfigurationService.getInstance().getString(EnterPinFragment.USERNAME, ""));

        // After a first sign-in home opens on the contacts tab; on a phone that stops apps in the
        // background, it asks for autostart until told not to.
        ShadowBuild.setManufacturer("Huawei");
        // The manufacturer is set before HomeActivity is built, so its autostart check sees a
        // phone that stops apps in the background.
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals(2, ((ViewPager) first.findViewById(R.id.pager)).getCurrentItem());
        // The box is checked before the dialog is dismissed, so the choice is saved when the
        // dialog closes.
        CheckBox dontAskAgain = ShadowDialog.getLatestDialog().findViewById(R.id.dont_show_again);
        dontAskAgain.setChecked(true);
        ShadowDialog.getLatestDialog().dismiss();
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        // The second HomeActivity, built from the same intent, shows no new dialog; the latest one
        // is still the dismissed dialog, so isShowing is false.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anEmailWithASignInPasswordSignsInByThePasswordToHome() throws Exception {
        String email = "p" + System.nanoTime() % 10000000 + "@mail.example";
        // The first call asks the server to send a code; the second, with that code, completes the
        // sign-in and returns the account, which then gets a password before the UI is used.
        HttpApi.call(UrlConfigType.SIGN_IN_BY_EMAIL, String.class, "email", email);
        String username = withSignInPassword(HttpApi.call(UrlConfigType.SIGN_IN_BY_EMAIL, SignInResponse.class, "email", email,
                "verifyCode", TestServer.lastPin(email)), "secret7");

        EnterEmailScreenView view = numberOrEmailPage(false);
        view.getEtText().setText(email);
        view.getFloatingActionButton().performClick();
        EnterPinFragment passwordPage = page(EnterPinFragment.class);
        // getPassword true means the PIN page has switched to asking for the account's password.
        assertTrue(passwordPage.getPassword());
        assertAsks(passwordPage, app.getString(R.string.enter_password_text), "signin-password-page");
        typePin(passwordPage, "secret7");
        permissionStepsToHome();
        assertEquals(username, ConfigurationService.getInstance().getString(EnterPinFragment.USERNAME, ""));
    }

    /** The account the server answered gets a sign-in password, as its user sets one; answers its username. */
    private static String withSignInPassword(ServiceResult<SignInResponse> account, String password) {
        // The body holds the username and the password the server issued; SET_PASSWORD
        // authenticates with both before replacing the password.
        SignInResponse body = account.getBody();
        assertTrue(HttpApi.call(UrlConfigType.SET_PASSWORD, Boolean.class, "username", body.getUsername(),
                "password", body.getPassword(), "newPassword", password).isOk());
        return body.getUsername();
    }

    /**
     * Up to 100 polls; on timeout the final assertion reports the last toast's text.
     */
    private void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !text.equals(toastText()); i++) {
            idle();
        }
        assertEquals(text, toastText());
    }

    @Test
    public void aNumberWithASignInPasswordSignsInOnThePasswordPageWhereAWrongOneStoresNothing() throws Exception {
        String national = "557" + System.nanoTime() % 10000000;
        // GET_VERIFY sends an SMS PIN, and SET_VERIFY with that PIN creates the account for the
        // number, so a password can be set before the UI starts.
        HttpApi.call(UrlConfigType.GET_VERIFY, String.class, "number", "1" + national, "type", "sms");
        withSignInPassword(HttpApi.call(UrlConfigType.SET_VERIFY, SignInResponse.class, "number", "1" + national,
                "pin", TestServer.lastPin("1" + national)), "secret7");

        assertTrue(askForPin(national).getPassword());
        // Turned, the page still stands and asks for the password.
        controller.recreate();
        login = controller.get();
        EnterPinFragment passwordPage = page(EnterPinFragment.class);
        assertTrue(passwordPage.getView().isShown());
        assertAsks(passwordPage, app.getString(R.string.enter_password_text), "signin-password-page-turned");
        typePin(passwordPage, "wrong7");
        // The server's error code reaches the toast as it was returned.
        awaitToast("INVALID_CREDENTIALS");
        // A rejected password leaves the stored username empty, and the same page then accepts the
        // right one.
        assertEquals("", ConfigurationService.getInstance().getString(EnterPinFragment.USERNAME, ""));
        typePin(passwordPage, "secret7");
        permissionStepsToHome();
        assertEquals("1" + national, ConfigurationService.getInstance().getString(EnterPinFragment.USERNAME, ""));
    }

    @Test
    public void withTheAudioPinSwitchOnACallRingingFromTheServersNumberSignsInWithNoPinTyped() throws Exception {
        // The static theme flag is restored in finally, so a failure here cannot carry dark mode
        // into other tests.
        AppConstants.darkThemeEnabled = true;
        try {
            String national = "556" + System.nanoTime() % 10000000;
            assertAsks(askForPin(national), app.getString(R.string.pin_by_call_text, "1" + national), "signin-call-page");
            // For a call sign-in the server's lastPin holds the number that will call, not a PIN.
            String caller = TestServer.lastPin("1" + national);
            assertTrue(caller, caller.startsWith("1800555"));
            TelephonyManager phone = app.getSystemService(TelephonyManager.class);
            // The ringing state is set both on the shadow TelephonyManager and in the broadcast
            // extras, so a listener reading either sees the same caller.
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, caller);
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, caller));
            permissionStepsToHome();
            assertEquals("1" + national, ConfigurationService.getInstance().getString(EnterPinFragment.USERNAME, ""));
        } finally {
            AppConstants.darkThemeEnabled = false;
        }
    }

    @Test
    public void aGoogleAccountSignsInToHome() throws Exception {
        SignInScreenView first = (SignInScreenView) page(SignInScreen.class).getView();
        first.getGoogleButton().performClick();
        // The Google button starts an activity for result; its intent is needed so receiveResult
        // answers that same request.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // A unique token each run gives the server a new Google identity. The account and a
        // success status go under the keys the sign-in result is read from.
        Intent answer = new Intent().putExtra("googleSignInAccount", googleAccount("token-" + System.nanoTime(), "g@mail.example"))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, answer);
        permissionStepsToHome();
        // The username assigned to a Google sign-in is expected to start with 999.
        assertTrue(ConfigurationService.getInstance().getString(EnterPinFragment.USERNAME, "").startsWith("999"));
    }

    /** The account the Google sign-in screen hands back, with its ID token. */
    private static GoogleSignInAccount googleAccount(String idToken, String email) {
        Parcel parcel = Parcel.obtain();
        // Fields are written by id inside a SafeParcel object header; finishObjectHeader records
        // the object's length before the parcel is read back.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 3);
        SafeParcelWriter.writeString(parcel, 2, "id-" + idToken, false);
        SafeParcelWriter.writeString(parcel, 3, idToken, false);
        SafeParcelWriter.writeString(parcel, 4, email, false);
        // A seconds value one hour after now.
        SafeParcelWriter.writeLong(parcel, 8, System.currentTimeMillis() / 1000 + 3600);
        SafeParcelWriter.writeString(parcel, 9, "id-" + idToken, false);
        SafeParcelWriter.writeTypedList(parcel, 10, new ArrayList<Scope>(), false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        // Rewinds so CREATOR reads the object from its start; the parcel is recycled once the
        // account has been built from it.
        parcel.setDataPosition(0);
        GoogleSignInAccount account = GoogleSignInAccount.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return account;
    }

    @Test
    public void anEmptyNumberAndAWrongPinGiveTheirMessagesAndStoreNothing() throws Exception {
        EnterEmailScreenView view = numberOrEmailPage(true);
        // Only the code "+1" with no national number; pressing next must give the invalid_number
        // toast.
        view.getCountryCode().setText("+1");
        view.getFloatingActionButton().performClick();
        idle();
        assertEquals(app.getString(R.string.invalid_number), toastText());

        // The number page's Back button reads and goes back to the first page.
        ChatTestHelper.layOut(login.getWindow().getDecorView());
        ImageButton back = ChatTestHelper.find(view.getTollBar(), ImageButton.class);
        ChatTestHelper.assertShowsItsWord(back, view.getTollBar().getNavigationIcon());
        back.performClick();
        String national = "559" + System.nanoTime() % 10000000;
        EnterPinFragment pinPage = askForPin(national);
        String pin = TestServer.lastPin("1" + national);
        // 0000 is typed unless it is the real PIN, then 0001, so the typed PIN always differs from
        // the issued one.
        typePin(pinPage, pin.equals("0000") ? "0001" : "0000");
        awaitToast("INVALID_PIN");
        // A wrong PIN keeps the user on the PIN page.
        assertTrue(pinPage.isResumed());
        assertEquals("", ConfigurationService.getInstance().getString(EnterPinFragment.USERNAME, ""));
    }

    @Test
    public void afterBackFromThePinPageANumberTypedWithAnotherCountrysCodeGetsItsPin() throws Exception {
        askForPin("557" + System.nanoTime() % 10000000);
        // Back from the PIN page returns to the number page, which still shows the detected
        // country.
        login.onBackPressed();
        EnterEmailScreenView view = (EnterEmailScreenView) page(EnterEmailFragment.class).getView();
        assertEquals("United States +1", view.getTvCountry().getText() + " " + view.getCountryCode().getText());
        ChatTestHelper.screenshot(login.getWindow().getDecorView(), "signin-number-after-back");
        String national = "7700" + System.nanoTime() % 1000000;
        view.getCountryCode().setText("+44");
        // The number is typed with a leading 0; the expected prompt and the server's record use
        // "44" plus the number without it, so the app drops that 0.
        view.getEtText().setText("0" + national);
        view.getFloatingActionButton().performClick();
        assertAsks(page(EnterPinFragment.class), app.getString(R.string.enter_sms_pin_text, "44" + national), "signin-pin-after-back");
        // The server issued a PIN for the number in that same form.
        assertNotNull(TestServer.lastPin("44" + national));
    }

    @Test
    public void anEmailAndTheCodeSentToItSignInToHome() throws Exception {
        // The server assigns the username for an email sign-in, so the end only checks that one
        // was stored.
        String email = "u" + System.nanoTime() % 10000000 + "@mail.example";
        EnterEmailScreenView view = numberOrEmailPage(false);
        view.getEtText().setText(email);
        view.getFloatingActionButton().performClick();
        EnterPinFragment codePage = page(EnterPinFragment.class);
        assertAsks(codePage, app.getString(R.string.enter_email_code_text, email), "signin-email-code-page");
        typePin(codePage, TestServer.lastPin(email));
        permissionStepsToHome();
        assertFalse(ConfigurationService.getInstance().getString(EnterPinFragment.USERNAME, "").isEmpty());
    }
}
