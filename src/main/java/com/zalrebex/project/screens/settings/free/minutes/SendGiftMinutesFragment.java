/*
 * Lets the user pick a contact and send them an SMS invite whose link carries an encrypted token
 * built from the current user's id and the chosen number. onCreateView adds a
 * NotZangiContactsListFragment as a child and wires the search field and its clear button.
 * onResume reloads that list and attaches listItemClickListener. Typing reruns a contact search
 * whose results replace the list. A tap on a contact, after a number picker when it has several
 * numbers, ends in inviteBySMSPromotions, which builds the link and hands it to the SMS app.
 */
package com.zalrebex.project.screens.settings.free.minutes;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.zalrebex.project.R;
import com.zalrebex.zangi.adapter.AledtDialogAdapter;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.contactutils.ContactList;
import com.zalrebex.project.extended.EditTextBack;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.project.screens.contacts.ContactsListFragment;
import com.zalrebex.project.screens.contacts.NotZangiContactsListFragment;
import com.zalrebex.project.utils.AESEncryptDecrypt;
import com.zalrebex.zangi.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class SendGiftMinutesFragment extends BaseScreenFragment {

    private static final String TAG = SendGiftMinutesFragment.class.getCanonicalName();
    /**
     * The child fragment owns the list view and adapter; it is created in onCreateView and used
     * again in onResume and by the listeners.
     */
    private NotZangiContactsListFragment mContactsListFragment;

    private RelativeLayout deleteSearchBtn;
    private EditTextBack contactSearchInput;
    private RelativeLayout fragContainer;
    private List<Contact> searchContacts;

    /**
     * Reads the tapped contact from the child fragment's adapter by position. With more than one
     * number, a dialog lists them and the chosen index picks one; otherwise the first number is
     * used. Each path passes both the number as stored and its E.164 form.
     */
    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Contact contact = (Contact) ((ContactsListFragment) mContactsListFragment).mAdapter.getItem(position);
            final List<ContactNumber> numbers = contact.getContactNumbers();
            if (numbers.size() > 1) {
                final AlertDialog.Builder builder = DialogUtils.createAlertBuilder(getActivity());
                builder.setTitle(R.string.send_message);
                builder.setAdapter(new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.DisplayMode.ALL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        inviteBySMSPromotions(numbers.get(which).getNumber(), numbers.get(which).getE164Number());
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                inviteBySMSPromotions(numbers.get(0).getNumber(), numbers.get(0).getE164Number());
            }
        }
    };

    private TextWatcher searchTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Each text change reruns the search with the field's full text and, when a list comes
            // back, replaces the child list's content with it, passing the key along.
            String key = contactSearchInput.getText().toString();
            searchContacts = ContactList.INSTANCE.searchContactsWithNumbers(key, 2, false);
            if (searchContacts == null || key == null) {
                return;
            }
            mContactsListFragment.updateList(searchContacts, key);

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private View.OnClickListener searchDeleteOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Setting empty text fires onTextChanged, so the list is refreshed for an empty key
            // before the keyboard is hidden.
            contactSearchInput.setText("");
            hideSoftInput(contactSearchInput);
        }
    };

    public SendGiftMinutesFragment() {
        super();
        this.setScreenName(TAG);
        this.setCurrentScreen(ScreenType.USER_PROMOTIONS);
    }

    /**
     * sendNumber is the SMS address, while number, which the click listener fills with the E.164
     * form, is encrypted together with the current user's id as "userId,number".
     */
    protected void inviteBySMSPromotions(String sendNumber, String number) {
        String idEncript = ZangiEngineUtils.getCurrentRegisteredUserId() + "," + number;
        // AESEncryptDecrypt keeps its key and result as shared state, so setKey, encrypt and
        // getEncryptedString must run in this order.
        AESEncryptDecrypt.setKey("AES_KEY_16_BYTES");
        AESEncryptDecrypt.encrypt(idEncript);
        String encriptString = AESEncryptDecrypt.getEncryptedString();
        // Make the Base64 result URL-safe
        String replaceStr = encriptString.replace('+', '-');
        replaceStr = replaceStr.replace('/', '_');
        // The URL-safe token is appended under the /i/ path of the application link string
        // resource.
        String str = getActivity().getString(R.string.application_link) + "/i/" + replaceStr;
        Log.i("SEND GIFT FRAGMENT", "ENCRIPT STRING  === " + replaceStr);
        Intent sendIntent;
        // From KitKat on, the smsto: intent is pinned to the default SMS app when one is reported.
        // Older releases use the generic MMS/SMS type with the address passed as an extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
            sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(sendNumber)));
            if (defaultSmsPackageName != null) {
                sendIntent.setPackage(defaultSmsPackageName);
            }
        } else {
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", sendNumber);
        }
        // The link goes into sms_body in both branches; if no activity can be started, the
        // exception is only logged and the user sees nothing.
        sendIntent.putExtra("sms_body", str);
        try {
            startActivity(sendIntent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.send_gift_fragment, container, false);
        this.fragContainer = (RelativeLayout) view.findViewById(R.id.contact_list_holder);
        this.contactSearchInput = (EditTextBack) view.findViewById(R.id.contacts_search_et);
        this.contactSearchInput.addTextChangedListener(searchTextChangedListener);
        this.deleteSearchBtn = (RelativeLayout) view.findViewById(R.id.delete_search_key_layout);
        this.deleteSearchBtn.setOnClickListener(searchDeleteOnClickListener);
        this.searchContacts = new ArrayList<>();
        this.mContactsListFragment = new NotZangiContactsListFragment();

        // The child is added into the holder layout by its id; commit() runs asynchronously, so
        // the child's list view is only used later, in onResume.
        getChildFragmentManager().beginTransaction().add(fragContainer.getId(), mContactsListFragment).commit();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The contact list is reloaded on every resume, and the item listener is reattached
        // whenever the list view exists.
        this.mContactsListFragment.loadNotZangiContacts();
        this.mContactsListFragment.getListView().invalidate();
        if (this.mContactsListFragment.getListView() != null) {
            this.mContactsListFragment.getListView().setOnItemClickListener(listItemClickListener);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
