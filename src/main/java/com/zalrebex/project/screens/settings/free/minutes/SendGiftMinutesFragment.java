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

import androidx.appcompat.app.c_2;

import com.zalrebex.project.R;
import com.zalrebex.project.adapter.AledtDialogAdapter;
import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.contactutils.ContactList;
import com.zalrebex.project.extended.EditTextBack;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.screens.contacts.ContactsListFragment;
import com.zalrebex.project.screens.contacts.NotZangiContactsListFragment;
import com.zalrebex.project.utils.AESEncryptDecrypt;
import com.zalrebex.project.utils.AlertDialogUtils;

import java.util.ArrayList;
import java.util.List;

public class SendGiftMinutesFragment extends BaseScreen {

    private static final String TAG = SendGiftMinutesFragment.class.getCanonicalName();
    private NotZangiContactsListFragment mContactsListFragment;

    private RelativeLayout deleteSearchBtn;
    private static EditTextBack contactSearchInput;
    private RelativeLayout fragContainer;
    private List<Contact> searchContacts;

    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Contact contact = (Contact) ((ContactsListFragment) mContactsListFragment).mAdapter.getItem(position);
            final List<ContactNumber> numbers = contact.getContactNumbers();
            if (numbers.size() > 1) {
                final c_2.a_2 builder = AlertDialogUtils.getAlertDialog(getActivity());
                builder.s(R.string.send_message);
                builder.c(new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.LOAD_TYPE.ALL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        inviteBySMSPromotions(numbers.get(which).getNumber(), numbers.get(which).getE164Number());
                    }
                });
                c_2 dialog = builder.a();
                dialog.show();
                dialog.getWindow().setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT);
                AlertDialogUtils.setCurrentDialog(dialog);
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
            contactSearchInput.setText("");
            hideKeyPad(contactSearchInput);
        }
    };

    public SendGiftMinutesFragment() {
        super();
        this.setScreenId(TAG);
        this.setScreenType(BaseScreen.SCREEN_TYPE.USER_PROMOTIONS);
    }

    protected void inviteBySMSPromotions(String sendNumber, String number) {
        String idEncript = ZangiEngineUtils.getCurrentRegisteredUserId() + "," + number;
        AESEncryptDecrypt.setKey("AES_KEY_16_BYTES");
        AESEncryptDecrypt.encrypt(idEncript);
        String encriptString = AESEncryptDecrypt.getEncryptedString();
        // Make the Base64 result URL-safe
        String replaceStr = encriptString.replace('+', '-');
        replaceStr = replaceStr.replace('/', '_');
        String str = getActivity().getString(R.string.application_link) + "/i/" + replaceStr;
        Log.i("SEND GIFT FRAGMENT", "ENCRIPT STRING  === " + replaceStr);
        Intent sendIntent;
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
        try {
            startActivity(sendIntent);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage(), e);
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

        getChildFragmentManager().b().m(fragContainer.getId(), mContactsListFragment).h();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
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
