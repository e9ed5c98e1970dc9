/*
 * Hosts the app's main tabbed screen: a ViewPager of four pages (messages, recent, contacts,
 * settings) kept in step with a TabLayout, a floating button whose action depends on the page,
 * unread and missed-call badges, a return-to-call bar with a running timer, and an optional in-app
 * billing helper. Launch intents and later onNewIntent calls pass through checkScreenWithIntent,
 * checkCalling, SwitchScreenIfNeeded and missedCallChecker, which either act at once or write the
 * start tab into the screen service's shared arguments bundle that setupTabsWithBadge, onResume
 * and onPause also read and write. Lifecycle order matters: onResume registers the receivers and
 * observers that onPause unregisters, onStart sets up billing before onStop disposes it, and a
 * call's start time survives recreation through the "TIMER_VALUE" setting.
 */
package com.zalrebex.project.screens;

import com.zalrebex.zangi.screens.ChatScreenManager;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.project.adapter.HomeActivityPagerAdapter;
import com.zalrebex.project.billing.utils.IabHelper;
import com.zalrebex.project.billing.utils.IabResult;
import com.zalrebex.project.billing.utils.Inventory;
import com.zalrebex.project.billing.utils.Purchase;
import com.zalrebex.project.billing.utils.SkuDetails;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.recent.RecentEntry;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.api.NotificationHelper;
import com.zalrebex.zangi.core.notification.BadgeManager;
import com.zalrebex.zangi.core.services.impl.ConversationCache;
import com.zalrebex.project.core.services.IZangiProfileService;
import com.zalrebex.zangi.core.services.impl.ContactSyncManager;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.zangi.core.signal.AVSession;
import com.zalrebex.zangi.core.signal.ConnectionStateHolder;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.core.utils.ZangiTimer;
import com.zalrebex.project.enums.ActivityAction;
import com.zalrebex.project.enums.ActivityNavigation;
import com.zalrebex.project.extended.BadgeView;
import com.zalrebex.project.extended.ScrollingFABBehavior;
import com.zalrebex.project.interfaces.SetVisibilityListener;
import com.zalrebex.project.items.BlockListItem;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.project.managers.OrientationManager;
import com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView;
import com.zalrebex.project.screens.contacts.ScreenTabContacts;
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity;
import com.zalrebex.project.screens.recent.ScreenTabRecent;
import com.zalrebex.zangi.screens.settings.more.settings.LanguageScreen;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore;
import com.zalrebex.zangi.screens.settings.more.settings.JoinedServicesFragment;
import com.zalrebex.zangi.screens.settings.more.settings.VirtualNetworkScreen;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.screens.sms.ScreenTabSMS;
import com.zalrebex.project.screens.sms.ScreenTabSMSDelegate;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.zangi.utils.DateTimeUtils;
import com.zalrebex.project.utils.ProjectUtils;
import com.zalrebex.zangi.utils.AutostartPermissionHelper;
import com.zalrebex.zangi.utils.MiuiPermissionHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * A single live instance is published through a static weak reference, so other screens can reach
 * it without keeping a finished activity alive; it also serves as the delegate and visibility
 * listener for the messages tab's selection bar.
 */
public class HomeActivity extends AppModeNotifierActivity implements SetVisibilityListener, ScreenTabSMSDelegate {

    private static final String TAG = HomeActivity.class.getCanonicalName();
    /**
     * Created only when an update can be installed; it stays null otherwise.
     */
    private Button updateButton = null;
    /**
     * Becomes true inside the asynchronous update check once the update button and settings badge
     * have been added.
     */
    private boolean isUpdateNeeded = false;
    /**
     * Badge over tab 0; it stays null if its BadgeView constructor threw, and the badge methods
     * then return early.
     */
    private BadgeView smsBadge;
    /**
     * Badge over tab 1, showing the missed-call count.
     */
    private BadgeView recentBadge;
    /**
     * Badge over tab 3; created only when an update is found.
     */
    private BadgeView settingsBadge;
    /**
     * Static so other classes can reach the tab strip; each new instance overwrites it in
     * setupTabsWithBadge.
     */
    public static TabLayout tabLayout;
    private Handler handler = new Handler();
    /**
     * Starts true; cleared when onCreate has just applied a language change, and then also cleared
     * when the last selected tab was settings.
     */
    private boolean showFloatingBtn = true;
    /**
     * Set by loadTabPosition so that onResume restores the saved tab only on its first pass.
     */
    private boolean isLoaded = false;
    /**
     * Runs when the observed call session notifies; a TERMINATED state hides the return-to-call
     * bar, posted with runOnUiThread because the notifying thread is not known here.
     */
    private Observer avSessionObserver = (observable, o) -> {
        AVSession avSession = (AVSession) o;
        if (avSession.getConnectionState() == ConnectionStateHolder.ConnectionState.TERMINATED) {
            runOnUiThread(this::hideReturnToCall);
        }
    };

    /**
     * elapsedRealtime value at which the current call started, shared by all instances; -1 means
     * no call, and the timer then shows the 00:00 text.
     */
    public static long startedTime = -1;
    /**
     * Timer and task that refresh the return-to-call label once a second; startTimer replaces both
     * and clearTimer cancels both.
     */
    ZangiTimer mTimerInCall;
    TimerTask mTimerTaskInCall;

    private AVSession avSession;
    /**
     * Extras of a VIEW intent, kept across the contacts-permission request (code 145) so
     * onRequestPermissionsResult can pass them to checkBundle.
     */
    private Bundle bundle;
    private Runnable runnable = null;

    private FloatingActionButton mFABButton;

    private BroadcastReceiver mMissedCallReceiver;
    private BroadcastReceiver loginSuccess;
    private BroadcastReceiver mTimeAndTimeZoneChangedReceiver;
    /**
     * Index of the last selected tab, static so it outlives this instance; onStop saves it and
     * onCreate hides the floating button when it is 3.
     */
    public static int currentTabId = 0;

    private HomeActivityPagerAdapter mTabsAdapter;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private CoordinatorLayout rootLayout;
    private RelativeLayout extendBarContainer;
    private View returnToCall;
    private View enabletNotification;
    private View returnToCallContainer;
    private TextView returnToCallTimerTextView;
    /**
     * Starts empty, so getInstance returns null until onCreate calls setInstance; onDestroy sets
     * it back to empty.
     */
    private static WeakReference<HomeActivity> thisWeak = new WeakReference<>(null);
    private AppBarLayout.Behavior behavior;
    private AppBarLayout appbarLayout;
    private IabHelper iabHelper;

    private FloatingActionButton mFABButtonGroupCall;
    private androidx.appcompat.app.ActionBar actionBar;
    private String title;

    /**
     * The page index picks the action: 0 opens a new one-to-one conversation, 1 opens the dialer,
     * 2 opens add-contact; page 3 does nothing, since the button is hidden there.
     */
    View.OnClickListener fabClickLisnener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignore taps that come within a second of the previous one
            if (SystemClock.elapsedRealtime() - Constants.lastTime < 1000) {
                return;
            }
            // The debounce timestamp is a shared constant, so taps on other buttons that use it
            // also reset the one-second window.
            Constants.lastTime = SystemClock.elapsedRealtime();
            switch (viewPager.getCurrentItem()) {
                case 0:
                    Conversation conversation = new Conversation();
                    conversation.setNew(true);
                    conversation.setGroupCall(false);
                    // Global flag read elsewhere to tell that the conversation was opened from
                    // this button.
                    Constants.IS_FAB_BUTTON_SELECTED = true;
                    ChatScreenManager.INSTANCE.openConversation(conversation, getInstance(), R.id.drawer_layout, null, false, false);
                    // If the messages list still has selected rows, the selection bar is swapped
                    // back for the normal toolbar before the conversation shows.
                    ScreenTabSMS th = (ScreenTabSMS) mTabsAdapter.getFragmentByTabPosition(0);
                    if (th != null && th.isAnySelectedItems()) {
                        setVisibilityToolbar();
                    }
                    break;
                case 1:
                    startActivity(new Intent(HomeActivity.this, ScreenDialerActivity.class));
                    break;
                case 2:
                    AbstractZangiActivity.startAddContactActivity(HomeActivity.this, "", "", "", 2);
                    break;
            }
        }
    };

    /**
     * Opens a new, empty conversation marked as a group call; unlike the main button it has no
     * debounce.
     */
    View.OnClickListener fabGroupCallClickLisnener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Conversation conversation = new Conversation();
            conversation.setNew(true);
            conversation.setGroupCall(true);
            ChatScreenManager.INSTANCE.openConversation(conversation, getInstance(), R.id.drawer_layout, null, false, false);
        }
    };

    /**
     * True only between a successful billing setup and destroyIab; queryIab and destroyIab act
     * only while it is set.
     */
    private Boolean iabStarted = false;
    /**
     * Product IDs for the inventory query, refilled on each initIab; it is a raw list, so readers
     * cast its entries to String.
     */
    List skus = new ArrayList();
    /**
     * Price details gathered by the inventory query; validatePurchase looks up a purchase's price
     * and currency here by product ID.
     */
    List<SkuDetails> skudLst = new ArrayList<>();

    /**
     * Connection flag read by the delayed check in connectionStatusChanged to tell whether the
     * connection came back during the wait.
     */
    private Boolean isNetwork = true;

    /**
     * Returns null before onCreate finishes, after onDestroy, or once the activity has been
     * garbage-collected.
     */
    public static synchronized HomeActivity getInstance() {
        return thisWeak.get();
    }

    public static synchronized void setInstance(HomeActivity ins) {
        thisWeak = new WeakReference<>(ins);
    }

    /**
     * Picks at most one navigation per call: an explicit navigation type in the intent extras
     * wins; otherwise one of two flags in the shared screen arguments is used, virtual network
     * first, then joined services.
     */
    private void SwitchScreenIfNeeded(Intent intent) {
        Bundle bundle = intent.getExtras();
        ActivityNavigation action = null;
        String paramsJson = null;

        // The extra holds an ActivityNavigation enum value, read back with a cast from the bundle.
        if (bundle != null && bundle.containsKey("com.upcosystems.upco.NAVIGATION_TYPE")) {
            action = (ActivityNavigation) bundle.get("com.upcosystems.upco.NAVIGATION_TYPE");
        } else if (Engine.getInstance().getScreenService().getArguments().getBoolean("IS_SHOW_VIRTUAL_NETWORK_VIEW", false)) {
            paramsJson = Engine.getInstance().getScreenService().getArguments().getString("id", null);
            action = ActivityNavigation.VIRTUAL_NETWORK_SIGN_IN;
            Engine.getInstance().getScreenService().getArguments().remove("IS_SHOW_VIRTUAL_NETWORK_VIEW");
            Engine.getInstance().getScreenService().getArguments().remove("id");
        } else if (Engine.getInstance().getScreenService().getArguments().getBoolean("IS_SHOW_SERVICES_VIEW", false)) {
            paramsJson = Engine.getInstance().getScreenService().getArguments().getString("id", null);
            action = ActivityNavigation.SHOW_SERVICES_FRAGMENT;
            Engine.getInstance().getScreenService().getArguments().remove("IS_SHOW_SERVICES_VIEW");
            Engine.getInstance().getScreenService().getArguments().remove("id");
        }

        // SHOW_CHAT passes the intent bundle itself on, while the two fragment cases pass only the
        // id string taken from the shared arguments.
        if (action != null) {
            switch (action) {
                case SHOW_CHAT:
                    ChatScreenManager.INSTANCE.openConversationFromBundle(bundle, this, R.id.drawer_layout);
                    break;
                case VIRTUAL_NETWORK_SIGN_IN:
                    BaseScreenFragment.getScreenService().showFragment(VirtualNetworkScreen.class, paramsJson);
                    break;
                case SHOW_CONTACT:
                    ContactsManagerHelper.INSTANCE.setRecentInfo(false);
                    AbstractZangiActivity.startContactInfoACtivity(this, false);
                    break;

                case SHOW_SERVICES_FRAGMENT:
                    BaseScreenFragment.getScreenService().showFragment(JoinedServicesFragment.class, paramsJson);
                    break;

            }
        }
    }

    /**
     * Builds the display row for one blocked number: name, displayed number, localized label and a
     * fourth value that holds the email when one is known and the number otherwise. Sources are
     * tried in order: the given contact, then a stored conversation, then a recent entry, then the
     * bare number with an optional profile name. An empty item comes back when a contact is given
     * but none of its numbers equals damyNumber.
     */
    public BlockListItem getBlockedItem(Contact finalContact, String damyNumber) {
        BlockListItem item = new BlockListItem();

        if (finalContact != null) {

            List<ContactNumber> phones = finalContact.getContactNumbers();
            // The loop never breaks, so if several entries match, the last one wins.
            for (int i = 0; i < phones.size(); i++) {

                if (phones.get(i) == null) {
                    continue;
                }
                // The two branches differ only in the fourth field: the entry's email when it has
                // one, otherwise its full number again.
                if (phones.get(i).isHaveEmail() && !TextUtils.isEmpty(phones.get(i).getFullNumber()) && phones.get(i).getFullNumber().equals(damyNumber)) {
                    item = new BlockListItem(finalContact.getName(), phones.get(i).getFullNumber(),
                            ProjectUtils.localisationLabels(phones.get(i).getLabel(), this), phones.get(i).getEmail());
                } else if (!TextUtils.isEmpty(phones.get(i).getFullNumber()) &&
                        phones.get(i).getFullNumber().equals(damyNumber) && !phones.get(i).isHaveEmail()) {
                    item = new BlockListItem(finalContact.getName(), phones.get(i).getFullNumber(),
                            ProjectUtils.localisationLabels(phones.get(i).getLabel(), this), phones.get(i).getFullNumber());
                }
            }
        } else {
            // The profile is read early because only the recent-entry and bare-number fallbacks
            // use its display name.
            Profile profile =  getStorageService().getProfile(damyNumber);

            // A stored conversation takes precedence over recents and profiles for both the name
            // and the displayed number.
            Conversation conversation = getStorageService().getConversation(damyNumber);
            String name;
            if (conversation != null) {
                name = conversation.getName();
                if (conversation.getDisplayEmail() != null && !conversation.getDisplayEmail().isEmpty()) {
                    item = new BlockListItem(name, conversation.getDisplayNumber(), ProjectUtils.localisationLabels("", this),
                            conversation.getDisplayEmail());
                } else {
                    item = new BlockListItem(name, conversation.getDisplayNumber(), ProjectUtils.localisationLabels("", this),
                            conversation.getDisplayNumber());
                }
            } else {
                // With no conversation, the recent entry supplies the number and, when present,
                // the email.
                RecentEntry zangiRecent =  getStorageService().getRecent(damyNumber);
                if (zangiRecent != null) {
                    if (profile != null) {
                        // Name fallback order: non-empty profile display name, then non-empty
                        // recent email, then the recent's display number.
                        name = (profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) ? profile.getDisplayName() : ((zangiRecent.getEmail() != null && !zangiRecent.getEmail().isEmpty()) ? zangiRecent.getEmail() : zangiRecent.getDisplayNumber());
                    }
                    else{
                        name = (zangiRecent.getEmail() != null && !zangiRecent.getEmail().isEmpty()) ? zangiRecent.getEmail() : zangiRecent.getDisplayNumber();
                    }
                    if (zangiRecent.getEmail() != null && !zangiRecent.getEmail().isEmpty()) {
                        item = new BlockListItem(name, zangiRecent.getDisplayNumber(), ProjectUtils.localisationLabels("", this),
                                zangiRecent.getEmail());
                    } else {
                        item = new BlockListItem(name, zangiRecent.getDisplayNumber(), ProjectUtils.localisationLabels("", this),
                                zangiRecent.getDisplayNumber());
                    }
                } else {
                    // Last resort: the profile name when it is non-empty, otherwise the raw
                    // number; for example, with no conversation, no recent and no profile, "12345"
                    // gives a row whose name, number and fourth field are all "12345".
                    name = (profile != null && profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) ? profile.getDisplayName() : damyNumber;
                    item = new BlockListItem(name, damyNumber, ProjectUtils.localisationLabels("", this),
                            damyNumber);
                }
            }
        }

        // Never null: each path either assigns an item or keeps the empty one made at the start.
        return item;
    }

    /**
     * Places an audio or video call to a number, with an optional email identity.
     */
    private void audioVideoCall(String number, String email, boolean video) {

        if (video) {
            // For video, a false result from callVideo(true) stops the call before anything is
            // dialled; for audio the result is ignored.
            if (!CallHelper.callVideo(true)) return;
        } else {
            CallHelper.callVideo(false);
        }

        // The number is normalized with the user's stored zip code only for the block-list lookup;
        // the call itself still uses the number as given.
        String realNumber = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), true);

        // Blocked numbers are skipped with no message to the user.
        if (Engine.getInstance().getBlockContactService().getBlockedNumber(realNumber) == null) {
            CallHelper._makeCall(this, number, email);
            // An email identity stores an empty string under the call-number setting; otherwise
            // the dialled number is stored there.
            if (!TextUtils.isEmpty(email)) {
                BaseScreenFragment.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "", true);
            } else {
                BaseScreenFragment.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
            }
        }

    }

    /**
     * Handles an address-book data row reached through a VIEW intent once contacts permission has
     * been granted: it reads the row's DATA3 text, strips the action label the row carries, and
     * starts a chat, audio call, video call or outgoing call depending on "intentType". Nothing
     * happens when "uriData" is empty.
     */
    private void checkBundle(Bundle bundle) {
        String number = bundle.getString("uriData", "");
        String err = null;
        String data3 = null;

        if (!number.isEmpty()) {
            Uri uri = Uri.parse(number);
            Cursor cc = null;

            try {
                // Only the first row's DATA3 column is read; a failed query is logged and leaves
                // data3 null, which makes getNumber return null and the user then sees the
                // no-contact alert.
                cc = getContentResolver().query(uri, null, null, null, null);
                if (cc != null && cc.moveToFirst()) {
                    // getColumnIndex returns -1 when the column is missing, and getString then
                    // throws; that is caught just below.
                    data3 = cc.getString(cc.getColumnIndex("DATA3"));
                }
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            } finally {
                if (cc != null) {
                    cc.close();
                }
            }
            // MIME type of the original data row, copied into the saved extras; an empty type does
            // nothing.
            String type = bundle.getString("intentType", "");
            if (!type.isEmpty()) {
                if (type.equals("vnd.android.cursor.item/vnd.com.zangi.chat")) {
                    String finalNumber;
                    // The row text holds the label string followed by the address; for example, if
                    // the label were "Message " and the row held "Message 12345", displayNumber
                    // becomes "12345".
                    String displayNumber = getNumber(data3, getString(R.string.message_from_message));
                    // A value with "@" is treated as an email: the stored contact number for it
                    // becomes the chat target, and the email is passed along as the second
                    // argument.
                    if (displayNumber != null && displayNumber.contains("@")) {
                        ContactNumber contactNumber = ZangiEngine.getInstance().getMessageStorage().getContactNumber(displayNumber, null);
                        finalNumber = contactNumber != null ? contactNumber.getFullNumber() : null;
                        err = displayNumber;
                    } else {
                        finalNumber = displayNumber;
                    }

                    // No number, or an email with no stored number, shows the alert meant for
                    // missing contact access instead of opening a chat.
                    if (finalNumber == null || finalNumber.isEmpty()) {
                        AlertDialogUtils.showAlertWithMessage(this, R.string.info_message_in_popap_when_no_contact_permission, true);
                    } else {
                        // finalNumber is never null or empty here; err holds the email when the
                        // row carried one and stays null otherwise.
                        ChatScreenManager.INSTANCE.openConversationByJid(finalNumber, err, this, false, "", "", null, false);
                    }
                } else if (type.equals("vnd.android.cursor.item/vnd.com.zangi.audio")) {

                    String email = "";
                    // Same label stripping as for chat, using the free-call label.
                    String displayNumber = getNumber(data3, getString(R.string.free_call));
                    // For an email row, the call goes to the stored number for that email, and the
                    // email travels as the call identity.
                    if (displayNumber != null && displayNumber.contains("@")) {
                        ContactNumber contactNumber = ZangiEngine.getInstance().getMessageStorage().getContactNumber(displayNumber, null);
                        err = contactNumber == null ? null : contactNumber.getFullNumber();
                        email = displayNumber;
                        displayNumber = err;
                    }

                    if (displayNumber == null || displayNumber.isEmpty()) {
                        AlertDialogUtils.showAlertWithMessage(this, R.string.info_message_in_popap_when_no_contact_permission, true);
                    } else {
                        String finalNumber = displayNumber;
                        String finalEmail = email;
                        // When the permission helper returns true the call is placed right away;
                        // otherwise the lambda places it only when the helper's callback reports
                        // the grant. Request code 1001 is used for audio.
                        if (ZangiPermissionUtils.hasPermissionForRegistration(this, 1001, (permissions, granted) -> {
                            if (granted) {
                                audioVideoCall(finalNumber, finalEmail, false);
                            }
                        })) {
                            audioVideoCall(displayNumber, email, false);
                        }
                    }
                } else if (type.equals("vnd.android.cursor.item/vnd.com.zangi.video")) {
                    String email = "";
                    // Video follows the same steps as audio, with the video-call label and request
                    // code 1009.
                    String displayNumber = getNumber(data3, getString(R.string.video_call));

                    if (displayNumber != null && displayNumber.contains("@")) {
                        ContactNumber contactNumber = ZangiEngine.getInstance().getMessageStorage().getContactNumber(displayNumber, null);
                        err = contactNumber == null ? null : contactNumber.getFullNumber();
                        email = displayNumber;
                        displayNumber = err;
                    }


                    if (displayNumber == null || displayNumber.isEmpty()) {
                        AlertDialogUtils.showAlertWithMessage(this, R.string.info_message_in_popap_when_no_contact_permission, true);
                    } else {
                        String finalNumber = displayNumber;
                        String finalErr = email;
                        if (ZangiPermissionUtils.hasPermissionForRegistration(this, 1009, (permissions, granted) -> {
                            if (granted) {
                                audioVideoCall(finalNumber, finalErr, true);
                            }
                        })) {
                            audioVideoCall(displayNumber, email, true);
                        }
                    }
                } else if (type.equals("vnd.android.cursor.item/vnd.com.zangi.out")) {
                    // An outgoing call needs no email lookup; an empty result returns at once with
                    // no alert, unlike the other three types.
                    String out = getNumber(data3, getString(R.string.call_out));
                    if (out == null || out.isEmpty()) return;
                    // The block-number callbacks are empty, so the result of zangiOut's block
                    // check is ignored here.
                    if (ZangiPermissionUtils.hasPermissionForRegistration(this, 1001, (premissions, granted) -> {
                        if (granted) {
                            CallHelper.zangiOut(this, out, "", new ConversationView.blockNumberCallback() {
                                @Override
                                public void callback(boolean callback) {
                                }
                            });
                        }
                    })) {
                        CallHelper.zangiOut(this, out, "", new ConversationView.blockNumberCallback() {
                            @Override
                            public void callback(boolean callback) {
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Removes every occurrence of the label (the second parameter) from the row text (the first);
     * returns null when the text is null or does not contain the label at all.
     */
    private String getNumber(String number, String data3) {
        if (number != null && number.contains(data3)) {
            return number.replace(data3, "");
        }
        return null;
    }

    /**
     * Routes a launch or new intent by its action code and type. While a call screen exists, most
     * actions close this activity and bring the call back; missed-call and contact-share actions
     * instead write the start tab; a VIEW intent either asks for contacts permission or starts a
     * call from its extras.
     */
    private void checkCalling(Intent intent) {

        if (intent != null && intent.getExtras() != null) {
            int action = intent.getIntExtra(Constants.ZANGI_ACTION, -1);
            // Codes -1 (missing), 4, missed-call and contact-share never trigger the jump to the
            // call screen.
            if (CallingFragmentActivity.getInstance() != null && action != -1 && action != 4 && action != ActivityAction.ACTION_SHOW_MISSED_CALL.getCode() && action != ActivityAction.ACTION_SHOW_CONTSHARE_SCREEN.getCode()) {
                // finish() comes first so that this screen does not stay behind the call screen.
                finish();
                getScreenService().showCallScreen();
            } else if (ActivityAction.ACTION_SHOW_MISSED_CALL.getCode() == action) {
                Log.i(TAG, "!!!!!Missed notification");
                Engine.getInstance().getScreenService().getArguments().putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 1);
                backConversationView();
                MainApplication.Companion.getMainContext().sendBroadcast(new Intent("com.upcosystems.upco.ScreenRecent.badge"));
            }else if (ActivityAction.ACTION_SHOW_CONTSHARE_SCREEN.getCode() == action) {
                // Contact sharing starts on tab 2 (contacts).
                Engine.getInstance().getScreenService().getArguments().putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 2);
            }else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
                  // Kept in the field because the permission result arrives later in
                  // onRequestPermissionsResult, which needs these extras.
                  bundle = intent.getExtras();
                // Without the flag, contacts read and write permission is requested under code 145
                // and handling stops here; the rest of the work happens in checkBundle once the
                // result comes back granted.
                if (!bundle.getBoolean("contactsPermissinon", false)) {
                    androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 145);
                    return;
                }

                // With the flag set, the number and email come straight from the extras, and no
                // address-book query is made.
                String callNumber = intent.getStringExtra("callNumber");
                String callEmail = intent.getStringExtra("email");

                // The same three MIME types as in checkBundle map to audio call, video call and
                // outgoing call; any other type is ignored.
                if (intent.getType() != null && intent.getType().equals("vnd.android.cursor.item/vnd.com.zangi.audio")) {
                    if (ZangiPermissionUtils.hasPermissionForRegistration(this, 1001, (premissions, granted) -> {
                        if (granted) {
                            audioVideoCall(callNumber, callEmail, false);
                        }
                    })) {
                    audioVideoCall(callNumber, callEmail, false);
                    }
                } else if (intent.getType() != null && intent.getType().equals("vnd.android.cursor.item/vnd.com.zangi.video")) {
                    if (ZangiPermissionUtils.hasPermissionForRegistration(this, 1009, (premissions, granted) -> {
                        if (granted) {
                            audioVideoCall(callNumber, callEmail, true);
                        }
                    })) {
                    audioVideoCall(callNumber, callEmail, true);
                    }
                } else if (intent.getType() != null && intent.getType().equals("vnd.android.cursor.item/vnd.com.zangi.out")) {
                    if (ZangiPermissionUtils.hasPermissionForRegistration(this, 1001, (premissions, granted) -> {
                        if (granted) {
                            CallHelper.zangiOut(this, callNumber, "", new ConversationView.blockNumberCallback() {
                                @Override
                                public void callback(boolean callback) {
                                }
                            });
                        }
                    })) {
                        CallHelper.zangiOut(this, callNumber, "", new ConversationView.blockNumberCallback() {
                            @Override
                            public void callback(boolean callback) {
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Only a notification tab of 0 is written to the shared start position; the default -10 and
     * any other value leave it unchanged.
     */
    private void checkScreenWithIntent(Intent intent) {
        if (intent != null) {
            int tabPbsition = intent.getIntExtra("com.upcosystems.upco.TAB_POSITION_WITH_NOTIFICATION", -10);

            if (tabPbsition == 0) {
                Engine.getInstance().getScreenService().getArguments().putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", tabPbsition);
            }
        }
    }


    /**
     * Reopens the messages tab's selection bar when rows are still selected, by replaying a long
     * click with no item.
     */
    private void checkOpenExtendBarInSmsScreenOrNo() {
        ScreenTabSMS th = (ScreenTabSMS) mTabsAdapter.getFragmentByTabPosition(0);
        if (th != null) {
            if (th.getSelectedItems().size() > 0) {
                th.onItemLongClicked(null);
            }
        }
    }

    /**
     * Opens the system's new-contact editor, asking it to close after the contact is saved;
     * nothing in the shown code calls it.
     */
    private void createNewContact() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType("vnd.android.cursor.dir/contact");
        intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivity(intent);
    }

    /**
     * Creates fresh receiver objects; it is called right before registerBroadcastRecvs in
     * onResume, so each resume registers new instances that onPause then unregisters.
     */
    private void initBroadcastRecvs() {
        // Refreshes the missed-call badge whenever the badge action is broadcast, for example from
        // checkCalling.
        mMissedCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setMissedBadge();
            }
        };

        // Clears the first-login setting once a login arrives that came from the login screen, for
        // a user who had no stored username or whose first-login flag is still set.
        loginSuccess = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A non-empty stored username is treated as an automatic login.
                boolean isAutologin = !PhoneUtils.getUsername("").isEmpty();
                if (!isAutologin || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
                    if (Engine.getInstance().getScreenService().getArguments().getBoolean("com.upcosystems.upco.fromLogin", false)) {
                        getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
                    }
                }

            }
        };
    }

    /**
     * Must stay paired with unRegisterBroadcastRecvs; registering the same receiver object twice
     * without unregistering would leave an extra registration.
     */
    private void registerBroadcastRecvs() {
        // The connection-status payload is a Boolean and drives the toolbar title text.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED, (it) -> {
            connectionStatusChanged((Boolean) it);
            return Unit.INSTANCE;
        });
        // A crash notification finishes whichever instance is current, which may not be this one.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.CRASH, (it) -> {
            if (getInstance() != null) {
                getInstance().finish();
            }
            return Unit.INSTANCE;
        });
        // Registration events are handed to the app's main executor; actionRegisterEvent then
        // posts its UI work back with runOnUiThread.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.REGISTRATION_EVENT, (it) -> {
            RegistrationEventArgs args = (RegistrationEventArgs) it;
            MainApplication.Companion.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    actionRegisterEvent(args);
                }
            });
            return Unit.INSTANCE;
        });
        // Receiver for the badge action sent by checkCalling and by others.
        registerReceiver(mMissedCallReceiver, new IntentFilter("com.upcosystems.upco.ScreenRecent.badge"));
        registerReceiver(loginSuccess, new IntentFilter("com.upcosystems.upco.LOGIN_SUCCESS"));
    }

    /**
     * Only the connection-status observer and the two receivers are removed here; onDestroy
     * removes every observer this activity added.
     */
    private void unRegisterBroadcastRecvs() {
        NotificationCenter.INSTANCE.removeObserver(this, NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED);
        unregisterReceiver(mMissedCallReceiver);
        unregisterReceiver(loginSuccess);
    }


    /**
     * Builds four tabs in a fixed order (0 messages, 1 recent, 2 contacts, 3 settings), connects
     * them to the pager, and moves to the start position stored in the shared arguments, so
     * checkScreenWithIntent and checkCalling must write that position before this runs.
     */
    private void setupTabsWithBadge() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // A height of 0 hides the indicator line; the custom tab views show the selected state
        // instead.
        tabLayout.setSelectedTabIndicatorHeight(0);

        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_messages).setIcon(R.drawable.tab_messages));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_recent).setIcon(R.drawable.tab_recent));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_contacts).setIcon(R.drawable.tab_contacts_ind));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_proffile).setIcon(R.drawable.tab_proffile));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Listener order matters: this one is added before the adapter is set, and the tab-syncing
        // listener is added later.
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int _pos, float positionOffset, int positionOffsetPixels) {
                ScreenTabSMS th = (ScreenTabSMS) mTabsAdapter.getFragmentByTabPosition(0);
                // An offset and pixel offset of 0 mean the pager has come to rest; if the messages
                // list has no selection, the normal toolbar comes back.
                if (positionOffset == 0 && positionOffsetPixels == 0 && th != null) {
                    if (th.getSelectedItems() == null || th.getSelectedItems().size() < 1) {
                        setVisibilityToolbar();
                    }
                }
                // The delegate is set again on every scroll event because the messages fragment
                // may not exist yet when the adapter is created.
                if (th != null) {
                    th.setDelegate(HomeActivity.this);
                }
            }

            @Override
            public void onPageScrollStateChanged(int _pos) {
            }

            @Override
            public void onPageSelected(int _pos) {
                // Coming back to messages restores its selection bar if rows are still selected.
                if (_pos == 0) {
                    checkOpenExtendBarInSmsScreenOrNo();
                }
            }
        });
        // The adapter is told the tab count, so pages and tabs share indices 0 to 3.
        mTabsAdapter = new HomeActivityPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(mTabsAdapter);
        // A limit of 4 covers all four pages, so the pager keeps every page it has created and
        // their fragments stay reachable through getFragmentByTabPosition.
        viewPager.setOffscreenPageLimit(4);
        // Keeps the tab strip's selection in step when the user swipes the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Defaults to tab 0 when no screen has stored a position.
        int position = Engine.getInstance().getScreenService().getArguments().getInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 0);
        if (position == 1) {
            mFABButtonGroupCall.getVisibility();
        }

        // Runs before the tab-selected listener below is added, so this first move does not run
        // that listener's side effects.
        viewPager.setCurrentItem(position);
        // Tab selection drives the toolbar title, the floating button, the pager page and the
        // shared position, plus some per-tab work.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each tab switch re-expands the app bar and calls ScrollingFABBehavior.hideShow
                // on the floating button.
                expandToolbar();
                ScrollingFABBehavior.hideShow(mFABButton, -1);

                int position = tab.getPosition();
                // On the settings tab, the menu of the contacts page (index 2) is cleared; errors
                // from a missing fragment are swallowed.
                if (position == 3) {
                    ScreenTabContacts screen = (ScreenTabContacts) mTabsAdapter.getFragmentByTabPosition(2);
                    try {
                        screen.clearMenu();
                    } catch (Exception e) {
                    }
                }
                setBarTitleByTab(position);
                setFABButtonByTab(position);
                viewPager.setCurrentItem(tab.getPosition());
                // Static, so onCreate and onStop can read it after this instance is gone.
                currentTabId = position;
                // Keeps the shared position in step so that onResume and the badge code return to
                // this tab.
                Engine.getInstance().getScreenService().getArguments().putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", position);
                // Opening the recent tab clears the missed-call count and then refreshes the
                // badge.
                if (position == 1) {
                    NotificationHelper.INSTANCE.clearMissedCalls();
                    setMissedBadge();
                }
                // Opening contacts asks the contact sync manager to check and sync.
                if (position == 2) {
                    ContactSyncManager.INSTANCE.checkAndSync();
                }
            }

            // Leaving a tab undoes that tab's temporary state.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Leaving messages with rows still selected hides the selection bar;
                // checkOpenExtendBarInSmsScreenOrNo reopens it on return.
                if (position == 0) {
                    ScreenTabSMS th = (ScreenTabSMS) mTabsAdapter.getFragmentByTabPosition(0);
                    if (th != null && th.isAnySelectedItems()) {
                        setVisibilityToolbar();
                    }
                } else if (position == 3) {
                    // Leaving settings restores the contacts page's menu, which onTabSelected
                    // cleared for tab 3.
                    ScreenTabContacts screen = (ScreenTabContacts) mTabsAdapter.getFragmentByTabPosition(2);
                    if (screen != null) {
                        screen.prepareMenu();
                    }
                }

                // Missed calls that arrived while the recent tab was showing are cleared on
                // leaving it.
                if (position == 1 && NotificationHelper.INSTANCE.getMissedCallsCount() > 0) {
                    NotificationHelper.INSTANCE.clearMissedCalls();
                    setMissedBadge();
                }

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Each badge is built in its own try block, so a failure on one tab does not stop the
        // other.
        try {
            recentBadge = new BadgeView(this, tabLayout, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            smsBadge = new BadgeView(this, tabLayout, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to BadgeManager.refreshBadge; it does not touch this screen's tab badges.
     */
    private void notifyUnreadMessages() {
        BadgeManager.refreshBadge();
    }

    /**
     * Shows the total unread count from the conversation cache on the messages tab, or hides the
     * badge at 0 or below.
     */
    private void setMessagesBadge() {
        if (smsBadge == null) return;
        int messagesBadgeCount = ConversationCache.INSTANCE.getTotalUnreadCount();
        if (messagesBadgeCount > 0) {
            smsBadge.setText(Integer.toString(messagesBadgeCount));
            // The badge pops in from 0 to 1.2 times its size over 300 ms, then settles from 1.2 to
            // 1 over 150 ms, both scaled around its centre (pivot 0.5, 0.5 of its own size).
            ScaleAnimation inAnim = new ScaleAnimation(0, 1.2f, 0, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ScaleAnimation anim = new ScaleAnimation(1.2f, 1, 1.2f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            inAnim.setFillAfter(false);
            inAnim.setDuration(300);
            anim.setDuration(150);
            smsBadge.show(inAnim, anim);
        } else {
            smsBadge.hide();
        }
    }

    /**
     * Shows the missed-call count on the recent tab. At 0 it also moves the pager back to the
     * stored tab, resets the title and hides the recent-call notification, which is how clearing
     * missed calls from tab 1 ends up here.
     */
    private void setMissedBadge() {
        if (recentBadge == null) return;
        int missedBadgeCount = NotificationHelper.INSTANCE.getMissedCallsCount();
        // The pager is checked after the badge because the count-0 branch moves it.
        if (viewPager == null)return;
        if (missedBadgeCount > 0) {
            recentBadge.setText(Integer.toString(missedBadgeCount));
            ScaleAnimation inAnim = new ScaleAnimation(0, 1.2f, 0, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ScaleAnimation anim = new ScaleAnimation(1.2f, 1, 1.2f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            inAnim.setFillAfter(false);
            inAnim.setDuration(300);
            anim.setDuration(150);
            recentBadge.show(inAnim, anim);
        }
        // The two ifs do not form an if/else, so a negative count neither shows nor hides the
        // badge.
        if (missedBadgeCount == 0) {
            recentBadge.hide();
            int position = Engine.getInstance().getScreenService().getArguments().getInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 0);
            viewPager.setCurrentItem(position);
            setBarTitleByTab(position);
            // Hiding the notification runs on the main executor rather than on the UI thread.
            MainApplication.Companion.getMainExecutor().execute(() -> Engine.getInstance().hideRecentNotif());
        }
    }

    /**
     * Always shows "1" on the settings tab; it is only reached after the update check has created
     * the settings badge.
     */
    private void setSettingsBadge() {
        if (settingsBadge == null) {
            return;
        }
        settingsBadge.setText("1");
        ScaleAnimation inAnim = new ScaleAnimation(0, 1.2f, 0, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ScaleAnimation anim = new ScaleAnimation(1.2f, 1, 1.2f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        inAnim.setFillAfter(false);
        inAnim.setDuration(300);
        anim.setDuration(150);
        settingsBadge.show(inAnim, anim);
    }

    /**
     * Status bar colour can only be set from Lollipop on; on earlier versions the call does
     * nothing. The window must draw system bar backgrounds for the colour to show.
     */
    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, color));
        }
    }

    /**
     * Index of the page now showing; it throws if called before setupTabsWithBadge has run.
     */
    public int getItemPosition() {
        return viewPager.getCurrentItem();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Queries the app update service in the background; the listener adds the update button and
     * settings badge only when the reported availability and allowed-type checks pass and the root
     * layout exists.
     */
    private boolean createBadgeAndUpdateButtonIfHasNewVersion() {
        AppUpdateManagerFactory.create(HomeActivity.this).getAppUpdateInfo().addOnSuccessListener(result -> {
            try {
                int bbb = result.updateAvailability();
                boolean isCanUpdate = result.isUpdateTypeAllowed(1);
                // The availability code and update type are compared as raw numbers from the
                // update library.
                if (bbb == 2 && isCanUpdate) {
                    if (rootLayout != null) {
                        createUpdateButton(rootLayout);
                        // The settings badge is created here, not in setupTabsWithBadge, so it
                        // exists only once an update is found.
                        settingsBadge = new BadgeView(HomeActivity.this, tabLayout, 3);
                        setSettingsBadge();
                        isUpdateNeeded = true;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        });
        return isUpdateNeeded;
    }

    /**
     * Adds a 188 x 48 dp button, centred at the bottom and 32 dp above the edge, that opens the
     * app's store listing.
     */
    private void createUpdateButton(ViewGroup rootLayout) {
        updateButton = new Button(this);
        updateButton.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.color_white));
        updateButton.setBackgroundResource(R.drawable.update_button_background_drawable);
        updateButton.setText(getResources().getString(R.string.update_app_text).toUpperCase());
        updateButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.upcosystems.upco"));
            startActivity(intent);
        });
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ProjectUtils.dpToPx(188), ProjectUtils.dpToPx(48));
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = ProjectUtils.dpToPx(32);
        updateButton.setLayoutParams(params);
        // Visible only while the settings tab (3) is the last selected tab; otherwise it is added
        // hidden.
        if (currentTabId == 3) {
            updateButton.setVisibility(View.VISIBLE);
        } else {
            updateButton.setVisibility(View.GONE);
        }
        rootLayout.addView(updateButton);
    }

    /**
     * Builds the screen. A pending language change is applied before super.onCreate, so views are
     * inflated in the new locale. The intent is read twice: first to set the start tab before the
     * tabs are built, then, after the tabs exist, for navigation and missed calls.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is consumed right away, so the language screen opens only once per change.
        if (Engine.getInstance().getConfigurationService().getBoolean(Constants.IS_LANGUAGE_CHANGE, false)) {
            Engine.getInstance().getConfigurationService().putBoolean(Constants.IS_LANGUAGE_CHANGE, false, true);
            getScreenService().showFragment(LanguageScreen.class);
            // "default" follows the system language; for example, with the system set to French,
            // languageToLoad becomes "fr" and the Locale is fr.
            String languageToLoad = getConfigurationService().getString(Constants.LANGUAGE_CODE, "default");
            if (languageToLoad.equals("default"))
                languageToLoad = Resources.getSystem().getConfiguration().locale.getLanguage();
            Locale locale = null;

            // Mapping: "br" gives pt_BR, "pt" gives pt_PT, any other code gives a Locale with that
            // language and no country.
            if (languageToLoad.equals("br")) {
                locale = new Locale("pt", "BR");
            } else {
                locale = languageToLoad.equals("pt") ? new Locale("pt", "PT") : new Locale(languageToLoad);
            }
            Resources resources = getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLayoutDirection(locale);
            }
            // Writes the locale into the shared Resources configuration, which changes the strings
            // that are loaded afterwards.
            resources.updateConfiguration(configuration, metrics);

            // The floating button stays hidden while the language screen is on top.
            showFloatingBtn = false;
        }
        // Runs after the locale update and before setContentView, so the layout inflates with the
        // chosen locale.
        super.onCreate(savedInstanceState);
        // The app bar layout and coordinator exist only in the Lollipop layout; on older versions
        // they stay null, and the toolbar and update code check for that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.home_activity_lollipop);
            appbarLayout = (AppBarLayout) findViewById(R.id.layout_top);
            rootLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(getColor(R.color.status_bar_color));
            } else {
                getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            }
        } else {
            setContentView(R.layout.home_activity);
        }
        // The toolbar id comes from another package's R class, unlike the other views.
        toolbar = (Toolbar) findViewById(com.upcosystems.upco.R.id.toolbar);
        extendBarContainer = (RelativeLayout) findViewById(R.id.container_extend_bar);
        mFABButton = (FloatingActionButton) findViewById(R.id.fabButton);
        mFABButtonGroupCall = (FloatingActionButton) findViewById(R.id.group_call_button);
        // The group-call button starts hidden; nothing later in this class shows it.
        mFABButtonGroupCall.setVisibility(View.GONE);
        mFABButton.setOnClickListener(fabClickLisnener);

        // Hidden on the settings tab, which has no floating action.
        showFloatingBtn = showFloatingBtn && currentTabId != 3;

        if (showFloatingBtn) {
            mFABButton.setVisibility(View.VISIBLE);
        }

        returnToCall = findViewById(R.id.return_to_call_tv);
        returnToCallContainer = findViewById(R.id.return_to_call_tv_container);
        returnToCallTimerTextView = (TextView)findViewById(R.id.return_to_call_timer_tv);
        enabletNotification = findViewById(R.id.enablet_notification);
        // The banner shows only while an autostart check is needed; each tap opens both autostart
        // dialogs and hides the banner once the check is no longer needed.
        if (AutostartPermissionHelper.Companion.getInstance().isAutostartCheckNeeded()) {
            enabletNotification.setVisibility(View.VISIBLE);
            enabletNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AutostartPermissionHelper.Companion.getInstance().showAutostartDialog(HomeActivity.this);
                    MiuiPermissionHelper.INSTANCE.showXiaomiAutostartDialog(HomeActivity.this);
                    if (!AutostartPermissionHelper.Companion.getInstance().isAutostartCheckNeeded()) {
                        enabletNotification.setVisibility(View.GONE);

                    }
                }
            });
        }

        // Tapping the bar opens the call screen and hides the bar and timer, but the timer keeps
        // running.
        returnToCallContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getScreenService().showCallScreen();
                returnToCall.setVisibility(View.GONE);
                returnToCallTimerTextView.setVisibility(View.GONE);
            }
        });

        // Setting the support action bar must come before setBarTitleByTab, which returns early if
        // getSupportActionBar is null.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
       // A provisional title; the tab-change and resume paths set it again.
       setBarTitleByTab(0);
        // These two calls write the start tab into the shared arguments, which setupTabsWithBadge
        // reads next; swapping the order would open the wrong tab.
        checkScreenWithIntent(getIntent());
        checkCalling(getIntent());
        // Creates the pager and adapter; missedCallChecker and the first-login branch below need
        // viewPager to exist.
        setupTabsWithBadge();
        notifyUnreadMessages();

        // On a fresh login coming from the login screen, the contacts tab opens and, below
        // Marshmallow, a Google Play services error dialog (request code 69) is shown when the
        // services are unavailable.
        boolean isAutologin = !PhoneUtils.getUsername("").isEmpty();
        if (isAutologin == false || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            if (Engine.getInstance().getScreenService().getArguments().getBoolean("com.upcosystems.upco.fromLogin", false)) {
                viewPager.setCurrentItem(2);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                    if (resultCode != ConnectionResult.SUCCESS) {
                        Dialog dialog = GooglePlayServicesUtil
                                .getErrorDialog(resultCode, this, 69);
                        dialog.show();
                    }
                }
            }
        }
        // Clears the first-login flag, so it runs once the tab above has read it.
        showFreeMinutes();

        // Navigation runs after the tabs exist, so any screen it opens sits over the built pager.
        if (getIntent() != null) {
            SwitchScreenIfNeeded(getIntent());
        }
        if (getIntent() != null) {
            // Must run after setupTabsWithBadge because it moves the pager and notifies the
            // adapter.
            missedCallChecker(getIntent());
        }
        // From here on getInstance returns this activity, including to the fragments created above
        // once they look it up.
        setInstance(this);
        AutostartPermissionHelper.Companion.getInstance().showAutostartDialog(this);
        MiuiPermissionHelper.INSTANCE.showXiaomiAutostartDialog(this);

        // Restores the keyboard height saved in settings into a shared constant, with 0 when none
        // is stored.
        Constants.KEYBOARD_HEIGHT_INT = BaseScreenFragment.getConfigurationService().getInt(Constants.KEYBOARD_HEIGHT, 0);
        // Unread-count changes refresh the messages badge at once.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.CONVERSATION_BADGES_CHANGED, (it) -> {
            setMessagesBadge();
            return Unit.INSTANCE;
        });

        // Each return to the foreground shows the data-saver dialog while background work is
        // restricted.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.BECOME_FOREGROUND, (it) -> {
            if (AutostartPermissionHelper.Companion.getInstance().isBackgroundRestricted()) {
                MiuiPermissionHelper.INSTANCE.showDataSaverDialog(this);
            }
            return Unit.INSTANCE;
        });

        // The payload is an Intent that carries the call event as a parcelable extra; a missing
        // extra is ignored.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.ACTION_UI_EVENT, (it) -> {
            ZangiUIEventArgs uiEvent = ((Intent)it).getParcelableExtra(ZangiUIEventArgs.EXTRA);

            if (uiEvent == null) {
                return Unit.INSTANCE;
            }

            // BUSY, TERMWAIT and TERMINATED all mean the call is ending, so each hides the
            // return-to-call bar and stops its timer.
            switch (uiEvent.getEventType()) {
                case BUSY:
                    hideReturnToCall();
                    break;
                case TERMWAIT:
                    hideReturnToCall();
                    break;
                case TERMINATED:
                    hideReturnToCall();
                    break;
                default:
                    break;
            }
            return Unit.INSTANCE;
        });

        // Turns system date, time and time-zone broadcasts into app notifications so conversation
        // lists can redraw dates and times; this receiver lives from onCreate to onDestroy, not
        // per resume.
        mTimeAndTimeZoneChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentAction = intent.getAction();

                // Broadcasts without an action are ignored.
                if (intentAction == null) {
                    return;
                }

                // The checks are separate ifs, but each broadcast carries one action, so exactly
                // one branch matches.
                if (intentAction.equals(Intent.ACTION_DATE_CHANGED)) {
                    NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.UPDATE_DATE_IN_CONVERSATION, null);
                }
                // The language code computed here does not feed into the posted notification.
                if (intentAction.equals(Intent.ACTION_TIME_CHANGED)) {

                    String languageToLoad = getConfigurationService().getString(Constants.LANGUAGE_CODE, "default");
                    if (languageToLoad.equals("default"))
                        languageToLoad = Resources.getSystem().getConfiguration().locale.getLanguage();
                    StringBuilder builder = new StringBuilder();
                    builder.append(languageToLoad);


                    NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.UPDATE_TIME_IN_CONVERSATION, null);
                }
                // The time-zone notification type is spelled UPDATE_TME_ZONE in
                // NotificationCenter.
                if (intentAction.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                    NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.UPDATE_TME_ZONE, null);
                }
            }
        };

        // One filter covers all three actions handled above.
        IntentFilter timeAndTimeZoneChangedFilter = new IntentFilter();
        timeAndTimeZoneChangedFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeAndTimeZoneChangedFilter.addAction(Intent.ACTION_DATE_CHANGED);
        timeAndTimeZoneChangedFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(mTimeAndTimeZoneChangedReceiver, timeAndTimeZoneChangedFilter);
    }

    /**
     * Switches to the messages tab the same way a tab tap does, including saving position 0 to the
     * shared arguments, and also clears any selection so the normal toolbar shows.
     */
    public void scrollToChatScreen() {
        expandToolbar();
        ScrollingFABBehavior.hideShow(mFABButton, -1);
        setBarTitleByTab(0);
        setFABButtonByTab(0);
        viewPager.setCurrentItem(0);
        Engine.getInstance().getScreenService().getArguments().putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 0);
        mFABButton.setImageResource(R.drawable.ic_new_message);
        mFABButton.setVisibility(View.VISIBLE);

        ScreenTabSMS th = (ScreenTabSMS) mTabsAdapter.getFragmentByTabPosition(0);

        if (th != null && th.isAnySelectedItems()) {
            th.clearSelects();
            setVisibilityToolbar();
        }
    }

    /**
     * Shows the return-to-call bar and timer while at least one call session exists and hides them
     * otherwise; the autostart banner is hidden while the bar shows, and hideEnabletNotification
     * then settles it again.
     */
    public void returnToCallSetVisibility() {
        // A count of 0 or less also cancels the timer and resets the saved start time to -1.
        if (AVSession.getSessionCount() <= 0) {
            returnToCall.setVisibility(View.GONE);
            returnToCallTimerTextView.setVisibility(View.GONE);
            clearTimer();
        } else {
            if (enabletNotification.getVisibility() == View.VISIBLE) {
                enabletNotification.setVisibility(View.GONE);
            }
            returnToCall.setVisibility(View.VISIBLE);
            returnToCallTimerTextView.setVisibility(View.VISIBLE);
        }
        hideEnabletNotification();
    }

    /**
     * Saved to persistent settings so a new process can reopen the same tab.
     */
    private void saveTabPosition(int position) {
        Engine.getInstance().getConfigurationService().putInt("currentTabId", position, true);
    }

    /**
     * Defaults to tab 2 (contacts) when nothing was saved; setting isLoaded keeps onResume from
     * restoring it more than once per instance.
     */
    private int loadTabPosition() {
        isLoaded = true;
        return Engine.getInstance().getConfigurationService().getInt("currentTabId", 2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the timer and releases the receivers and observers; clearInstance comes last so
     * getInstance stays valid during teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clearTimer writes -1 to TIMER_VALUE; the next line then writes the real start time back,
        // so the ongoing call's timer resumes in the next instance. Swapping the two lines would
        // lose it.
        clearTimer();
        ZangiEngine.getInstance().getConfigurationService().putLong("TIMER_VALUE", startedTime, true);
        unregisterReceiver(mTimeAndTimeZoneChangedReceiver);
        NotificationCenter.INSTANCE.removeObserver(this);
        setInstance(null);
    }

    /**
     * Billing setup starts before super.onStart.
     */
    @Override
    protected void onStart() {
        initIab();
        super.onStart();
    }

    /**
     * Saves the tab and disposes billing; onStart builds a new helper each time the activity
     * becomes visible again.
     */
    @Override
    protected void onStop() {
        try {
            // While contacts are being sent to the server, the tab is not saved and onResume uses
            // the shared position instead.
            if (!Constants.IS_CONTACTS_SEND_TO_SERVER) {
                saveTabPosition(currentTabId);
            }
            destroyIab();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }

        super.onStop();
    }

    /**
     * A tab extra of 2 marks a missed-call notification: the recent tab opens, the extra is
     * removed so the same intent does not repeat it, and the missed-call notification is posted.
     */
    private void missedCallChecker(Intent intent) {
        int action = intent.getIntExtra("com.upcosystems.upco.CURRENT_TAB_POSITION", 0);
        if (action == 2) {
            // The extra value 2 leads to page 1 (recent); the two numbers mean different things.
            viewPager.setCurrentItem(1);
            mTabsAdapter.notifyDataSetChanged();
            // Removes the extra from the activity's own intent.
            getIntent().removeExtra("com.upcosystems.upco.CURRENT_TAB_POSITION");
            long timerDelay = 0;
            // After the splash screen the post waits 2000 ms instead of 0, and the splash flag is
            // cleared only once the post runs.
            if (getConfigurationService().getBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", false)) {
                timerDelay = 2000;
            }

            // A new Handler on the calling thread; this is the UI thread in onCreate and
            // onNewIntent.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.MISSED_NOTIFICATION, intent);
                    getConfigurationService().putBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", false, true);
                }
            }, timerDelay);
        }
    }

    /**
     * Cancels any earlier task and timer, then starts a new timer that fires at once and every
     * 1000 ms after that.
     */
    private void startTimer() {
        if (mTimerTaskInCall != null) {
            mTimerTaskInCall.cancel();
        }
        if (mTimerInCall != null) {
            mTimerInCall.cancel();
        }
        mTimerInCall = new ZangiTimer("Timer In Call");
        mTimerTaskInCall = new TimerTask() {
            @Override
            public void run() {
                // Elapsed time since the call started on the same monotonic clock, so wall-clock
                // changes do not affect it.
                long milliseconds = SystemClock.elapsedRealtime() - startedTime;

                // Example: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so "02:05";
                // minutes are not wrapped at 60, so 3 660 000 ms gives "61:00".
                final String time = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds), TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
                runOnUiThread(() -> {
                    if (returnToCallTimerTextView != null) {
                        runOnUiThread(() -> {
                            // startedTime may be reset to -1 between the tick and this UI update,
                            // and the placeholder text is shown in that case.
                            if (startedTime != -1) {
                                returnToCallTimerTextView.setText(time);
                            } else {

                                returnToCallTimerTextView.setText(R.string.timer_00_00_text);
                            }

                        });
                    }
                });

            }
        };
        mTimerInCall.purge();
        // The task is scheduled on the timer just created, because a cancelled timer cannot take
        // new tasks.
        mTimerInCall.schedule(mTimerTaskInCall, 0, 1000);
    }

    /**
     * Cancels the timer and task and resets the saved start time to -1, so the next onResume
     * starts no timer.
     */
    private void clearTimer() {
        if (mTimerInCall != null) {
            mTimerInCall.purge();
            mTimerInCall.cancel();
        }
        if (mTimerTaskInCall != null) {
            mTimerTaskInCall.cancel();
        }
        // Persisted right away (the third argument is true), so even a process restart sees that
        // no call is running.
        ZangiEngine.getInstance().getConfigurationService().putLong("TIMER_VALUE", -1, true);
    }

    /**
     * The autostart banner shows only when the autostart check is needed and the return-to-call
     * bar is not visible.
     */
    public void hideEnabletNotification() {
        if (AutostartPermissionHelper.Companion.getInstance().isAutostartCheckNeeded() && returnToCall.getVisibility() != View.VISIBLE) {
            enabletNotification.setVisibility(View.VISIBLE);
        } else {
            enabletNotification.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the bar and stops the timer only when the bar is showing, then re-checks the autostart
     * banner in either case.
     */
    public void hideReturnToCall() {
        if (returnToCall.getVisibility() == View.VISIBLE) {
            returnToCall.setVisibility(View.GONE);
            returnToCallTimerTextView.setVisibility(View.GONE);
            clearTimer();
        }
        hideEnabletNotification();
    }

    /**
     * Repeats the intent routing done in onCreate for an activity that is already running.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }

        // Runs before checkCalling, so a missed-call intent moves to the recent tab before any
        // call-screen jump finishes this activity.
        missedCallChecker(intent);

        Log.i(TAG, "!!!!!onNewIntent=" + intent);
        checkCalling(intent);
        SwitchScreenIfNeeded(intent);

        // A notification for tab 0 also scrolls to the messages tab, which clears any list
        // selection on the way.
        int notificationPosition = intent.getIntExtra("com.upcosystems.upco.TAB_POSITION_WITH_NOTIFICATION", -10);
        if (notificationPosition == 0) {
            checkScreenWithIntent(intent);
            scrollToChatScreen();
        }
    }

    /**
     * Connected restores the tab title at once. Disconnected waits 7000 ms and shows the
     * waiting-for-network title only if no reconnect flipped isNetwork in that time and signalling
     * is still unregistered.
     */
    void connectionStatusChanged(Boolean isConnected) {
        // Auto-unboxes the Boolean; a null payload would throw here.
        if (isConnected) {
            isNetwork = true;
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        } else {
            isNetwork = false;
            // The 7 s delay keeps short drops from flashing the waiting title.
            MainApplication.Companion.getMainHandler().postDelayed(() -> {
                if (!isNetwork) {
                    if (actionBar != null) {
                        // Registration that succeeded during the wait counts as connected even
                        // without a status event.
                        if (ZangiEngine.getInstance().getSignalingService().isRegistered()) {
                            isNetwork = true;
                            actionBar.setTitle(title);
                        } else {
                            actionBar.setTitle(R.string.waiting_network);
                        }
                    }
                }
            }, 7000);
        }
    }

    /**
     * Only REGISTRATION_OK does anything: it restores the title, brings the user's own profile in
     * step with the server, queries billing, downloads the block list once if asked, and clears
     * the first-login flag.
     */
    public void actionRegisterEvent(RegistrationEventArgs event) {
        switch (event.getEventType()) {
            case REGISTRATION_OK:
                // The title change is posted to the UI thread because this method runs on the
                // executor that registerBroadcastRecvs hands it to.
                runOnUiThread(() -> connectionStatusChanged(true));

                String number = ZangiEngineUtils.getCurrentRegisteredUserId("");

                IZangiProfileService zangiProfileService = Engine.getInstance().getZangiProfileService();
                // A missing local profile is fetched from the server; otherwise the profile's
                // numeric state chooses between uploading the avatar, re-saving names or
                // downloading the profile bucket.
                Profile p = zangiProfileService.getUserProfile(number);

                if (p == null) {
                    zangiProfileService.getUserProfileFromServer(number);
                } else if (p.getState() != 1 && (zangiProfileService.isFileExist(number, true) || p.getState() != 5 && p.getState() != 2)) {
                    if (p.getState() == 8) {
                        zangiProfileService.uploadProfileImage(p, zangiProfileService.getProfileAvatarTempDir(), p.getKey(), "avatar");
                    } else if (p.getState() == 4) {
                        zangiProfileService.editOrAddProfile(p.getFirstName(), p.getLastName(), p.getImg(), false);
                    }
                } else {
                    // Reached for state 1, or for state 2 or 5 when the avatar file is missing.
                    zangiProfileService.downloadProfilesBucketFromAmazon(p, number, "avatar");
                }

                // Billing failures are logged so they do not stop the steps below.
                try {
                    queryIab();
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }

                // The flag is cleared right after starting the download, which runs in the
                // background, so each set of the flag triggers one download.
                if (ContactsManagerHelper.INSTANCE.getDownloadBlockedContacts()) {
                    downloadBlockedContactsList();
                    ContactsManagerHelper.INSTANCE.setDownloadBlockedContacts(false);
                }

                // Same first-login check as in loginSuccess and showFreeMinutes.
                boolean isAutologin = !PhoneUtils.getUsername("").isEmpty();
                if (isAutologin == false || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
                    if (Engine.getInstance().getScreenService().getArguments().getBoolean("com.upcosystems.upco.fromLogin", false)) {
                        getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the server's block list in the background, clears the local block list, then re-adds
     * each number with an extra field holding the matching contact's identifier, or empty when
     * there is none.
     */
    @SuppressLint("StaticFieldLeak")
    private void downloadBlockedContactsList() {
        // Runs on the app's main executor instead of AsyncTask's default serial executor.
        new AsyncTask<Void, Void, List<BlockListItem>>() {
            @Override
            protected List<BlockListItem> doInBackground(Void... strings) {
                List<BlockListItem> blockedItemList = null;
                try {
                    List<String> phones = new ArrayList<>();
                    // The request sends a fixed one-element list with the "get" action.
                    phones.add("66666666");
                    ServiceResult<List<String>> blockedContactList = ZangiHTTPServices.getInstance().getBlockContactsList(phones, "get", true);

                    // The local list is cleared only after a non-null body arrives, so a failed
                    // request keeps the old block list.
                    if (blockedContactList != null && blockedContactList.getBody() != null) {
                        // Clearing first and re-adding every number makes the local list match the
                        // server's list.
                        Engine.getInstance().getBlockContactService().clearBlockedNumbers();
                        blockedItemList = new ArrayList<>();
                        for (int i = 0; i < blockedContactList.getBody().size(); i++) {
                            BlockListItem item = new BlockListItem();
                            ZangiBlockNumber number = new ZangiBlockNumber();
                            Contact finalContact = ContactsManagerHelper.INSTANCE.getContactByKey(blockedContactList.getBody().get(i));
                            item.setContactNumber(blockedContactList.getBody().get(i));

                            // getBlockedItem never returns null, so the else branch below does not
                            // run for items it builds.
                            BlockListItem getItem = getBlockedItem(finalContact, blockedContactList.getBody().get(i));
                            // Only a non-empty contact identifier is stored; otherwise the extra
                            // field is set to the empty string.
                            if (finalContact != null && !finalContact.getIdentifire().equals("")) {
                                number.setBlockedExField(finalContact.getIdentifire());
                            } else {
                                number.setBlockedExField("");
                            }

                            if (getItem != null) {
                                item.setDisplayNumber(getItem.getDisplayNumber());
                                if (finalContact != null)
                                    getStorageService()
                                            .updateContact(finalContact);
                                item.setContactName(getItem.getContactName());
                                number.setBlockedNumber(blockedContactList.getBody().get(i));
                                item.setNumberType(getItem.getNumberType());
                            } else {
                                item.setContactNumber(blockedContactList.getBody().get(i));
                                // isDestroyed exists only from Jelly Bean MR1; on older versions
                                // the number type stays unset.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed()) {
                                    item.setNumberType(getString(R.string.title_mobile));
                                }

                            }
                            Engine.getInstance().getBlockContactService().addBlockedNumber(number);
                            blockedItemList.add(item);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return blockedItemList;
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    /**
     * Does nothing unless store billing is turned on. Otherwise it resets the product lists, names
     * four consumable products and starts billing setup; iabStarted is set only when the setup
     * callback reports success.
     */
    private void initIab() {
        if(!Constants.IS_GOOG_PLAY_PURCHASE_ENABLED){
            return;
        }
        // Both lists are cleared so repeated onStart calls do not add duplicate products or
        // prices.
        skus.clear();
        skudLst.clear();
        skus.add("zangi.inapp.consumable_0");
        skus.add("zangi.inapp.consumable_1");
        skus.add("zangi.inapp.consumable_2");
        skus.add("zangi.inapp.consumable_3");

        // The licence key comes from Constants and is passed as is to IabHelper.
        String b64EncodedPublicKey = Constants.G_A_K;
        iabHelper = new IabHelper(this, b64EncodedPublicKey);

        IabHelper.OnIabSetupFinishedListener mIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up In-app Billing: " + result);
                    iabStarted = false;
                } else {
                    iabStarted = true;
                }
            }
        };
        // Setup is asynchronous, so queryIab run before the callback arrives finds iabStarted
        // false and does nothing.
        iabHelper.startSetup(mIabSetupFinishedListener);
    }

    /**
     * Disposes the helper only if setup succeeded; the reference is dropped in every case so a new
     * one is made on the next onStart.
     */
    private void destroyIab() throws IabHelper.IabAsyncInProgressException {
        if(!Constants.IS_GOOG_PLAY_PURCHASE_ENABLED){
            return;
        }
        if (iabHelper != null && iabStarted) {
            iabHelper.dispose();
            iabStarted = false;
        }
        iabHelper = null;
    }

    /**
     * Looks up all four products. For each, its price details are stored, and any purchase still
     * owned is sent to the server for validation and then consumed.
     */
    private void queryIab() throws IabHelper.IabAsyncInProgressException {
        if (iabHelper != null && iabStarted) {
            Log.i(TAG, "Iab setup successful");
            IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    // On failure the inventory is not read, and nothing is stored or validated.
                    if (result.isFailure()) {
                        Log.e(TAG, "Query inventory error: " + result);
                        return;
                    }
                    // Details are stored before each product's purchase check, so validatePurchase
                    // can find the price of the product being checked.
                    for (int p = 0; p < skus.size(); p++) {
                        SkuDetails sku = inv.getSkuDetails((String) skus.get(p));
                        if (sku != null) {
                            skudLst.add(sku);
                        }

                        // A purchase that is still owned is one not yet consumed; validating it
                        // here picks up earlier purchases that were never finished.
                        if (inv.hasPurchase((String)skus.get(p))) {
                            Purchase mPurchase = inv.getPurchase((String)skus.get(p));
                            try {
                                validatePurchase(mPurchase, false);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                            Log.i(TAG, "has not consumed prods");
                        }
                    }
                }
            };
            iabHelper.queryInventoryAsync(true, skus, null, mGotInventoryListener);
        }
    }

    /**
     * Sends a purchase to the server with its package, product ID, token and, when known, price in
     * micros and currency code. A confirmed purchase shows a toast, asks for a fresh balance and
     * is consumed; otherwise only a log line is written.
     */
    private void validatePurchase(final Purchase _pur, final boolean finishAct) throws IabHelper.IabAsyncInProgressException {
        if (_pur != null) {
            ServiceResult<Boolean> retu = null;
            SkuDetails currentDt = null;
            // First match by product ID; with no match, the amount and currency are sent as null.
            for (int p = 0; p < skudLst.size(); p++) {
                if (_pur.getSku().equals(skudLst.get(p).getSku())) {
                    currentDt = skudLst.get(p);
                    break;
                }
            }
            String am = null;
            String curCode = null;
            // Example: a price of 0.99 in some currency is reported as 990000 micros and sent as
            // the string "990000".
            if (currentDt != null) {
                am = String.valueOf(currentDt.getPriceAmountMicros());
                curCode = currentDt.getPriceCurrencyCode();
            }

            String packageName = this.getPackageName();
            String productID = _pur.getSku();
            String token = _pur.getToken();

            try {
                // A thrown exception leaves retu null, which is logged as no connection.
                retu = ZangiHTTPServices.getInstance().validatePurchase(packageName, productID, token, am, curCode);
            } catch (Exception ex) {
                Log.e(TAG, "Error" + ex.getMessage());
            }

            if (retu != null) {

                // Only a server-confirmed purchase is consumed, so an unconfirmed one stays owned
                // and is retried on the next inventory query.
                if (retu.isOk()) {
                    BaseScreenFragment.showCustomToastRes(this, R.string.iab_purchase_earlier_purchase);
                    sendBroadcast(new Intent("com.upcosystems.upco.GET_BALANCE_REQUEST"));
                    // The consume result is ignored.
                    iabHelper.consumeAsync(_pur, new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                        }
                    });
                    Log.i(TAG, "purchase validated successfully");
                } else {
                    Log.i(TAG, "!!!! purchase NOT validated successfully");
                }
            } else {
                Log.i(TAG, "no connection");
            }
        }
    }

    /**
     * Collapses the app bar by faking a fast upward fling (velocity 10000, marked as consumed)
     * through its CoordinatorLayout behavior; it does nothing before Lollipop or without the app
     * bar.
     */
    public void collapseToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppBarLayout appbarLayout = this.appbarLayout;
            if (appbarLayout != null) {
                behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams()).getBehavior();
                if (behavior != null) {
                    // The target view argument is null because the fling is not started by a
                    // scrolling child.
                    behavior.onNestedFling(rootLayout, appbarLayout, null, 0, 10000, true);
                }
            }
        }
    }

    /**
     * Same trick as collapseToolbar with velocity -10000 and consumed false, which makes the
     * behavior expand the bar.
     */
    public void expandToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppBarLayout appbarLayout = this.appbarLayout;
            if (appbarLayout != null) {
                behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams()).getBehavior();
                if (behavior != null) {
                    behavior.onNestedFling(rootLayout, appbarLayout, null, 0, -10000, false);
                }
            }
        }
    }

    /**
     * Stores the action bar and the tab's title in fields so connectionStatusChanged can restore
     * the title later.
     */
    public void setBarTitleByTab(int _tabId) {
        actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // Indices follow setupTabsWithBadge; any other value gets the app's general title.
        switch (_tabId) {
            case 0:
                title = getResources().getString(R.string.indicator_messages);
                break;
            case 1:
                title = getResources().getString(R.string.indicator_recent);
                break;
            case 2:
                title = getResources().getString(R.string.indicator_contacts);
                break;
            case 3:
                title = getResources().getString(R.string.indicator_settings);
                break;
            default:
                title = getResources().getString(R.string.titel_zangi);
        }

        // The title is left alone while the contact-info fragment is visible, because that screen
        // owns the toolbar then.
        ContactInfoFragmentView f = (ContactInfoFragmentView) getSupportFragmentManager().findFragmentByTag(ContactInfoFragmentView.class.getCanonicalName());
        if (f == null || !f.isVisible()) {
            // The waiting-for-network title is kept until connectionStatusChanged replaces it, but
            // the stored title is still updated for that moment.
            if (!TextUtils.equals(actionBar.getTitle(), getResources().getString(R.string.waiting_network))) {
                toolbar.setTitle(title);
            }
        }
    }

    /**
     * Sets the floating button's icon to match the tap action in fabClickLisnener; it is hidden on
     * settings (3), and any other index falls back to the new-message icon.
     */
    public void setFABButtonByTab(int _tabId) {
        switch (_tabId) {
            case 0:
                mFABButton.setImageResource(R.drawable.ic_new_message);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                mFABButton.setImageResource(R.drawable.ic_keypad);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                mFABButton.setImageResource(R.drawable.ic_add_contact);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                mFABButton.setVisibility(View.GONE);
                break;
            default:
                mFABButton.setImageResource(R.drawable.ic_new_message);
                mFABButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the open conversation screen if it is still referenced and visible; returns true only
     * when onBack was called.
     */
    public boolean backConversationView() {
        if (ChatScreenManager.INSTANCE.getConversationScreenRef() != null) {
            ConversationView currentChatScreen = ChatScreenManager.INSTANCE.getConversationScreenRef().get();
            if (currentChatScreen != null && currentChatScreen.isVisible()) {
                currentChatScreen.onBack();
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the shared stored position rather than the pager, so it matches what the last tab
     * change saved.
     */
    public void showFABButton() {
        if (Engine.getInstance().getScreenService().getArguments().getInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 0) == 3) {
            mFABButton.setVisibility(View.GONE);
        } else {
            mFABButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the first-login flag for a fresh or first login; onCreate runs it only after its own
     * first-login check has read the flag.
     */
    public void showFreeMinutes() {
        boolean isAutologin = !PhoneUtils.getUsername("").isEmpty();
        if (isAutologin == false || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
        }
    }

    /**
     * Shows the selection bar container, fading it in only when asked, and greys the status bar;
     * setVisibilityToolbar undoes both.
     */
    @Override
    public void setVisibilityMenu(boolean _b) {
        extendBarContainer.setVisibility(View.VISIBLE);
        if (_b) {
            Animation alphaSwipe = AnimationUtils.loadAnimation(this, R.anim.alpha_swipe);
            extendBarContainer.startAnimation(alphaSwipe);
        }
        setStatusBarColor(R.color.status_bar_gray_color);
    }

    /**
     * Saves the current page to the shared arguments and releases the per-resume receivers;
     * onResume registers them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // This is the position that setMissedBadge and onResume return to.
        Engine.getInstance().getScreenService().getArguments().putInt("com.upcosystems.upco.CURRENT_TAB_POSITION", viewPager.getCurrentItem());
        // Must run once per onResume registration; receivers are not registered twice.
        unRegisterBroadcastRecvs();
        if (avSession != null) {
            avSession.deleteObservers();
        }

        // Leaving while on the recent tab counts missed calls as seen.
        if (viewPager.getCurrentItem() == 1) {
            NotificationHelper.INSTANCE.clearMissedCalls();
            setMissedBadge();
        }
    }

    /**
     * Hides the button unconditionally; it assumes onCreate has already found it.
     */
    public void hideFABButton() {
        mFABButton.setVisibility(View.GONE);
    }

    /**
     * Null-checked so fragments can call it before onCreate has found the button.
     */
    public void hideShowFABButton(boolean isVisible) {
        if (mFABButton != null) {
            mFABButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void hideShowGroupFABButton(boolean isVisible) {
        Engine.getInstance().getScreenService().getArguments().getInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 1);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On the messages and settings pages it reopens any pending selection bar and refreshes the
     * conversation list before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setSupportActionBar(toolbar);
        }
        // Both indices refresh the messages fragment at position 0, even when the settings page is
        // showing.
        if (viewPager.getCurrentItem() == 0 || viewPager.getCurrentItem() == 3) {
            checkOpenExtendBarInSmsScreenOrNo();
            ((ScreenTabSMS) mTabsAdapter.getFragmentByTabPosition(0)).updateConversationAllListIfNeeded();
        }
        setSupportActionBar(toolbar);
        super.onBackPressed();
    }

    /**
     * Keeps the app's chosen language across system configuration changes. If the new
     * configuration already matches the chosen locale it is passed through; otherwise the chosen
     * locale is written back and passed on instead.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        String languageToLoad = getConfigurationService().getString(Constants.LANGUAGE_CODE, "default");
        if (languageToLoad.equals("default"))
            languageToLoad = Resources.getSystem().getConfiguration().locale.getLanguage();

        // Unlike onCreate, only "br" gets a country (pt_BR); "pt" becomes a language-only Locale
        // here.
        Locale locale = languageToLoad.equals("br") ? new Locale("pt", "BR") : new Locale(languageToLoad);

            // A chosen locale with no country matches on language alone; for example, with "fr"
            // chosen, a new fr_CA configuration passes through unchanged, while with "br" chosen a
            // pt_PT configuration is replaced.
            if (newConfig.locale.getLanguage().equals(locale.getLanguage())
                    && (locale.getCountry().isEmpty() || locale.getCountry().equals(newConfig.locale.getCountry()))) {
                super.onConfigurationChanged(newConfig);
            } else {
            // Forces the chosen locale into the shared Resources so strings stay in the app's
            // language after the change.
            Resources resources = getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLayoutDirection(locale);
            }
            resources.updateConfiguration(configuration, metrics);
            super.onConfigurationChanged(configuration);
        }
        // The messages list redraws its items so localized text and dates follow the locale.
        if (viewPager.getCurrentItem() == 0) {
            ScreenTabSMS screen = (ScreenTabSMS) mTabsAdapter.getFragmentByTabPosition(0);
            if (screen != null) {
                screen.updateItems();
            }
        }
    }

    /**
     * Back is handled in order: an active call reopens the call screen, an open conversation is
     * closed, then the current page clears its selection or collapses its search; only if none
     * applies does the default handling run.
     */
    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An active call takes precedence over everything else; the timer is stopped because
            // the call screen covers this one.
            if (AVSession.hasActiveSession()) {
                getScreenService().showCallScreen();
                clearTimer();
                return true;
            }

            // The conversation sits over the tabs, so it closes before any tab-level step.
            if (backConversationView())
                return true;

            // Each page handles only its own page index.
            int position = viewPager.getCurrentItem();
            switch (position) {
                case 0:
                    ScreenTabSMS history = (ScreenTabSMS) mTabsAdapter.getFragmentByTabPosition(0);
                    // The messages fragment is used without a null check; clearing the selection
                    // also refreshes the adapter and restores the toolbar.
                    if (history.isAnySelectedItems()) {
                        history.clearSelects();
                        history.updateAdapter();
                        setVisibilityToolbar();
                        return true;
                    }
                    // The search view collapses only while it is expanded and the collapse
                    // succeeds.
                    if (history.isSearchViewExpanded() && history.collapseSearchView()) {
                        return true;
                    }
                    break;
                case 1:
                    ScreenTabRecent recstab = (ScreenTabRecent) mTabsAdapter.getFragmentByTabPosition(1);
                    if (recstab != null && recstab.isSearchViewExpanded() && recstab.collapseSearchView()) {
                        return true;
                    }
                    break;
                case 2:
                    ScreenTabContacts cnt = (ScreenTabContacts) mTabsAdapter.getFragmentByTabPosition(2);
                    if (cnt != null && cnt.isSearchViewExpanded() && cnt.collapseSearchView()) {
                        return true;
                    }
                    break;
                case 3:
                    ScreenTabMore tabMore = (ScreenTabMore) mTabsAdapter.getFragmentByTabPosition(3);
                    break;
            }
        }
        return super.processKeyDown(keyCode, event);
    }

    /**
     * Restores the call timer and return-to-call bar, then the badges and tab, then registers the
     * per-resume receivers. During an active call it returns early, before the tab restore and
     * dialer launch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Tells the registration service that the app is in the foreground.
        RegistrationService.INSTANCE.setInBackground(false);
        // The start time saved by onDestroy lets the timer continue after this activity is
        // recreated; -1 shows the 00:00 placeholder.
        startedTime = ZangiEngine.getInstance().getConfigurationService().getLong("TIMER_VALUE", -1);
        if (startedTime != -1) {
            startTimer();
        } else {
            returnToCallTimerTextView.setText(R.string.timer_00_00_text);
        }
        // The call session observer is attached only here; onPause calls deleteObservers on the
        // session.
        if (AVSession.hasActiveSession() && (returnToCall != null)) {
            returnToCall.setVisibility(View.VISIBLE);
            returnToCallTimerTextView.setVisibility(View.VISIBLE);
            avSession = AVSession.getCurrentSession();

            if (avSession != null) {
                avSession.addObserver(avSessionObserver);
            }
            hideEnabletNotification();
            // The early return skips the registrations at the end, so they are done here too;
            // onPause always unregisters them.
            initBroadcastRecvs();
            registerBroadcastRecvs();
            return;
        }else{
            // With no active session, a bar left visible is hidden and its timer cleared.
            if(returnToCall != null && returnToCall.getVisibility() == View.VISIBLE){
                returnToCall.setVisibility(View.GONE);
                returnToCallTimerTextView.setVisibility(View.GONE);
                clearTimer();
            }
        }

        // On API 18 and below in right-to-left layouts, the floating button is pinned to the
        // bottom end corner with explicit rules.
        if(Build.VERSION.SDK_INT <= 18 && OrientationManager.INSTANCE.isRtl()){
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mFABButton.setLayoutParams(params);
        }
        setMessagesBadge();
        setMissedBadge();

        // Read before the branch but used only while contacts are being sent to the server.
        int t = Engine.getInstance().getScreenService().getArguments().getInt("com.upcosystems.upco.CURRENT_TAB_POSITION", 0);
        // Normally the saved tab is restored once per instance, with contacts as the default;
        // while contacts are being sent, the shared position is used on every resume.
        if (!Constants.IS_CONTACTS_SEND_TO_SERVER) {
            if (!isLoaded) {
                int position = loadTabPosition();
                viewPager.setCurrentItem(position);
                setBarTitleByTab(position);
            }
        } else {
            // Sets the page and title from the shared position on each resume.
            viewPager.setCurrentItem(t);
            setBarTitleByTab(t);
        }
        // Fresh receiver objects are made and registered on every resume.
        initBroadcastRecvs();
        registerBroadcastRecvs();
        Log.i("TAG", "Screen Home Resume!!!!!");
        // A flag set by the call screen reopens the dialer; it is not cleared here, so each resume
        // with the flag set opens the dialer again.
        if (getConfigurationService().getBoolean("FROM_CALL_ACTIVITY", false)) {
            Intent intent = new Intent(this, ScreenDialerActivity.class);
            startActivity(intent);
        }
        // Syncs the title with the signalling state, showing the waiting text after the delay if
        // still unregistered.
        connectionStatusChanged(Engine.getInstance().getSignalingService().isRegistered());
    }

    /**
     * Hides the selection bar, shows the toolbar and restores the main colours on the app bar and
     * status bar.
     */
    @Override
    public void setVisibilityToolbar() {
        extendBarContainer.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        if (appbarLayout != null) {
            appbarLayout.setBackgroundColor(getResources().getColor(R.color.app_main_color));
        }
        setStatusBarColor(R.color.status_bar_color);
    }

    /**
     * Handles the three request codes this screen asks for; other codes only reach super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // The saved VIEW-intent extras are processed only when every contacts permission was
            // granted; contacts and image caches are refreshed first so checkBundle's lookup sees
            // fresh data.
            case 145:
                boolean ccc = hasAllPermissionsGranted(grantResults);
                // If the activity was recreated, bundle is null and the pending action is dropped.
                if (bundle != null && ccc) {
                    NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, new Intent());
                    sendBroadcast(new Intent("com.upcosystems.upco.updateImageCache"));
                    checkBundle(bundle);
                }
                break;
            // Refreshes the contact list and image cache without checking the grant results.
            case 1006:
                NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, new Intent());
                sendBroadcast(new Intent("com.upcosystems.upco.updateImageCache"));
                break;
            // Any non-null result resets the storage-permission state kept by CryptManager.
            case 1007:
                if (grantResults != null) {
                    CryptManager.INSTANCE.ressetIsStoragePermission();
                }
                break;
        }
    }

    /** The message storage (profiles, chats, recents, contacts). */
    private com.zalrebex.zangi.core.services.impl.MessageStorage getStorageService() {
        return ZangiEngine.getInstance().getMessageStorage();
    }

    /**
     * Returns false on the first denied entry; an empty array returns true. For example, {GRANTED,
     * DENIED} gives false.
     */
    public boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the selection bar to its container; a null bar changes nothing, so an earlier visible
     * state stays as it is.
     */
    @Override
    public void onItemLongClicked(ExtendedBar _extendedBar) {
        if (_extendedBar != null) {
            extendBarContainer.setVisibility(View.VISIBLE);
            extendBarContainer.addView(_extendedBar);
        }
    }
}
