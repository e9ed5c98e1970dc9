/*
 * Drives each job of the settings tab end to end from a real home screen. Before every case a test
 * server is started and a fresh account is signed up. The launcher is then built to reach the home
 * activity, and each menu click is followed by reading the next started intent and building the
 * activity it names. Most screens run in a shared fragment host and are found by type, while views
 * inside them are found by position among the root's children or by a depth-first search. Results
 * from the server or from background work are polled with await, which keeps the main looper
 * running between checks, and some cases switch the stored credentials to a second account to see
 * data as another user.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.upcosystems.upco.R;
import com.zalrebex.project.adapter.ContactTabAdapter;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.enums.MultySelectType;
import com.zalrebex.project.screens.contacts.ScreenTabContacts;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.LauncherActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.controllers.ScreenService;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.ContactServiceTest;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.VirtualNetworkCallName;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.camera.CameraPreview;
import com.zalrebex.zangi.screens.camera.QrScanFragment;
import com.zalrebex.zangi.screens.settings.premium.PremiumActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The settings tab's jobs, each from the home screen's settings tab as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The account signed up for the current case; the name and avatar cases read its profile after
     * switching to another user.
     */
    private SignInResponse me;

    @Before
    public void signedIn() throws Exception {
        // Started before the sign-up, so each case gets a fresh account on it.
        TestServer.start();
        // The name is 1557 followed by the last six digits of nanoTime, without padding. For
        // example, nanoTime 98123004567 gives 4567 and the name 15574567, so names vary in length
        // and rarely repeat between cases.
        me = ContactServiceTest.signUp("1557" + System.nanoTime() % 1000000);
        useAccount(me);
    }

    /**
     * Writes a user's name and password under the keys the launcher uses, so the activities built
     * next run as that user; calling it again switches accounts without signing out.
     */
    private static void useAccount(SignInResponse who) {
        ConfigurationService settings = ConfigurationService.getInstance();
        settings.putString(LauncherActivity.IDENTITY_USERNAME, who.getUsername(), true);
        settings.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", who.getPassword(), true);
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Each pass idles the main looper first, so callbacks posted by background work run before
        // the check; the check runs before sleeping, so a condition that already holds returns
        // without delay.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // Reached only after all 200 passes fail; the message names what never happened.
        fail(what);
    }

    /** The settings tab of the home screen the launcher opens. */
    public static ScreenTabMore settingsTab() {
        // The launcher, once set up, starts the home screen; that intent is taken from the
        // launcher's own started-activity queue and used to build home.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent homeIntent = Shadows.shadowOf(launcher).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        // Runs home's posted work, so fragments added that way are present before they are
        // searched.
        ShadowLooper.idleMainLooper();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ScreenTabMore) {
                return (ScreenTabMore) f;
            }
        }
        throw new AssertionError("no settings tab");
    }

    private static Intent nextStarted() {
        // Reads the application-wide queue, so starts made from fragments and dialogs are seen as
        // well as those from activities. Each call removes the intent it returns and yields null
        // when the queue is empty.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the host the intent names and answers the screen it shows. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T host(Intent intent, Class<T> screen) {
        // A null intent means the click started nothing; failing here gives the screen's name
        // instead of a NullPointerException below.
        assertNotNull("nothing was started for " + screen.getSimpleName(), intent);
        // Each screen checked through host runs inside the shared fragment host, which picks the
        // screen from the intent.
        assertEquals(BaseFragmentActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives the host through create, start and resume, so the chosen fragment has its
        // view by the time the manager is searched.
        BaseFragmentActivity activity = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (screen.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not shown");
    }

    private static <T extends Fragment> T openFromTab(ScreenTabMore tab, int title, Class<T> screen) {
        // Resolves the resource through the tab's own resources, so the title matches the text the
        // menu was built with.
        return openFromTab(tab, tab.getString(title), screen);
    }

    private static <T extends Fragment> T openFromTab(ScreenTabMore tab, String title, Class<T> screen) {
        // The click and the intent read must stay paired: an intent left over from an earlier
        // click would be taken here instead.
        tab.onMenuItemClick(title, null);
        return host(nextStarted(), screen);
    }

    /**
     * Looks only at direct children of the screen's root, which must be a ViewGroup, and index
     * counts only views of the type. For root children [TextView, EditText, Button, EditText],
     * child(f, EditText.class, 1) returns the fourth child.
     */
    private static <V extends View> V child(Fragment f, Class<V> type, int index) {
        int seen = 0;
        ViewGroup root = (ViewGroup) f.getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            // seen++ compares the count before incrementing it, so index 0 matches the first view
            // of the type.
            if (type.isInstance(root.getChildAt(i)) && seen++ == index) {
                return type.cast(root.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + index);
    }

    @Test
    public void eachEntryOpensItsScreen() {
        // One tab serves every click, and each open consumes exactly the intent its own click
        // started.
        ScreenTabMore tab = settingsTab();
        openFromTab(tab, R.string.chat_settings, ChatSettingsScreen.class);
        openFromTab(tab, R.string.privacy_settings, PrivacySettingsScreen.class);
        openFromTab(tab, R.string.notification_settings, NotificationSettingsScreen.class);
        openFromTab(tab, R.string.zangi_language, LanguageScreen.class);
        openFromTab(tab, R.string.virtual_network, VirtualNetworkScreen.class);
        openFromTab(tab, R.string.servics, JoinedServicesFragment.class);
        openFromTab(tab, R.string.web_desk_text, WebDeskScreen.class);
        openFromTab(tab, R.string.low_bandwidch_mode_title, LowBandwidthScreen.class);
        // This entry is clicked by a literal title, not a resource string.
        openFromTab(tab, "Functionality Switcher", FunctionalitySwitchFragment.class);
        // Premium opens its own activity, not the shared host, so only the started class is
        // checked.
        tab.onMenuItemClick(tab.getString(R.string.premium), null);
        assertEquals(PremiumActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The account screen is reached from a view in the tab's layout rather than from a menu
        // title.
        tab.getView().findViewById(R.id.my_accaunt).performClick();
        host(nextStarted(), ScreenMyAccount.class);
    }

    @Test
    public void ownProfileNameIsSavedToTheServerAndShownToAnotherUser() throws Exception {
        ScreenTabMore tab = settingsTab();
        tab.getView().findViewById(R.id.my_accaunt).performClick();
        ScreenMyAccount account = host(nextStarted(), ScreenMyAccount.class);
        // The first and second EditTexts take the first and last name, and the first Button saves
        // them.
        child(account, EditText.class, 0).setText("Ada");
        child(account, EditText.class, 1).setText("Lovelace");
        child(account, Button.class, 0).performClick();
        // Saving completes asynchronously; the account screen finishing its activity marks that it
        // is done.
        await("the account screen never closed", () -> account.getActivity().isFinishing());

        // Signs up a second user and makes it current, so the profile below is fetched as someone
        // else would see it.
        useAccount(ContactServiceTest.signUp("1558" + System.nanoTime() % 1000000));
        UserProfileObject seen = ZangiHTTPServices.getInstance().getUserProfile(me.getUsername(), false).getBody();
        assertEquals("Ada", seen.getFirstName());
        assertEquals("Lovelace", seen.getLastName());
    }

    @Test
    public void aNumberIsBlockedAndUnblockedFromPrivacySettings() throws Exception {
        PrivacySettingsScreen privacy = openFromTab(settingsTab(), R.string.privacy_settings, PrivacySettingsScreen.class);
        // Captured once; the conditions below poll this adapter's count.
        ListView list = child(privacy, ListView.class, 0);
        child(privacy, EditText.class, 0).setText("15550002222");
        child(privacy, Button.class, 0).performClick();
        await("the number was never listed as blocked", () -> list.getAdapter().getCount() == 1);
        // blockContacts with an empty list and the get action reads the block list back from the
        // server, so the block is confirmed there and not only on the screen.
        assertEquals(Arrays.asList("15550002222"), ContactService.getInstance().blockContacts(Arrays.asList(), "get").getBody());

        // Tapping row 0 removes the only blocked number.
        list.performItemClick(null, 0, 0);
        await("the number was never unblocked", () -> list.getAdapter().getCount() == 0);
        assertTrue(ContactService.getInstance().blockContacts(Arrays.asList(), "get").getBody().isEmpty());
    }

    /** Signalling stops and the app starts again from its launcher; false unless it logs in. */
    private static boolean nextStartLogsIn() throws InterruptedException {
        // Signalling is stopped first, so the launcher's start must log in again rather than find
        // a live connection.
        SignalingService.INSTANCE.stop();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // Either returns once isConnected turns true or fails the test from inside await.
        await("the next start never logged in to signalling", RegistrationService.INSTANCE::isConnected);
        return true;
    }

    @Test
    public void afterTheJoinSwitchIsToggledAndAfterResetTheNextStartLogsIn() throws Exception {
        NotificationSettingsScreen screen = openFromTab(settingsTab(), R.string.notification_settings, NotificationSettingsScreen.class);
        // Toggles the join-notification switch; the restart below must still log in after it.
        screen.getView().findViewById(R.id.show_join_notification).performClick();
        assertTrue(nextStartLogsIn());

        // Reset asks for confirmation, which the positive button of the latest dialog gives.
        screen.getView().findViewById(R.id.reset_notification_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(nextStartLogsIn());
        // Leaves signalling stopped, so the connection from the last restart does not carry into
        // other cases.
        SignalingService.INSTANCE.stop();
    }

    @Test
    public void aChosenTextSizeIsStoredAndApplied() {
        ChatSettingsScreen chat = openFromTab(settingsTab(), R.string.chat_settings, ChatSettingsScreen.class);
        // The first Button of the chat settings opens the text sizes as a list dialog.
        child(chat, Button.class, 0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView sizes = dialog.getListView();
        // The last row, for example index 3 when four sizes are listed.
        int last = sizes.getAdapter().getCount() - 1;
        sizes.performItemClick(null, last, 0);
        // The row position indexes the same resource array as the scale strings, so row 3 reads
        // the fourth entry and parses it as the float to expect.
        float chosen = Float.parseFloat(chat.getResources().getStringArray(R.array.font_scale_arrays)[last]);
        // Both the stored preference and the application's live configuration must carry the
        // value, allowing 0.001 for float rounding.
        assertEquals(chosen, ConfigurationService.getInstance().getFloatPref("FONT_SCALE_SIZE", 0f), 0.001f);
        assertEquals(chosen, RuntimeEnvironment.getApplication().getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void aChosenLanguageIsStoredAndApplied() {
        LanguageScreen languages = openFromTab(settingsTab(), R.string.zangi_language, LanguageScreen.class);
        String[] codes = languages.getResources().getStringArray(R.array.language_cod);
        // Rows follow the language-code array, so the position of fr in it is the row to tap; the
        // screen's root view is itself the ListView.
        int fr = Arrays.asList(codes).indexOf("fr");
        assertTrue(fr >= 0);
        ((ListView) languages.getView()).performItemClick(null, fr, 0);
        assertEquals("fr", ConfigurationService.getInstance().getStringPrefDefault(AppConstants.languageCodeKey, ""));
        assertEquals(Locale.FRENCH.getLanguage(), RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
        // Choosing a language starts the home screen again under the new locale.
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aVirtualNetworkLinkJoinsTheNetworkItNames() throws Exception {
        String token = "office-" + System.nanoTime();
        // Arguments placed in the screen service before home is built make the settings tab open
        // the virtual network screen at once with this token, which is the intent read just after.
        Engine.getInstance().getScreenService().getArguments().putBoolean("IS_SHOW_VIRTUAL_NETWORK_VIEW", true);
        Engine.getInstance().getScreenService().getArguments().putString("id", token);
        // The returned tab is not needed; building home is what starts the screen read next.
        settingsTab();
        VirtualNetworkScreen network = host(nextStarted(), VirtualNetworkScreen.class);
        // The token arrives already filled into the first EditText.
        assertEquals(token, child(network, EditText.class, 0).getText().toString());
        child(network, Button.class, 0).performClick();
        // A null value means nothing has been joined yet; a network whose token matches means this
        // link was joined.
        await("the network was never joined", () -> {
            VirtualNetwork joined = VirtualNetworkCallName.INSTANCE.getNetworkLiveData().getValue();
            return joined != null && token.equals(joined.getToken());
        });
    }

    @Test
    public void aScannedQrCodeLogsTheWebDeskIn() throws Exception {
        WebDeskScreen web = openFromTab(settingsTab(), R.string.web_desk_text, WebDeskScreen.class);
        // Declares a camera on the device before the scan button is pressed.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        child(web, Button.class, 0).performClick();
        QrScanFragment scanner = host(nextStarted(), QrScanFragment.class);
        CameraPreview preview = (CameraPreview) ((ViewGroup) scanner.getView().findViewById(R.id.camera_preview)).getChildAt(0);
        // Fires the preview's surface callback by hand; the scanner's private camera field is read
        // by reflection only after this call.
        preview.surfaceCreated(preview.getHolder());
        Field field = QrScanFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        // The frame must match the camera's preview size, and the code drawn into it is a square
        // whose side is the preview height, so it fits in the frame; its content differs on each
        // run.
        Camera.Size size = camera.getParameters().getPreviewSize();

        // The camera is a device: its frame is an NV21 image of a QR code with the desk's code.
        BitMatrix code = new QRCodeWriter().encode("desk-" + System.nanoTime(), BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 holds a full-size luma plane followed by interleaved chroma making up half as many
        // bytes again, so width*height*3/2; for example, 640x480 gives 307200 + 153600 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Starts all white; dark modules are then drawn as 0 in the luma plane.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.height; x++) {
                if (code.get(x, y)) {
                    // Luma is row-major: pixel (x, y) sits at y*width + x, so the code fills the
                    // left height-by-height square of the image.
                    frame[y * size.width + x] = 0;
                }
            }
        }
        // Delivers the frame to the scanner's preview callback as the camera would; the scan
        // screen finishing marks a decoded code and a finished login.
        Shadows.shadowOf(camera).invokePreviewCallback(frame);
        await("the web desk login never finished", () -> scanner.getActivity().isFinishing());
    }

    @Test
    public void logsAreWrittenAndRemoved() throws Exception {
        // The nanoTime suffix makes the line unique, so an older log cannot satisfy the checks.
        String line = "removed line " + System.nanoTime();
        Logger.error("SettingsJobsTest", line);
        // The path is taken before removal, so the same file is checked afterwards.
        File log = new File(Logger.getTodayLogName());
        // The line must be in the file first, or its later absence would prove nothing.
        assertTrue(logHolds(log, line));
        ScreenTabMore tab = settingsTab();
        // Remove-logs is keyed by a raw identifier rather than a resource title, and it asks for
        // confirmation.
        tab.onMenuItemClick("remove_logs", null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lines logged after the removal start a new file.
        await("the logs were never removed", () -> !logHolds(log, line));
    }

    /**
     * Returns false when the file is missing or cannot be read, which the removal checks count as
     * removed.
     */
    private static boolean logHolds(File log, String line) {
        try {
            return log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(line);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Test
    public void inviteFriendsAsksHowAndOpensTheInviteList() throws Exception {
        ScreenTabMore tab = settingsTab();
        tab.onMenuItemClick(tab.getString(R.string.title_invite_to_zangi), null);
        // The dialog can appear only after posted work has run, so await idles the looper until an
        // AlertDialog is showing.
        await("the invite dialog never showed", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Tapping the first way to invite starts the contacts tab in the shared host.
        Intent list = nextStarted();
        assertEquals(ScreenTabContacts.class, list.getSerializableExtra(ScreenService.FRAGMENT_NAME));
        // Both the screen class and the invite mode travel as serializable extras of that intent.
        assertEquals(MultySelectType.INVITE_FRIENDS, list.getSerializableExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS));
    }

    @Test
    public void aServiceLinkJoinsTheServiceAfterConfirming() throws Exception {
        String token = "news-" + System.nanoTime();
        // As with the virtual network link, these arguments make the tab open the services screen
        // at once with the token.
        Engine.getInstance().getScreenService().getArguments().putBoolean("IS_SHOW_SERVICES_VIEW", true);
        Engine.getInstance().getScreenService().getArguments().putString("id", token);
        settingsTab();
        JoinedServicesFragment services = host(nextStarted(), JoinedServicesFragment.class);
        // The join confirmation shows without any click.
        await("the join dialog never showed", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the service was never joined", () -> {
            // A body that is not a list counts as not joined yet.
            Object joined = ContactService.getInstance().getJoinedServices().getBody();
            return joined instanceof java.util.List && ((java.util.List<?>) joined).size() == 1;
        });

        // The joined service is listed; its row opens its screen, which leaves it after confirming.
        RecyclerView list = find(services.getView(), RecyclerView.class);
        // The adapter can be set or filled later, so both a non-null adapter and one item are
        // awaited.
        await("the joined service was never listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // The row for position 0 is created and bound through the adapter directly, with view type
        // 0, instead of laying the list out, which gives a clickable item view.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        row.itemView.performClick();
        // The row opens the service detail in the shared host; its first Button starts leaving,
        // and the dialog confirms it.
        ServiceDetailFragment detail = host(nextStarted(), ServiceDetailFragment.class);
        find(detail.getView(), Button.class).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the service was never left", () -> {
            Object joined = ContactService.getInstance().getJoinedServices().getBody();
            // An empty list from the server shows the service was left.
            return joined instanceof java.util.List && ((java.util.List<?>) joined).isEmpty();
        });
    }

    /** The first view of the type under the view, depth first. */
    private static <V extends View> V find(View view, Class<V> type) {
        // Checks the view itself before its children, in a preorder depth-first walk; when nothing
        // matches it returns null, and the callers then fail with a NullPointerException.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theDebugSwitcherListsTheFeatureFlags() {
        FunctionalitySwitchFragment switches = openFromTab(settingsTab(), "Functionality Switcher", FunctionalitySwitchFragment.class);
        // The switcher must list exactly 24 rows, so adding or removing a flag changes this count.
        assertEquals(24, switches.getListView().getAdapter().getCount());
    }

    @Test
    public void todaysLogIsSentByMail() {
        // Logs a line so that today's log exists to be attached.
        Logger.error("SettingsJobsTest", "a line for the log");
        ScreenTabMore tab = settingsTab();
        // send_logs takes a ScreenTabItem built on the tab's context, and its dialog lists the
        // ways to send.
        tab.onMenuItemClick("send_logs", new ScreenTabItem(tab.requireContext()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        // Row 1 of that dialog sends by mail: an ACTION_SEND intent with the log as its stream
        // attachment. Row 0 uploads instead, as the last case shows.
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aChangedAvatarIsFetchedByAnotherUserWhoAlreadyKnowsThisUser() throws Exception {
        ScreenTabMore tab = settingsTab();
        tab.getView().findViewById(R.id.my_accaunt).performClick();
        ScreenMyAccount account = host(nextStarted(), ScreenMyAccount.class);
        // The second Button in the account layout opens the image picker.
        child(account, Button.class, 1).performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // The bytes need not be a real image, because the test only compares them with what the
        // other user downloads: 9 bytes here.
        byte[] photo = "the photo".getBytes(StandardCharsets.UTF_8);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Files.write(picked.toPath(), photo);
        // Hands the file back as the picker's result, as if the user had chosen it.
        Shadows.shadowOf(account.getActivity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ZangiProfileServiceImpl profiles = ZangiProfileServiceImpl.getInstance();
        await("the avatar never reached the server", () -> {
            Profile p = profiles.getUserProfile(me.getUsername());
            // Waits until this user's stored profile exists and its state reads 5 before switching
            // users.
            return p != null && p.getState() == 5;
        });

        // Another user's phone, which knew this user before the change, without an avatar.
        useAccount(ContactServiceTest.signUp("1558" + System.nanoTime() % 1000000));
        // As the second user, the stored profile of the first is kept but stripped of its image
        // and its avatar folder is deleted, so the avatar must be fetched from the server again.
        Profile known = profiles.getUserProfile(me.getUsername());
        known.setImg("");
        ZangiEngine.getInstance().getMessageStorage().updateProfile(known, me.getUsername());
        profiles.deleteProfileAvatarDir(me.getUsername());

        // A new chat from the chats tab's button, to this user's number typed in its contact search.
        HomeActivity home = (HomeActivity) settingsTab().getActivity();
        // A new home is built for the second user, and only its activity is used. Main-looper work
        // scheduled up to a second ahead is then run before the button is pressed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        home.findViewById(R.id.fabButton).performClick();
        ShadowLooper.idleMainLooper();
        // The contacts picker is found by the tag of its screen type; its adapter is then filtered
        // to the first user's number.
        ScreenTabContacts picker = (ScreenTabContacts) home.getSupportFragmentManager().findFragmentByTag(BaseScreenFragment.ScreenType.TAB_CONTACTS.toString());
        RecyclerView list = picker.getView().findViewById(R.id.rv_contacts);
        ((ContactTabAdapter) list.getAdapter()).getFilter().filter(me.getUsername());
        ShadowLooper.idleMainLooper();
        // Measuring and laying out the list at 1080x1920 creates the row view holders that
        // findViewHolderForAdapterPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Opening the chat from row 0 is what leads to the avatar fetch awaited below.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        File avatar = new File(profiles.getProfileAvatarDir(me.getUsername()));
        // Comparing lengths is the poll; the full byte comparison follows.
        await("the changed avatar was never fetched", () -> avatar.length() == photo.length);
        assertArrayEquals(photo, Files.readAllBytes(avatar.toPath()));
    }

    @Test
    public void todaysLogIsUploadedToTheServerAndRemovedHere() throws Exception {
        String line = "uploaded line " + System.nanoTime();
        Logger.error("SettingsJobsTest", line);
        File log = new File(Logger.getTodayLogName());
        ScreenTabMore tab = settingsTab();
        tab.onMenuItemClick("send_logs", new ScreenTabItem(tab.requireContext()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Waits for any upload toast, success or failure, so a failure shows its text in the
        // assertion below rather than as a timeout.
        await("the upload never finished", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("File upload"));
        assertEquals("File upload success", ShadowToast.getTextOfLatestToast());
        // The uploaded file is deleted; later lines start a new one.
        assertFalse(logHolds(log, line));
    }
}
