/*
 * Runs the dialer tab: keypad buttons edit a number field, and each text change resizes the text,
 * starts a background name lookup and filters the contact list under the keypad. Pressing dial
 * goes straight to a call or chat for short numbers longer than five characters. Any other number
 * starts an asynchronous status check and opens a bottom sheet of call, video, message, call-out
 * and callback actions, most of them behind a permission check. lookupNumber, checkNumberStatus,
 * validateNumberType and the sheet actions share pendingNumber, numberType, checkRequested and
 * isZangiContact. A storage key holds the last dialed number, which is restored on an empty dial
 * press and after returning from a call screen.
 */
package com.zalrebex.zangi.screens.phone;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.project.adapter.BottomSheetAdapter;
import com.zalrebex.zangi.adapter.ContactsAdapter3;
import com.zalrebex.project.call.CallHelper;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.ContactSyncManager;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.CoreUtils;
import com.zalrebex.zangi.core.utils.EventBus;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.UserInfoHelper;
import com.zalrebex.zangi.core.utils.VirtualNetworkCallName;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.contacts.ContactTypeBottomSheet;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore;
import com.zalrebex.zangi.screens.utils.ContactListItem;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.upcosystems.upco.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Implements ContactsAdapter3.ItemClickListener so that taps on the filtered contact rows arrive
 * in onContactClick.
 */
public class DialerFragment extends BaseScreenFragment implements ContactsAdapter3.ItemClickListener {
    /**
     * Snapshot of the field text, refreshed by the keypad listener and by openCameraForPhoto
     * before they use it.
     */
    private String currentNumber;
    /**
     * The same list instance is handed to the adapter and refilled in place by filterContacts, so
     * every refilter must be followed by setItems to refresh the rows.
     */
    ArrayList<ContactListItem> filteredContacts = new ArrayList<>();
    /**
     * Full search source: one item per phone number, ending with a "create new contact" item whose
     * contact is null; rebuilt when the contact list changes.
     */
    List<ContactListItem> contactItems;
    /**
     * Canonical class name, used both as the screen name and as the log tag.
     */
    private final String logTag3 = DialerFragment.class.getCanonicalName();
    private EditText numberInput;
    private InputMode inputMode;
    private TextView contactNameView;
    private Thread searchThread;
    /**
     * Reset to false at the start of every name lookup and set only by the latest one;
     * checkNumberStatus uses it to skip the server check.
     */
    private boolean isZangiContact = false;
    /**
     * Text size in pixels captured once the view is built; adjustTextSize never grows the text
     * past it, and while it is still 0 that method returns at once.
     */
    private float defaultTextSize = 0;
    private ImageView infoImage;
    private FrameLayout addButtonLayout;
    private FrameLayout deleteButtonLayout;
    private View mainDialerLayout;
    private View dialButton;
    private View checkProgressView;
    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private List<Contact> contacts;
    private RecyclerView contactsRecycler;
    private ContactsAdapter3 contactsAdapter;
    private View contactListDivider;
    private View zangiDivider;
    private FragmentActivity hostActivity;
    /**
     * Result of the status check for pendingNumber; null means the check has not answered yet.
     */
    private PhoneUtils.ZangiStatus numberType;
    /**
     * Number the bottom sheet actions act on, set by lookupNumber from the text typed at dial
     * time.
     */
    private String pendingNumber;
    /**
     * True once the message action was chosen, so a status answer that arrives later still opens
     * the conversation.
     */
    private boolean checkRequested;
    /**
     * Created only when the user has no email; its label follows the observed virtual call name.
     */
    private BottomSheetAdapter.BottomSheetAdapterItem callOutItem;
    private LinearLayout placeZangiLayout;
    private ContactTypeBottomSheet optionsSheet;
    // Key tags: 10 = '*', 11 = '#', 15 = delete
    private final View.OnClickListener keypadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The view tag is parsed as an int, so every view using this listener must carry a
            // numeric tag.
            int i = Integer.parseInt(view.getTag().toString());
            currentNumber = numberInput.getText().toString();
            if (i == 15) {
                // A cursor at position 0 is treated as the end of the text, so delete removes the
                // last character; for example "123" with the cursor at 0 gives pos 3 and leaves
                // "12".
                int pos = numberInput.getSelectionStart();
                if (pos == 0) {
                    pos = numberInput.length();
                }
                getCoreInstance().getAudioService().playBackspaceTone();
                // On an empty field pos stays 0 and nothing is removed, though the backspace tone
                // has already played.
                if (pos > 0) {
                    StringBuffer number = new StringBuffer(currentNumber);
                    number.delete(pos - 1, pos);
                    setNumberText(number.toString());
                    numberInput.setSelection(pos - 1);
                }
                return;
            }
            // The key code itself is passed for the tone, including 10 and 11 for star and hash.
            getCoreInstance().getAudioService().playDtmf(i);
            // Codes 0 to 9 become their digit, and the single resulting character is inserted at
            // the cursor by appendDigit.
            String code = (i == 10) ? "*" : ((i == 11) ? "#" : Integer.toString(i));
            String tempNumberStr = ScreenUtils.localizeDigits(code);
            appendDigit(tempNumberStr);
        }
    };
    private final View.OnClickListener callClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reads the field text at the moment of the press, so the dial action uses exactly
            // what is shown.
            String typedNumber = DialerFragment.this.numberInput.getText().toString();
            DialerFragment.this.onDialPressed(typedNumber);
        }
    };

    /**
     * The input mode starts as Numbers and is never reassigned in this class, so the focus
     * toggling in the text watcher always runs.
     */
    public DialerFragment() {
        setScreenName(logTag3);
        setCurrentScreen(ScreenType.DIALER_T);
        inputMode = InputMode.Numbers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final WeakReference<DialerFragment> wrDialerFragment = new WeakReference<>(this);
        View rootView = inflater.inflate(R.layout.screen_tab_dialer, container, false);

        contactListDivider = rootView.findViewById(R.id.contact_list_divider);
        zangiDivider = rootView.findViewById(R.id.number_zangi_divider_id);

        infoImage = rootView.findViewById(R.id.info_image_view_id);
        // The info icon opens the ScreenTabMore screen through the shared screen service.
        infoImage.setOnClickListener(view -> BaseScreenFragment.getScreenService().showScreen(ScreenTabMore.class));

        numberInput = rootView.findViewById(R.id.screen_tab_dialer_editText_number);
        if (AppConstants.HIDE_DIALER_HINT) {
            numberInput.setHint("");
        }


        // Label filled asynchronously by searchContactName with the matching contact or profile
        // name.
        contactNameView = (TextView) rootView.findViewById(R.id.find_contact_name);

        if (Build.VERSION.SDK_INT > 15) {
            numberInput.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }

        // Each digit key is given its label, its letter caption and the code the keypad listener
        // reads; key 0 also has a long press that inserts '+'.
        ViewUtils.setupDialButton(rootView, R.id.button0, "0", "+", 0, keypadListener);
        ViewUtils.setupDialButton(rootView, R.id.button1, "1", "", 1, keypadListener);
        ViewUtils.setupDialButton(rootView, R.id.button2, "2", "ABC", 2, keypadListener);
        ViewUtils.setupDialButton(rootView, R.id.button3, "3", "DEF", 3, keypadListener);
        ViewUtils.setupDialButton(rootView, R.id.button4, "4", "GHI", 4, keypadListener);
        ViewUtils.setupDialButton(rootView, R.id.button5, "5", "JKL", 5, keypadListener);
        ViewUtils.setupDialButton(rootView, R.id.button6, "6", "MNO", 6, keypadListener);
        ViewUtils.setupDialButton(rootView, R.id.button7, "7", "PQRS", 7, keypadListener);
        ViewUtils.setupDialButton(rootView, R.id.button8, "8", "TUV", 8, keypadListener);
        ViewUtils.setupDialButton(rootView, R.id.button9, "9", "WXYZ", 9, keypadListener);
        ViewUtils.setupDialButton(rootView, R.id.button_shape, "#", "", 11, keypadListener);
        ViewUtils.setupDialButton(rootView, R.id.button_star, "*", "", 10, keypadListener);
        // Delete shares the keypad listener through code 15, while the dial button has its own
        // listener, so its code 13 is never parsed by the keypad listener.
        ViewUtils.setupButton(rootView, R.id.screen_tab_dialer_button_del_layout, 15, keypadListener);
        ViewUtils.setupButton(rootView, R.id.dialler_button, 13, callClickListener);
        addButtonLayout = rootView.findViewById(R.id.screen_tab_dialer_button_add);
        deleteButtonLayout = rootView.findViewById(R.id.screen_tab_dialer_button_del_layout);
        mainDialerLayout = rootView.findViewById(R.id.main_dialer_layout);
        dialButton = rootView.findViewById(R.id.dialler_button);
        checkProgressView = rootView.findViewById(R.id.progress_bar_check_number);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);
        contactsRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_contacts);
        // Contacts are read synchronously here and flattened to one item per number before any
        // filtering.
        contacts = ZangiEngine.getInstance().getContactManager().getContacts();
        contactItems = buildContactItems(contacts);
        // The trailing item has a null contact; filterContacts always keeps it and onContactClick
        // recognizes it by its title.
        contactItems.add(new ContactListItem(null, getString(R.string.create_new_contact)));
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        contactsRecycler.setLayoutManager(layoutManager);
        // Dark theme is taken from the night bits of the current uiMode and handed to the adapter
        // for its styling.
        boolean darkTheme = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // getContext can return null when the fragment is not attached, so the application context
        // is used as a fallback for the adapter.
        Context context = getContext();
        if (context == null) {
            context = MainApplication.Companion.getAppContext();
        }
        contactsAdapter = new ContactsAdapter3(context, darkTheme);
        // The adapter starts with the still empty filtered list, so no rows show until text is
        // entered.
        contactsAdapter.setItems(filteredContacts);
        contactsAdapter.setItemClickListener(this);
        contactsRecycler.setAdapter(contactsAdapter);
        // The field starts unfocusable so a tap does not raise a keyboard; on API 26 and later the
        // soft input is also suppressed on focus.
        numberInput.setFocusable(false);
        if (Build.VERSION.SDK_INT >= 26) {
            numberInput.setShowSoftInputOnFocus(false);
        }
        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters inserted by this edit, not the resulting
                // length, so a change that only removes characters takes the else branch.
                if (count > 0) {
                    contactListDivider.setVisibility(View.VISIBLE);
                    addButtonLayout.setVisibility(View.VISIBLE);
                    deleteButtonLayout.setVisibility(View.VISIBLE);

                    if (AppConstants.ZANGI_NUMBER_HIDDEN) {
                        zangiDivider.setVisibility(View.GONE);
                    } else {
                        zangiDivider.setVisibility(View.VISIBLE);
                    }
                } else {
                    zangiDivider.setVisibility(View.GONE);
                    contactListDivider.setVisibility(View.INVISIBLE);
                    addButtonLayout.setVisibility(View.INVISIBLE);
                    deleteButtonLayout.setVisibility(View.INVISIBLE);
                }

                // The field becomes focusable, for cursor placement, only after an edit that
                // inserted characters.
                if (inputMode == InputMode.Numbers) {
                    boolean hasChar = false;
                    if (count > 0) {
                        hasChar = true;
                    }
                    numberInput.setFocusableInTouchMode(hasChar);
                    numberInput.setFocusable(hasChar);
                }
                // The watcher is detached while adjustTextSize runs and attached again afterwards.
                // The second argument is true when more characters were inserted than removed;
                // typing one digit gives count 1 and before 0, so true, which selects the
                // shrinking path.
                numberInput.removeTextChangedListener(this);
                adjustTextSize(s.toString(), count - before > 0);
                numberInput.addTextChangedListener(this);
                // Every change restarts the name lookup and refilters the list against the current
                // text.
                searchContactName(s.toString());
                filterContacts(numberInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        rootView.findViewById(R.id.button0).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Inserts '+' at the cursor; returning true consumes the long press, so a plain
                // '0' is not also added by the click.
                appendDigit("+");
                return true;
            }
        });

        deleteButtonLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View paramView) {
                // A long press on delete clears the whole field, which fires the text watcher with
                // an empty string.
                setNumberText("");
                return true;
            }
        });

        addButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add button does nothing on an empty field; otherwise the typed number is
                // handed to the add-contact screen.
                if (numberInput.length() > 0) {
                    AbstractZangiActivity.startAddContactActivity(getActivity(), numberInput.getText().toString(), "", "", 1);
                }
            }
        });

        // When coming back from the call screen the field is prefilled with the stored last
        // number; defaultTextSize is still 0 at this point, so adjustTextSize returns without
        // resizing.
        if (BaseScreenFragment.getStorageService().getBoolean("FROM_CALL_ACTIVITY", false)) {
            setNumberText(BaseScreenFragment.getStorageService().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
        }
        // Captured after the optional prefill and before any resize can run, so it is the layout's
        // own text size.
        defaultTextSize = numberInput.getTextSize();

        hostActivity = getActivity();

        // Sheet positions map to onOptionSelected: 0 call, 1 video, 2 message, then call-out at 3
        // when it is added and callback at 3 or 4.
        List<BottomSheetAdapter.BottomSheetAdapterItem> bottomSheetItems = new ArrayList<>();
        bottomSheetItems.add(new BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_call,R.string.call_from_message));
        bottomSheetItems.add(new BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_video, R.string.video_call));
        bottomSheetItems.add(new BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_chat, R.string.message_from_message));
        if (!UserInfoHelper.INSTANCE.hasUserEmail()) {
            // The call-out label uses the current virtual call name when it is non-empty and the
            // call_out string otherwise.
            String virtualCallNumber = (String) VirtualNetworkCallName.INSTANCE.getCallName().getValue();
            if (!TextUtils.isEmpty(virtualCallNumber)) {
                callOutItem = new BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_out_call, virtualCallNumber);
            } else {
                callOutItem = new BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_out_call, R.string.call_out);
            }

            if (AppConstants.readReceiptsEnabled) { // IS_CALL_OUT_ENABLED
                bottomSheetItems.add(callOutItem);
            }

            // Observed with this fragment as owner, so the label switches between the name and the
            // string resource whenever the value changes.
            VirtualNetworkCallName.INSTANCE.getCallName().observe(this, item -> {
                        String virtualCallNumber1 = (String) item;
                        if (!TextUtils.isEmpty(virtualCallNumber1)) {
                            callOutItem.setText(virtualCallNumber1);
                            callOutItem.setTextRes(0);
                        } else {
                            callOutItem.setTextRes(R.string.call_out);
                            callOutItem.setText("");
                        }
                    }
            );
        }
        if (AppConstants.autoDownloadEnabled) { // IS_CALL_BACK_ENABLED
            bottomSheetItems.add(new BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_callback, R.string.call_back_from_message));
        }
        BottomSheetAdapter adapter = new BottomSheetAdapter(getContext(), bottomSheetItems);

        optionsSheet = new ContactTypeBottomSheet();
        // The sheet forwards the tapped row's position, which onOptionSelected maps to an action.
        optionsSheet.setListener(position -> onOptionSelected(position));
        optionsSheet.setAdapter(adapter);

        placeZangiLayout = rootView.findViewById(R.id.place_zangi_number_id);

        // The keypad container gets a fixed height aligned to the bottom: 400dp, or 424dp when the
        // Zangi number row is visible, which leaves 24dp for that row.
        LinearLayout ll = rootView.findViewById(R.id.number_input_layout_container_id);
        if (ll != null) {
            int height;

            if (AppConstants.ZANGI_NUMBER_HIDDEN) {
                placeZangiLayout.setVisibility(View.GONE);
                height = ScreenUtils.dpToPx(400);
            } else {
                placeZangiLayout.setVisibility(View.VISIBLE);
                height = ScreenUtils.dpToPx(424);
            }
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ll.setLayoutParams(rl);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onViewCreated, so the contact change callback stops once
        // the fragment is destroyed.
        EventBus.INSTANCE.unregister(this);
    }

    @Override
    public void onPause() {
        Logger.info(logTag3, "!!! onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is hidden on every resume because the field is only meant to be edited
        // through the keypad.
        hideSoftInput(numberInput);
        if (BaseScreenFragment.getStorageService().getBoolean("FROM_CALL_ACTIVITY", false)) {
            // The flag is cleared at once, so the refill below runs only once per return from the
            // call screen.
            BaseScreenFragment.getStorageService().putBoolean("FROM_CALL_ACTIVITY", false);
            if (numberInput.getText().length() > 1) {
                numberInput.getText().clear();
            }

            // The refill is posted with a 10ms delay after the field is cleared, so the stored
            // number is set after the clear has taken effect.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setNumberText(BaseScreenFragment.getStorageService().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
                }
            }, 10);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When contacts change, the full item list is rebuilt with its trailing create-new item,
        // and the list is refiltered only when text is present.
        EventBus.INSTANCE.register(this, EventBus.EventType.CONTACT_LIST_CHANGED, ev -> {
            contacts = ZangiEngine.getInstance().getContactManager().getContacts();
            contactItems = buildContactItems(contacts);
            contactItems.add(new ContactListItem(null, getString(R.string.create_new_contact)));
            contactsAdapter.setItems(filteredContacts);
            if (numberInput != null && !numberInput.getText().toString().isEmpty()) {
                filterContacts(numberInput.getText().toString());
            }
        });
    }


    public void searchContactName(String number) {
        // The previous lookup thread is interrupted, but the lookup code does not check for
        // interruption; stale results are dropped by the thread identity check on the UI thread.
        stopSearchThread();
        isZangiContact = false;
        searchThread = new Thread(() -> {
            String name = "";
            boolean zangi = false;
            if (!TextUtils.isEmpty(number)) {
                // Short numbers look up a profile name first and a contact second; other numbers
                // look up a contact first, which may mark the number as Zangi, and fall back to a
                // profile name.
                if (PhoneUtils.isShortNumber(number)) {
                    name = findProfileName(number);
                    if (TextUtils.isEmpty(name)) {
                        Contact contact = ContactSyncManager.INSTANCE.findContactByNumber(number);
                        if (contact == null) contact = ContactSyncManager.INSTANCE.findContactByNumber(number);
                        if (contact != null) name = contact.getName();
                    }
                } else {
                    Contact contact = ContactSyncManager.INSTANCE.findContactByNumber(number);
                    if (contact == null) contact = ContactSyncManager.INSTANCE.findContactByNumber(number);
                    if (contact != null) {
                        name = contact.getName();
                        if (contact.isZangi()) {
                            // isZangiContact is written on the UI thread, only for the latest
                            // lookup, and read by checkNumberStatus. It is set only for numbers
                            // that are not short and match a contact.
                            zangi = true;
                        }
                    } else {
                        name = findProfileName(number);
                    }
                }
            }
            final String finalName = name;
            final boolean finalZangi = zangi;
            final Thread self = Thread.currentThread();
            // The result is posted to the label's UI thread because views may only be changed
            // there.
            contactNameView.post(() -> {
                // Typing "12" and then "123" starts two threads; if the "12" thread posts last,
                // self no longer equals searchThread and its result is discarded.
                if (self != searchThread) return;
                isZangiContact = finalZangi;
                contactNameView.setText(finalName);
            });
        });
        searchThread.setPriority(Thread.NORM_PRIORITY);
        searchThread.setName("SearchContactThread");
        searchThread.start();
    }

    /**
     * Null entries are skipped and a null list yields an empty list. A contact with more than one
     * number is split into single-number contacts that copy only the first and last name, so a
     * contact with 3 numbers gives 3 items.
     */
    private List<ContactListItem> buildContactItems(List<Contact> contactList) {
        List<ContactListItem> contactItemsList = new ArrayList<>();
        if (contactList != null) {
            for (int i = 0; i < contactList.size(); i++) {
                if (contactList.get(i) != null) {
                    Contact contact = contactList.get(i);
                    if (contact.getContactNumbers() != null && contact.getContactNumbers().size() > 1) {
                        for (int j = 0; j < contact.getContactNumbers().size(); j++) {
                            Contact multiNumberContact = new Contact();
                            List<ContactNumber> contactNumberWrapper = new ArrayList<>();
                            contactNumberWrapper.add(contact.getContactNumbers().get(j));
                            multiNumberContact.addContactNumberObject(contactNumberWrapper.get(0));
                            multiNumberContact.setFirstName(contact.getFirstName());
                            multiNumberContact.setLastName(contact.getLastName());
                            contactItemsList.add(new ContactListItem(multiNumberContact, ""));
                        }
                    } else {
                        contactItemsList.add(new ContactListItem(contactList.get(i), ""));
                    }
                }
            }
        }
        return contactItemsList;
    }

    /** Runs the action once the call permissions are granted (at once when they already are). */
    private void runWithPermissionCheck(Runnable action) {
        // A true result means the permission is already granted and the action runs now; otherwise
        // the callback runs it after a later grant, and a denial runs nothing.
        if (PermissionUtils.requestPermission(getActivity(), 1001, true, (permissions, granted) -> {
            if (granted) {
                action.run();
            }
        })) {
            action.run();
        }
    }

    private void callNumber(String phoneNumber) {
        // The call is placed as a non-video call, and the number is then stored as the last dialed
        // number.
        CallHelper.callVideo(false);
        CallHelper._makeCall(getActivity(), phoneNumber, "");
        BaseScreenFragment.getStorageService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", phoneNumber, true);
    }

    private void sendSms(String phoneNumber) {
        // callVideo(true) reports whether the video call can go ahead; when it returns false no
        // call is made and the number is not stored.
        boolean available = CallHelper.callVideo(true);
        if (!available) return;
        CallHelper._makeCall(getActivity(), phoneNumber, "");
        BaseScreenFragment.getStorageService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", phoneNumber, true);
    }

    private void dialNumber(String phoneNumber) {
        // An empty argument falls back to the field text.
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = numberInput.getText().toString();
        }
        if (phoneNumber.length() > 0) {
            // The number counts as valid when it converts to E.164 form; the converted number is
            // used for the contact store lookup and for the call or chat.
            if (PhoneUtils.toE164WithoutPlus(phoneNumber, PhoneUtils.getDefaultZipCode(), true) != null) {
                BaseScreenFragment.getStorageService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", phoneNumber, true);
                String to = PhoneUtils.toE164WithoutPlus(phoneNumber, PhoneUtils.getDefaultZipCode(), true);
                // A number not in the contact store goes to CallOut; a stored one opens a chat
                // instead.
                if (ZangiEngine.getInstance().getContactStore().getContactNumber(to, null) == null) {
                    CallHelper.CallOut(getActivity(), to, "");
                } else {
                    CallHelper.StartChat(getActivity(), to, null);
                }
            } else {
                showToastRes(R.string.invalid_number);
            }
        } else {
            // With nothing to dial, the last stored number is restored into the field, or a toast
            // asks for a number when none is stored.
            if (BaseScreenFragment.getStorageService().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
                setNumberText(BaseScreenFragment.getStorageService().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
            } else {
                showToastRes(R.string.please_enter_calling_number);
            }
        }
    }

    private void appendDigit(String digit) {
        int pos = numberInput.getSelectionStart();
        StringBuilder number = new StringBuilder(numberInput.getText().toString());
        // At 23 characters input is ignored. Otherwise the text is inserted at the cursor and the
        // cursor moves one place: "12|3" with "4" becomes "124|3".
        if (numberInput.length() < 23) {
            number.insert(pos, digit);
            // setText resets the cursor, so the selection is restored right after it.
            setNumberText(number.toString());
            numberInput.setSelection(pos + 1);
        }
    }

    private void onDialPressed(String typedNumber) {
        if (typedNumber.length() > 0) {
            // Both conditions must hold: a short number of 6 characters takes the direct path,
            // while "12345" goes to lookupNumber and the sheet.
            boolean isShort = PhoneUtils.isShortNumber(typedNumber) && typedNumber.length() > 5;
            if (isShort) {
                String to = PhoneUtils.toE164WithoutPlus(typedNumber, PhoneUtils.getDefaultZipCode(), true);
                // The direct path places a call-out only for numbers not in the contact store,
                // behind a permission check on API 23 and later; stored numbers open a chat.
                if (ZangiEngine.getInstance().getContactStore().getContactNumber(to, null) == null) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        runWithPermissionCheck(() -> CallHelper.CallOut(getActivity(), to, ""));
                    } else {
                        CallHelper.CallOut(getActivity(), to, "");
                    }
                } else {
                    CallHelper.StartChat(getActivity(), to, null);
                }
            } else {
                lookupNumber(typedNumber, getActivity());
            }
        } else {
            // An empty dial press restores the last stored number and puts the cursor at its end.
            setNumberText(BaseScreenFragment.getStorageService().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
            numberInput.setSelection(numberInput.length());
        }
    }

    private void showProgressIndicator() {
        // The dial button is swapped for a spinner while a message action waits for the status
        // check; lookupNumber's callback swaps it back.
        dialButton.setVisibility(View.GONE);
        checkProgressView.setVisibility(View.VISIBLE);
    }

    private void showDialButton() {
        dialButton.setVisibility(View.VISIBLE);
        checkProgressView.setVisibility(View.GONE);
    }

    private void stopSearchThread() {
        // Only interrupts; the thread keeps running, and its result is filtered out in
        // searchContactName.
        if (searchThread != null && !searchThread.isInterrupted()) {
            searchThread.interrupt();
        }
    }

    private void filterContacts(String number) {
        if (!number.isEmpty()) {
            // '+' is removed and then one leading zero when more than one digit remains: "+0371"
            // becomes "0371" and then "371", which is matched as a substring.
            if (number.contains("+")) {
                number = number.replace("+", "");
            }

            if (number.length() > 1 && number.startsWith("0")) {
                number = number.substring(1);
            }

            filteredContacts.clear();

            // Each contact is added once, at the first number that contains the search text,
            // checking full, plain and E.164 forms in that order. Matches are inserted at the
            // front, so they appear in reverse of contactItems order.
            for (ContactListItem item : contactItems) {
                if (item.getContact() != null) {
                    Contact contact = item.getContact();
                    if (contact.getContactNumbers() != null) {
                        for (ContactNumber contactNumber : contact.getContactNumbers()) {
                            // A number carrying an email stops the check for the rest of that
                            // contact's numbers.
                            if (contactNumber.getEmail() != null && !contactNumber.getEmail().isEmpty()) {
                                break;
                            }

                            if (contactNumber.getFullNumber() != null && contactNumber.getFullNumber().contains(number)) {
                                filteredContacts.add(0, item);
                                break;
                            } else if (contactNumber.getNumber() != null && contactNumber.getNumber().contains(number)) {
                                filteredContacts.add(0, item);
                                break;
                            } else if (contactNumber.getE164Number() != null && contactNumber.getE164Number().contains(number)) {
                                filteredContacts.add(0, item);
                                break;
                            }
                        }
                    }
                } else {
                    // The create-new item is appended when reached; since it is last in
                    // contactItems and matches go to the front, it stays the last row.
                    filteredContacts.add(item);
                }
            }
            contactsAdapter.setSearchText(number);
            contactsAdapter.setItems(filteredContacts);
        } else {
            // An empty search clears the list, so no contact rows show.
            filteredContacts.clear();
            contactsAdapter.setItems(filteredContacts);
        }
    }

    private String findProfileName(String number) {
        // Returns the display name of the first profile found for the number, or "" when there is
        // none.
        List<Profile> profiles = BaseScreenFragment.getProfileRepository().getProfiles(number);
        if (profiles != null && !profiles.isEmpty()) {
            return profiles.get(0).getDisplayName();
        }
        return "";
    }

    private boolean isZangiUser(String number) {
        try {
            // Makes a blocking service request, so it is called only from the background thread in
            // validateNumberType; true only for a non-null true body, and an IOException gives
            // false.
            ServiceResult<Boolean> res = ContactService.getInstance().checkCallbackBalance(number, false);
            return res != null && res.getBody() != null && res.getBody();
        } catch (IOException e) {
            return false;
        }
    }

    private void setNumberText(String numberString) {
        // The localized form is only logged; the field receives numberString unchanged, which
        // fires the text watcher.
        String tempNumberStr = ScreenUtils.localizeDigits(numberString);
        Logger.debug(logTag3, "LOCALE_ number = " + numberString + " temp_number = " + tempNumberStr);
        numberInput.setText(numberString);
    }

    // Shrinks or grows the input text in 2px steps so the number fits the field width
    private void adjustTextSize(String numberString, boolean isRemove) {
        Paint textPaint = new Paint();
        Rect bounds = new Rect();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(numberInput.getTextSize());
        textPaint.getTextBounds(numberString, 0, numberString.length(), bounds);
        // The width is measured with a Paint at the field's current size; the target is 7/8 of the
        // field width, so an 800px field gives 800 - 100 = 700.
        int width = Math.abs(bounds.left + bounds.right);
        int newWidth = numberInput.getMeasuredWidth() - (numberInput.getMeasuredWidth() / 8);
        if (newWidth < 0) {
            return;
        }
        float oldTextSize = numberInput.getTextSize();
        // The size is never moved below 2px or above defaultTextSize; while defaultTextSize is
        // still 0 this check returns at once.
        if (oldTextSize < 2 || oldTextSize > defaultTextSize) {
            return;
        }
        if (isRemove) {
            // Each step changes the size by 2px and recurses to measure again, for example 40px at
            // 750 wide against 700 goes to 38 and is checked once more.
            if (width > newWidth && oldTextSize > 2) {
                numberInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, oldTextSize - 2);
                adjustTextSize(numberString, true);
            }
        } else {
            if (numberInput.getTextSize() < defaultTextSize && width < newWidth) {
                numberInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, oldTextSize + 2);
                adjustTextSize(numberString, false);
            }
        }
    }

    @Override
    public void onContactClick(int position) {
        // Guards against a position from a stale adapter after the filtered list was refilled.
        if (position >= filteredContacts.size()) {
            return;
        }
        Contact contact = filteredContacts.get(position).getContact();
        String number = "";

        if(contact != null){
            if (contact.getContactNumbers() != null && contact.getContactNumbers().size() > 0) {
                // Only the first number is used, preferring full, then plain, then E.164 form.
                ContactNumber contactNumber = contact.getContactNumbers().get(0);
                if (contactNumber.getFullNumber() != null) {
                    number = contactNumber.getFullNumber();
                } else if (contactNumber.getNumber() != null) {
                    number = contactNumber.getNumber();
                } else if (contactNumber.getE164Number() != null) {
                    number = contactNumber.getE164Number();
                }
            }

            // The first tap fills the field, which refilters the list; a tap while the field
            // already holds that number dials it through onDialPressed.
            if (!numberInput.getText().toString().equals(number)) {
                numberInput.setText(number);
            } else {
                onDialPressed(number);
            }
        } else {
            // Rows with no contact are acted on only when their title is the create-new string,
            // which opens the add-contact screen with the typed number.
            if(filteredContacts.get(position).getTitle().equals(getString(R.string.create_new_contact))){
                AbstractZangiActivity.startAddContactActivity(getActivity(), numberInput.getText().toString(), "", "");
            }
        }
    }

    public void onOptionSelected(int position) {
        // On API 23 and later each action runs through runWithPermissionCheck first; below that it
        // runs directly.
        switch (position) {
            case 0:
                if (Build.VERSION.SDK_INT >= 23) {
                    DialerFragment self = DialerFragment.this;
                    self.runWithPermissionCheck(() -> self.openCameraForVideo());
                } else {
                    openCameraForVideo();
                }
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= 23) {
                    DialerFragment self = DialerFragment.this;
                    self.runWithPermissionCheck(() -> self.smsWithPermission());
                } else {
                    smsWithPermission();
                }
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= 23) {
                    DialerFragment self = DialerFragment.this;
                    self.runWithPermissionCheck(() -> self.sendSmsToNumber());
                } else {
                    sendSmsToNumber();
                }
                break ;
            case 3:
                // Without a call-out row, position 3 is the callback row, so it takes the same
                // path as case 4.
                if (callOutItem == null || !AppConstants.readReceiptsEnabled) {
                    callTypedNumberWithPermission();
                    break;
                }
                if (Build.VERSION.SDK_INT >= 23) {
                    DialerFragment self = DialerFragment.this;
                    self.runWithPermissionCheck(() -> self.callNumberWithPermission());
                } else {
                    callNumberWithPermission();
                }
                break ;
            case 4 :
                callTypedNumberWithPermission();
                break;
        }
    }

    private void openCameraForVideo() {
        FragmentActivity activity = getActivity();
        int requestCode = 1001;
        // Both paths call only when validateNumberType returns false, that is for ZANGI or for a
        // status still pending (null).
        boolean result = PermissionUtils.checkPermission(activity, requestCode, true, (permissions, permissionGranted) -> {
            if (permissionGranted && !validateNumberType()) {
                callNumber(pendingNumber);
            }
        });

        if (result) {
            if (!validateNumberType()) {
                callNumber(pendingNumber);
            }
        }
    }

    private void openCameraForPhoto() {
        currentNumber = numberInput.getText().toString();
        if (currentNumber.length() > 0) {
            // A non-empty number that is not tied to a stored contact starts a callback with its
            // progress views; a stored one opens a chat.
            ContactNumber nativeEntry = ZangiEngine.getInstance().getContactStore().getContactNumber(currentNumber, null);
            Contact nativeContact = nativeEntry == null ? null : nativeEntry.getFirstContact();
            if (nativeContact == null) {
                showCallBackProgress(progressLayout, mainDialerLayout, progressBar);
                boolean state = makeCallBack(currentNumber, progressLayout, mainDialerLayout);
                // When makeCallBack returns false, onCallBackFinished is called to restore the
                // dialer views.
                if (!state) {
                    onCallBackFinished(progressLayout, mainDialerLayout);
                }
            } else {
                CallHelper.StartChat(getActivity(), currentNumber, null);
            }
        } else if (numberInput.length() > 0) {
            String toNumber = PhoneUtils.toE164WithoutPlus(numberInput.getText().toString(), PhoneUtils.getDefaultZipCode(), false);
            if (toNumber != null) {
                BaseScreenFragment.getStorageService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numberInput.getText().toString(), true);
                if (!BaseScreenFragment.getSignalingService().isConnected()) {
                    showToastRes(R.string.not_connected_system_error);
                }
            } else {
                showToastRes(R.string.invalid_number);
            }
        } else {
            // With an empty field the last stored number is restored, or a toast asks for a
            // number.
            if (BaseScreenFragment.getStorageService().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "").length() > 0) {
                setNumberText(BaseScreenFragment.getStorageService().getString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", ""));
            } else {
                showToastRes(R.string.please_enter_calling_number);
            }
        }
    }

    private void smsWithPermission() {
        FragmentActivity activity = getActivity();
        int requestCode = 1009;
        // Request code 1009; the grant callback and the immediate path both run sendSms only when
        // validateNumberType returns false.
        boolean result = PermissionUtils.checkPermission(activity, requestCode, true, (permissions, permissionGranted) -> {
            if (permissionGranted && !validateNumberType()) {
                sendSms(pendingNumber);
            }
        });

        if (result) {
            if (!validateNumberType()) {
                sendSms(pendingNumber);
            }
        }

    }

    private void sendSmsToNumber() {
        // Set first so that, when the status is still unknown, the lookupNumber callback starts
        // the conversation once the answer arrives.
        checkRequested = true;
        if (numberType == null) {
            showProgressIndicator();
            return;
        } else if (numberType == PhoneUtils.ZangiStatus.NOT_ZANGI && !UserInfoHelper.INSTANCE.hasUserEmail()) {
            DialogUtils.showConfirmDialog(getContext(), R.string.sms_warning,
                    R.string.sms_warning_message, R.string.ok, R.string.cancel,
                    (dialog, which) -> {
                        dialog.cancel();
                        startConversation(pendingNumber, true);
                    }, true
            );
        } else if (!validateNumberType()) {
            if (contactNameView.getText() != null && !contactNameView.getText().equals("")) {
                contactNameView.getText();
                startConversation(pendingNumber, false);
            } else {
                startConversation(pendingNumber, false);
            }
        }
    }

    private void callNumberWithPermission() {
        FragmentActivity activity = getActivity();
        int requestCode = 1001;
        // This path dials pendingNumber after the permission without checking numberType.
        boolean result = PermissionUtils.checkPermission(activity, requestCode, true, (permissions, permissionGranted) -> {
            if (permissionGranted) {
                dialNumber(pendingNumber);
            }
        });

        if (result) {
            dialNumber(pendingNumber);
        }
    }

    private boolean validateNumberType() {
        // Returns true when the action must stop, after showing a toast; a null status returns
        // false, so callers go ahead while the check is still running.
        if (numberType == null) {
            return false;
        }

        switch (numberType) {
            case INVALID:
                // The toast text depends on AppConstants.ZANGI_NUMBER_HIDDEN.
                if (AppConstants.ZANGI_NUMBER_HIDDEN) {
                    showToastRes(R.string.invalid_number);
                } else {
                    showToastRes(R.string.please_enter_a_valid_number_text);
                }
                return true;
            case NOT_CONNECTED:
                if (AppConstants.ZANGI_NUMBER_HIDDEN) {
                    showToastRes(R.string.not_connected_system_error);
                } else {
                    showToastRes(R.string.please_enter_a_valid_number_text);
                }
                return true;
            case NOT_ZANGI:
                // For NOT_ZANGI the method returns true at once. The server lookup runs on its own
                // thread, and its toast is posted to the UI thread later, only if the fragment
                // still has an activity. This thread checks pendingNumber in E.164 form.
                final String checkNumber = pendingNumber;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String e164Number = PhoneUtils.toE164WithoutPlus(checkNumber, PhoneUtils.getDefaultZipCode(), true);
                        final boolean isZangi = isZangiUser(e164Number);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                if (AppConstants.ZANGI_NUMBER_HIDDEN) {
                                    if (isZangi) {
                                        showToastRes(R.string.contact_offline);
                                    } else {
                                        showToastRes(R.string.not_zangi_user);
                                    }
                                } else {
                                    showToastRes(R.string.please_enter_a_valid_number_text);
                                }
                            });
                        }
                    }
                }).start();
                return true;
            case ZANGI:
                return false;
        }
        return false;
    }

    private void callTypedNumberWithPermission() {
        FragmentActivity activity = getActivity();
        int requestCode = 1001;
        // Both the later grant and an already granted permission lead to openCameraForPhoto.
        boolean result = PermissionUtils.checkPermission(activity, requestCode, true, (permissions, permissionGranted) -> {
            if (permissionGranted) {
                openCameraForPhoto();
            }
        });

        if (result) {
            openCameraForPhoto();
        }
    }

    public void lookupNumber(String typedNumber, Context context) {
        // State is reset before the check starts because the callback may run synchronously (a
        // known Zangi contact), and its result must not be overwritten afterwards.
        checkRequested = false;
        numberType = null;
        pendingNumber = typedNumber;
        checkNumberStatus(typedNumber, status -> {
            numberType = status;
            // The callback starts the conversation only when the message action was already
            // chosen, and it always brings back the dial button.
            if (checkRequested) {
                if (!validateNumberType()) {
                    startConversation(pendingNumber, false);
                }
            }
            showDialButton();
        });
        // The sheet is not shown a second time while it is already added; its title is the number
        // passed through ScreenUtils.localizeDigits.
        if (optionsSheet.isAdded()) return;
        try {
            optionsSheet.setTitle(ScreenUtils.localizeDigits(pendingNumber));
            // The sheet is shown only while the host activity exists and is not finishing; any
            // exception from showing it is printed and swallowed.
            if (hostActivity != null && !hostActivity.isFinishing())
                optionsSheet.show(hostActivity.getSupportFragmentManager(), "asd");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void checkNumberStatus(String typedNumber, PhoneUtils.ContactCheckListener callback) {
        // A Zangi flag from the latest name lookup answers ZANGI synchronously; if that lookup has
        // not finished, the flag is false and the PhoneUtils check runs.
        if (isZangiContact) {
            callback.onStatus(PhoneUtils.ZangiStatus.ZANGI);
            return;
        }
        PhoneUtils.checkZangiStatus(typedNumber, callback, getActivity());
    }


    /**
     * Only Numbers is ever assigned; in that mode the text watcher updates the field's
     * focusability.
     */
    enum InputMode {
        Numbers,
        Text
    }
}
