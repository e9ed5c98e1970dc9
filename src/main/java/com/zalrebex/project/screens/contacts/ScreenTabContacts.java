/*
 * Shows the device contact list in a RecyclerView and lets the user pick contacts. What a tap does
 * depends on the ForWhichScreen mode: the plain tab opens contact info, while the chat, call and
 * group-info modes build a selection shown as a horizontal strip of avatar chips. Rows come from
 * the ContactList singleton through ContactTabAdapter, filtered by the search text and by a filter
 * type kept in configuration. The selection lives in selectedContactList, keyed by a counter that
 * also serves as each chip's view id, and in checkBoxSelectedMap, which the adapter reads to draw
 * check marks. The confirm menu item turns the selection into a conversation, a group, a call
 * group or new group members. Broadcast receivers and NotificationCenter observers, created in
 * onViewCreated and registered around onResume and onPause, rebuild the list and refresh avatars.
 * The mode must be set with setForWhichScreen or the activity intent before onCreateView runs.
 */
package com.zalrebex.project.screens.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Filter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.AledtDialogAdapter;
import com.zalrebex.project.adapter.ContactTabAdapter;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.project.core.enums.SearchFilterType;
import com.zalrebex.zangi.core.managers.ConferenceManager;
import com.zalrebex.zangi.core.managers.GroupCommand;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.core.managers.RoomModel;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ProfileInfo;
import com.zalrebex.zangi.core.model.http.ResultBody;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberConfigeState;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.services.impl.ContactSyncManager;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.services.impl.ContactsImporter;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;
import com.zalrebex.zangi.core.signal.AVSession;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.core.utils.contactutils.ContactList;
import com.zalrebex.project.enums.MultySelectType;
import com.zalrebex.project.interfaces.BaseClickListeners;
import com.zalrebex.project.interfaces.ClickCallBacksObj;
import com.zalrebex.project.items.ILoadingView;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.zangi.managers.InviteManager;
import com.zalrebex.project.screens.AvatarImageView;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.project.screens.ConversationTitleView;
import com.zalrebex.project.screens.GroupChatRoundAvatar;
import com.zalrebex.project.screens.GroupMembersActivity;
import com.zalrebex.project.screens.sms.ConversationView;
import com.zalrebex.project.screens.utils.AvatarLoader;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.ProjectUtils;
import com.zalrebex.project.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;


public class ScreenTabContacts extends BaseScreenFragment implements BaseClickListeners, RoomModel {
    /**
     * Dialog width in dp; ProjectUtils.dpToPx converts it before it is passed to the dialog window
     * layout, so the chooser and favorite dialogs share one width.
     */
    private final static int alertSize = 310;
    private static String TAG = ScreenTabContacts.class.getCanonicalName();
    private ContactTabAdapter mAdapter;
    private RecyclerView recyclerView;
    private AvatarLoader mImageLoader;
    /**
     * When set, setTitleSubtitle and the search focus listener report to this delegate; when null,
     * the title goes to the host activity's toolbar instead.
     */
    private ScreenTabContactsDelegate mChatScreenListener;
    /**
     * Starts as CONTACTS_TAB and is changed by setForWhichScreen or by the FOR_WHICH_SCREEN intent
     * extra read in onCreateView; almost every branch in this class switches on it.
     */
    private ForWhichScreen forWhichScreen = ForWhichScreen.CONTACTS_TAB;
    /**
     * In GROUP_INFO mode this holds the Conversation being edited; the confirm handler, isKicked
     * and infoChanged cast it back.
     */
    private Object additionalObjForScreen = null;
    /**
     * Last query typed in the search view; createRecyclerListWithAdapter reapplies it after each
     * rebuild so a refresh keeps the visible filter, and onSearchClose resets it to empty.
     */
    private String searachText = "";
    /**
     * Set to all only when the filter is NON_ZANGI and to zangi otherwise; showInviteZangiDialog
     * shows the invite layout only in the zangi state.
     */
    private ScreenState currentScreen = ScreenState.zangi;
    private TextView letter;
    private LinearLayout inviteLayout;
    private ScrollView permissionLayout;
    /**
     * Persisted under the configuration key "lastSelectedMenuOption" as an ordinal, so the choice
     * survives across screens; onCreateView and onPrepareOptionsMenu both reload it.
     */
    private SearchFilterType selectedContactFilterType = SearchFilterType.ALL;
    private Menu menu;
    private Toolbar baseActivityToolBar;
    private MenuItem searchItem;
    /**
     * Selected numbers keyed by values from the index counter; each key is also the view id of
     * that number's avatar chip in groupChatMembersLayout, which is how a deselection finds the
     * chip to remove.
     */
    private Map<Integer, ContactNumber> selectedContactList = new HashMap<Integer, ContactNumber>();
    /**
     * Maps a contact's id to whether it is checked; created lazily by setContactSelection and
     * handed to the adapter after each change so rows can draw their check state.
     */
    private HashMap<Long, Boolean> checkBoxSelectedMap;
    private LinearLayout groupChatMembersLayout;
    private HorizontalScrollView groupChatMembersScrollView;
    private LinearLayout progressLayout;
    private TextView zangiContactPlace;
    private TextView zangiContactTitle;
    private TextView zangiContactText;
    /**
     * Only setActualContactList adds to this list, and only numbers whose isZangi() is 1.
     */
    private List<ContactNumber> actualContactList = new ArrayList<ContactNumber>();
    private String mSelectedNumber = null;
    private String mSelectedEmail = null;
    private String mSelectedContactId = null;
    /**
     * Static hand-off: a caller stores the current group members here before the fragment builds
     * its view; onCreateView copies the list and sets this back to null, so each hand-off is used
     * once.
     */
    public static List<ChatMember> actualMembers;
    /**
     * Existing group members taken from actualMembers. The GROUP_INFO confirm handler strips them
     * from the selection, and chip clicks refuse to deselect them.
     */
    private List<ChatMember> currentActualMembers;
    /**
     * ContactNumbers built from the existing members' JIDs; in GROUP_INFO mode
     * fillSelectedContactList checks a toggled number against this list with contains, so equality
     * is ContactNumber.equals.
     */
    private List<ContactNumber> actualContactListForCheck;
    /**
     * When registered, row and favorite taps pass the identifier to this callback instead of
     * opening contact info or starting a conversation.
     */
    ClickCallBacksObj mClickCallBacksObj;
    MenuItem.OnMenuItemClickListener confirmClickListener;
    /**
     * Cleared by the chat confirm handler; when it is false, onPrepareOptionsMenu makes the search
     * text field non-focusable so the keyboard does not come back after confirming.
     */
    private boolean isFoqusSearchTextView = true;
    /**
     * Whether ContactList held any contacts at the last rebuild; showInviteLayout uses it to
     * decide whether the "no contacts" text goes with the invite layout.
     */
    private boolean isAnyContacts;
    private TextView tvNoFound;
    private TextView tvNoContact;
    /**
     * True in every mode except CONTACTS_TAB; it makes the list use internal contact wrappers and
     * forces the ZANGI filter.
     */
    private boolean mIsForChat;
    private BroadcastReceiver contactLoadFailReceiver;
    /**
     * Set only when onResume actually registers the load-fail receiver; onPause checks it so it
     * never unregisters a receiver that was skipped because a call or conversation was active.
     */
    private boolean contactLoadFailReceiverRegistered;
    private BroadcastReceiver contactListUpdateUIReceiver;
    private BroadcastReceiver singleContactAvatarUpdateReceiver;
    private LinearLayoutManager linearLayoutManager;
    private LinearLayout loaderBar;
    /**
     * Selection cap, fixed in onCreateView from the mode as it stands then: 3 for GROUP_CALL,
     * otherwise 1000. It is also shown in the subtitle, e.g. "2 / 3 members".
     */
    int zContCount;

    public interface ScreenTabContactsDelegate {
        void setOnlineStatus(ConversationTitleView.OnlineStatusEnum onlineStatus, Object description);

        void setTitle(String title);

        void showWaitingNetwork(Boolean showWaitningNetworkStaus);

        void hideConversationTitleContactAvatar();

        void isChangeWithAnimation(boolean animation);
    }

    /**
     * In the shown code only all and zangi are ever assigned to currentScreen.
     */
    private enum ScreenState {
        all, zangi, favorite, search
    }

    /**
     * Handler for the favorites row. In the selection modes a tap toggles the favorite like any
     * other contact; otherwise it reports the identifier to the callback, or opens contact info
     * when no callback is set. A long press offers removal from favorites.
     */
    onFavoriteClick onFavoriteClick = new onFavoriteClick() {
        @Override
        public void onClick(Contact favoritContact) {
            switch (forWhichScreen) {
                case SINGLE_CHAT:
                case GROUP_CALL:
                case GROUP_CHAT:
                case GROUP_INFO:
                    contactItemClickFunctional(favoritContact);
                    break;
                default:
                    String identifier = favoritContact.getIdentifire();
                    if (mClickCallBacksObj != null) {
                        mClickCallBacksObj.onClick(identifier, null);
                    } else {
                        openInfoView(favoritContact);
                    }
                    break;
            }
        }

        @Override
        public void onLongClick(Contact favoritContact) {
            itemFavoriteClickFunctional(favoritContact);
        }
    };
    /**
     * Source of selection keys; addAndGet(1) yields 1, 2, 3 and numbers are never reused, so chip
     * view ids stay unique. Selecting A then B gives keys 1 and 2; deselecting A and selecting C
     * gives key 3.
     */
    private AtomicInteger index = new AtomicInteger();

    public enum ForWhichScreen {
        CONTACTS_TAB, FORWARD_SCREEN, SINGLE_CHAT, GROUP_CHAT, GROUP_INFO, GROUP_CALL
    }

    /**
     * Stores the delegate that receives the title, subtitle and search-animation updates.
     */
    public void setListener(ScreenTabContactsDelegate _ChatScreenListener) {
        mChatScreenListener = _ChatScreenListener;
    }

    /**
     * Registers the screen's name and ScreenType with the base fragment at construction time,
     * before any view exists.
     */
    public ScreenTabContacts() {
        setScreenName(TAG);
        setCurrentScreen(ScreenType.TAB_CONTACTS);
    }

    /**
     * Turns video off before placing a voice call, then records the dialed number in the
     * configuration service.
     */
    private void _audioCall(String phoneNumber, String email) {
        CallHelper.callVideo(false);
        CallHelper._makeCall(getActivity(), phoneNumber, email);
        BaseScreenFragment.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", phoneNumber, true);
    }

    /**
     * If hasPermission reports the permission as already held, the call is placed at once;
     * otherwise the lambda places it later, and only if every requested permission was granted.
     * Either path reaches _audioCall once.
     */
    private void audioCall(final String dialNumber, final String email) {
        if (ZangiPermissionUtils.hasPermission(getActivity(), 1001, true, (permissions, allGranted) -> {
            if (allGranted) {
                _audioCall(dialNumber, email);
            }
        })) {
            _audioCall(dialNumber, email);
        }
    }

    /** A deleted contact (by its stored id) no longer counts as checked. */
    private void isDeleteContact(String contactId) {
        // The map stays null until the first selection, so there may be nothing to clear.
        if (checkBoxSelectedMap != null) {
            try {
                checkBoxSelectedMap.remove(Long.valueOf(contactId));
            } catch (NumberFormatException ignored) {
                // not a stored id: nothing was checked under it
            }
        }
    }

    private void askContactPermission() {
        // A false result from the permission request means contact access is missing. The
        // permission layout then replaces the list, but only when nothing is selected yet, so a
        // selection in progress stays visible.
        if (!ContactSyncManager.INSTANCE.requestContactPermissions(false, null)) {
            if (selectedContactList.size() < 1) {
                showPermissionLayout();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "OnCreateView");
        // Enables this fragment's onPrepareOptionsMenu, which builds the search view, the filter
        // toggle and the confirm button.
        setHasOptionsMenu(true);
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseFragmentActivity) {
            // Kept so setTitleSubtitle can write the title and subtitle to the activity toolbar
            // when no delegate is set.
            baseActivityToolBar = ((BaseFragmentActivity) activity).toolbar;
        }
        View rootView = inflater.inflate(R.layout.screen_tab_contacts, container, false);
        loaderBar = rootView.findViewById(R.id.loader_bar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_contacts);
        recyclerView.setHasFixedSize(true);
        letter = (TextView) rootView.findViewById(R.id.abc_letter);
        inviteLayout = (LinearLayout) rootView.findViewById(R.id.invite_layout);
        permissionLayout = (ScrollView) rootView.findViewById(R.id.contacts_permission_layout);
        Button settinsButton = (Button) rootView.findViewById(R.id.permission_settings_button);
        groupChatMembersLayout = (LinearLayout) rootView.findViewById(R.id.group_chat_members_layout);
        groupChatMembersScrollView = (HorizontalScrollView) rootView.findViewById(R.id.members_horizontal_scroll_view);
        progressLayout = (LinearLayout) rootView.findViewById(R.id.progress_layout);
        zangiContactPlace = (TextView) rootView.findViewById(R.id.zangi_contact_place);
        zangiContactTitle = (TextView) rootView.findViewById(R.id.zangi_contact_invite_title);
        zangiContactText = (TextView) rootView.findViewById(R.id.zangi_contact_invite_text);
        tvNoFound = (TextView) rootView.findViewById(R.id.tv_no_found);
        tvNoContact = (TextView) rootView.findViewById(R.id.tv_no_contact);

        settinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true asks for the permission again from the settings button.
                ContactSyncManager.INSTANCE.requestContactPermissions(getContext(), true, null);
            }
        });

        // Avatar loader sized to the list item height, with a default avatar used while images
        // load; the scroll listener pauses it during flings.
        this.mImageLoader = AvatarLoader.getInstance(getActivity(), UIUtils.getListPreferredItemHeight(getActivity()), R.drawable.ic_default_contact_avatar);
        // The cap is chosen from the mode set by setForWhichScreen, before the intent extras below
        // may change the mode.
        if (forWhichScreen == ForWhichScreen.GROUP_CALL) {
            zContCount = 3;
        } else {
            zContCount = 1000;
        }
        // Intent extras can override the mode and name a number, email or contact to preselect
        // when the screen opens.
        Intent i = getActivity().getIntent();
        if (i != null) {
            Bundle extras = i.getExtras();
            if (extras != null) {
                if (extras.containsKey("FOR_WHICH_SCREEN")) {
                    forWhichScreen = (ForWhichScreen) extras.get("FOR_WHICH_SCREEN");
                }
                if (extras.containsKey("KEY_SELECTED_NUMBER")) {
                    mSelectedNumber = extras.getString("KEY_SELECTED_NUMBER", null);
                }
                if (extras.containsKey("KEY_SELECTED_EMAIL")) {
                    mSelectedEmail = extras.getString("KEY_SELECTED_EMAIL", null);
                }
                if (extras.containsKey("com.upcosystems.upco.selectedcontactextid")) {
                    mSelectedContactId = extras.getString("com.upcosystems.upco.selectedcontactextid", null);
                }
            }
        }
        // Preselects each existing group member. The number is taken from the member's JID,
        // recorded in actualContactListForCheck, matched to a stored contact when one exists, and
        // added to the selection only if it normalizes to E.164 with the current zip code.
        if (ScreenTabContacts.actualMembers != null) {
            currentActualMembers = ScreenTabContacts.actualMembers;
            ScreenTabContacts.actualMembers = null;
            actualContactListForCheck = new ArrayList<>();
            for (int j = 0; j < currentActualMembers.size(); j++) {
                String jid = currentActualMembers.get(j).getMemberJid();
                String number = ZangiEngineUtils.getNumberFromJid(jid);
                ContactNumber zangiNumber = new ContactNumber();
                zangiNumber.setNumber(number);
                zangiNumber.setFullNumber(number);
                zangiNumber.setEmail(currentActualMembers.get(j).getMemberEmail());
                actualContactListForCheck.add(zangiNumber);
                ContactWrapper contactWrapper = new ContactWrapper();
                contactWrapper.setNotFinded(number);
                ContactNumber c = ZangiEngine.getInstance().getMessageStorage().getContactNumber(jid, null);
                Contact contact = null;
                if (c != null) {
                    contact = c.getFirstContact();
                }
                if (ZangiEngineUtils.getE164WithoutPlus(zangiNumber.getNumber(), ZangiEngineUtils.getZipCode(), false) != null) {
                    fillSelectedContactList(contactWrapper, contact, zangiNumber);
                }
            }
        }
        // Built only after the mode is final, because the adapter takes the mode at construction.
        mAdapter = new ContactTabAdapter(this, getActivity(), forWhichScreen);
        mAdapter.setSelectedContactList(selectedContactList);
        linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // Clears recycled rows so no view from a previous adapter is reused with the new one.
        recyclerView.getRecycledViewPool().clear();
        recyclerView.setAdapter(mAdapter);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        mIsForChat = forWhichScreen == ForWhichScreen.SINGLE_CHAT || forWhichScreen == ForWhichScreen.GROUP_CHAT || forWhichScreen == ForWhichScreen.GROUP_INFO || forWhichScreen == ForWhichScreen.FORWARD_SCREEN || forWhichScreen == ForWhichScreen.GROUP_CALL;
        // Only GROUP_INFO listens to room updates, which arrive through infoChanged; onDestroy
        // removes the model.
        if (forWhichScreen == ForWhichScreen.GROUP_INFO) {
            RoomManager.INSTANCE.addModel(this);
        }
        // Restores the saved filter. Chat modes then force ZANGI and save it, so the tab opens
        // with ZANGI next time even if ALL was chosen there before.
        selectedContactFilterType = SearchFilterType.fromOrdinal(ConfigurationService.getInstance().getInt("lastSelectedMenuOption", SearchFilterType.ALL.getOrdinal()));
        if (mIsForChat) {
            selectedContactFilterType = SearchFilterType.ZANGI;
            ConfigurationService.getInstance().putInt("lastSelectedMenuOption", selectedContactFilterType.getOrdinal());
        }
        // First build passes true so the adapter also receives the filter type and the chat flag;
        // later refreshes pass false and keep the adapter's current type.
        createRecyclerListWithAdapter(true);
        // Only GROUP_INFO shows the member strip from the start; the chat and call modes leave the
        // layout's default visibility, and the tab and forward modes hide it.
        switch (forWhichScreen) {
            case GROUP_CALL:
            case SINGLE_CHAT:
            case GROUP_CHAT: {
                break;
            }
            case GROUP_INFO: {
                groupChatMembersLayout.setVisibility(View.VISIBLE);
                break;
            }
            default:
                groupChatMembersLayout.setVisibility(View.GONE);
                break;
        }
        // Preselection from the intent takes one of three paths: a contact id means the matching
        // number of that contact, an email means a built number tied to that email, and a plain
        // number that normalizes means the full tap path runs on it.
        if (mSelectedNumber != null) {
            String zipCode = ZangiEngineUtils.getZipCode();
            String comparePhone = ZangiEngineUtils.getE164WithoutPlus(mSelectedNumber, zipCode, false);
            ContactNumber zn = null;
            // Compares E.164 forms, so "+1 555…" and a local "555…" with the same zip code match.
            // The selection is posted to run later because setContactSelection reads searchItem,
            // which exists only once onPrepareOptionsMenu has run.
            if (mSelectedContactId != null) {
                final Contact zangiContact = ContactsManagerHelper.INSTANCE.getContactByKey(mSelectedNumber);
                if (comparePhone != null && zangiContact != null) {
                    for (ContactNumber phone : zangiContact.getContactNumbers()) {
                        String number = ZangiEngineUtils.getE164WithoutPlus(phone.getNumber(), zipCode, false);
                        if (comparePhone.equals(number)) {
                            zn = phone;
                            break;
                        }
                    }
                }
                final ContactNumber finalZangiNumber = zn;
                if (finalZangiNumber != null) {
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ContactWrapper cw = new ContactWrapper();
                            cw.setContactObj(zangiContact);
                            setContactSelection(cw, fillSelectedContactList(cw, zangiContact, finalZangiNumber));
                        }
                    }, 500);
                }
            } else if (!TextUtils.isEmpty(mSelectedEmail)) {
                // Builds a number with no stored contact behind it and marks it with setZangi(1)
                // so it can be selected; IS_CONTACTS_SEND_TO_SERVER decides whether the email or
                // the number fills the email field and the wrapper's not-found value.
                zn = new ContactNumber();
                zn.setNumber(mSelectedNumber);
                if (Constants.IS_CONTACTS_SEND_TO_SERVER && zn.isZangi() != 1) {
                    zn.setEmail(mSelectedEmail);
                } else {
                    zn.setEmail(mSelectedNumber);
                }
                zn.setZangi(1);
                zn.setFullNumber(comparePhone);
                ContactWrapper wrapperObj = new ContactWrapper();
                if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                    wrapperObj.setNotFinded(mSelectedEmail);
                } else {
                    wrapperObj.setNotFinded(mSelectedNumber);
                }
                final ContactWrapper finalWrapperObj = wrapperObj;
                final ContactNumber finalZangiNumber1 = zn;
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setContactSelection(finalWrapperObj, fillSelectedContactList(finalWrapperObj, null, finalZangiNumber1));
                    }
                }, 500);
            } else if (comparePhone != null) {
                // Runs the full tap handling on the bare number, which resolves it from storage or
                // asks the server, so it is delayed longer than the other two paths.
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ContactWrapper wrapperObj = new ContactWrapper();
                        wrapperObj.setNotFinded(mSelectedNumber);
                        contactItemClickFunctional(wrapperObj);
                    }
                }, 1000);
            }
        }
        // The loader bar follows the importer's state here, in onResume and after
        // CONTACT_FINISH_IMPORT, so it appears wherever the screen is entered during an import.
        if (ContactsImporter.INSTANCE.isImporting()) {
            loaderBar.setVisibility(View.VISIBLE);
        } else {
            loaderBar.setVisibility(View.GONE);
        }
        return rootView;
    }

    private void createRecyclerListWithAdapter(Boolean isSetFilter) {
        // Rebuilds the adapter from ContactList: chat modes list internal contact wrappers and the
        // tab lists all wrappers. It then sets currentScreen from the filter and reapplies the
        // current query, so a refresh keeps what the user typed.
        ContactList contactList = ContactList.INSTANCE;
        // Read before the rebuild; showInviteLayout uses it to decide whether the "no contacts"
        // text shows with the invite layout.
        isAnyContacts = contactList.getSize() != 0;
        ChatScreenManager.INSTANCE.refreshConversationView();
        ArrayList<ContactWrapper> contactWrappers;
        if (mIsForChat) {
            recyclerView.setPadding(0, 0, 0, 0);
            contactWrappers = contactList.getInternalContactWrappers();
        } else {
            recyclerView.setPadding(0, 0, 0, 0);
            contactWrappers = contactList.getAllContactWrappers();
        }
        inviteLayoutVisibilty();
        mAdapter.setItems(contactWrappers);
        currentScreen = selectedContactFilterType == SearchFilterType.NON_ZANGI ? ScreenState.all : ScreenState.zangi;
        // Only the first build pushes the filter type; on refreshes the adapter keeps whatever
        // type the search listener last set, which may be ALL while a query is active.
        if (isSetFilter) {
            mAdapter.setSearchType(selectedContactFilterType);
            mAdapter.setForChat(mIsForChat);
        }
        mAdapter.getFilter().filter(searachText);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void addObservers() {
        // Creates the receivers and NotificationCenter observers; onViewCreated removes the old
        // observers first, so each view creation registers one set.
        contactLoadFailReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "!!!!!INFO_CONTACT_LOAD_FAILED");
                inviteLayoutVisibilty();
            }
        };
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.ADD_FAVORITE, (notification) -> {
            // Refilters with an empty query so a newly added favorite appears at once.
            mAdapter.getFilter().filter("");
            return Unit.INSTANCE;
        });
        contactListUpdateUIReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extId = intent.getStringExtra("com.upcosystems.upco.updatedcontactextid");
                ArrayList<Integer> extIds = intent.getIntegerArrayListExtra("com.upcosystems.upco.updateContactListUI_EXTID");
                // Only a non-empty id list triggers a background refresh; the single-contact id
                // only refreshes one row's avatar.
                if (extIds != null && extIds.size() > 0) {
                    recyclerView.getRecycledViewPool().clear();
                    new UpdateItemListAsync().executeOnExecutor(MainApplication.Companion.getMainExecutor(), mAdapter, extIds, selectedContactFilterType);
                }
                Log.i(TAG, "!!!!!UPDATE_CONTACT_LIST_UI_KEY " + extId);
                if (extId != null) {
                    updateAvatar(extId);
                }
                inviteLayoutVisibilty();
            }
        };

        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, (notification) -> {
            // The notification carries an optional updated contact id and an optional deleted user
            // id, where -1 means no deletion. The deleted id is unchecked before the rebuild so
            // its row does not come back checked.
            Intent intent = (Intent) notification;
            String extId = intent.getStringExtra("com.upcosystems.upco.updatedcontactextid");
            Long deletedUserId = intent.getLongExtra("deleteUser", -1);
            Log.i(TAG, "!!!!!UPDATE_CONTACT_LIST_UI_KEY " + extId);
            Log.i(TAG, "!!!!!//////////////" + " " + deletedUserId);
            if (extId != null) {
                updateAvatar(extId);
            }
            inviteLayoutVisibilty();

            if (deletedUserId != -1) {
                isDeleteContact(String.valueOf(deletedUserId));
            }
            // Passes false so the filter type the adapter holds is not reset.
            createRecyclerListWithAdapter(false);
            return Unit.INSTANCE;
        });
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.CONTACT_FINISH_IMPORT, (notification) -> {
            // Once an import finishes, the list is rebuilt from the new data and the loader bar is
            // hidden unless another import is running.
            inviteLayoutVisibilty();
            createRecyclerListWithAdapter(false);
            if (ContactsImporter.INSTANCE.isImporting()) {
                loaderBar.setVisibility(View.VISIBLE);
            } else {
                loaderBar.setVisibility(View.GONE);
            }
            return Unit.INSTANCE;
        });
        singleContactAvatarUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A single avatar change redraws every row, since the broadcast gives no position.
                mAdapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView.setOnTouchListener(new RecyclerView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the touch still reaches the list and scrolling works; the
                // keyboard just closes.
                hideSoftInput(v);
                return false;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Image loading pauses only while a fling settles and resumes on drag or idle, so
                // rows that fly past do not queue decodes.
                super.onScrollStateChanged(recyclerView, newState);
                // 2 is the settling (fling) scroll state
                if (newState == 2) {
                    mImageLoader.setPauseWork(true);
                } else {
                    mImageLoader.setPauseWork(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Shows the first visible contact's name in the letter header, skipping blank
                // names, rows without a contact and the case where the member strip is visible.
                ContactWrapper contactWrapper = (ContactWrapper) mAdapter.getItem(linearLayoutManager.findFirstVisibleItemPosition());
                if (contactWrapper != null) {
                    if (contactWrapper.getContactObj() != null) {
                        String letterString = contactWrapper.getName();
                        if (!letterString.isEmpty()) {
                            if (!letterString.equals(" ")) {
                                if (groupChatMembersScrollView.getVisibility() != View.VISIBLE) {
                                    letter.setText(letterString);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Everything below is skipped while a call session is active or a conversation is open, so
        // no sync, no permission prompt and no receiver registration happen then.
        if (!AVSession.hasActiveSession() && !ChatScreenManager.INSTANCE.isConversationOpen()) {
            Log.i(TAG, "!!!!!onResume");
            getActivity().registerReceiver(contactLoadFailReceiver, new IntentFilter("com.upcosystems.upco.info_contact_load_failed"));
            contactLoadFailReceiverRegistered = true;
            // Starts a sync if one is needed, then updates the empty-state layout and asks for
            // permission.
            ContactSyncManager.INSTANCE.checkAndSync();
            inviteLayoutVisibilty();
            askContactPermission();
            if (ChatScreenManager.INSTANCE.getConversationScreenRef() != null) {
                // Clears focus in the open conversation view, if one is still referenced, so its
                // keyboard does not cover this list.
                if (ChatScreenManager.INSTANCE.getConversationScreenRef().get() != null) {
                    ((ConversationView) ChatScreenManager.INSTANCE.getConversationScreenRef().get()).cleareFocuse();
                }
            }
            if (ContactsImporter.INSTANCE.isImporting()) {
                loaderBar.setVisibility(View.VISIBLE);
            } else {
                loaderBar.setVisibility(View.GONE);
            }
        }
    }

    private void showPermissionLayout() {
        // Runs on the UI thread because it touches views. The permission layout replaces the list
        // and both empty-state texts.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    permissionLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    inviteLayout.setVisibility(View.GONE);
                    tvNoFound.setVisibility(View.GONE);
                    tvNoContact.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "!!!!!onViewCreated");
        // Turns on nested scrolling from API 21 so the list can scroll together with a collapsing
        // parent.
        recyclerView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 21) {
            recyclerView.setNestedScrollingEnabled(true);
        }
        // Unregisters the avatar receiver from an earlier view creation before addObservers makes
        // a new one, so a recreated view never leaves two registered.
        if (singleContactAvatarUpdateReceiver != null) {
            getActivity().unregisterReceiver(singleContactAvatarUpdateReceiver);
        }
        NotificationCenter.INSTANCE.removeObserver(this);
        addObservers();
        confirmClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The confirm button turns the selection into an action that depends on the mode.
                switch (forWhichScreen) {
                    case SINGLE_CHAT:
                    case GROUP_CHAT:
                        String email = null;
                        // A network connection is needed only when something is selected; with an
                        // empty selection the handler goes on and shows the "enter a number" toast
                        // instead.
                        if (selectedContactList.size() > 0) {
                            if (!RegistrationService.INSTANCE.isConnected()) {
                                showToastById(R.string.not_connected);
                                return true;
                            }
                        }
                        isFoqusSearchTextView = false;
                        hideSoftInput(searchItem.getActionView());
                        // One pick opens or reports a one-to-one conversation; two or more go to
                        // GroupMembersActivity through ChatScreenManager to form a group; none
                        // shows a toast.
                        if (selectedContactList.size() == 1) {
                            ContactNumber number = selectedContactList.values().iterator().next();
                            // Unless personal messages are enabled, picking one's own registered
                            // number is refused.
                            if ((!Constants.IS_PERSONAL_MESSAGES_ENABLED) && number.getFullNumber().contains(ZangiEngineUtils.getCurrentRegisteredUserId())) {
                                showToastById(R.string.same_number_as_registered_chat);
                                return false;
                            }
                            String contId = number.getNumber();
                            if (!TextUtils.isEmpty(number.getEmail())) {
                                email = number.getEmail();
                            }

                            if (mClickCallBacksObj != null && contId != null) {
                                mClickCallBacksObj.onClick(contId, email);
                            } else {
                                startConversation(contId, false);
                                if (getActivity() instanceof BaseFragmentActivity) {
                                    // Finishes a hosting BaseFragmentActivity after starting the
                                    // conversation, so back leads out rather than to the picker.
                                    getActivity().finish();
                                }
                            }
                        } else if (selectedContactList.size() > 0) {
                            List<ContactNumber> contactList = new ArrayList<>();
                            for (ContactNumber v : selectedContactList.values()) {
                                contactList.add(v);
                            }
                            ChatScreenManager.INSTANCE.setContactNumbers(contactList);
                            Intent intent = new Intent(MainApplication.Companion.getMainContext(), GroupMembersActivity.class);
                            intent.putExtra("ABC", "FROM_HOME_ACTIVITY");
                            startActivity(intent);
                            // A contact info screen that opened the picker is closed so the group
                            // flow does not return to it.
                            if (ContactInfoActivity.getInstance() != null && ContactInfoActivity.getInstance().get() != null) {
                                ContactInfoActivity.getInstance().get().finish();
                            }
                        } else {
                            showToastById(R.string.enter_contact_number);
                        }
                        break;
                    case GROUP_CALL: {
                        if (!RegistrationService.INSTANCE.isConnected()) {
                            showToastById(R.string.not_connected_system_error);
                        } else {
                            hideSoftInput(searchItem.getActionView());
                            // The progress overlay hides after 7 s whatever the outcome, because
                            // nothing here waits for createGroup to finish.
                            progressLayout.setVisibility(View.VISIBLE);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progressLayout.setVisibility(View.GONE);
                                }
                            }, 7000);
                            // An active call only produces a toast; the group below is still
                            // created.
                            if (AVSession.hasActiveSession()) {
                                showToastById(R.string.is_on_anoter_call);
                            }

                            Collection<ContactNumber> contacts = selectedContactList.values();
                            String groupName = ConferenceManager.INSTANCE.getGroupNameByContactsNumber(contacts);
                            ConferenceManager.INSTANCE.createGroup(new ArrayList<>(selectedContactList.values()), groupName);
                        }
                        break;
                    }
                    case GROUP_INFO:
                        if (additionalObjForScreen != null) {
                            // Leaves without changes when the user is no longer a member or the
                            // conversation is not a group.
                            if (isKicked()) {
                                goBack();
                                return false;
                            }
                            final Conversation conversation = (Conversation) additionalObjForScreen;
                            if (!conversation.isGroup()) {
                                goBack();
                                return false;
                            }
                            ZangiGroup zangiGroup = conversation.getZangiGroup();
                            // Drops anyone who is already a member by comparing JID numbers with
                            // each selection's E.164 form, so only new people are sent. The list
                            // is cleared afterwards so a second confirm does not repeat the work.
                            if (currentActualMembers != null) {
                                for (ChatMember chatMember : currentActualMembers) {
                                    String takenMember = ZangiEngineUtils.getNumberFromJid(chatMember.getMemberJid());
                                    for (ContactNumber selectedMember : selectedContactList.values()) {
                                        if (takenMember.equals(selectedMember.getE164Number())) {
                                            int index = mapGetIndexOfValue(selectedContactList, selectedMember);
                                            selectedContactList.remove(index);
                                            break;
                                        }
                                    }
                                }
                                currentActualMembers = null;
                            }
                            final List<ContactNumber> contacts = new ArrayList<>(selectedContactList.values());
                            // Each valid number is added as a plain MEMBER with the group id;
                            // isLast is true only for the final index, e.g. false, false, true for
                            // three picks. Numbers that fail E.164 show a toast and are skipped.
                            for (int i = 0; i < contacts.size(); i++) {
                                ContactNumber v = contacts.get(i);
                                String e164Without = ZangiEngineUtils.getE164WithoutPlus(v.getNumber(), ZangiEngineUtils.getZipCode(), false);
                                if (e164Without != null) {
                                    ChatMember member = new ChatMember(e164Without, MemberRole.MEMBER);
                                    member.setGroupId(zangiGroup.getFiledId());
                                    if (v.isHaveEmail()) {
                                        // An email is copied onto the member only when the member
                                        // has none.
                                        if (member.getMemberEmail() == null || member.getMemberEmail().isEmpty()) {
                                            member.setMemberEmail(v.getEmail());
                                        }
                                    }
                                    boolean isLast = i == contacts.size() - 1;
                                    Engine.getInstance().getMessagingService().addMember(conversation, member, isLast);
                                } else {
                                    showToastById(R.string.invalid_number);
                                }
                            }
                            goBack();
                        }
                        break;
                }
                // Returning false leaves the menu event unconsumed except where the single-chat
                // branch returned true above.
                return false;
            }
        };
        // The avatar receiver is registered last, after addObservers created it.
        getActivity().registerReceiver(singleContactAvatarUpdateReceiver, new IntentFilter("com.upcosystems.upco.UPDATE_SINGLE_CONTACT_AVATAR"));
    }


    /**
     * Static task that refreshes contacts off the main thread and refilters on it. It holds the
     * adapter passed in, not the fragment. Parameters are adapter, identifier list and filter
     * type, in that order; a cast failure is logged and leaves the remaining fields null.
     */
    private static class UpdateItemListAsync extends AsyncTask<Object, Void, Boolean> {
        ContactTabAdapter adapter;
        SearchFilterType type;
        ArrayList<String> identifiers = null;

        @Override
        protected Boolean doInBackground(Object... params) {
            this.adapter = (ContactTabAdapter) params[0];
            try {
                this.identifiers = (ArrayList<String>) params[1];
                this.type = (SearchFilterType) params[2];
            } catch (Exception e) {
                Log.d(TAG, "UpdateItemListAsync cast exception = " + e.getMessage());
            }
            // Runs the broadcast refresh for the given identifiers while the contact list lock is
            // held.
            updateContactList(identifiers);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Back on the main thread: restores the filter type and refilters with an empty query
            // so the rows show the updated contacts.
            if (aBoolean) {
                adapter.setSearchType(type);
                adapter.getFilter().filter("");
            }
        }
    }

    /**
     * Linear scan that returns the key of the first entry whose value equals the given number. It
     * returns 0 when none matches; since keys start at 1, 0 never names a stored entry.
     */
    private static int mapGetIndexOfValue(Map<Integer, ContactNumber> map, ContactNumber value) {
        for (Map.Entry<Integer, ContactNumber> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return 0;
    }

    /**
     * Holds the contact list lock so the list cannot change during the lookups. Nothing is sent
     * when stored contacts are empty; otherwise each identifier that resolves to a contact gets an
     * update broadcast with its photo suffix, then one list-update broadcast follows.
     */
    private static void updateContactList(ArrayList<String> identifiers) {
        ContactList contactList = ContactList.INSTANCE;
        synchronized (contactList.getContactListLock()) {
            if (!ZangiEngine.getInstance().getMessageStorage().getContactList().isEmpty()) {
                for (String extId : identifiers) {
                    Contact contact = ZangiEngine.getInstance().getMessageStorage().getContactByJid(extId);
                    if (contact != null) {
                        String photoUri = contact.getPpUriSuffix();
                        Intent it = new Intent("com.upcosystems.upco.updateContactAfterNativeChange");
                        it.putExtra("com.upcosystems.upco.PROFILE_PICTURE_USER_NUMBER", photoUri);
                        MainApplication.Companion.getMainContext().sendBroadcast(it);
                    }
                }

                Intent it = new Intent("com.upcosystems.upco.updateContactList");
                MainApplication.Companion.getMainContext().sendBroadcast(it);
            }
        }
    }

    public void registerItemClicksCallBack(ClickCallBacksObj _clickCallBacksObj) {
        mClickCallBacksObj = _clickCallBacksObj;
    }

    private void onItemClickFunctional(int position) {
        // Selection modes toggle the tapped row; other modes take an identifier from the contact,
        // the favorite or the not-found text, in that order of preference.
        ContactWrapper contactWrapper = (ContactWrapper) mAdapter.getItem(position);
        switch (forWhichScreen) {
            case SINGLE_CHAT:
            case GROUP_CALL:
            case GROUP_CHAT:
            case GROUP_INFO:
                contactItemClickFunctional(contactWrapper);
                break;
            default:
                String owhichScreen = null;
                Contact contact = null;
                if (contactWrapper != null) {
                    if (contactWrapper.getContactObj() != null) {
                        owhichScreen = contactWrapper.getContactObj().getIdentifire();
                        contact = contactWrapper.getContactObj();
                    } else if (contactWrapper.getFavoriteObj() != null) {
                        owhichScreen = contactWrapper.getFavoriteObj().getIdentifire();
                        contact = contactWrapper.getFavoriteObj();
                    } else if (contactWrapper.getNotFinded() != null) {
                        owhichScreen = contactWrapper.getNotFinded();
                    }
                    // With a callback the identifier is reported even for not-found rows; without
                    // one only a contact can open info, and openInfoView ignores a null contact.
                    if (mClickCallBacksObj != null) {
                        mClickCallBacksObj.onClick(owhichScreen, null);
                    } else {
                        if (owhichScreen instanceof String) {
                            openInfoView(contact);
                        }
                    }
                }
                break;
        }
    }

    private void contactItemClickFunctional(final Object _obj) {
        // Handles a selection tap for three shapes of input: a favorite number, or a wrapper
        // holding a contact, a favorite, or raw not-found text.
        if (_obj == null) {
            return;
        }
        // A favorite number is selectable only when isZangi() is 1 and it resolves to a contact;
        // the wrapper is null, so no row check state changes.
        if (_obj instanceof ContactFavoriteNumber) {
            ContactNumber obj = (ContactFavoriteNumber) _obj;
            if (obj.isZangi() == 1) {
                Contact favoriteContact = obj.getFirstContact();
                if (favoriteContact != null) {
                    setContactSelection(null, fillSelectedContactList(null, favoriteContact, obj));
                }
            }
            return;
        } else if (_obj instanceof ContactWrapper) {
            ContactWrapper wrapperObj = (ContactWrapper) _obj;
            Contact contactObj = wrapperObj.getContactObj();
            if (contactObj != null) {
                final Contact finalContact = wrapperObj.getContactObj();
                List<ContactNumber> contactNumbers = finalContact.getOnlyZangiNumbersList();
                // One's own contact cannot be added; only a toast appears.
                if (finalContact.isMe()) {
                    showCustomToast(MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getString(R.string.you_are_already_in_this_chat));
                    return;
                }
                // One eligible number is toggled directly; with several, a chooser lists them and
                // the tapped row index picks from contactNumbers; with none, nothing happens.
                if (contactNumbers != null && contactNumbers.size() == 1) {
                    setContactSelection(wrapperObj, fillSelectedContactList(wrapperObj, finalContact, contactNumbers.get(0)));
                } else if (contactNumbers != null && contactNumbers.size() > 0) {
                    AledtDialogAdapter dialogAdapter = new AledtDialogAdapter(getActivity(), finalContact, AledtDialogAdapter.DisplayMode.ZANGI);
                    AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
                    builder.setTitle(R.string.choose_number);
                    builder.setAdapter(dialogAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setContactSelection(wrapperObj, fillSelectedContactList(wrapperObj, finalContact, contactNumbers.get(whichButton)));
                        }
                    });
                    AlertDialog d = builder.create();
                    d.setCanceledOnTouchOutside(true);
                    d.show();
                    d.getWindow().setLayout(ProjectUtils.dpToPx(alertSize), WindowManager.LayoutParams.WRAP_CONTENT);
                    AlertDialogUtils.setCurrentDialog(d);
                }
            } else if (wrapperObj.getFavoriteObj() != null) {
                // Toggles every number of the favorite in turn and stops at the first one that
                // returns false. The row's check state is the last result, so a favorite with two
                // numbers that both select ends up checked.
                boolean containsAllSelected = false;
                Contact favoriteContact = wrapperObj.getFavoriteObj();
                if (favoriteContact != null && favoriteContact.isZangi() && favoriteContact.getContactNumbers().size() > 0) {
                    for (ContactNumber zangiNumber : favoriteContact.getContactNumbers()) {
                        containsAllSelected = fillSelectedContactList(wrapperObj, favoriteContact, zangiNumber);
                        if (!containsAllSelected) {
                            break;
                        }
                    }
                    setContactSelection(wrapperObj, containsAllSelected);
                }
            } else if (wrapperObj.getNotFinded() != null) {
                // Raw text typed into search. Spaces are stripped only from values that look like
                // emails, then the number is looked up in storage by phone or by email.
                String phoneOrEmail = wrapperObj.getNotFinded();
                if (phoneOrEmail != null && phoneOrEmail.contains("@") && phoneOrEmail.contains(" ")) {
                    phoneOrEmail = phoneOrEmail.replace(" ", "");
                }
                ContactNumber zangiNumber = null;
                if (!phoneOrEmail.contains("@")) {
                    zangiNumber = ZangiEngine.getInstance().getMessageStorage().getContactNumber(phoneOrEmail, null);
                } else {
                    zangiNumber = ZangiEngine.getInstance().getMessageStorage().getContactNumber(null, phoneOrEmail);
                }
                // A stored number counts only if ContactList also holds a contact for it;
                // otherwise it is treated as unknown and checked with the server.
                if (zangiNumber != null) {
                    Contact contactList = ContactList.INSTANCE.getContactByFullNumberOrEmail(zangiNumber.getFullNumber(), zangiNumber.getEmail());
                    if (contactList == null) {
                        zangiNumber = null;
                    }
                }
                if (zangiNumber == null) {
                    // Unknown input is normalized to E.164; if that contains the registered
                    // username, it is one's own number and is refused.
                    final String e164 = ZangiEngineUtils.getE164WithoutPlus(phoneOrEmail, ZangiEngineUtils.getZipCode(), false);
                    String userName = ZangiEngine.getInstance().getConfigurationService().
                            getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
                    if (e164 != null && e164.contains(userName)) {
                        showCustomToast(MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getString(R.string.you_are_already_in_this_chat));
                        return;
                    }
                    // The server check runs for any valid number, or for any non-empty text
                    // containing "@".
                    if (e164 != null || !TextUtils.isEmpty(phoneOrEmail) && phoneOrEmail.contains("@")) {
                        progressLayout.setVisibility(View.VISIBLE);
                        final String finalNumber = phoneOrEmail;
                        // Runs on a worker thread because checkUserIsZangi makes a network call;
                        // every view change from here goes through runOnUiThread or the main
                        // handler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Exactly one list gets the single value: a number fills
                                // stringNumbers and keeps the E.164 key, an email fills
                                // stringEmails and clears isNumberInsteadOfEmail.
                                List<String> stringNumbers = new ArrayList<String>();
                                List<String> stringEmails = new ArrayList<String>();
                                String fullPhoneNumberOrEmail = null;
                                boolean isNumberInsteadOfEmail = true;
                                if (e164 != null) {
                                    stringNumbers.add(e164);
                                    fullPhoneNumberOrEmail = e164;
                                } else {
                                    stringEmails.add(finalNumber);
                                    fullPhoneNumberOrEmail = finalNumber;
                                    isNumberInsteadOfEmail = false;
                                }
                                ServiceResult<List<ResultBody>> getResult = ZangiHTTPServices.getInstance().checkUserIsZangi(stringEmails, stringNumbers, false);
                                if (getActivity() != null) {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> progressLayout.setVisibility(View.GONE));
                                    }
                                }
                                if (getResult != null && getResult.isOk()) {
                                    // Goes on when the body is empty or its first result carries
                                    // profile info, or when the activity is gone; an empty body
                                    // then reaches the not-a-user toast further down.
                                    if (!getResult.getBody().equals("INVALID") && (getResult.getBody().isEmpty() || getResult.getBody().get(0).getProfileInfo() != null) || getActivity() == null) {
                                        if (getResult.getBody().size() > 0) {
                                            List<ResultBody> result = getResult.getBody();
                                            // The server may answer with one's own account for an
                                            // email, so it is checked again against the registered
                                            // username.
                                            if (result.get(0).getUsername() != null && result.get(0).getUsername().contains(userName)) {
                                                MainApplication.Companion.getMainHandler().post(() -> showCustomToast(MainApplication.Companion.getMainContext(), MainApplication.Companion.getMainContext().getString(R.string.you_are_already_in_this_chat)));
                                                return;
                                            }
                                            // Blocked numbers or emails are refused with a toast
                                            // and are not selected.
                                            boolean isBlocked = Engine.getInstance().getBlockContactService().getBlockedNumber(fullPhoneNumberOrEmail) != null;
                                            if (isBlocked && getActivity() != null) {
                                                if (getActivity() != null) {
                                                    getActivity().runOnUiThread(() -> showCustomToastRes(getActivity(), R.string.could_not_add_blocked_num));
                                                }
                                                return;
                                            }
                                            // For an email, the server username becomes both
                                            // number and full number and the typed email is kept.
                                            // For a phone, the typed text and its E.164 form are
                                            // used. Either way the number is marked isZangi 1 so
                                            // it can be selected.
                                            final ContactNumber zangiNumber = new ContactNumber();
                                            if (!isNumberInsteadOfEmail) {
                                                zangiNumber.setNumber(result.get(0).getUsername());
                                                zangiNumber.setEmail(finalNumber);
                                                zangiNumber.setFullNumber(result.get(0).getUsername());
                                            } else {
                                                zangiNumber.setNumber(finalNumber);
                                                zangiNumber.setFullNumber(e164);
                                            }
                                            zangiNumber.setZangi(1);
                                            // Stores the profile the server returned. A new
                                            // profile is saved with state 2 and its avatar
                                            // fetched; an existing one is updated only when a name
                                            // differs, and the avatar is fetched again only when
                                            // the image hash differs.
                                            if (result.get(0).getProfileInfo() != null) {
                                                ProfileInfo profileInfo = result.get(0).getProfileInfo();
                                                Profile profile = new Profile();
                                                profile.setFirstName(profileInfo.getFirstName());
                                                profile.setLastName(profileInfo.getLastName());
                                                profile.setImg(profileInfo.getImageHash());
                                                Profile userProfile = ZangiEngine.getInstance().getMessageStorage().getProfile(zangiNumber.getFullNumber());
                                                if (userProfile == null) {
                                                    profile.setState(2);
                                                    ZangiEngine.getInstance().getZangiProfileService().saveUserProfileValues(profile, zangiNumber.getFullNumber());
                                                    ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(profile, zangiNumber.getFullNumber(), "avatar");
                                                } else {
                                                    if (!TextUtils.equals(profile.getFirstName(), userProfile.getFirstName()) || !TextUtils.equals(profile.getLastName(), userProfile.getLastName())) {
                                                        profile.setState(2);
                                                        ZangiEngine.getInstance().getMessageStorage().updateProfile(profile, zangiNumber.getFullNumber());
                                                    }
                                                    // A null stored image becomes "", so any non-null
                                                    // hash from the server compares as different and is
                                                    // downloaded.
                                                    if (userProfile.getImg() == null) {
                                                        userProfile.setImg("");
                                                    }
                                                    if (profile.getImg() != null && !profile.getImg().equals(userProfile.getImg())) {
                                                        ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(profile, zangiNumber.getFullNumber(), "avatar");
                                                    }
                                                }
                                                zangiNumber.setProfile(profile);
                                            }
                                            if (getActivity() != null) {
                                                if (getActivity() != null) {
                                                    // The selection is applied on the UI thread because
                                                    // it adds a chip view and updates the adapter.
                                                    getActivity().runOnUiThread(() -> setContactSelection(wrapperObj, fillSelectedContactList(wrapperObj, null, zangiNumber)));
                                                }
                                            }
                                            List<String> allFullNumbers = new ArrayList<String>();
                                            allFullNumbers.add(e164);
                                        } else {
                                            if (getActivity() != null) {
                                                if (getActivity() != null) {
                                                    getActivity().runOnUiThread(() -> showToastById(R.string.titel_not_zangi_number));
                                                }
                                            }
                                        }
                                    } else {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (stringEmails == null || stringEmails.size() == 0) {
                                                    showToastById(R.string.invalid_number);
                                                } else {
                                                    showToastById(R.string.invalid_email);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    if (getActivity() != null) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(() -> showToastById(R.string.not_connected_system_error));
                                        }
                                    }
                                }
                            }
                        }).start();
                    } else {
                        // Input that is digits only but failed to normalize is reported as an
                        // invalid number; anything else is reported as an invalid email.
                        if ((!TextUtils.isEmpty(phoneOrEmail) && TextUtils.isDigitsOnly(phoneOrEmail))) {
                            showToastById(R.string.invalid_number);
                        } else {
                            showToastById(R.string.invalid_email);
                        }
                    }
                } else {
                    // A known number is attached to its contact so setContactSelection can record
                    // the row's check state; only numbers with isZangi 1 are selected.
                    Contact contactByFullNumberOrEmail = ContactList.INSTANCE.getContactByFullNumberOrEmail(zangiNumber.getFullNumber(), zangiNumber.getEmail());
                    if (contactByFullNumberOrEmail != null) {
                        wrapperObj.setContactObj(contactByFullNumberOrEmail);
                    }
                    if (zangiNumber.isZangi() == 1) {
                        setContactSelection(wrapperObj, fillSelectedContactList(wrapperObj, null, zangiNumber));
                    }
                }
            }
        }
    }

    private void showInviteZangiDialog(int _adapterSize) {
        // The invite layout shows only when the contact list is empty and the filter is not
        // NON_ZANGI. Otherwise the secondary layouts are hidden, unless "not found" is showing, so
        // an empty search result stays visible.
        boolean isNeedToShowInvitDialog = (_adapterSize == 0) & (currentScreen == ScreenState.zangi);
        if (isNeedToShowInvitDialog) {
            showInviteLayout();
        } else {
            if (tvNoFound.getVisibility() != View.VISIBLE) {
                hideSecondaryLayouts();
            }
        }
    }

    private void hideSecondaryLayouts() {
        // Hides every empty-state view and shows the list.
        permissionLayout.setVisibility(View.GONE);
        inviteLayout.setVisibility(View.GONE);
        tvNoFound.setVisibility(View.GONE);
        tvNoContact.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @SuppressLint("StaticFieldLeak")
    private void inviteLayoutVisibilty() {
        // Uses the total size of ContactList, not the filtered count, so an empty search result
        // never brings up the invite layout.
        int contactListSize = ContactList.INSTANCE.getSize();
        showInviteZangiDialog(contactListSize);
    }

    private void showInviteLayout() {
        if (getActivity() != null) {
            // The invite layout appears only when contact permission is held; without it the
            // permission layout from askContactPermission stays. The "no contacts" text is added
            // only when there were no contacts at all at the last rebuild.
            if (ContactSyncManager.INSTANCE.requestContactPermissions(false, null)) {
                inviteLayout.setVisibility(View.VISIBLE);
                zangiContactPlace.setVisibility(View.GONE);
                zangiContactTitle.setVisibility(View.GONE);
                zangiContactText.setVisibility(View.GONE);
                tvNoFound.setVisibility(View.GONE);
                permissionLayout.setVisibility(View.GONE);
                if (isAnyContacts) {
                    tvNoContact.setVisibility(View.GONE);
                } else {
                    tvNoContact.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void openInfoView(Contact openInfoOnContact) {
        // The contact is placed in ContactsManagerHelper before the info activity starts, since
        // that activity is opened without the contact being passed to it.
        if (openInfoOnContact == null) {
            return;
        }
        ContactsManagerHelper.INSTANCE.setZangiCurrentContact(openInfoOnContact);
        ContactsManagerHelper.INSTANCE.setZangiCurrentContactId(openInfoOnContact.getIdentifire());
        ContactsManagerHelper.INSTANCE.setRecentInfo(false);
        AbstractZangiActivity.startContactInfoACtivity(getContext(), false);
    }

    private LinearLayout createNewView(final ContactWrapper contactWrapper, final Contact zangiContact, final ContactNumber _zNumber, int index) {
        // Builds one chip for the member strip. Its view id equals the selection key, so
        // fillSelectedContactList can find it again. The name shown is the contact's first name,
        // then its full name, then the profile's first name, display name or key, and finally the
        // email or the number.
        GroupChatRoundAvatar layout = new GroupChatRoundAvatar(getContext());
        layout.setId(index);
        layout.setClickable(true);
        AvatarImageView avatarImageView = layout.avatarImageView;
        ImageView deleteIcon = layout.deleteImage;
        final TextView contactName = layout.contactName;
        contactName.setTextColor(Color.BLACK);
        if (forWhichScreen.ordinal() == ForWhichScreen.GROUP_INFO.ordinal()) {
            // GROUP_INFO looks the profile up by the plain number. Other modes use the full number
            // and fall back to the profile carried on the number, and they use the profile only
            // when it has a display name.
            Profile profile = Engine.getInstance().getZangiProfileService().getUserProfile(_zNumber.getNumber());
            if (zangiContact != null) {
                if (!TextUtils.isEmpty(zangiContact.getFirstName())) {
                    contactName.setText(zangiContact.getFirstName());
                } else {
                    contactName.setText(zangiContact.getName());
                }
                avatarImageView.loadAvatar(_zNumber.getFullNumber(), false);
            } else if ((profile != null)) {
                if (!TextUtils.isEmpty(profile.getFirstName())) {
                    contactName.setText(profile.getFirstName());
                } else if (!TextUtils.isEmpty(profile.getDisplayName())) {
                    contactName.setText(profile.getDisplayName());
                } else {
                    contactName.setText(profile.getKey());
                }
                avatarImageView.loadAvatar(profile.getKey(), false);
            } else {
                // The email is shown when it exists and SHOW_EMAIL_AS_NAME is on, or when there is
                // no number at all.
                if ((!TextUtils.isEmpty(_zNumber.getEmail()) && AppConstants.SHOW_EMAIL_AS_NAME) || TextUtils.isEmpty(_zNumber.getNumber())) {
                    contactName.setText(_zNumber.getEmail());
                    avatarImageView.loadAvatar(_zNumber.getEmail(), false);
                } else {
                    contactName.setText(_zNumber.getNumber());
                    avatarImageView.loadAvatar(_zNumber.getNumber(), false);
                }
            }
        } else {
            Profile getProfileNull = Engine.getInstance().getZangiProfileService().getUserProfile(_zNumber.getFullNumber());
            if (getProfileNull == null) {
                getProfileNull = _zNumber.getProfile();
            }
            if (zangiContact != null) {
                if (!TextUtils.isEmpty(zangiContact.getFirstName())) {
                    contactName.setText(zangiContact.getFirstName());
                } else {
                    contactName.setText(zangiContact.getName());
                }
                avatarImageView.loadAvatar(_zNumber.getFullNumber(), false);
            } else if (getProfileNull != null && getProfileNull.getDisplayName() != null && !getProfileNull.getDisplayName().isEmpty()) {
                if (!TextUtils.isEmpty(getProfileNull.getFirstName())) {
                    contactName.setText(getProfileNull.getFirstName());
                } else if (!TextUtils.isEmpty(getProfileNull.getDisplayName())) {
                    contactName.setText(getProfileNull.getDisplayName());
                } else {
                    contactName.setText(getProfileNull.getKey());
                }
                avatarImageView.loadAvatar(getProfileNull.getKey(), false);
            } else {
                if ((!TextUtils.isEmpty(_zNumber.getEmail()) && AppConstants.SHOW_EMAIL_AS_NAME) || TextUtils.isEmpty(_zNumber.getNumber())) {
                    contactName.setText(_zNumber.getEmail());
                    avatarImageView.loadAvatar(_zNumber.getEmail(), false);
                } else {
                    contactName.setText(_zNumber.getNumber());
                    avatarImageView.loadAvatar(_zNumber.getNumber(), false);
                }
            }
        }
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A chip whose delete icon is already shown stays as it is. Otherwise, tapping a
                // chip for an existing group member does nothing, and any other chip toggles, that
                // is removes, its number.
                if (deleteIcon.isShown()) {
                    deleteIcon.setVisibility(View.VISIBLE);
                } else {
                    if (_zNumber != null && _zNumber.getNumber() != null) {
                        if (currentActualMembers != null) {
                            for (ChatMember chatMember : currentActualMembers) {
                                String takenMember = ZangiEngineUtils.getNumberFromJid(chatMember.getMemberJid());
                                if (_zNumber.getNumber().equals(takenMember)) {
                                    return;
                                }
                            }
                        }
                    }
                    setContactSelection(contactWrapper, fillSelectedContactList(contactWrapper, zangiContact, _zNumber));
                }
            }
        });
        return layout;
    }

    private Boolean fillSelectedContactList(final ContactWrapper contactWrapper, Contact zangiContact, ContactNumber zn) {
        // Toggles one number in the selection and returns whether its contact is still checked;
        // false also means the number was refused. prevSize lets the strip appear or hide only on
        // a change between 0 and 1.
        int prevSize = selectedContactList.size();
        boolean isSelected = false;
        boolean isSelectButton = false;
        // Checks run only for numbers that have a full number. A blocked number is refused with an
        // alert except in GROUP_INFO; a number that fails E.164 is refused with a toast.
        if (zn.getFullNumber() != null) {
            String number = zn.getNumber();
            if (number != null) {
                boolean isBlocked = Engine.getInstance().getBlockContactService().getBlockedNumber(number) != null;
                if (isBlocked && forWhichScreen.ordinal() != ForWhichScreen.GROUP_INFO.ordinal()) {
                    CallHelper.blockedContactCallOrSendMessageAlert(getActivity(), number, null);
                    return false;
                } else {
                    String phoneNumber = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false);
                    if (phoneNumber == null) {
                        showCustomToastRes(getActivity(), R.string.invalid_number_for_message);
                        return false;
                    }
                }
            }
        }
        // Already selected: in GROUP_INFO an existing member cannot be removed and only a notice
        // shows. Otherwise its chip is removed by key and the entry dropped.
        isSelectButton = selectedContactList.values().contains(zn);
        if (isSelectButton) {
            if (forWhichScreen.ordinal() == ForWhichScreen.GROUP_INFO.ordinal() && actualContactListForCheck.contains(zn)) {
                AlertDialog.Builder builder1 = AlertDialogUtils.getAlertDialog(getActivity());
                builder1.setMessage(R.string.number_is_member_of_group);
                builder1.setCancelable(true);
                builder1.setPositiveButton(getActivity().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog d = builder1.create();
                d.show();
                d.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
                AlertDialogUtils.setCurrentDialog(d);
            } else {
                int num = mapGetIndexOfValue(selectedContactList, (ContactNumber) zn);
                groupChatMembersLayout.removeView(groupChatMembersLayout.findViewById(num));
                selectedContactList.remove(num);
            }
        } else {
            // At the cap the number is refused with a toast; with GROUP_CALL's cap of 3, a fourth
            // pick returns false and adds nothing.
            if (selectedContactList.size() == zContCount) {
                showCustomToastRes(getContext(), R.string.group_members_limit);
                return false;
            } else {
                String fullNumber = zn.getNumber();
                String zipCode = ZangiEngineUtils.getZipCode();
                String phoneNumber = ZangiEngineUtils.getE164WithoutPlus(fullNumber, zipCode, false);
                if (phoneNumber != null) {
                    // The new key becomes the chip's view id. The strip scrolls fully right after
                    // 100 ms so the new chip is in view once it has been laid out.
                    selectedContactList.put(index.addAndGet(1), zn);
                    if (getActivity() != null) {
                        LinearLayout view = createNewView(contactWrapper, zangiContact, zn, index.get());
                        groupChatMembersLayout.addView(view);
                        groupChatMembersScrollView.postDelayed(new Runnable() {
                            public void run() {
                                groupChatMembersScrollView.fullScroll(View.FOCUS_RIGHT);
                            }
                        }, 100L);
                    }
                    isSelected = true;
                } else {
                    return false;
                }
            }
        }
        // The strip is hidden when the last pick goes and shown with the first one; other sizes
        // leave it as it is.
        if (selectedContactList.size() == 0 && prevSize == 1) {
            hideSelectedMembers();
        } else if (selectedContactList.size() == 1 && prevSize == 0) {
            showSelectedMembers();
        }
        setTitleSubtitle();
        // A contact with several numbers stays checked while any of them is still selected, even
        // if the toggled number was just removed.
        if (zangiContact != null) {
            for (ContactNumber zNumber : zangiContact.getContactNumbers()) {
                if (selectedContactList.containsValue(zNumber)) {
                    isSelected = true;
                    return isSelected;
                }
            }
        }
        return isSelected;
    }

    public void setForWhichScreen(ForWhichScreen _forScreen, Object _objForScreen) {
        // Must be called before onCreateView, which sets the member cap and builds the adapter
        // from this mode.
        forWhichScreen = _forScreen;
        additionalObjForScreen = _objForScreen;
    }

    private boolean isKicked() {
        // Reloads the conversation by id and checks whether the current user is still listed. Any
        // exception, such as a missing conversation, counts as not kicked.
        boolean isKicked = false;
        try {
            Conversation conversation = ZangiEngine.getInstance().getMessageStorage().getConversationById(((Conversation) additionalObjForScreen).getConversationFildId());
            ZangiGroup zangiGroup = conversation.getZangiGroup();
            isKicked = !zangiGroup.containsMember(ZangiEngineUtils.getCurrentRegisteredUserId());
        } catch (Exception e) {
            isKicked = false;
        }
        return isKicked;
    }

    @Override
    public void onDestroy() {
        // Removes the observers, the avatar receiver and the room model registered earlier.
        super.onDestroy();
        NotificationCenter.INSTANCE.removeObserver(this);
        getActivity().unregisterReceiver(singleContactAvatarUpdateReceiver);
        RoomManager.INSTANCE.removeModel(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item switches between ALL and ZANGI and saves the choice; its title always
        // names the other option. When the filter is NON_ZANGI, a tap does nothing.
        switch (item.getItemId()) {
            case R.id.zangi_all: {
                if (selectedContactFilterType == SearchFilterType.ALL) {
                    ConfigurationService.getInstance().putInt("lastSelectedMenuOption", SearchFilterType.ZANGI.getOrdinal());
                    item.setTitle(R.string.all_contacts);
                    selectedContactFilterType = SearchFilterType.ZANGI;
                    changeShowContactType(SearchFilterType.ZANGI);
                } else if (selectedContactFilterType == SearchFilterType.ZANGI) {
                    ConfigurationService.getInstance().putInt("lastSelectedMenuOption", SearchFilterType.ALL.getOrdinal());
                    item.setTitle(R.string.zangi_contacts);
                    selectedContactFilterType = SearchFilterType.ALL;
                    changeShowContactType(SearchFilterType.ALL);
                }
                break;
            }
            case R.id.invite_friends:
                // A null loader view means the invite flow runs without a row-level loading
                // indicator.
                itemInviteFrinedsClick(null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Resumes image loading in case the fragment paused during a fling. The load-fail receiver
        // is unregistered only if onResume registered it.
        super.onPause();
        mImageLoader.setPauseWork(false);
        Activity activity = getActivity();
        if (contactLoadFailReceiver != null && activity != null && contactLoadFailReceiverRegistered) {
            activity.unregisterReceiver(contactLoadFailReceiver);
            contactLoadFailReceiverRegistered = false;
        }
    }

    public void changeShowContactType(SearchFilterType type) {
        // Applies and saves a filter, refreshes the empty-state and permission views, and
        // refilters with an empty query.
        selectedContactFilterType = type;
        this.inviteLayoutVisibilty();
        askContactPermission();
        ConfigurationService.getInstance().putInt("lastSelectedMenuOption", type.getOrdinal());
        mAdapter.setSearchType(type);
        mAdapter.getFilter().filter("");
    }

    public SearchFilterType getContactFilterType() {
        return selectedContactFilterType;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Rebuilds the whole menu on each call and wires up search, the filter toggle and the
        // confirm button; prepareMenu calls it again with the stored menu.
        if (menu == null || getActivity() == null) {
            return;
        }

        menu.clear();
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.tab_contact_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        SearchView.SearchAutoComplete _edittext = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (mChatScreenListener != null) {
                    // Losing focus while the search view is expanded counts as closing the search;
                    // any other focus change counts as starting it.
                    if (!focus && isSearchViewExpanded()) {
                        mChatScreenListener.isChangeWithAnimation(true);
                        onSearchClose();
                    } else {
                        mChatScreenListener.isChangeWithAnimation(false);
                        onSearchStart();
                    }
                }
                if (!focus && isSearchViewExpanded()) {
                    onSearchClose();
                } else {
                    onSearchStart();
                }
            }
        });
        LinearLayout searchFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        if (searchFrame != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchFrame.getLayoutParams();
            // Removes the horizontal margins of the search edit frame so the text field uses the
            // full width.
            params.setMargins(0, params.topMargin, 0, params.bottomMargin);
            _edittext.setLayoutParams(params);
        }
        _edittext.setPadding(0, _edittext.getPaddingTop(), 0, _edittext.getPaddingBottom());
        _edittext.setTextColor(getResources().getColor(R.color.color_white));
        _edittext.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
        if (!isFoqusSearchTextView) {
            _edittext.setFocusable(false);
        }
        _edittext.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        _edittext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                searachText = newText;
                // A non-empty query searches all contacts, except in SINGLE_CHAT, GROUP_CHAT and
                // GROUP_CALL, which stay limited to the chosen filter; clearing the query restores
                // the chosen filter.
                if (newText != null && !newText.isEmpty() && forWhichScreen != ForWhichScreen.SINGLE_CHAT && forWhichScreen != ForWhichScreen.GROUP_CHAT && forWhichScreen != ForWhichScreen.GROUP_CALL) {
                    mAdapter.setSearchType(SearchFilterType.ALL);
                } else {
                    mAdapter.setSearchType(selectedContactFilterType);
                }
                mAdapter.getFilter().filter(newText, new Filter.FilterListener() {
                    public void onFilterComplete(int count) {
                        // Any match shows the list; zero matches show "not found" through
                        // noFoundContactSetVisibility.
                        if (count > 0) {
                            hideSecondaryLayouts();
                        } else {
                            noFoundContactSetVisibility();
                        }
                    }
                });
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                mAdapter.getFilter().filter(query);
                return false;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Both handlers return true so the search view can always expand and collapse.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return true;
            }
        });
        MenuItem confirmButton = menu.findItem(R.id.confirm_button);
        confirmButton.setOnMenuItemClickListener(confirmClickListener);
        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
        searchView.setSearchableInfo(info);
        MenuItem zangiContactsMenuItem = menu.findItem(R.id.zangi_all);
        // Reloads the saved filter each time, replacing any value the field held, so the toggle's
        // title matches what is stored.
        selectedContactFilterType = SearchFilterType.fromOrdinal(ConfigurationService.getInstance().getInt("lastSelectedMenuOption", SearchFilterType.ALL.getOrdinal()));
        if (selectedContactFilterType == SearchFilterType.ALL) {
            zangiContactsMenuItem.setTitle(R.string.zangi_contacts);
        } else {
            zangiContactsMenuItem.setTitle(R.string.all_contacts);
        }
        MenuItem inviteMenuItem = menu.findItem(R.id.invite_friends);
        // GROUP_CALL and the chat modes hide the filter and invite items and show the selection
        // count. GROUP_CHAT and GROUP_INFO open with search expanded. The tab and forward modes
        // hide the confirm button.
        switch (forWhichScreen) {
            case GROUP_CALL: {
                _edittext.setHint(R.string.enter_name_or_num_or_email_text);
                setTitleSubtitle();
                zangiContactsMenuItem.setVisible(false);
                inviteMenuItem.setVisible(false);
                break;
            }
            case SINGLE_CHAT:
            case GROUP_CHAT:
            case GROUP_INFO: {
                _edittext.setHint(R.string.enter_name_or_num_or_email_text);
                setTitleSubtitle();
                if (forWhichScreen.ordinal() != ForWhichScreen.SINGLE_CHAT.ordinal()) {
                    expandSearchView();
                }
                zangiContactsMenuItem.setVisible(false);
                inviteMenuItem.setVisible(false);
                break;
            }
            case FORWARD_SCREEN:
                zangiContactsMenuItem.setVisible(false);
                confirmButton.setVisible(false);
                _edittext.setHint(R.string.search);
                break;
            case CONTACTS_TAB:
            default:
                confirmButton.setVisible(false);
                _edittext.setHint(R.string.search);
                break;
        }
        this.menu = menu;
        super.onPrepareOptionsMenu(menu);
    }

    private void onSearchClose() {
        // Clears the query and restores keyboard resize mode one second later, after the collapse.
        searachText = "";
        if (getActivity() != null) {
            MainApplication.Companion.getMainHandler().postDelayed(() -> {
                if (getActivity() != null) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }, 1000);
        }
    }

    private void onSearchStart() {
        if (getActivity() != null) {
            // While searching, the keyboard does not resize the window, so the toolbar search view
            // stays in place.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    public void prepareMenu() {
        // Does nothing until the menu has been prepared once, because onPrepareOptionsMenu returns
        // early on a null menu.
        onPrepareOptionsMenu(menu);
    }

    public void clearMenu() {
        if (menu != null) {
            menu.clear();
        }
    }

    private void showSelectedMembers() {
        groupChatMembersScrollView.setVisibility(View.VISIBLE);
    }

    private void hideSelectedMembers() {
        groupChatMembersScrollView.setVisibility(View.GONE);
    }

    public String getSearchText() {
        // Reads the live query from the search view, or "" before the menu exists.
        if (searchItem != null && searchItem.getActionView() != null && searchItem.getActionView() instanceof SearchView) {
            return ((SearchView) searchItem.getActionView()).getQuery().toString();
        }
        return "";
    }

    private void setTitleSubtitle() {
        // Runs only while attached, because the subtitle needs resources. The subtitle reads as
        // selected count over cap, e.g. "2 / 1000 members".
        if (!this.isAdded()) return;
        String subtitle = String.format("%s / %s", selectedContactList.size(), zContCount + " " + getResources().getString(R.string.members_lowercase_text));
        String title = "";
        if (forWhichScreen.ordinal() == ForWhichScreen.GROUP_CALL.ordinal()) {
            title = getString(R.string.new_call);
        } else {
            title = getString(R.string.new_chat);
        }
        if (mChatScreenListener != null) {
            mChatScreenListener.setTitle(title);
            mChatScreenListener.hideConversationTitleContactAvatar();
            mChatScreenListener.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.GROUP, subtitle);
        } else if (baseActivityToolBar != null) {
            baseActivityToolBar.setTitle(title);
            baseActivityToolBar.setSubtitle(subtitle);
        }
    }

    public boolean expandSearchView() {
        if (searchItem != null) {
            return searchItem.expandActionView();
        }
        return false;
    }

    public boolean collapseSearchView() {
        if (searchItem != null) {
            searchItem.collapseActionView();
            return true;
        }
        return false;
    }

    public void createGroupClickFunctionality() {
        BaseScreenFragment.getScreenService().showFragment(ConversationView.class, new Bundle());
    }

    public void personalClickFunctionality(String number) {
        startConversation(number, false);
        if (getActivity() instanceof BaseFragmentActivity) {
            getActivity().finish();
        }
    }

    public boolean isSearchViewExpanded() {
        if (searchItem != null) {
            return searchItem.isActionViewExpanded();
        }
        return false;
    }

    private void setContactSelection(ContactWrapper contactWrapper, Boolean isSelected) {
        // A null result means there is no state to record. A Boolean comes back from
        // fillSelectedContactList, where false covers both "unchecked" and "refused".
        if (isSelected == null) {
            return;
        }
        // Only wrappers that hold a contact have a row check state. In GROUP_INFO the contact also
        // carries a flag that it is being added.
        if (contactWrapper != null && contactWrapper.getContactObj() != null) {
            if (checkBoxSelectedMap == null) {
                checkBoxSelectedMap = new HashMap<Long, Boolean>();
            }
            checkBoxSelectedMap.put(contactWrapper.getContactObj().getId(), isSelected);
            mAdapter.setCheckBoxSelectedMap(checkBoxSelectedMap);
            if (forWhichScreen.ordinal() == ForWhichScreen.GROUP_INFO.ordinal()) {
                contactWrapper.getContactObj().setAddGroup(isSelected);
            }
            // With an empty query only the changed row is redrawn; with a query, the reset below
            // refilters the whole list.
            if (((SearchView) searchItem.getActionView()).getQuery().length() == 0) {
                int position = mAdapter.getPosition(contactWrapper.getIdentifier());
                recyclerView.getRecycledViewPool().clear();
                mAdapter.notifyItemChanged(position);
            }
        }
        // Clears any query and submits it, so after each pick the list goes back to all contacts
        // for the next search.
        if (isSearchViewExpanded()) {
            ((SearchView) searchItem.getActionView()).setQuery("", true);
        }
    }

    public onFavoriteClick getOnFavoriteClickLsitener() {
        return onFavoriteClick;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void inviteOnClick(Contact contact, ILoadingView loaderView) {
        // With no contact the generic invite flow runs; otherwise every number and email of the
        // contact is invited.
        if (contact == null) {
            InviteManager.INSTANCE.sendInviteForContact((String) null, (String) null, true,
                    (BaseScreenFragment) this, loaderView, (Function1<Boolean, Unit>) null, (Function1<Boolean, Unit>) null);
            return;
        }

        ContactsManagerHelper contactsManagerHelper = ContactsManagerHelper.INSTANCE;

        List<String> fullNumbers = contactsManagerHelper.getFullNumbersFromContactNumbers(contact.getContactNumbers());
        List<String> emails = contactsManagerHelper.getEmailsFromContactNumbers(contact.getContactNumbers());

        InviteManager.INSTANCE.sendInvites(fullNumbers, emails, true, this,
                loaderView, null, null);
    }

    @Override
    public void OnClickListener(View v, int position) {
        // Row taps from the adapter arrive here by position.
        onItemClickFunctional(position);
    }

    @Override
    public void OnLongClickListener(View v, int position) {
    }

    private void noFoundContactSetVisibility() {
        // The "not found" text shows only while a query is typed, so an empty list with no query
        // keeps the invite or permission layout.
        if (getSearchText().length() != 0) {
            tvNoContact.setVisibility(View.GONE);
            inviteLayout.setVisibility(View.GONE);
            zangiContactPlace.setVisibility(View.GONE);
            zangiContactTitle.setVisibility(View.GONE);
            zangiContactText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.GONE);
            tvNoFound.setVisibility(View.VISIBLE);
        }
    }

    private void listViewSetVisibility() {
        // Posts to the UI thread so it is safe to call from a background callback.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideSecondaryLayouts();
                }
            });
        }
    }

    public void setActualContactList(List<ContactNumber> contList) {
        // Appends numbers with isZangi 1 and never clears, so repeated calls add up.
        if (contList != null && contList.size() != 0) {
            for (ContactNumber number : contList) {
                if (number.isZangi() == 1) {
                    actualContactList.add(number);
                }
            }
        }
    }

    public void updateAvatar(String identifier) {
        // Clears recycled views so the changed row rebinds and loads its new avatar.
        recyclerView.getRecycledViewPool().clear();
        mAdapter.notifyItemChanged(mAdapter.getPosition(identifier));
    }

    @Override
    public void infoChanged(Conversation conversation) {
        // Posted to the main thread because it may close the screen. When this screen's group
        // changes so that only admins may add members and the current user is a plain MEMBER, it
        // goes back twice to leave both this picker and the screen below it.
        MainApplication.Companion.getMainHandler().post(() -> {
            if (additionalObjForScreen instanceof Conversation) {
                Conversation addedConversation = (Conversation) additionalObjForScreen;
                if (addedConversation.getConversationJid() != null) {
                    if (addedConversation.getConversationJid().equals(conversation.getConversationJid())) {
                        if (conversation.getAddMemberState() == MemberConfigeState.ONLY_ADMINS) {
                            if (conversation.getMe() != null) {
                                if (conversation.getMe().getRole() == MemberRole.MEMBER) {
                                    if (getActivity() != null) {
                                        getActivity().onBackPressed();
                                        getActivity().onBackPressed();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void rollChanged(String jib) {
    }

    @Override
    public void onMembersChanged() {
    }

    @Override
    public void requestResponce(GroupCommand cmd, Conversation conversation, String jig) {
    }

    @Override
    public void requestFaild(GroupCommand cmd, String jig, String logInfo) {
    }

    public void itemAddToFavoriteClick() {
        // The filter decides whether the multi-select screen offers only ZANGI contacts or all
        // contacts for adding to favorites.
        Intent toSelectContactScreen = new Intent();
        toSelectContactScreen.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, selectedContactFilterType == SearchFilterType.ZANGI ? MultySelectType.ADD_TO_FAVORITES_ZANGI : MultySelectType.ADD_TO_FAVORITES_All);
        Engine.getInstance().getScreenService().showFragment(MultiSelectListFragment.class, toSelectContactScreen, null, Boolean.FALSE);
    }

    public void itemInviteFrinedsClick(ILoadingView loaderView) {
        InviteManager.INSTANCE.sendInviteForContact((String) null, (String) null, false, (BaseScreenFragment) this,
                loaderView, (Function1<Boolean, Unit>) null, (Function1<Boolean, Unit>) null);
    }

    public void itemFavoriteClickFunctional(Contact item) {
        // Asks for confirmation before removing the favorite. On confirm, the favorite is cleared,
        // a broadcast announces it, the empty-state and permission views are refreshed, and that
        // one contact is refreshed in the background.
        final Contact finalItem = item;

        AlertDialog.Builder builder = AlertDialogUtils.getAlertDialog(getActivity());
        builder.setTitle(R.string.favorites);
        builder.setMessage(R.string.favorite_long_click_text);
        builder.setCancelable(true);
        builder.setPositiveButton(getActivity().getString(R.string.remove).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                if (finalItem == null) {
                    return;
                }
                ContactList.INSTANCE.updateFavorite(finalItem, false);

                getActivity().sendBroadcast(new Intent("com.upcosystems.upco.info_contact_delete_favorite_success"));
                inviteLayoutVisibilty();
                askContactPermission();
                recyclerView.getRecycledViewPool().clear();
                new UpdateItemListAsync().executeOnExecutor(MainApplication.Companion.getMainExecutor(), mAdapter, new ArrayList<String>(Collections.singletonList(finalItem.getIdentifire())), selectedContactFilterType);
            }
        });

        builder.setNegativeButton(getActivity().getString(R.string.close).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        AlertDialog d = builder.create();
        d.show();
        d.getWindow().setLayout(ProjectUtils.dpToPx(alertSize), WindowManager.LayoutParams.WRAP_CONTENT);
        AlertDialogUtils.setCurrentDialog(d);
    }

    /**
     * Receives taps and long presses on favorite items; the adapter gets it from
     * getOnFavoriteClickLsitener.
     */
    public interface onFavoriteClick {
        void onClick(Contact contact);

        void onLongClick(Contact contact);
    }
}
