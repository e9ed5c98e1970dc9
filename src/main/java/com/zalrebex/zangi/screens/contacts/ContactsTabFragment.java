/*
 * A contact list fragment that works as the contacts tab and as a picker for starting single or
 * group chats, adding members to an existing group, forwarding and starting a group call, with the
 * mode held in screenType. Rows come from ContactFinder into ContactsAdapter2, which filters them
 * by the contact list type and the search query. Clicks go through selectContact and
 * toggleNumberSelection, which keep the selectedNumbers map and a horizontal strip of member
 * avatars in step, and the menu's confirm button then acts on that selection according to the
 * mode. EventBus handlers and broadcast receivers reload or re-filter the list when contacts,
 * favorites or avatars change. setScreen, or a FOR_WHICH_SCREEN extra on the activity intent, must
 * set the mode before onCreateView reads it.
 */
package com.zalrebex.zangi.screens.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.action.FavoriteOption;
import com.zalrebex.zangi.adapter.AledtDialogAdapter;
import com.zalrebex.zangi.adapter.ContactsAdapter2;
import com.zalrebex.zangi.calls.CallActions;
import com.zalrebex.zangi.core.enums.ContactFilterType;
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
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.ContactSyncManager;
import com.zalrebex.zangi.core.services.impl.ContactsImporter;
import com.zalrebex.zangi.core.services.impl.PreferenceService;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.signal.AVSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.EventBus;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.contacts.ContactFinder;
import com.zalrebex.zangi.items.ContactRow;
import com.zalrebex.zangi.listeners.ContactSelectionListener;
import com.zalrebex.zangi.listeners.GroupEventListener;
import com.zalrebex.zangi.managers.ContactsManagerHelper;
import com.zalrebex.zangi.managers.InviteManager;
import com.zalrebex.zangi.screens.AvatarImageView;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.ConversationTitleView;
import com.zalrebex.zangi.screens.GroupChatRoundAvatar;
import com.zalrebex.zangi.screens.GroupMembersActivity;
import com.zalrebex.zangi.screens.sms.SmsConversationScreen;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.utils.ContactNumberFactory;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.ImageCacheUtils;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.upcosystems.upco.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.jsoup.helper.StringUtil;

public class ContactsTabFragment extends BaseScreenFragment implements GroupEventListener, RoomModel {
    /**
     * Serves both as the screen name passed to setScreenName and as the tag for every log call in
     * this class.
     */
    private static String logTag2 = ContactsTabFragment.class.getCanonicalName();
    /**
     * Starts as CONTACTS_TAB and is replaced by setScreen or by the activity's FOR_WHICH_SCREEN
     * extra in onCreateView; every other value switches on chatMode.
     */
    private ContactsScreenType screenType = ContactsScreenType.CONTACTS_TAB;
    /**
     * In GROUP_INFO mode this is cast to Conversation by isNotGroupMember, the confirm handler and
     * the infoChanged check, so it has to be the group's conversation there.
     */
    private Object screenTarget = null;

    private Toolbar toolbar;
    private TitleController titleController;

    private ContactsAdapter2 contactsAdapter;
    private RecyclerView contactsRecycler;
    private LinearLayoutManager layoutManager;
    private ImageLoader imageLoader;

    private MenuItem searchMenuItem;
    /**
     * Re-applied by refreshContactsList whenever the list is rebuilt; set on submit and cleared by
     * resetSearch, but not updated while the user is still typing.
     */
    private String searchQuery = "";
    private Menu optionsMenu;
    private boolean chatMode;
    private BroadcastReceiver favoriteLoadFailedReceiver;
    /**
     * The receiver is registered in onResume only when onResume does not return early, so onPause
     * checks this flag and unregisters only what was actually registered.
     */
    private boolean favoriteLoadFailedRegistered;
    private BroadcastReceiver avatarUpdateReceiver;

    MenuItem.OnMenuItemClickListener confirmClickListener;
    LinearLayout progressLayout;
    private LinearLayout groupMembersLayout;
    private HorizontalScrollView membersScrollView;
    private TextView floatingLetterView;
    private LinearLayout inviteLayout;
    private ScrollView permissionLayout;
    private LinearLayout loaderBar;
    private TextView noResultsText;
    private TextView noContactsText;
    private TextView zangiPlaceText;
    private TextView inviteTitleText;
    private TextView inviteText;
    /**
     * True when ContactFinder's sync state was non-zero at the last refreshContactsList; while
     * true, showInviteLayout keeps the no-contacts text hidden.
     */
    private boolean contactsSyncing;
    /**
     * Upper bound for selectedNumbers, set in onCreateView: 3 in GROUP_CALL and 1000 in every
     * other mode; shown as the denominator in the title subtitle.
     */
    int maxGroupMembers;

    private enum ContactsFilterMode {
        all, zangi, favorite, search
    }

    /**
     * Only all and zangi are ever assigned in this class, and updateEmptyState shows the invite
     * layout only in zangi mode.
     */
    private ContactsFilterMode listFilterMode = ContactsFilterMode.zangi;
    private ContactFilterType contactListType = ContactFilterType.ALL;

    /**
     * Each key comes from memberIdCounter and is also the view id of that number's avatar in
     * groupMembersLayout, so one key removes both the map entry and its avatar view.
     */
    private Map<Integer, ContactNumber> selectedNumbers = new HashMap<Integer, ContactNumber>();
    /**
     * Filled only by addZangiNumbers, which keeps entries whose isZangi() is 1.
     */
    private List<ContactNumber> zangiNumbers = new ArrayList<ContactNumber>();

    /**
     * Selection state per contact id, created lazily in updateFavoriteState and handed to the
     * adapter through setSelectedStates.
     */
    private HashMap<Long, Boolean> addGroupStates;
    /**
     * Static handoff of an existing group's members: onCreateView moves it into
     * currentGroupMembers and sets it back to null, so only the next fragment to build its view
     * consumes it.
     */
    public static List<ChatMember> pendingGroupMembers;
    /**
     * Existing group members; the GROUP_INFO confirm skips them, their avatars ignore taps, and
     * the confirm handler sets this to null once it is done.
     */
    private List<ChatMember> currentGroupMembers;
    /**
     * The same members as ContactNumbers; in GROUP_INFO, tapping one that is already selected
     * shows a dialog instead of deselecting it, using ContactNumber.equals for the match.
     */
    private List<ContactNumber> groupMemberNumbers;

    /**
     * These three values come from activity extras and decide which preselection path onCreateView
     * takes.
     */
    private String selectedNumber = null;
    private String selectedEmail = null;
    private String selectedExtId = null;

    /**
     * Set to false when confirm is pressed in a chat mode; the next onPrepareOptionsMenu then
     * makes the search field unfocusable.
     */
    private boolean searchFocusable = true;

    public enum ContactsScreenType {
        CONTACTS_TAB, FORWARD_SCREEN, SINGLE_CHAT, GROUP_CHAT, GROUP_INFO, GROUP_CALL
    }

    /**
     * Implemented by a host that draws its own title bar; once set, updateTitle and search focus
     * changes go to it instead of the activity toolbar.
     */
    public interface TitleController {
        void setSearchMode(boolean mode);

        void setTitle(String title);

        void resetSubtitle();

        void showSubtitle(ConversationTitleView.SubtitleType type, Object subtitle);
    }

    public interface ContactClickListener {
        void onFavoriteLongClick(Contact contact);

        void onContactClick(Contact contact);
    }

    public ContactsTabFragment() {
        setScreenName(logTag2);
        setCurrentScreen(ScreenType.TAB_CONTACTS);
    }

    /**
     * ADJUST_NOTHING keeps the window from resizing while the search field has focus; resetSearch
     * switches back to ADJUST_RESIZE after a delay.
     */
    private void setKeyboardPan() {
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    /**
     * Builds the selection counter shown under the title. Example: in GROUP_CALL with 2 numbers
     * selected, the title is new_call and the subtitle is "2 / 3 " plus the members text; other
     * modes use new_chat and a maximum of 1000. isAdded is checked first because getResources and
     * getString need an attached fragment.
     */
    private void updateTitle() {
        if (!isAdded())
            return;
        String subTitle = String.format("%s / %s", selectedNumbers.size(), maxGroupMembers + " " + getResources().getString(R.string.members_lowercase_text));
        String title = screenType.ordinal() == ContactsScreenType.GROUP_CALL.ordinal() ? getString(R.string.new_call) :
                getString(R.string.new_chat);
        // A host TitleController takes priority; the toolbar is used only when none has been set.
        if (titleController != null) {
            titleController.setTitle(title);
            titleController.resetSubtitle();
            titleController.showSubtitle(ConversationTitleView.SubtitleType.GROUP, subTitle);
        } else if (toolbar != null) {
            toolbar.setTitle(title);
            toolbar.setSubtitle(subTitle);
        }
    }

    /**
     * Reached from updateEmptyState when the sync state is 0 in zangi mode. Does nothing unless
     * requestContactPermissions(false, null) returns true; updatePermissionState deals with the
     * false case by showing the permission layout.
     */
    private void showInviteLayout() {
        if (getActivity() == null)
            return;
        if (!ContactSyncManager.INSTANCE.requestContactPermissions(false, null))
            return;

        inviteLayout.setVisibility(View.VISIBLE);
        zangiPlaceText.setVisibility(View.GONE);
        inviteTitleText.setVisibility(View.GONE);
        inviteText.setVisibility(View.GONE);
        noResultsText.setVisibility(View.GONE);
        permissionLayout.setVisibility(View.GONE);
        // While a sync is running the list may still fill in, so the no-contacts text stays hidden
        // until contactsSyncing is false.
        if (contactsSyncing) {
            noContactsText.setVisibility(View.GONE);
        } else {
            noContactsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Visibility changes are wrapped in runOnUiThread so this can be called from any thread; the
     * activity null check is done before posting.
     */
    private void showPermissionLayout() {
        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ContactsTabFragment.this.permissionLayout.setVisibility(View.VISIBLE);
                contactsRecycler.setVisibility(View.GONE);
                inviteLayout.setVisibility(View.GONE);
                noResultsText.setVisibility(View.GONE);
                noContactsText.setVisibility(View.GONE);
            }
        });
    }

    private void showGroupMembersLayout() {
        membersScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Called from onViewCreated. The EventBus unregister comes first so that a recreated view does
     * not leave this fragment registered twice for the same event types.
     */
    private void registerReceivers() {
        // Created here but registered only in onResume and unregistered in onPause; on receipt it
        // just re-evaluates the empty state.
        favoriteLoadFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(logTag2, "!!!!!INFO_CONTACT_LOAD_FAILED");
                reloadContacts();
            }
        };

        EventBus.EventDispatcher.unregister(this);
        // A new favorite only needs a re-filter; an empty query re-runs the adapter's current
        // filter type.
        EventBus.EventDispatcher.register(this, EventBus.EventType.ADD_FAVORITE, (o) -> {
            contactsAdapter.getFilter().filter("");
            return Unit.INSTANCE;
        });

        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String updateTargetExtId = intent.getStringExtra("com.upcosystems.upco.updatedcontactextid");
                ArrayList<Integer> contactsIdsList = intent.getIntegerArrayListExtra("com.upcosystems.upco.updateContactListUI_EXTID");
                if (contactsIdsList != null && contactsIdsList.size() > 0) {
                    contactsRecycler.getRecycledViewPool().clear();

                    new UpdateContactsTask().executeOnExecutor(MainApplication.Companion.getExecutor(), contactsAdapter, contactsIdsList, contactListType);
                }
                Logger.debug(logTag2, "!!!!!UPDATE_CONTACT_LIST_UI_KEY " + updateTargetExtId);

                if (updateTargetExtId != null) {
                    refreshContact(updateTargetExtId);
                }
                reloadContacts();
            }

        };

        // The payload is an Intent. deleteUser defaults to -1, meaning no deleted user; otherwise
        // the id is passed as text to onTextChanged2. refreshContactsList(false) then rebuilds the
        // rows but keeps the adapter's current filter type.
        EventBus.EventDispatcher.register(this, EventBus.EventType.CONTACT_LIST_CHANGED, (o) -> {
            Intent intent = (Intent) o;
            String updateTargetExtId = intent.getStringExtra("com.upcosystems.upco.updatedcontactextid");
            Long userID = intent.getLongExtra("deleteUser", -1L);

            Logger.debug(logTag2, "!!!!!UPDATE_CONTACT_LIST_UI_KEY " + updateTargetExtId);
            Logger.debug(logTag2, "!!!!!//////////////" + " " + userID);
            if (updateTargetExtId != null) {
                refreshContact(updateTargetExtId);
            }
            reloadContacts();
            if (userID != -1L) {
                onTextChanged2(String.valueOf(userID));
            }
            refreshContactsList(false);

            return Unit.INSTANCE;
        });

        // After an import finishes the list is rebuilt, and the loader bar stays visible only if
        // ContactsImporter reports that another import is already running.
        EventBus.EventDispatcher.register(this, EventBus.EventType.CONTACT_FINISH_IMPORT, (o) -> {
            reloadContacts();
            refreshContactsList(false);

            if (ContactsImporter.INSTANCE.isImporting()) {
                loaderBar.setVisibility(View.VISIBLE);
            } else {
                loaderBar.setVisibility(View.GONE);
            }

            return Unit.INSTANCE;
        });

        // Any receiver left from an earlier view is unregistered before the field is replaced. The
        // new receiver is registered at the end of onViewCreated and unregistered in onDestroy.
        if (avatarUpdateReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(avatarUpdateReceiver);
        }
        avatarUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                contactsAdapter.reloadData();
            }
        };
    }

    /**
     * The permission layout is shown only when requestContactPermissions(false, null) returns
     * false and nothing is selected yet, so a picker that already holds numbers keeps its list
     * visible.
     */
    private void updatePermissionState() {
        if (ContactSyncManager.INSTANCE.requestContactPermissions(false, null)) {
            return;
        }

        if (selectedNumbers.size() < 1) {
            showPermissionLayout();
        }

    }

    /**
     * Hides all empty-state and permission views and shows the recycler; the zangi place and
     * invite texts inside inviteLayout are left as they are.
     */
    private void showContactList() {
        permissionLayout.setVisibility(View.GONE);
        inviteLayout.setVisibility(View.GONE);
        noResultsText.setVisibility(View.GONE);
        noContactsText.setVisibility(View.GONE);
        contactsRecycler.setVisibility(View.VISIBLE);
    }

    private void hideGroupMembersLayout() {
        membersScrollView.setVisibility(View.GONE);
    }

    /**
     * Re-evaluates only which empty-state view to show, from ContactFinder's sync state; it does
     * not fetch or rebind any contacts.
     */
    @SuppressLint("StaticFieldLeak")
    private void reloadContacts() {
        updateEmptyState(ContactFinder.INSTANCE.getSyncState());
    }

    // Used as view ids of the selected member avatars
    private AtomicInteger memberIdCounter = new AtomicInteger();

    /**
     * Any exception, such as screenTarget not being a Conversation or the conversation or group
     * not being found, gives false, which callers treat as being a member.
     */
    private boolean isNotGroupMember() {
        try {
            return !getConversationService().findConversation(((Conversation) screenTarget).getConversationFildId()).getZangiGroup().containsMember(getIdentityUsername());
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * With an empty search field an empty result is not a search miss, so nothing changes and
     * updateEmptyState stays in charge of the empty view.
     */
    private void showSearchEmpty() {
        if (getSearchText().length() == 0)
            return;

        noContactsText.setVisibility(View.GONE);
        inviteLayout.setVisibility(View.GONE);
        zangiPlaceText.setVisibility(View.GONE);
        inviteTitleText.setVisibility(View.GONE);
        inviteText.setVisibility(View.GONE);
        contactsRecycler.setVisibility(View.GONE);
        permissionLayout.setVisibility(View.GONE);
        noResultsText.setVisibility(View.VISIBLE);
    }

    /**
     * The resize mode is restored 1000 ms later on the main handler. The activity is checked again
     * inside the runnable because the fragment may have detached during the wait.
     */
    private void resetSearch() {
        searchQuery = "";
        if (getActivity() != null) {
            MainApplication.Companion.getMainHandler().postDelayed(() -> {
                if (getActivity() != null) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                }
            }, 1000);
        }
    }

    /**
     * Clears the items of the last prepared menu; onPrepareOptionsMenu inflates them again the
     * next time it runs.
     */
    @Override
    public void openCameraForPhoto() {
        if (optionsMenu != null) {
            optionsMenu.clear();
        }
    }

    /**
     * Collapses the search action view and returns true when a search item exists, false before
     * the menu has been prepared.
     */
    @Override
    public boolean openCameraForVideo() {
        if (searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem);
            return true;
        }
        return false;
    }

    /**
     * Calls expandActionView, so asking this also expands the search field; onPrepareOptionsMenu
     * calls it for that effect in the group modes.
     */
    public boolean isSearchExpanded() {
        return searchMenuItem != null && MenuItemCompat.expandActionView(searchMenuItem);
    }

    /**
     * Reads the live query from the SearchView action view and returns an empty string before the
     * menu has been prepared or if the action view is of another type.
     */
    public String getSearchText() {
        if (searchMenuItem != null && searchMenuItem.getActionView() != null && searchMenuItem.getActionView() instanceof SearchView) {
            return ((SearchView) searchMenuItem.getActionView()).getQuery().toString();
        }

        return "";
    }

    public ContactClickListener getContactClickListener() {
        return contactClickListener;
    }

    /**
     * Click handler the adapter gets through getContactClickListener. Picker modes toggle the
     * contact's selection; CONTACTS_TAB and FORWARD_SCREEN pass the identifier to
     * selectionListener when one is set, and otherwise open the contact info screen.
     */
    ContactClickListener contactClickListener = new ContactClickListener() {
        @Override
        public void onFavoriteLongClick(Contact contact) {
            showRemoveFavoriteDialog(contact);
        }

        @Override
        public void onContactClick(Contact contact) {
            switch (screenType) {
                case SINGLE_CHAT:
                case GROUP_CHAT:
                case GROUP_INFO:
                case GROUP_CALL:
                    selectContact(contact);
                    break;
                default: {
                    String iden = contact.getIdentifire();

                    if (selectionListener != null) {
                        selectionListener.onContactSelected(iden, null);
                    } else {
                        openContactInfo(contact);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Unlike isSearchExpanded, this only reads the expanded state and does not change it.
     */
    public boolean isSearchActive() {
        return searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem);
    }

    /**
     * Work is posted to the main handler so that the back presses run on the main thread. When the
     * shown group's add-member state becomes ONLY_ADMINS and the current user's role is MEMBER,
     * two back presses are issued.
     */
    @Override
    public void infoChanged(Conversation conversation) {

        MainApplication.Companion.getMainHandler().post(() -> {
            if (screenTarget instanceof Conversation &&
                    ((Conversation) screenTarget).getConversationJid() != null &&
                    ((Conversation) screenTarget).getConversationJid().equals(conversation.getConversationJid()) && conversation.getAddMemberState() == MemberConfigeState.ONLY_ADMINS) {
                if (conversation.getMe() != null && conversation.getMe().getMemberType() == MemberRole.MEMBER) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                        getActivity().onBackPressed();
                    }
                }
            }
        });
    }

    /**
     * Opens FavoritesFragment with the option that matches the list type: ZANGI maps to
     * ADD_TO_FAVORITES_ZANGI, and ALL or NON_ZANGI map to ADD_TO_FAVORITES_All.
     */
    public void openFavorites() {
        Intent intent = new Intent();
        if (contactListType == ContactFilterType.ZANGI) {
            intent.putExtra(AppConstants.loadOnlyNotZangiContactsKey, FavoriteOption.ADD_TO_FAVORITES_ZANGI);
        } else {
            intent.putExtra(AppConstants.loadOnlyNotZangiContactsKey, FavoriteOption.ADD_TO_FAVORITES_All);
        }

        Engine.getInstance().getNavigation().navigateTo(FavoritesFragment.class, intent, null, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Returns false so the touch still reaches the recycler for scrolling and clicks; the
        // listener only hides the keyboard.
        contactsRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftInput(v);

                return false;
            }
        });

        contactsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The image loader is told it is scrolling only while a fling is settling;
                // dragging and idle both count as not scrolling.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    imageLoader.setScrolling(true);
                } else {
                    imageLoader.setScrolling(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The floating text follows the first visible row's name. It is not updated for
                // blank names or while the member avatar strip is visible.
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                ContactWrapper wrapper = (ContactWrapper) contactsAdapter.getItem(firstVisibleItem);
                if (wrapper != null && wrapper.getContactObj() != null) {
                    String name = wrapper.getName();
                    if (!name.isEmpty() && !name.equals(" ") && membersScrollView.getVisibility() != View.VISIBLE) {
                        floatingLetterView.setText(name);
                    }
                }
            }
        });
    }

    /**
     * Builds the view, reads the mode and selection extras, preselects any handed-over group
     * members, wires the adapter, picks the list type, and finally queues the preselection of a
     * number passed in the extras.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(logTag2, "OnCreateView");
        setHasOptionsMenu(true);

        FragmentActivity activity = getActivity();
        if (activity instanceof BaseFragmentActivity) {
            toolbar = ((BaseFragmentActivity) activity).toolbar;
        }

        View container2 = inflater.inflate(R.layout.screen_tab_contacts, container, false);
        loaderBar = container2.findViewById(R.id.loader_bar);
        contactsRecycler = container2.findViewById(R.id.rv_contacts);
        contactsRecycler.setHasFixedSize(true);
        floatingLetterView = container2.findViewById(R.id.abc_letter);
        inviteLayout = container2.findViewById(R.id.invite_layout);
        permissionLayout = container2.findViewById(R.id.contacts_permission_layout);
        Button permissionButton = container2.findViewById(R.id.permission_settings_button);
        groupMembersLayout = container2.findViewById(R.id.group_chat_members_layout);
        membersScrollView = container2.findViewById(R.id.members_horizontal_scroll_view);
        progressLayout = container2.findViewById(R.id.progress_layout);
        zangiPlaceText = container2.findViewById(R.id.zangi_contact_place);
        inviteTitleText = container2.findViewById(R.id.zangi_contact_invite_title);
        inviteText = container2.findViewById(R.id.zangi_contact_invite_text);
        noResultsText = container2.findViewById(R.id.tv_no_found);
        noContactsText = container2.findViewById(R.id.tv_no_contact);

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button calls requestContactPermissions with true, unlike the checks
                // elsewhere in this class, which pass false.
                ContactSyncManager.INSTANCE.requestContactPermissions(getContext(), true, null);
            }
        });

        imageLoader = ImageLoader.create(getActivity(), ImageCacheUtils.createImageCache(getActivity()), R.drawable.ic_default_contact_avatar);
        // Uses screenType as it stands at this point, set by setScreen; a FOR_WHICH_SCREEN extra
        // read just below does not change this limit.
        maxGroupMembers = (this.screenType.ordinal() == ContactsScreenType.GROUP_CALL.ordinal()) ? 3 : 1000;
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("FOR_WHICH_SCREEN")) {
                    screenType = (ContactsScreenType) extras.get("FOR_WHICH_SCREEN");
                }

                if (extras.containsKey("KEY_SELECTED_NUMBER")) {
                    selectedNumber = extras.getString("KEY_SELECTED_NUMBER", null);
                }

                if (extras.containsKey("KEY_SELECTED_EMAIL")) {
                    selectedEmail = extras.getString("KEY_SELECTED_EMAIL", null);
                }

                if (extras.containsKey("com.upcosystems.upco.selectedcontactextid")) {
                    selectedExtId = extras.getString("com.upcosystems.upco.selectedcontactextid", null);
                }
            }
        }

        // Each existing member's jid is stripped of its server suffix to give the phone, which is
        // recorded in groupMemberNumbers. The full jid is used to look up a local contact for the
        // avatar. Only members whose number converts to E.164 are preselected, which also adds
        // their avatars to the strip.
        if (pendingGroupMembers != null) {
            currentGroupMembers = pendingGroupMembers;
            pendingGroupMembers = null;
            groupMemberNumbers = new ArrayList<>();
            for (int i = 0; i < currentGroupMembers.size(); i++) {
                String fullMemberNumber = currentGroupMembers.get(i).getMemberJid();
                String phone = PhoneUtils.removeServerSuffix(fullMemberNumber);
                ContactNumber oldMember = ContactNumberFactory.createNumber(phone, currentGroupMembers.get(i).getMemberEmail());
                groupMemberNumbers.add(oldMember);
                ContactWrapper wrapper = new ContactWrapper();
                wrapper.setNotFinded(phone);
                Contact contact = null;
                ContactNumber contactNumber = ZangiEngine.getInstance().getContactService().findContactNumber(fullMemberNumber, null);

                if (contactNumber != null) {
                    contact = contactNumber.getFirstContact();
                }
                String number = PhoneUtils.toE164WithoutPlus(oldMember.getNumber(), PhoneUtils.getDefaultZipCode(), false);
                if (number != null) {
                    toggleNumberSelection(wrapper, contact, oldMember);
                }
            }
        }
        // The adapter is given the same selectedNumbers map that this class mutates.
        contactsAdapter = new ContactsAdapter2(this, getActivity(), screenType);
        contactsAdapter.setSelectedNumbers(selectedNumbers);
        layoutManager = new LinearLayoutManager(getContext());
        contactsRecycler.setLayoutManager(layoutManager);

        // Clearing the recycled view pool first keeps views from an earlier adapter from being
        // reused with this one.
        contactsRecycler.getRecycledViewPool().clear();
        contactsRecycler.setAdapter(contactsAdapter);
        contactsRecycler.setItemAnimator(new DefaultItemAnimator());
        // chatMode is true for every type except CONTACTS_TAB.
        chatMode = screenType.ordinal() == ContactsScreenType.SINGLE_CHAT.ordinal() ||
                screenType.ordinal() == ContactsScreenType.GROUP_CHAT.ordinal() ||
                screenType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal() ||
                screenType.ordinal() == ContactsScreenType.FORWARD_SCREEN.ordinal() ||
                screenType.ordinal() == ContactsScreenType.GROUP_CALL.ordinal();
        // Only GROUP_INFO registers as a RoomModel, while onDestroy calls removeModel in every
        // mode.
        if (screenType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal()) {
            RoomManager.INSTANCE.addModel(this);
        }

        // The last menu choice is stored under lastSelectedMenuOption, defaulting to ALL. Chat
        // modes force ZANGI and store it, so the contacts tab also opens in ZANGI mode afterwards.
        contactListType = ContactFilterType.fromValue(PreferenceService.getInstance().getInt("lastSelectedMenuOption", ContactFilterType.ALL.getValue()));
        if (chatMode) {
            contactListType = ContactFilterType.ZANGI;
            PreferenceService.getInstance().setInt("lastSelectedMenuOption", contactListType.getValue());
        }
        // Passing true also pushes the filter type and chat mode to the adapter before the first
        // filter.
        refreshContactsList(true);

        // The member strip layout is shown only in GROUP_INFO and hidden in CONTACTS_TAB and
        // FORWARD_SCREEN; the other modes leave it as the layout defines it.
        switch (screenType) {
            case SINGLE_CHAT:
            case GROUP_CHAT:
            case GROUP_CALL:
                break;

            case GROUP_INFO:
                groupMembersLayout.setVisibility(View.VISIBLE);
                break;

            default:
                groupMembersLayout.setVisibility(View.GONE);
                break;

        }

        // Three preselection paths. With an ext id, the contact is looked up by selectedNumber and
        // its number with the same E.164 form is chosen. With an email, a ContactNumber is built
        // from the extras. Otherwise, if the number converts, it goes through selectContact as an
        // unmatched wrapper, which may query the server. Each path is posted with a delay on the
        // root view, so it runs on the main thread after onCreateView returns.
        if (selectedNumber != null) {
            ContactNumber contactNumber = null;
            String defaultDisplayName = PhoneUtils.getDefaultZipCode();
            String fullZangiNumber = PhoneUtils.toE164WithoutPlus(selectedNumber, defaultDisplayName, false);
            if (selectedExtId != null) {
                Contact c = ContactsManagerHelper.INSTANCE.getContactByIdentifier(selectedNumber);
                if (fullZangiNumber != null && c != null) {
                    for (ContactNumber temp2Contact : c.getContactNumbers()) {
                        // Both sides are converted to E.164 with the default zip code, so a stored
                        // local-format number can match a selectedNumber written in international
                        // form.
                        if (fullZangiNumber.equals(PhoneUtils.toE164WithoutPlus(temp2Contact.getNumber(), defaultDisplayName, false))) {
                            contactNumber = temp2Contact;
                            break;
                        }
                    }
                }

                if (contactNumber != null) {
                    Contact contact = c;
                    ContactNumber selected = contactNumber;
                    container2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ContactWrapper wrapper = new ContactWrapper();
                            wrapper.setContactObj(contact);
                            updateFavoriteState(wrapper, toggleNumberSelection(wrapper, contact, selected));
                        }
                    }, 500);
                }
            } else if (!TextUtils.isEmpty(selectedEmail)) {
                // A ContactNumber is built by hand. Its email field is set to selectedEmail or to
                // the number, depending on mediaAutoSave and isZangi. It is then marked isZangi 1
                // and given the E.164 form, which may be null, as its full number.
                contactNumber = new ContactNumber();
                contactNumber.setNumber(selectedNumber);
                if (AppConstants.mediaAutoSave) {
                    if (contactNumber.isZangi() != 1) {
                        contactNumber.setEmail(selectedEmail);
                    } else {
                        contactNumber.setEmail(selectedNumber);
                    }
                } else {
                    contactNumber.setEmail(selectedNumber);
                }
                contactNumber.setZangi(1);
                contactNumber.setFullNumber(fullZangiNumber);

                ContactNumber selected = contactNumber;
                ContactWrapper wrapper = new ContactWrapper();
                if (AppConstants.mediaAutoSave) {
                    wrapper.setNotFinded(selectedEmail);
                } else {
                    wrapper.setNotFinded(selectedNumber);
                }
                container2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateFavoriteState(wrapper, toggleNumberSelection(wrapper, null, selected));
                    }
                }, 500);

            } else if (fullZangiNumber != null) {
                // This path waits 1000 ms rather than 500 and goes through selectContact, so the
                // number can still be resolved locally or looked up on the server.
                container2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ContactWrapper wrapper = new ContactWrapper();
                        wrapper.setNotFinded(selectedNumber);
                        selectContact(wrapper);
                    }
                }, 1000);

            }
        }
        // The loader bar reflects an import that may already be running before this view existed.
        if (ContactsImporter.INSTANCE.isImporting()) {
            loaderBar.setVisibility(View.VISIBLE);
        } else {
            loaderBar.setVisibility(View.GONE);
        }

        return container2;
    }

    /**
     * Undoes the EventBus registration, the avatar receiver registered in onViewCreated and the
     * RoomModel registration.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.EventDispatcher.unregister(this);
        getActivity().unregisterReceiver(avatarUpdateReceiver);

        RoomManager.INSTANCE.removeModel(this);
    }

    /**
     * zangi_all switches between ALL and ZANGI, stores the choice, and retitles the item to name
     * the other option. NON_ZANGI is left unchanged. Every item is still passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.invite_friends) {
            inviteItem(null);
        } else if (id == R.id.zangi_all) {
            if (contactListType == ContactFilterType.ALL) {
                PreferenceService.getInstance().setInt("lastSelectedMenuOption", ContactFilterType.ZANGI.getValue());
                item.setTitle(R.string.all_contacts);
                contactListType = ContactFilterType.ZANGI;
                setContactListType(contactListType);
            } else if (contactListType == ContactFilterType.ZANGI) {
                PreferenceService.getInstance().setInt("lastSelectedMenuOption", ContactFilterType.ALL.getValue());
                item.setTitle(R.string.zangi_contacts);
                contactListType = ContactFilterType.ALL;
                setContactListType(contactListType);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Scrolling is reset so the image loader does not stay paused while the fragment is away.
     */
    @Override
    public void onPause() {
        super.onPause();

        imageLoader.setScrolling(false);
        Activity activity = getActivity();
        if (favoriteLoadFailedRegistered && favoriteLoadFailedReceiver != null && activity != null) {
            activity.unregisterReceiver(favoriteLoadFailedReceiver);
            favoriteLoadFailedRegistered = false;
        }
    }

    /**
     * Runs on every menu invalidation and from refreshOptionsMenu. It clears and reinflates the
     * menu each time, so searchMenuItem, the listeners and optionsMenu are replaced on each call.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu == null || getActivity() == null) {
            return;
        }
        menu.clear();

        getActivity().getMenuInflater().inflate(R.menu.tab_contact_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);

        SearchView.SearchAutoComplete searchEditText = searchView.findViewById(R.id.search_src_text);
        // When focus is lost while the search stays expanded, the controller gets search mode true
        // and resetSearch restores resize; in every other case it gets false and ADJUST_NOTHING is
        // set. The second block repeats the keyboard handling so it also happens with no
        // controller.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (titleController != null) {
                    if (!hasFocus && isSearchActive()) {
                        titleController.setSearchMode(true);
                        resetSearch();
                    } else {
                        titleController.setSearchMode(false);
                        setKeyboardPan();
                    }
                }

                if (!hasFocus && isSearchActive()) {
                    resetSearch();
                } else {
                    setKeyboardPan();
                }
            }
        });

        // The edit frame's margins are taken, their left and right set to zero, and the result is
        // applied to the text field; the field's side padding is zeroed as well.
        LinearLayout layout = searchView.findViewById(R.id.search_edit_frame);
        if (layout != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
            layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin);
            searchEditText.setLayoutParams(layoutParams);
        }
        searchEditText.setPadding(0, searchEditText.getPaddingTop(), 0, searchEditText.getPaddingBottom());

        // The hint colour is set twice; the later search_view_text_color is the one that stays.
        searchEditText.setTextColor(getResources().getColor(R.color.color_white));
        searchEditText.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
        if (!searchFocusable) {
            searchEditText.setFocusable(false);
        }

        searchEditText.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query;
                // Outside SINGLE_CHAT, GROUP_CHAT and GROUP_CALL, a non-empty submit widens the
                // filter to ALL. For example, on the contacts tab in ZANGI mode, submitting "ann"
                // searches all contacts, while in GROUP_CALL it stays ZANGI. An empty or null
                // query restores contactListType.
                if (query != null && !query.isEmpty() &&
                        screenType != ContactsScreenType.SINGLE_CHAT &&
                        screenType != ContactsScreenType.GROUP_CHAT &&
                        screenType != ContactsScreenType.GROUP_CALL) {
                    contactsAdapter.setFilterType(ContactFilterType.ALL);
                } else {
                    contactsAdapter.setFilterType(contactListType);
                }

                // The callback gets the match count: a positive count shows the list, zero shows
                // the no-results text.
                contactsAdapter.getFilter().filter(query, (count) -> {
                    if (count > 0) {

                        showContactList();
                    } else {
                        showSearchEmpty();
                    }
                });
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing only re-filters with whatever filter type the adapter has; it does not
                // update searchQuery or the empty-state views.
                contactsAdapter.getFilter().filter(newText);
                return false;
            }
        });

        // Both callbacks return true, so expanding and collapsing always proceed.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        MenuItem confirmMenuItem = menu.findItem(R.id.confirm_button);
        confirmMenuItem.setOnMenuItemClickListener(confirmClickListener);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        MenuItem menuItem = menu.findItem(R.id.zangi_all);
        // The list type is read again from preferences, overwriting the field, so the menu title
        // matches the stored choice.
        contactListType = ContactFilterType.fromValue(PreferenceService.getInstance().getInt("lastSelectedMenuOption", ContactFilterType.ALL.getValue()));
        if (contactListType == ContactFilterType.ALL) {
            menuItem.setTitle(R.string.zangi_contacts);
        } else {
            menuItem.setTitle(R.string.all_contacts);
        }

        MenuItem inviteAll = menu.findItem(R.id.invite_friends);

        // FORWARD_SCREEN hides the list toggle and confirm. The chat picker modes set a longer
        // hint, update the title, expand the search field (except SINGLE_CHAT) and hide the toggle
        // and invite items. GROUP_CALL does the same without expanding, and CONTACTS_TAB only
        // hides confirm.
        switch (screenType) {
            case FORWARD_SCREEN:
                menuItem.setVisible(false);
                confirmMenuItem.setVisible(false);
                searchEditText.setHint(R.string.search);
                break;

            case SINGLE_CHAT:
            case GROUP_CHAT:
            case GROUP_INFO:
                searchEditText.setHint(R.string.enter_name_or_num_or_email_text);
                updateTitle();
                if (screenType.ordinal() != ContactsScreenType.SINGLE_CHAT.ordinal()) {
                    isSearchExpanded();
                }

                menuItem.setVisible(false);
                inviteAll.setVisible(false);
                break;

            case GROUP_CALL:
                searchEditText.setHint(R.string.enter_name_or_num_or_email_text);
                updateTitle();
                menuItem.setVisible(false);
                inviteAll.setVisible(false);
                break;

            default:
                confirmMenuItem.setVisible(false);
                searchEditText.setHint(R.string.search);
                break;
        }

        optionsMenu = menu;

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * While an AV session is active or ChatScreenManager reports busy, the method returns before
     * registering the failure receiver or reloading anything. Otherwise it registers the receiver,
     * starts a sync check, refreshes the empty and permission views, and clears the open
     * conversation screen's input focus.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (AVSession.hasActiveSessions() || ChatScreenManager.INSTANCE.isBusy())
            return;

        Logger.debug(logTag2, "!!!!!onResume");
        getActivity().registerReceiver(favoriteLoadFailedReceiver, new IntentFilter("com.upcosystems.upco.info_contact_load_failed"));
        favoriteLoadFailedRegistered = true;

        ContactSyncManager.INSTANCE.checkAndSync();
        reloadContacts();
        updatePermissionState();

        if (ChatScreenManager.INSTANCE.getConversationScreenRef() != null && ChatScreenManager.INSTANCE.getConversationScreenRef().get() != null) {
            ((SmsConversationScreen) ChatScreenManager.INSTANCE.getConversationScreenRef().get()).clearMessageInputFocus();
        }
        if (ContactsImporter.INSTANCE.isImporting()) {
            loaderBar.setVisibility(View.VISIBLE);
        } else {
            loaderBar.setVisibility(View.GONE);
        }

    }

    /**
     * The receivers and the confirm listener are created here, after onCreateView has built the
     * recycler and adapter they use.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug(logTag2, "!!!!!onViewCreated");
        contactsRecycler.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            contactsRecycler.setNestedScrollingEnabled(true);
        }

        registerReceivers();

        // The confirm button's action depends on the mode. The listener returns false on every
        // path except the no-network case in chat modes, where it returns true.
        confirmClickListener = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (screenType) {
                    case SINGLE_CHAT:
                    case GROUP_CHAT:
                        // Connectivity is checked only when something is selected; an empty
                        // selection falls through to the enter_contact_number toast below.
                        if (selectedNumbers.size() > 0) {
                            if (!Engine.getInstance().getNetworkState().isConnected()) {
                                showToastRes(R.string.not_connected);
                                return true;
                            }
                        }

                        searchFocusable = false;
                        hideSoftInput(searchMenuItem.getActionView());
                        String name = null;
                        // A single selection starts a one-to-one chat. When backgroundSyncEnabled
                        // is false and the full number contains the user's own display name, it is
                        // refused. The number's email, when present, is passed as the name. With a
                        // selectionListener the choice is reported; otherwise startConversation
                        // runs and a BaseFragmentActivity host is finished.
                        if (selectedNumbers.size() == 1) {
                            ContactNumber numWrapper = selectedNumbers.values().iterator().next();
                            if (!AppConstants.backgroundSyncEnabled && numWrapper.getFullNumber().contains(PhoneUtils.getDefaultDisplayName())) {
                                showToastRes(R.string.same_number_as_registered_chat);
                                return false;
                            }
                            String number = numWrapper.getNumber();
                            if (!TextUtils.isEmpty(numWrapper.getEmail())) {
                                name = numWrapper.getEmail();
                            }
                            if (selectionListener != null && number != null) {
                                selectionListener.onContactSelected(number, name);
                            } else {
                                startConversation(number, false);
                                if (getActivity() instanceof BaseFragmentActivity) {
                                    getActivity().finish();
                                }
                            }
                            break;
                        }

                        // Two or more selections are copied in HashMap iteration order, which is
                        // unspecified, handed to ChatScreenManager, and GroupMembersActivity is
                        // opened. The activity hosting a live ContactInfoFragmentView is then
                        // finished.
                        if (selectedNumbers.size() > 0) {
                            List<ContactNumber> selectedList = new ArrayList<>();

                            for (ContactNumber contactNumber : selectedNumbers.values()) {
                                selectedList.add(contactNumber);
                            }

                            ChatScreenManager.INSTANCE.setContactNumbers(selectedList);

                            Intent groupMemberIntent = new Intent(MainApplication.Companion.getAppContext(), GroupMembersActivity.class);
                            groupMemberIntent.putExtra("ABC", "FROM_HOME_ACTIVITY");
                            startActivity(groupMemberIntent);
                            if (ContactInfoFragmentView.Companion.getInstance() != null &&
                                    ContactInfoFragmentView.Companion.getInstance().get() != null &&
                                    ((ContactInfoFragmentView) ContactInfoFragmentView.Companion.getInstance().get()).getActivity() != null) {
                                ((ContactInfoFragmentView) ContactInfoFragmentView.Companion.getInstance().get()).getActivity().finish();
                            }
                        } else {
                            showToastRes(R.string.enter_contact_number);
                        }

                        break;

                    case GROUP_INFO: {
                        if (screenTarget != null) {
                            // The screen is left without changes when the user is no longer a
                            // member or the conversation is not a group.
                            if (isNotGroupMember()) {
                                goBack();
                                return false;
                            }

                            Conversation conversation = (Conversation) screenTarget;
                            if (!conversation.isGroup()) {
                                goBack();
                                return false;
                            }

                            ZangiGroup group = conversation.getZangiGroup();

                            // Existing members are removed from the selection by comparing the
                            // suffix-stripped jid with each number's E.164 form. The inner break
                            // is required because the map was just changed while iterating its
                            // values, and continuing that HashMap iteration would throw
                            // ConcurrentModificationException.
                            if (currentGroupMembers != null) {
                                for (ChatMember chatMember : currentGroupMembers) {
                                    String fullMemberNumber = PhoneUtils.removeServerSuffix(chatMember.getMemberJid());
                                    for (ContactNumber contactNumber : selectedNumbers.values()) {

                                        if (fullMemberNumber.equals(contactNumber.getE164Number())) {
                                            int key = findNumberKey(selectedNumbers, contactNumber);
                                            selectedNumbers.remove(key);

                                            break;
                                        }
                                    }
                                }
                            }
                            currentGroupMembers = null;

                            // Each remaining number becomes a MEMBER ChatMember with the group's
                            // uid and id, plus the number's email when it has one. isLast is true
                            // only for the final list element: with 3 numbers, the calls get
                            // false, false, true. Numbers that do not convert to E.164 get a toast
                            // and are skipped.
                            List<ContactNumber> numbers = new ArrayList<>(selectedNumbers.values());

                            for (int i = 0; i < numbers.size(); i++) {
                                ContactNumber contactNumber = numbers.get(i);
                                String phone = PhoneUtils.toE164WithoutPlus(contactNumber.getNumber(), PhoneUtils.getDefaultZipCode(), false);
                                if (phone != null) {
                                    ChatMember member = new ChatMember(phone, MemberRole.MEMBER);
                                    member.setGroupUid(group.getFiledUid());
                                    member.setGroupId(group.getFiledId());

                                    if (contactNumber.isHaveEmail() && (member.getMemberEmail() == null || member.getMemberEmail().isEmpty())) {
                                        member.setMemberEmail(contactNumber.getEmail());
                                    }

                                    boolean isLast = i == numbers.size() - 1;
                                    ZangiEngine.getInstance().getGroupService().addMember(conversation, member, isLast);
                                } else {
                                    showToastRes(R.string.invalid_number);
                                }
                            }

                            goBack();
                        }
                    }

                    break;

                    case GROUP_CALL:

                        // A disconnected service stops here. Otherwise a progress view appears and
                        // GroupCallTimeoutTask is posted for 7000 ms. An active AV session only
                        // produces a toast and does not stop the call from being created, with a
                        // group name derived from the selected numbers.
                        if (!ZangiEngine.getInstance().getConnectionService().isConnected()) {
                            showToastRes(R.string.not_connected_system_error);
                            break;
                        }

                        hideSoftInput(searchMenuItem.getActionView());
                        progressLayout.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new GroupCallTimeoutTask(ContactsTabFragment.this), 7000L);

                        if (AVSession.hasActiveSessions()) {
                            ContactsTabFragment.this.showToastRes(R.string.is_on_anoter_call);
                        }

                        String groupName = ConferenceManager.INSTANCE.getGroupNameByContactsNumber(selectedNumbers.values());
                        List<ContactNumber> numberList = new ArrayList<>(selectedNumbers.values());

                        ConferenceManager.INSTANCE.createGroup(numberList, groupName);
                        break;

                    default:
                        break;
                }
                return false;
            }
        };

        getActivity().registerReceiver(avatarUpdateReceiver, new IntentFilter("com.upcosystems.upco.UPDATE_SINGLE_CONTACT_AVATAR"));


    }

    /**
     * Re-runs menu preparation on the last menu seen; when no menu has been prepared yet,
     * onPrepareOptionsMenu returns at its null check.
     */
    public void refreshOptionsMenu() {
        onPrepareOptionsMenu(optionsMenu);
    }


    /**
     * Takes a favorite number, a contact row, a favorite row or a typed value, and turns it into
     * calls to toggleNumberSelection. Unmatched typed values may first need a server lookup on a
     * background thread.
     */
    private void selectContact(Object iden) {
        if (iden == null) {
            return;
        }

        // A favorite number counts only when isZangi is 1 and it has a first contact; wrapper is
        // null, so no row is refreshed.
        if (iden instanceof ContactFavoriteNumber) {
            ContactNumber favoriteNum = (ContactFavoriteNumber) iden;
            if (favoriteNum.isZangi() == 1) {
                Contact contact = favoriteNum.getFirstContact();
                if (contact != null) {
                    Boolean ret = toggleNumberSelection(null, contact, favoriteNum);
                    updateFavoriteState(null, ret);
                }
            }
        } else if (iden instanceof ContactWrapper) {
            ContactWrapper wrapper = (ContactWrapper) iden;
            if (wrapper.getContactObj() != null) {
                Contact contact = wrapper.getContactObj();
                // The user's own contact is rejected with a toast. A contact with exactly one
                // qualifying number is toggled directly, one with several gets a chooser dialog,
                // and one with none does nothing.
                final List<ContactNumber> zangiNumbers = contact.getOnlyZangiNumbersList();
                if (contact.isMe()) {
                    BaseScreenFragment.showCustomToast(MainApplication.Companion.getAppContext(), MainApplication.Companion.getAppContext().getString(R.string.you_are_already_in_this_chat));
                    return;
                }
                if (zangiNumbers != null && zangiNumbers.size() == 1) {
                    Boolean ret = toggleNumberSelection(wrapper, contact, zangiNumbers.get(0));
                    updateFavoriteState(wrapper, ret);
                } else if (zangiNumbers != null && zangiNumbers.size() > 0) {
                    AledtDialogAdapter adapter = new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.Mode.ZANGI_CONTACTS);
                    AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
                    builder.setTitle(R.string.choose_number);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Boolean ret = toggleNumberSelection(wrapper, contact, zangiNumbers.get(which));
                            updateFavoriteState(wrapper, ret);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    dialog.getWindow().setLayout(ScreenUtils.dpToPx(310), ViewGroup.LayoutParams.WRAP_CONTENT);
                    DialogUtils.applyDialogStyle(dialog);
                }
            } else if (wrapper.getFavoriteObj() != null) {
                // Every number of a favorite contact is toggled until one call returns false; the
                // last result decides the row's state.
                Contact favoriteContact = wrapper.getFavoriteObj();
                if (favoriteContact != null && favoriteContact.isZangi() && favoriteContact.getContactNumbers().size() > 0) {
                    Boolean ret = false;

                    for (ContactNumber num : favoriteContact.getContactNumbers()) {
                        ret = toggleNumberSelection(wrapper, favoriteContact, num);
                        if (!ret) {
                            break;
                        }
                    }

                    updateFavoriteState(wrapper, ret);
                }
            } else if (wrapper.getNotFinded() != null) {
                String iden2 = wrapper.getNotFinded();
                iden2 = iden2 != null && iden2.contains("@") && iden2.contains(" ") ? iden2.replace(" ", "") : iden2;
                ContactNumber num = null;

                if (iden2.contains("@")) {
                    num = getConversationService().findContactNumber(null, iden2);
                } else {
                    num = getConversationService().findContactNumber(iden2, null);
                }

                // A local number with no matching contact is treated as not found, which sends it
                // to the server lookup below.
                if (num != null) {
                    Contact c = ContactFinder.INSTANCE.findContact(num.getFullNumber(), num.getEmail());
                    if (c == null) {
                        num = null;
                    }
                }

                if (num == null) {
                    // Typed input whose E.164 form contains the stored username is the user's own
                    // number and is rejected.
                    String phone = PhoneUtils.toE164WithoutPlus(iden2, PhoneUtils.getDefaultZipCode(), false);
                    String username = ZangiEngine.getInstance().getPreferences().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
                    if (phone != null && phone.contains(username)) {
                        BaseScreenFragment.showCustomToast(MainApplication.Companion.getAppContext(), MainApplication.Companion.getAppContext().getString(R.string.you_are_already_in_this_chat));
                        return;
                    }
                    // Only a convertible phone or an email-like value is looked up; anything else
                    // gets invalid_number when numeric and invalid_email otherwise.
                    if (phone != null || (!TextUtils.isEmpty(iden2) && iden2.contains("@"))) {
                        progressLayout.setVisibility(View.VISIBLE);
                        String finalIden = iden2;
                        String finalPhone = phone;
                        (new Thread(() -> {
                            List<String> phones = new ArrayList<String>();
                            List<String> emails = new ArrayList<String>();
                            String checkedValue;
                            int emailCheck = 0;

                            if (finalPhone != null) {
                                phones.add(finalPhone);
                                checkedValue = finalPhone;
                            } else {
                                emails.add(finalIden);
                                checkedValue = finalIden;
                                emailCheck = 1;
                            }

                            // Exactly one of the two lists holds a value, and emailCheck records
                            // which one was used.
                            ServiceResult<List<ResultBody>> ret = ContactService.getInstance().lookupServerContacts(emails, phones, false);
                            if (getActivity() != null && getActivity() != null) {
                                getActivity().runOnUiThread(() -> progressLayout.setVisibility(View.GONE));
                            }

                            if (ret != null && ret.isOk()) {
                                if (!ret.getBody().equals("INVALID") && (ret.getBody().isEmpty() || ret.getBody().get(0).getProfileInfo() != null)
                                        || getActivity() == null || getActivity() == null) {
                                    // A non-empty body means the value belongs to a registered
                                    // user; an empty body leads to the titel_not_zangi_number
                                    // toast.
                                    boolean isZangiNumb = ret.getBody().size() > 0;

                                    if (isZangiNumb) {
                                        if (ret.getBody().get(0).getUsername() != null && ret.getBody().get(0).getUsername().contains(username)) {
                                            MainApplication.Companion.getMainHandler().post(() -> BaseScreenFragment.showCustomToast(MainApplication.Companion.getAppContext(), MainApplication.Companion.getAppContext().getString(R.string.you_are_already_in_this_chat)));
                                            return;
                                        }

                                        // Blocked values are checked with the same text that was
                                        // sent to the server.
                                        boolean b = Engine.getInstance().getBlockService().findBlockedContact(checkedValue) != null;
                                        if (b && getActivity() != null && getActivity() != null) {
                                            getActivity().runOnUiThread(() -> BaseScreenFragment.showCustomToastRes(getActivity(), R.string.could_not_add_blocked_num));
                                            return;
                                        }
                                        ContactNumber number = new ContactNumber();

                                        // Email lookups take the number and full number from the
                                        // server's username; phone lookups keep the typed text as
                                        // the number and its E.164 form as the full number.
                                        if (emailCheck == 1) {
                                            number.setNumber(ret.getBody().get(0).getUsername());
                                            number.setEmail(finalIden);
                                            number.setFullNumber(ret.getBody().get(0).getUsername());
                                        } else {
                                            number.setNumber(finalIden);
                                            number.setFullNumber(finalPhone);
                                        }

                                        number.setZangi(1);

                                        // The server profile is merged into local storage. With no
                                        // stored profile it is stored with state 2 and
                                        // uploadProfileImage is called; otherwise the profile is
                                        // saved again only if first or last name changed.
                                        if (ret.getBody().get(0).getProfileInfo() != null) {
                                            ProfileInfo profileInfo = ret.getBody().get(0).getProfileInfo();

                                            Profile p = new Profile();
                                            p.setFirstName(profileInfo.getFirstName());
                                            p.setLastName(profileInfo.getLastName());
                                            p.setImg(profileInfo.getImageHash());

                                            Profile safe = getConversationService().getProfile(number.getFullNumber());
                                            if (safe == null) {
                                                p.setState(2);
                                                ZangiEngine.getInstance().getProfileService().storeProfile(p, number.getFullNumber());
                                                ProfileService.getInstance().uploadProfileImage(p, number.getFullNumber(), "avatar");
                                            } else {
                                                if (!TextUtils.equals(p.getFirstName(), safe.getFirstName()) || !TextUtils.equals(p.getLastName(), safe.getLastName())) {
                                                    p.setState(2);
                                                    getConversationService().saveProfile(p, number.getFullNumber());
                                                }

                                                // A stored null image is turned into an empty string
                                                // so that any non-null new hash that differs from it
                                                // leads to uploadProfileImage.
                                                if (safe.getImg() == null) {
                                                    safe.setImg("");
                                                }

                                                if (p.getImg() != null && !p.getImg().equals(safe.getImg())) {
                                                    ProfileService.getInstance().uploadProfileImage(p, number.getFullNumber(), "avatar");
                                                }
                                            }
                                            number.setProfile(p);
                                        }

                                        // The selection runs on the UI thread with no Contact, so
                                        // the avatar falls back to the profile or the raw number.
                                        if (!(getActivity() == null || getActivity() == null)) {
                                            getActivity().runOnUiThread(() -> {
                                                Boolean ret1 = toggleNumberSelection(wrapper, null, number);
                                                updateFavoriteState(wrapper, ret1);
                                            });
                                        }

                                        List<String> invlidNumbersList = new ArrayList<String>();
                                        invlidNumbersList.add(finalPhone);
                                    } else {
                                        if (!(getActivity() == null || getActivity() == null)) {
                                            getActivity().runOnUiThread(() -> showToastRes(R.string.titel_not_zangi_number));
                                        }
                                    }
                                } else {
                                    getActivity().runOnUiThread(new InviteNumbersTask(ContactsTabFragment.this, emails));
                                }
                            } else {
                                if (!(getActivity() == null || getActivity() == null)) {
                                    getActivity().runOnUiThread(() -> showToastRes(R.string.not_connected_system_error));
                                }
                            }
                        })).start();
                    } else {
                        if (StringUtil.isNumeric(iden2)) {
                            showToastRes(R.string.invalid_number);
                        } else {
                            showToastRes(R.string.invalid_email);
                        }
                    }
                } else {
                    // A locally found number attaches its contact to the wrapper, and only numbers
                    // with isZangi 1 are toggled.
                    Contact contact = ContactFinder.INSTANCE.findContact(num.getFullNumber(), num.getEmail());
                    if (contact != null) {
                        wrapper.setContactObj(contact);
                    }
                    if (num.isZangi() == 1) {
                        Boolean ret = toggleNumberSelection(wrapper, null, num);
                        updateFavoriteState(wrapper, ret);
                    }
                }
            }

        }

    }

    /**
     * Position-based click from onItemClick. Picker modes toggle the row. Other modes take the
     * identifier from the contact, favorite or unmatched value and report it, but open contact
     * info only when the identifier is non-null, since instanceof is false for null.
     */
    private void onContactClicked(int selectedItemPosition) {
        String iden = null;
        Contact contact = null;
        ContactWrapper wrapper = (ContactWrapper) contactsAdapter.getItem(selectedItemPosition);
        switch (screenType) {
            case SINGLE_CHAT:
            case GROUP_CHAT:
            case GROUP_INFO:
            case GROUP_CALL:
                selectContact(wrapper);
                break;

            default:
                if (wrapper != null) {
                    if (wrapper.getContactObj() != null) {
                        contact = wrapper.getContactObj();
                        iden = wrapper.getContactObj().getIdentifire();
                    } else if (wrapper.getFavoriteObj() != null) {
                        contact = wrapper.getFavoriteObj();
                        iden = wrapper.getFavoriteObj().getIdentifire();
                    } else if (wrapper.getNotFinded() != null) {
                        iden = wrapper.getNotFinded();
                    }

                    if (selectionListener != null) {
                        selectionListener.onContactSelected(iden, null);
                    } else {
                        if (iden instanceof String) {
                            openContactInfo(contact);
                        }
                    }
                }

                break;
        }
    }

    /**
     * Shows the invite layout only when the sync state is 0 and the filter mode is zangi.
     * Otherwise the list is shown unless the no-results text is visible, so an empty search result
     * stays on screen.
     */
    private void updateEmptyState(int syncState) {
        boolean isEmpty = syncState == 0;
        isEmpty &= listFilterMode == ContactsFilterMode.zangi;

        if (isEmpty) {
            showInviteLayout();
        } else {
            if (noResultsText.getVisibility() != View.VISIBLE) {
                showContactList();
            }
        }
    }

    /**
     * Appends without checking for duplicates and ignores numbers whose isZangi is not 1.
     */
    public void addZangiNumbers(List<ContactNumber> fullZangiNumbers) {
        if (fullZangiNumbers == null || fullZangiNumbers.size() == 0) {
            return;
        }

        for (ContactNumber fullNumber : fullZangiNumbers) {
            if (fullNumber.isZangi() == 1) {
                zangiNumbers.add(fullNumber);
            }
        }
    }

    /**
     * Clears the recycled views so the refreshed row gets a fresh view, then refreshes the adapter
     * position found for the identifier.
     */
    public void refreshContact(String identifier) {
        contactsRecycler.getRecycledViewPool().clear();
        int numb = contactsAdapter.getPositionByIdentifier(identifier);
        contactsAdapter.refreshItem(numb);
    }

    /**
     * Remove unfavorites the contact, sends the delete-favorite broadcast, refreshes the empty and
     * permission views, and runs UpdateContactsTask for that identifier; Close does nothing. A
     * null contact makes Remove do nothing.
     */
    public void showRemoveFavoriteDialog(Contact contact) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(R.string.favorites);
        builder.setMessage(R.string.favorite_long_click_text);
        builder.setCancelable(true);
        builder.setPositiveButton(getActivity().getString(R.string.remove).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (contact == null) {
                    return;
                }

                ContactFinder.INSTANCE.setFavorite(contact, false);
                getActivity().sendBroadcast(new Intent("com.upcosystems.upco.info_contact_delete_favorite_success"));
                reloadContacts();
                updatePermissionState();
                contactsRecycler.getRecycledViewPool().clear();

                new UpdateContactsTask().executeOnExecutor(MainApplication.Companion.getExecutor(), contactsAdapter, new ArrayList<>(Collections.singletonList(contact.getIdentifire())), contactListType);
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.close).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setLayout(ScreenUtils.dpToPx(310), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.applyDialogStyle(dialog);
    }

    /**
     * Rebuilds the adapter items: chatMode shows only getZangiContacts, the tab shows all
     * contacts. NON_ZANGI gives filter mode all, and ALL or ZANGI give zangi. With reloadData
     * false the adapter keeps its filter type and chat mode and is only re-filtered with
     * searchQuery.
     */
    private void refreshContactsList(Boolean reloadData) {
        contactsSyncing = ContactFinder.INSTANCE.getSyncState() != 0;
        ContactFinder contactsFactory = ContactFinder.INSTANCE;
        ChatScreenManager.INSTANCE.refreshConversationView();

        ArrayList<ContactWrapper> contacts;
        if (!chatMode) {
            contactsRecycler.setPadding(0, 0, 0, 0);
            contacts = contactsFactory.getAllContacts();
        } else {
            contactsRecycler.setPadding(0, 0, 0, 0);
            contacts = contactsFactory.getZangiContacts();
        }
        reloadContacts();
        contactsAdapter.setItems(contacts);

        listFilterMode = (contactListType == ContactFilterType.NON_ZANGI) ? ContactsFilterMode.all : ContactsFilterMode.zangi;
        if (reloadData) {
            contactsAdapter.setFilterType(contactListType);
            contactsAdapter.setChatMode(chatMode);
        }
        contactsAdapter.getFilter().filter(searchQuery);

        contactsRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * The contact, its identifier and edit mode off are stored in ContactsManagerHelper before the
     * contact info activity is started.
     */
    private void openContactInfo(Contact contact) {
        if (contact == null) {
            return;
        }

        ContactsManagerHelper.INSTANCE.setSelectedContact(contact);
        ContactsManagerHelper.INSTANCE.setSelectedIdentifier(contact.getIdentifire());
        ContactsManagerHelper.INSTANCE.setEditMode(false);

        AbstractZangiActivity.startContactInfoACtivity(getContext(), false);
    }

    @Override
    public void onItemClick(View view, int position) {
        onContactClicked(position);
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    /**
     * Runs under ContactFinder's lock. Each key that resolves to a contact sends an avatar-update
     * broadcast carrying its PpUriSuffix, then one list-update broadcast follows. Nothing is sent
     * when the contact list is empty.
     */
    private static void broadcastAvatarUpdates(ArrayList<String> list) {
        synchronized (ContactFinder.INSTANCE.getLock()) {
            if (!ZangiEngine.getInstance().getContactService().getContactList().isEmpty()) {
                for (String key : list) {
                    Contact contact = ZangiEngine.getInstance().getContactService().getContactByJid(key);

                    if (contact != null) {
                        String selectItemPhoneNum = contact.getPpUriSuffix();
                        Intent intentUpdateAvatar = new Intent("com.upcosystems.upco.updateContactAfterNativeChange");
                        intentUpdateAvatar.putExtra("com.upcosystems.upco.PROFILE_PICTURE_USER_NUMBER", selectItemPhoneNum);
                        MainApplication.Companion.getAppContext().sendBroadcast(intentUpdateAvatar);
                    }
                }

                Intent intentUpdateUI = new Intent("com.upcosystems.upco.updateContactList");
                MainApplication.Companion.getAppContext().sendBroadcast(intentUpdateUI);
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment; the adapter comes in as a parameter.
     * Parameters are expected in the order adapter, identifier list, filter type.
     */
    private static class UpdateContactsTask extends AsyncTask<Object, Void, Boolean> {
        ContactsAdapter2 adapter;
        ArrayList<String> extIds = null;
        ContactFilterType listType;

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // doInBackground returns true on every path, so the adapter is always re-filtered with
            // listType and an empty query.
            if (result) {
                adapter.setFilterType(listType);
                adapter.getFilter().filter("");
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            adapter = (ContactsAdapter2) params[0];
            try {
                extIds = (ArrayList<String>) params[1];
                listType = (ContactFilterType) params[2];
            } catch (Exception e) {
                // A failed cast is only logged, so extIds or listType can stay null for the rest
                // of the task.
                Logger.error(logTag2, "UpdateItemListAsync cast exception = " + e.getMessage());
            }
            ContactsTabFragment.broadcastAvatarUpdates(extIds);

            return true;
        }
    }

    /**
     * Must run before onCreateView, which reads screenType to set the member limit, the adapter
     * mode and chatMode.
     */
    public void setScreen(ContactsScreenType which, Object target) {
        screenType = which;
        screenTarget = target;
    }

    /**
     * Stores the type and re-filters with an empty query, so any text in the search field is not
     * re-applied.
     */
    public void setContactListType(ContactFilterType type) {
        contactListType = type;
        reloadContacts();
        updatePermissionState();

        PreferenceService.getInstance().setInt("lastSelectedMenuOption", type.getValue());
        contactsAdapter.setFilterType(type);
        contactsAdapter.getFilter().filter("");
    }

    public void inviteItem(ContactRow row) {
        InviteManager.INSTANCE.sendInviteForContact(null, null, false, this, row, null, null);
    }

    ContactSelectionListener selectionListener;

    public void setSelectionListener(ContactSelectionListener selectionListener) {

        this.selectionListener = selectionListener;
    }

    /**
     * Linear scan using equals that returns the first matching key, or 0 when none matches. Keys
     * start at 1 because memberIdCounter is incremented before use, so 0 never exists and a later
     * remove(0) changes nothing.
     */
    private static int findNumberKey(Map<Integer, ContactNumber> map, ContactNumber value) {
        for (Map.Entry<Integer, ContactNumber> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }

        return 0;
    }

    // Adds the number to the selection or removes it; returns whether the contact has a selected number
    private Boolean toggleNumberSelection(ContactWrapper wrapper, Contact contact, ContactNumber number) {
        // The blocked and invalid-number checks run only when both the full and plain numbers are
        // non-null, and the blocked check is skipped in GROUP_INFO. Either failure returns false
        // without changing the selection.
        String fullNumber = number.getFullNumber();
        boolean added = false;
        Boolean failed = false;
        if (fullNumber != null) {
            String plainNumber = number.getNumber();
            if (plainNumber != null) {
                if (Engine.getInstance().getBlockService().findBlockedContact(plainNumber) != null
                        && screenType.ordinal() != ContactsScreenType.GROUP_INFO.ordinal()) {
                    CallActions.showBlockedContactDialog(getActivity(), plainNumber, null);
                    return failed;
                }
                if (PhoneUtils.toE164WithoutPlus(plainNumber, PhoneUtils.getDefaultZipCode(), false) == null) {
                    BaseScreenFragment.showCustomToastRes(getActivity(), R.string.invalid_number_for_message);
                    return failed;
                }
            }
        }
        // The size before the change is kept to detect the 0 to 1 and 1 to 0 transitions that show
        // or hide the avatar strip.
        int previousSize = selectedNumbers.size();
        if (selectedNumbers.values().contains(number)) {
            // In GROUP_INFO an existing member's number cannot be deselected; a dialog explains
            // this and the selection stays.
            if (screenType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal() && groupMemberNumbers.contains(number)) {
                AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
                builder.setMessage(R.string.number_is_member_of_group);
                builder.setCancelable(true);
                builder.setPositiveButton(getActivity().getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                DialogUtils.applyDialogStyle(dialog);
            } else {
                // The key is also the avatar's view id, so the view and the map entry are removed
                // together.
                int key = findNumberKey(selectedNumbers, number);
                groupMembersLayout.removeView(groupMembersLayout.findViewById(key));
                selectedNumbers.remove(key);
            }
        } else {
            // The limit counts preselected members too. In GROUP_CALL, with 3 numbers selected a
            // fourth gets the group_members_limit toast and false is returned.
            if (selectedNumbers.size() == maxGroupMembers) {
                BaseScreenFragment.showCustomToastRes(getContext(), R.string.group_members_limit);
                return failed;
            }
            if (PhoneUtils.toE164WithoutPlus(number.getNumber(), PhoneUtils.getDefaultZipCode(), false) == null) {
                return failed;
            }
            // The map entry is added even without an activity, but the avatar only with one. The
            // strip scrolls to its right end 100 ms later, once the new avatar has been laid out.
            selectedNumbers.put(memberIdCounter.addAndGet(1), number);
            if (getActivity() != null) {
                LinearLayout memberView = createMemberAvatar(wrapper, contact, number, memberIdCounter.get());
                groupMembersLayout.addView(memberView);
                membersScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        membersScrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                }, 100L);
            }
            added = true;
        }
        if (selectedNumbers.size() == 0 && previousSize == 1) {
            hideGroupMembersLayout();
        } else if (selectedNumbers.size() == 1 && previousSize == 0) {
            showGroupMembersLayout();
        }
        updateTitle();
        // For a contact with numbers A and B both selected, turning A off still returns true
        // because B remains. With no contact the result is simply true on add and false on
        // removal.
        if (contact != null) {
            for (ContactNumber contactNumber : contact.getContactNumbers()) {
                if (selectedNumbers.containsValue(contactNumber)) {
                    return true;
                }
            }
        }
        return added;
    }

    /**
     * viewId matches the number's key in selectedNumbers. The label and avatar come from the
     * contact when known, otherwise from a stored profile, otherwise from the email or number.
     */
    private LinearLayout createMemberAvatar(ContactWrapper wrapper, Contact contact, ContactNumber number, int viewId) {
        GroupChatRoundAvatar avatar = new GroupChatRoundAvatar(getContext());
        avatar.setId(viewId);
        avatar.setClickable(true);
        AvatarImageView avatarImageView = avatar.avatarImageView;
        ImageView deleteImage = avatar.deleteImage;
        TextView contactName = avatar.contactName;
        contactName.setTextColor(Color.BLACK);
        if (screenType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal()) {
            // GROUP_INFO looks up the profile by the plain number; other modes use the full number
            // and fall back to the profile attached to the ContactNumber.
            Profile profile = getStorageService().getProfile(number.getNumber());
            if (contact != null) {
                if (!TextUtils.isEmpty(contact.getFirstName())) {
                    contactName.setText(contact.getFirstName());
                } else {
                    contactName.setText(contact.getName());
                }
                avatarImageView.loadAvatar(number.getFullNumber(), false);
            } else if (profile != null) {
                if (!TextUtils.isEmpty(profile.getFirstName())) {
                    contactName.setText(profile.getFirstName());
                } else if (!TextUtils.isEmpty(profile.getDisplayName())) {
                    contactName.setText(profile.getDisplayName());
                } else {
                    contactName.setText(profile.getKey());
                }
                avatarImageView.loadAvatar(profile.getKey(), false);
            } else {
                String avatarKey;
                // && binds before ||, so the email is used when it is non-empty and
                // preferEmailDisplay is set, or when the number is empty.
                if (!TextUtils.isEmpty(number.getEmail()) && AppConstants.preferEmailDisplay || TextUtils.isEmpty(number.getNumber())) {
                    contactName.setText(number.getEmail());
                    avatarKey = number.getEmail();
                } else {
                    contactName.setText(number.getNumber());
                    avatarKey = number.getNumber();
                }
                avatarImageView.loadAvatar(avatarKey, false);
            }
        } else {
            Profile profile = getStorageService().getProfile(number.getFullNumber());
            if (profile == null) {
                profile = number.getProfile();
            }
            if (contact != null) {
                if (!TextUtils.isEmpty(contact.getFirstName())) {
                    contactName.setText(contact.getFirstName());
                } else {
                    contactName.setText(contact.getName());
                }
                avatarImageView.loadAvatar(number.getFullNumber(), false);
            } else if (profile != null && profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) {
                if (!TextUtils.isEmpty(profile.getFirstName())) {
                    contactName.setText(profile.getFirstName());
                } else if (!TextUtils.isEmpty(profile.getDisplayName())) {
                    contactName.setText(profile.getDisplayName());
                } else {
                    contactName.setText(profile.getKey());
                }
                avatarImageView.loadAvatar(profile.getKey(), false);
            } else {
                String avatarKey;
                if (!TextUtils.isEmpty(number.getEmail()) && AppConstants.preferEmailDisplay || TextUtils.isEmpty(number.getNumber())) {
                    contactName.setText(number.getEmail());
                    avatarKey = number.getEmail();
                } else {
                    contactName.setText(number.getNumber());
                    avatarKey = number.getNumber();
                }
                avatarImageView.loadAvatar(avatarKey, false);
            }
        }
        // Tapping an avatar toggles its number, which removes it from the selection and the strip
        // since it is already selected.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteImage.isShown()) {
                    deleteImage.setVisibility(View.VISIBLE);
                } else {
                    // Existing group members cannot be removed from the selection
                    if (number != null && number.getNumber() != null && currentGroupMembers != null) {
                        for (Iterator<ChatMember> iterator = currentGroupMembers.iterator(); iterator.hasNext(); ) {
                            ChatMember member = iterator.next();
                            String memberNumber = PhoneUtils.removeServerSuffix(member.getMemberJid());
                            if (number.getNumber().equals(memberNumber)) {
                                return;
                            }
                        }
                    }
                    updateFavoriteState(wrapper, toggleNumberSelection(wrapper, contact, number));
                }
            }
        });
        return avatar;
    }

    /**
     * A null result is ignored. Only rows backed by a contact are recorded by contact id, and
     * GROUP_INFO also sets the contact's addGroup flag. The row is refreshed only when the query
     * is empty; otherwise clearing the query below submits an empty query, which re-filters with
     * contactListType.
     */
    private void updateFavoriteState(ContactWrapper wrapper, Boolean selected) {
        if (selected == null) {
            return;
        }
        if (wrapper != null && wrapper.getContactObj() != null) {
            if (addGroupStates == null) {
                addGroupStates = new HashMap<>();
            }
            addGroupStates.put(wrapper.getContactObj().getId(), selected);
            contactsAdapter.setSelectedStates(addGroupStates);
            if (screenType.ordinal() == ContactsScreenType.GROUP_INFO.ordinal()) {
                wrapper.getContactObj().setAddGroup(selected);
            }
            if (((SearchView) searchMenuItem.getActionView()).getQuery().length() == 0) {
                int position = contactsAdapter.getPositionByIdentifier(wrapper.getIdentifier());
                contactsRecycler.getRecycledViewPool().clear();
                contactsAdapter.refreshItem(position);
            }
        }
        // setQuery with submit true sends the empty query through onQueryTextSubmit, so the filter
        // returns to contactListType.
        if (isSearchActive()) {
            ((SearchView) searchMenuItem.getActionView()).setQuery("", true);
        }
    }

    public void setTitleController(TitleController controller) {
        titleController = controller;
    }

    /**
     * With no contact, sendInviteForContact gets null number and email lists; otherwise the
     * contact's full numbers and emails are passed.
     */
    public void inviteContact(Contact contact, ContactRow row) {
        if (contact == null) {
            InviteManager.INSTANCE.sendInviteForContact(null, null, true, this, row, null, null);
            return;
        }
        List<String> numbers = ContactsManagerHelper.INSTANCE.getFullNumbers(contact.getContactNumbers());
        List<String> emails = ContactsManagerHelper.INSTANCE.getEmails(contact.getContactNumbers());
        InviteManager.INSTANCE.sendInviteForContact(numbers, emails, true, this, row, null, null);
    }

    /**
     * This and the remaining GroupEventListener and RoomModel callbacks do nothing here.
     */
    @Override
    public void onMembersChanged() {
    }

    @Override
    public void rollChanged(String memberJid) {
    }

    @Override
    public void requestResponce(GroupCommand requestType, Conversation conversation, String memberJid) {
    }

    @Override
    public void requestFaild(GroupCommand requestType, String message, String memberJid) {
    }

    @Override
    public void destroy() {
    }
}
