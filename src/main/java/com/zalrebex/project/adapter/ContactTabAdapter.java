/*
 * Feeds a RecyclerView with a mixed contact list: contacts, favorites, header rows and action
 * rows, each chosen by its ContactWrapper's item view type. Rows come from the list stored in
 * contactListFiltered, which SearchFilter, update() and the empty-query path replace; every count,
 * type and bind call reads it through a lock-guarded getter. After each replacement the sections
 * array is rebuilt with one name per displayed row. Taps go to the owning ScreenTabContacts or,
 * when the in-call constructor was used, to the conference call delegate. A CONTACT_CHANGED
 * notification rebinds only the affected contact's row.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.project.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.project.core.enums.SearchFilterType;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.ContactSyncManager;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.contactutils.ContactList;
import com.zalrebex.project.items.ContactTabAdapterItem;
import com.zalrebex.project.managers.DrawableManager;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.project.screens.contacts.ScreenTabContacts;
import com.zalrebex.project.screens.groupcall.IConferenceCallService;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenMyAccount;
import com.zalrebex.project.utils.ProjectUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

public class ContactTabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer, Filterable {

    private static final String TAG = ContactTabAdapter.class.getName();

    /**
     * Held weakly, so the adapter does not keep the delegate alive; get() can return null once the
     * delegate is collected.
     */
    private WeakReference<IConferenceCallService> conferenceCallDelegate;


    /**
     * Unfiltered source list set by setItems() or update(), or emptied by the filter when the
     * permission check fails; writes happen under itemsSyncObject.
     */
    private List<ContactWrapper> mItems = new ArrayList<>();
    private final Object itemsSyncObject = new Object();

    /**
     * The list actually on screen, read only through getContactListFiltered(); it starts empty, so
     * getItemCount() is 0 until the first filter pass or update().
     */
    private List<ContactWrapper> contactListFiltered = new ArrayList<>();
    /**
     * Guards only the contactListFiltered reference, not the contents of the list it points to.
     */
    private final Object listLock = new Object();

    private ScreenTabContacts listFragment;
    private SearchFilterType searchType = SearchFilterType.ALL;
    /**
     * elapsedRealtime of the last accepted tap, shared by all rows for the tap debounce.
     */
    private Long mLastClickTime = 0L;
    /**
     * Only the values of this map are consulted, by isChecked() on the GROUP_INFO screen; the
     * setter swaps the reference.
     */
    private Map<Integer, ContactNumber> selectedContactList = new HashMap<>();
    /**
     * Lowercased query of the last filter pass; when non-empty, rows show their name in the
     * highlighted search text view instead of the plain one.
     */
    private String searchKey;
    /**
     * Contact id to checked state, used for every screen but GROUP_INFO; a null map or missing id
     * binds as unchecked.
     */
    private HashMap<Long, Boolean> checkBoxSelectedMap;
    private boolean mIsForChat = false;
    /**
     * Set only by the in-call constructor; it picks the conversation contact source and routes
     * contact-row taps to the conference delegate.
     */
    private boolean mIsInCall = false;

    private ScreenTabContacts.ForWhichScreen forWhichScreen;

    private final Context context;

    public Map<Integer, ContactNumber> getSelectedContactList() {
        return selectedContactList;
    }

    public void setSelectedContactList(Map<Integer, ContactNumber> selectedContactList) {
        this.selectedContactList = selectedContactList;
    }

    /**
     * One entry per displayed row, so a section index is also a row index, which
     * getPositionForSection relies on.
     */
    private String[] sections;

    /**
     * Constructor for ordinary contact screens; clicks are delegated to listFragment.
     */
    public ContactTabAdapter(ScreenTabContacts listFragment, Context context, ScreenTabContacts.ForWhichScreen _forScreen) {
        this.context = context;
        this.listFragment = listFragment;
        this.forWhichScreen = _forScreen;
        addObservers();
    }

    /**
     * The observer payload must be a String contact identifier; null or non-String payloads are
     * ignored. The row is found through getContactPosition(), and -1 (not displayed) is skipped.
     * The lambda returns Unit.INSTANCE because NotificationCenter takes a Kotlin function type.
     */
    private void addObservers() {

        NotificationCenter.INSTANCE.addObserver(
                this,
                NotificationCenter.NotificationType.CONTACT_CHANGED,
                notificationObject -> {

                    if (notificationObject == null) {
                        return Unit.INSTANCE;
                    }

                    String contactId = notificationObject instanceof String
                            ? (String) notificationObject
                            : null;

                    if (contactId == null) {
                        return Unit.INSTANCE;
                    }

                    int position = ContactTabAdapter.this.getContactPosition(contactId);

                    if (position == -1) {
                        return Unit.INSTANCE;
                    }

                    // Rebinding a single row keeps scroll position and avoids redrawing the whole
                    // list for one changed contact.
                    ContactTabAdapter.this.notifyItemChanged(position);

                    return Unit.INSTANCE;
                }
        );

    }

    /**
     * In-call constructor: no fragment is stored, only a weak reference to the conference
     * delegate, and mIsInCall is turned on.
     */
    public ContactTabAdapter(Context context, ScreenTabContacts.ForWhichScreen _forScreen, IConferenceCallService conferenceCallDelegate) {
        this.conferenceCallDelegate = new WeakReference<>(conferenceCallDelegate);
        this.context = context;
        this.forWhichScreen = _forScreen;
        this.mIsInCall = true;
        addObservers();
    }


    /**
     * Binds a type 0 contact row. The avatar is loaded only for a contact with a non-empty
     * identifire. Every optional sub-view is shown or hidden explicitly because recycled item
     * views keep their previous state.
     */
    private void fillContactView(ContactWrapper item, ContactTabAdapterItem v) {
        if (item.getContactObj() != null && !item.getContactObj().getIdentifire().equals("")) {
            Contact contact = item.getContactObj();
            v.imageView.loadAvatar(contact.getIdentifire());
        }
        // Comparing ordinals is the same as comparing the enum constants. The invite label appears
        // only outside SINGLE_CHAT, GROUP_CHAT, GROUP_INFO and GROUP_CALL, and only for a contact
        // with no number whose isZangi() returns 1.
        if (!(forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.SINGLE_CHAT.ordinal() || forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.GROUP_CHAT.ordinal() || forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.GROUP_INFO.ordinal() || forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.GROUP_CALL.ordinal()) && item.getContactObj() != null && !hasZnumber(item.getContactObj().getContactNumbers())) {
            v.getLabelTextView().setVisibility(View.VISIBLE);
            // The row view goes along with the contact so the fragment can act on the tapped item.
            v.getLabelTextView().setOnClickListener(v1 -> listFragment.inviteOnClick(item.getContactObj(), v));
        } else {
            if (v.getMLabelTextView() != null) {
                v.getLabelTextView().setVisibility(View.GONE);
            }
        }

        if (v.getCheckBox() != null && item.getContactObj() != null) {
            // On GROUP_INFO the check state comes from selectedContactList through isChecked();
            // other screens read checkBoxSelectedMap by contact id.
            if (forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.GROUP_INFO.ordinal()) {
                v.getCheckBox().setCheked(isChecked(item.getContactObj()));
            } else {
                if (checkBoxSelectedMap != null && checkBoxSelectedMap.get(item.getContactObj().getId()) != null) {
                    v.getCheckBox().setCheked(checkBoxSelectedMap.get(item.getContactObj().getId()));
                } else {
                    v.getCheckBox().setCheked(false);
                }
            }
        }

        // Header parts are hidden here because a view that last showed a letter or favorites
        // header may be reused for a contact.
        if (v.getMLetterTextView() != null) {
            v.getLetterTextView().setVisibility(View.GONE);
        }

        if (v.getMSeperatorLineView() != null) {
            v.getSeperatorLineView().setVisibility(View.GONE);
        }

        // With an active query the name goes into the search text view with the query highlighted;
        // the hidden plain textView is still filled.
        if (!(searchKey == null || searchKey.equals(""))) {
            v.textView.setVisibility(View.GONE);
            v.getSearchTextView().setVisibility(View.VISIBLE);
            if (item.getContactObj() != null) {
                v.textView.setText(item.getContactObj().getDisplayName());
            }
            ProjectUtils.highlightText(v.getSearchTextView(), item.getContactObj().getDisplayName(), searchKey, TextView.BufferType.SPANNABLE);
        } else {
            if (v.getMSearchTextView() != null) {
                v.getSearchTextView().setVisibility(View.GONE);
            }
            v.textView.setVisibility(View.VISIBLE);
            if (item.getContactObj() != null) {
                v.textView.setText(item.getContactObj().getDisplayName());
            }
        }

        // The selected marker is shown only for contacts flagged by isAddGroup().
        if (item.getContactObj() != null && item.getContactObj().isAddGroup()) {
            v.getSelectedImageView().setVisibility(View.VISIBLE);
        } else if (v.getMSelectedImageView() != null) {
            v.getSelectedImageView().setVisibility(View.GONE);
        }
    }

    /**
     * Binds a type 1 favorite row. It forces view type 1 and non-header mode itself before filling
     * the name and avatar from getFavoriteObj().
     */
    private void fillFavoriteView(ContactWrapper item, ContactHolder v) {
        String name = null;

        ContactTabAdapterItem itemView = (ContactTabAdapterItem) v.itemView;
        itemView.setViewType(1);
        itemView.setSingleLetter(false);
        Contact contact = item.getFavoriteObj();
        if (contact != null) {
            name = contact.getName();
            itemView.imageView.loadAvatar(contact.getIdentifire());

            // The negated condition shows the label only when the screen is not one of the four
            // chat or group screens and the favorite's isZangi() is false, matching the rule for
            // contact rows.
            if (!((forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.SINGLE_CHAT.ordinal() || forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.GROUP_CHAT.ordinal() || forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.GROUP_INFO.ordinal() || forWhichScreen.ordinal() == ScreenTabContacts.ForWhichScreen.GROUP_CALL.ordinal()) || item.getFavoriteObj() == null || item.getFavoriteObj().isZangi())) {
                itemView.getLabelTextView().setVisibility(View.VISIBLE);
                itemView.getLabelTextView().setOnClickListener(v1 -> listFragment.inviteOnClick(item.getFavoriteObj(), null));
            } else {
                if (itemView.getMLabelTextView() != null) {
                    itemView.getLabelTextView().setVisibility(View.GONE);
                }
            }
        } else {
            // Without a favorite contact, name stays null, so both the plain and the highlighted
            // text get null.
            itemView.getLabelTextView().setVisibility(View.GONE);
        }
        if (!(searchKey == null || searchKey.equals(""))) {
            itemView.textView.setVisibility(View.GONE);
            itemView.getSearchTextView().setVisibility(View.VISIBLE);
            ProjectUtils.highlightText(itemView.getSearchTextView(), name, searchKey, TextView.BufferType.SPANNABLE);
        } else {
            if (itemView.getMSearchTextView() != null) {
                itemView.getSearchTextView().setVisibility(View.GONE);
            }
            itemView.textView.setVisibility(View.VISIBLE);
            itemView.textView.setText(name);
        }
    }

    /**
     * Binds the type 5 row whose text is the key stored through setNotFinded, with the default
     * avatar; the invite label never shows there.
     */
    private void fillNoFindedContact(ContactWrapper item, ContactTabAdapterItem v) {
        v.configureItem(item.getNotFinded(), DrawableManager.INSTANCE.getDefaultAvatarDrawable(), true);
        if (v.getMLabelTextView() != null) {
            v.getLabelTextView().setVisibility(View.GONE);
        }
    }

    /**
     * Android runs performFiltering on a worker thread and publishResults on the UI thread; only
     * publishResults swaps the displayed list and notifies.
     */
    class SearchFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint is treated like an empty query, which restores the full list.
            if (constraint == null) constraint = "";
            String key = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            List<ContactWrapper> list = new ArrayList<>();

            // An empty query restores a whole source list instead of matching: the conversation
            // list in call or chat mode, all wrappers for ALL, otherwise internal wrappers. If the
            // permission request returns false, an empty list is published instead. The returned
            // values are mItems itself, so once published the source and displayed lists are the
            // same object.
            if (constraint.equals("")) {
                if (!ContactSyncManager.INSTANCE.requestContactPermissions(false, null)) {
                    mItems = new ArrayList<>();
                    searchKey = key;
                    results.values = mItems;
                    results.count = mItems.size();
                    return results;
                }
                if (mIsInCall) {
                    setItems(ContactList.INSTANCE.getInternalContactWrappersForConversation());
                } else if (mIsForChat) {
                    setItems(ContactList.INSTANCE.getInternalContactWrappersForConversation());
                } else if (searchType == SearchFilterType.ALL) {
                    setItems(ContactList.INSTANCE.getAllContactWrappers());
                } else {
                    setItems(ContactList.INSTANCE.getInternalContactWrappers());
                }
                searchKey = key;
                results.values = mItems;
                results.count = mItems.size();
                return results;
            }

            // For a non-empty query outside call or chat mode the source is every wrapper;
            // searchType then acts per match, not by picking the source.
            List<ContactWrapper> sourceList;

            synchronized (itemsSyncObject) {
                if (mIsInCall) {
                    sourceList = ContactList.INSTANCE.getInternalContactWrappersForConversation();
                } else if (mIsForChat) {
                    sourceList = ContactList.INSTANCE.getInternalContactWrappersForConversation();
                } else {
                    sourceList = ContactList.INSTANCE.getAllContactWrappers();
                }

                for (ContactWrapper wrapper : sourceList) {
                    Contact contact = wrapper.getContactObj();

                    // Letter headers are not searchable
                    if (wrapper.getItemViewType() == 2) {
                        continue;
                    }

                    // A name match is case-insensitive and counts when the type is ALL or the
                    // contact's isZangi() is true; otherwise the numbers are still checked.
                    // Example: query "55" in ALL mode against a contact "Ann" with number
                    // "+15551234": the name fails, the number contains "55", so the wrapper is
                    // added once.
                    if (contact != null) {
                        if (contact.getName() != null && contact.getName().toLowerCase().contains(key)) {
                            if (searchType == SearchFilterType.ALL || contact.isZangi()) {
                                list.add(wrapper);
                                continue;
                            }
                        }

                        List<ContactNumber> phoneNumbers = contact.getContactNumbers();

                        if (phoneNumbers != null && phoneNumbers.size() > 0) {
                            for (ContactNumber phoneNumber : phoneNumbers) {
                                // A number matches on its digits only when it has no email; an
                                // email matches by containing the lowercased key. Outside ALL,
                                // only numbers whose isZangi() returns 1 count, and break stops
                                // after the first hit so a wrapper is added once.
                                if (((phoneNumber.getNumber() != null && phoneNumber.getNumber().contains(key) && !phoneNumber.isHaveEmail()) || (phoneNumber.getEmail() != null && phoneNumber.getEmail().contains(key))) && (searchType == SearchFilterType.ALL || phoneNumber.isZangi() == 1)) {
                                    list.add(wrapper);
                                    break;
                                }
                            }
                        }
                    } else {
                        if (key.isEmpty()) {
                            if (wrapper.getItemViewType() == 6) {
                                list.size();
                                continue;
                            }

                            if (searchType == SearchFilterType.ALL || true) {
                                list.add(wrapper);
                                continue;
                            }
                        }

                    }
                }
            }

            // In chat mode a query with no match yields one placeholder wrapper carrying the typed
            // key, so the user can still act on what was typed.
            if (mIsForChat && list.isEmpty() && !key.isEmpty()) {
                ContactWrapper contact = new ContactWrapper();
                contact.setNotFinded(key);
                list.add(contact);
            }

            searchKey = key;
            results.values = list;
            results.count = list.size();


            // Built from the filtered names; publishResults rebuilds it again from the list it
            // installs.
            sections = new String[list.size()];

            for (int i = 0; i < list.size(); i++) {
                sections[i] = list.get(i).getName();
            }
            return results;
        }

        /**
         * The suppressed warning covers the raw cast of results.values; null results show an empty
         * list. Sections are rebuilt before notifyDataSetChanged so the indexer matches the rows
         * that are about to be bound.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {

            if (filterResults != null && filterResults.values != null) {
                setContactListFiltered((ArrayList) filterResults.values);
            } else {
                setContactListFiltered(new ArrayList<ContactWrapper>());
            }
            List<ContactWrapper> shown = getContactListFiltered();
            sections = new String[shown.size()];
            for (int i = 0; i < shown.size(); i++) {
                sections[i] = shown.get(i).getName();
            }
            notifyDataSetChanged();

        }

    }

    /**
     * A new SearchFilter is returned on each call, but every instance writes the same adapter
     * fields (mItems, searchKey, sections and the displayed list).
     */
    @Override
    public Filter getFilter() {
        return new SearchFilter();
    }

    /**
     * Returns every displayed row index that matches phone, and may swap the row's contact for a
     * fresher one from message storage. A row whose contact has an empty ppUriSuffix is checked
     * through the stored contact found by identifire, on its suffix or on any exact email match. A
     * row with its own suffix matches on equality. Favorites match only through the stored
     * contact's suffix and are never replaced. Example: row 4 has suffix "123" and phone is "123";
     * if getContactNumber("123") has a first contact C, row 4 now holds C, and the result is [4].
     */
    public List<Integer> getItemPosition(String phone) {
        List<Integer> findPositions = new ArrayList<>();
        List<ContactWrapper> itemList = getContactListFiltered();
        for (int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).getContactObj() != null) {
                if (TextUtils.isEmpty(itemList.get(i).getContactObj().getPpUriSuffix())) {
                    Contact justContact = ZangiEngine.getInstance().getMessageStorage().getContactByJid(itemList.get(i).getContactObj().getIdentifire());
                    if (justContact != null) {
                        if (!TextUtils.isEmpty(justContact.getPpUriSuffix()) && justContact.getPpUriSuffix().equals(phone)) {
                            ContactNumber ppContactNumber = ZangiEngine.getInstance().getMessageStorage().getContactNumber(justContact.getPpUriSuffix(), null);
                            // Falls back to the stored contact when no ContactNumber exists for
                            // its suffix, so a matched row still gets a contact.
                            Contact final2 = ppContactNumber != null ? ppContactNumber.getFirstContact() : justContact;
                            if (final2 != null) {
                                itemList.get(i).setContactObj(final2);
                            }
                            findPositions.add(i);
                        } else {
                            if (justContact.getContactNumbers().size() > 0) {
                                for (ContactNumber contactNumber : justContact.getContactNumbers()) {
                                    if (contactNumber.getEmail() != null && contactNumber.getEmail().equals(phone)) {
                                        ContactNumber ppContactNumber = ZangiEngine.getInstance().getMessageStorage().getContactNumber(justContact.getPpUriSuffix(), null);
                                        Contact final2 = ppContactNumber != null ? ppContactNumber.getFirstContact() : justContact;
                                        if (final2 != null) {
                                            itemList.get(i).setContactObj(final2);
                                        }
                                        findPositions.add(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else if (itemList.get(i).getContactObj().getPpUriSuffix().equals(phone)) {
                    ContactNumber ppContactNumber = ZangiEngine.getInstance().getMessageStorage().getContactNumber(itemList.get(i).getContactObj().getPpUriSuffix(), null);
                    // Here there is no fallback: the row keeps its current contact unless storage
                    // supplies a first contact, but the index is still reported.
                    Contact final2 = ppContactNumber != null ? ppContactNumber.getFirstContact() : null;
                    if (final2 != null) {
                        itemList.get(i).setContactObj(final2);
                    }
                    findPositions.add(i);
                }
            }
            if (i >= itemList.size()) {
                continue;
            }
            if (itemList.get(i).getFavoriteObj() != null) {
                Contact justContact = ZangiEngine.getInstance().getMessageStorage().getContactByJid(itemList.get(i).getFavoriteObj().getIdentifire());
                if (justContact != null && !TextUtils.isEmpty(justContact.getPpUriSuffix()) && justContact.getPpUriSuffix().equals(phone)) {
                    findPositions.add(i);
                }
            }
        }
        return findPositions;
    }


    /**
     * Returns true on the first number whose isZangi() is 1; a null or empty list gives false.
     */
    public boolean hasZnumber(List<ContactNumber> contactNumbers) {
        if (contactNumbers == null || contactNumbers.isEmpty()) {
            return false;
        }
        List<ContactNumber> zNums = new ArrayList<>(contactNumbers.size());
        for (ContactNumber item : contactNumbers) {
            if (item.isZangi() == 1) {
                zNums.add(item);
                return true;
            }
        }
        return false;
    }

    /**
     * Type codes as bound below: 0 contact, 1 favorite, 2 letter header, 5 not found, 6 favorites
     * header, 7 invite, 8 add to favorites, 9 "you" header, 10 account row.
     */
    @Override
    public int getItemViewType(int position) {
        return getContactListFiltered().get(position).getItemViewType();
    }

    /**
     * Every type uses the same item view class; its real type is set at bind time through
     * setViewType, and the listeners read view.getViewType() at tap time, so they follow whatever
     * the latest bind set.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ContactTabAdapterItem v = new ContactTabAdapterItem(context, forWhichScreen);
        final ContactHolder holder = new ContactHolder(v);
        if (v.getViewType() == 0) {
            v.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover);
        }
        // The tap handler is added once per view, when it is created; getAdapterPosition() is read
        // at tap time so it reflects the row currently bound.
        v.setOnClickListener(v2 -> {
            // Ignore repeated taps within 100 ms
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < 100) {
                return;
            }
            // Only accepted taps move the timestamp. Example: taps at 0, 60 and 110 ms leave 60
            // ignored and accept 110, since 110 − 0 ≥ 100.
            mLastClickTime = SystemClock.elapsedRealtime();

            ContactTabAdapterItem view = (ContactTabAdapterItem) v2;

            switch (view.getViewType()) {
                // Contact rows go to the fragment normally and to the conference delegate in call
                // mode, each with the adapter position.
                case 0:
                    if (!mIsInCall) {
                        listFragment.OnClickListener(v2, holder.getAdapterPosition());
                    } else {
                        conferenceCallDelegate.get().contactScreenItemClick(holder.getAdapterPosition());
                    }
                    break;
                case 5:
                    listFragment.OnClickListener(v2, holder.getAdapterPosition());
                    break;

                case 1:
                    List<ContactWrapper> wrappers = getContactListFiltered();
                    int position = holder.getAdapterPosition();
                    // -1 is RecyclerView's no-position value; the size check also covers a
                    // position made stale by a list swap before the tap.
                    if (position == -1 || position >= wrappers.size())
                        break;
                    ContactWrapper _wrapper = wrappers.get(position);
                    listFragment.getOnFavoriteClickLsitener().onClick(_wrapper.getFavoriteObj());
                    break;
                case 7:
                    listFragment.itemInviteFrinedsClick(view);
                    break;
                case 8:
                    listFragment.itemAddToFavoriteClick();
                    break;


                // The account row opens ScreenMyAccount directly through the shared screen
                // service, not through the fragment.
                case 10:
                    BaseScreenFragment.getScreenService().showFragment(ScreenMyAccount.class);
                    break;

                default:
                    break;

            }
        });

        v.setOnLongClickListener(v12 -> {
            if (((ContactTabAdapterItem) v12).getViewType() == 1) {
                // Like the tap handler, a stale or unbound position is ignored. The
                // listener always returns true, consuming every long press.
                List<ContactWrapper> wrappers = getContactListFiltered();
                int position = holder.getAdapterPosition();
                if (position != -1 && position < wrappers.size()) {
                    ContactWrapper wrapper = wrappers.get(position);
                    listFragment.getOnFavoriteClickLsitener().onLongClick(wrapper.getFavoriteObj());
                }
            }
            return true;
        });

        return holder;
    }

    /**
     * An index past the current count is logged and skipped, so the view keeps whatever it showed
     * before. The header flag, view type and tap-to-select hint are reset first, because a
     * recycled view may arrive from any other type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        if (getItemCount() <= 0 || index > (getItemCount() - 1)) {
            Log.e(TAG, "size  ===== " + getItemCount());
            return;
        }
        ContactWrapper item = getContactListFiltered().get(index);

        int viewType = holder.getItemViewType();

        ContactTabAdapterItem itemView = (ContactTabAdapterItem) holder.itemView;
        itemView.setSingleLetter(false);
        itemView.setViewType(viewType);
        if (itemView.getMTvTapToSelect() != null) {
            itemView.getMTvTapToSelect().setVisibility(View.GONE);
        }
        switch (viewType) {
            case 5:
                fillNoFindedContact(item, itemView);
                break;

            case 0:
                fillContactView(item, itemView);
                break;

            // Header rows (6, 2, 9) show only the letter text, lose their background and are made
            // non-clickable, so the tap listener set at creation does not fire for them.
            case 6:
                itemView.getLetterTextView().setText(context.getString(R.string.favorites));
                itemView.setSingleLetter(true);
                itemView.setBackgroundDrawable(null);
                itemView.setClickable(false);
                break;

            case 2:
                // Letter headers take their text from the wrapper's getRealName().
                itemView.getLetterTextView().setText(item.getRealName());
                itemView.setSingleLetter(true);
                itemView.setBackgroundDrawable(null);
                itemView.setClickable(false);
                break;

            case 1:
                fillFavoriteView(item, (ContactHolder) holder);
                break;

            case 9:
                itemView.getLetterTextView().setText(context.getString(R.string.you));
                itemView.setSingleLetter(true);
                itemView.setBackgroundDrawable(null);
                itemView.setClickable(false);
                break;

            case 10:
                itemView.configureItem(true);
                break;

            case 7:
                itemView.setIsInviteFreand();
                itemView.configureItem(context.getString(R.string.title_invite_to_zangi), DrawableManager.INSTANCE.getInviteFriendDrawable(), false);
                break;
            case 8:
                itemView.configureItem(context.getString(R.string.add_to_favorites), DrawableManager.INSTANCE.getFavoriteDrawable(), false);
                break;
            default:
                break;
        }

    }


    /**
     * A plain holder; all row state lives on the ContactTabAdapterItem it wraps.
     */
    private class ContactHolder extends RecyclerView.ViewHolder {
        public ContactHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Returns null instead of throwing when the position is outside the displayed list; the
     * exception is only logged.
     */
    public Object getItem(int position) {
        try {
            if (getContactListFiltered() == null) {
                return null;
            }
            return getContactListFiltered().get(position);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, e.getMessage() + e.getCause());
        }
        return null;
    }

    /**
     * The id equals the position, so ids change whenever filtering reorders or removes rows.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return getContactListFiltered() == null ? 0 : getContactListFiltered().size();
    }

    /**
     * Returns the source list reference itself, not a copy.
     */
    public List<ContactWrapper> getmItems() {
        return mItems;
    }

    /**
     * Clears the query even when items is null. It replaces only the source list and neither swaps
     * the displayed list nor notifies; sections are rebuilt from the displayed list, so they match
     * what is on screen, not items.
     */
    public void setItems(List<ContactWrapper> items) {
        searchKey = "";
        if (items == null) {
            return;
        }
        synchronized (itemsSyncObject) {
            mItems = items;
        }
        sections = new String[getContactListFiltered().size()];
        for (int i = 0; i < getContactListFiltered().size(); i++) {
            sections[i] = getContactListFiltered().get(i).getName();
        }
    }

    /**
     * Synchronized on the adapter instance, separate from the two lock objects. The same list
     * becomes both source and displayed list, then the whole view is rebound, so it belongs on the
     * UI thread like other adapter notifications. The key is stored even when the list is null.
     */
    public synchronized void update(List<ContactWrapper> _contacts, String key) {
        searchKey = key;
        if (_contacts == null) {
            return;
        }
        synchronized (itemsSyncObject) {
            mItems = _contacts;
        }
        setContactListFiltered(_contacts);
        sections = new String[getContactListFiltered().size()];
        for (int i = 0; i < getContactListFiltered().size(); i++) {
            sections[i] = getContactListFiltered().get(i).getName();
        }
        notifyDataSetChanged();
    }

    public Object[] getSections() {
        return sections;
    }

    /**
     * Identity mapping, valid because sections holds one entry per row.
     */
    public int getPositionForSection(int section) {
        return section;
    }

    /**
     * Every position reports section 0.
     */
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Finds the first row whose wrapper identifier equals key, or -1.
     */
    public int getPosition(String key) {
        if (getContactListFiltered().size() > 0) {
            for (int i = 0; i < (getContactListFiltered().size()); i++) {
                if (getContactListFiltered().get(i).getIdentifier().equals(key)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Only rows with a contact are compared; the first identifire match wins and -1 means the
     * contact is not displayed. This is the lookup the CONTACT_CHANGED observer uses.
     */
    public int getContactPosition(String identifire) {
        List<ContactWrapper> wrapper = getContactListFiltered();
        for (int i = 0; i < wrapper.size(); i++) {
            Contact itemContact = wrapper.get(i).getContactObj();
            if (itemContact != null && itemContact.getIdentifire().equals(identifire)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads and writes of the reference share listLock so a swap in publishResults or update() is
     * seen by readers on other threads.
     */
    private List<ContactWrapper> getContactListFiltered() {
        synchronized (listLock) {
            return contactListFiltered;
        }
    }

    private void setContactListFiltered(List<ContactWrapper> list) {
        synchronized (listLock) {
            contactListFiltered = list;
        }
    }

    /**
     * Takes effect on the next bind; nothing is rebound here.
     */
    public void setSearchKey(String key) {
        searchKey = key;
    }

    /**
     * True when any of the contact's numbers equals one of the selected values; an empty selection
     * returns false without reading the numbers.
     */
    private Boolean isChecked(Contact contact) {
        if (selectedContactList.size() > 0 && contact != null) {
            Boolean isSelected = false;
            List<ContactNumber> phoneList = contact.getContactNumbers();
            for (ContactNumber phone : phoneList) {
                if (selectedContactList.values().contains(phone)) {
                    isSelected = true;
                    break;
                }
            }
            return isSelected;
        }
        return false;
    }

    /**
     * Read on the next filter pass: with an empty query it picks all versus internal wrappers;
     * with a query it decides whether only isZangi matches count.
     */
    public void setSearchType(SearchFilterType type) {
        searchType = type;
    }

    /**
     * Chat mode uses the conversation source and enables the not-found placeholder row.
     */
    public void setForChat(boolean b) {
        mIsForChat = b;
    }


    /**
     * The map is kept by reference and read at bind time, so later changes to it show only after a
     * rebind.
     */
    public void setCheckBoxSelectedMap(HashMap<Long, Boolean> checkBoxSelectedMap) {
        this.checkBoxSelectedMap = checkBoxSelectedMap;
    }
}
