/*
 * List screen of contacts backed by ContactsAdapter and filled from the ZangiEngine contact
 * manager, showing all, favorite or Zangi contacts. Each list switch clears the adapter's search
 * key, and updateContacts supplies a filtered list with its query. Tapping a contact stores it in
 * ContactsManagerHelper and opens the contact info activity, except in selection mode. onCreate
 * creates the ImageLoader, sized to the theme's list item height, and the adapter; loading is
 * paused while the list flings.
 */
package com.zalrebex.zangi.screens.contacts;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.ListFragment;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.ContactsAdapter;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.upcosystems.upco.R;

import java.util.List;

public class ContactsFragment extends ListFragment {
    private static final String TAG = ContactsFragment.class.getSimpleName();

    private boolean zangiOnly = false;

    private boolean selectionMode;

    public ContactsAdapter adapter;

    private ImageLoader imageLoader;

    /**
     * Resolves the theme's listPreferredItemHeight and converts it to pixels with the display
     * metrics; for example, 64dp at density 2.0 gives 128 px.
     */
    private int getListItemHeight() {
        TypedValue tv = new TypedValue();
        try {
            getActivity().getTheme().resolveAttribute(
                    android.R.attr.listPreferredItemHeight, tv, true);
        } catch (Exception e) {
            getActivity().getTheme().resolveAttribute(
                    android.R.attr.listPreferredItemHeight, tv, true);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int val = (int) tv.getDimension(metrics);
        return val;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            Contact contact = (Contact) getListAdapter().getItem(position);
            // In selection mode a tap does nothing here.
            if (selectionMode) {
                return;
            }
            // Edit mode is turned off, and both the contact found by its identifier and the
            // identifier itself are stored before the info activity starts.
            ContactsManagerHelper.INSTANCE.setEditMode(false);
            ContactsManagerHelper.INSTANCE.setZangiCurrentContact(ZangiEngine.getInstance().getContactManager().getContactByJid(contact.getIdentifire()));
            ContactsManagerHelper.INSTANCE.setZangiCurrentContactId(contact.getIdentifire());
            AbstractZangiActivity.startContactInfoACtivity(getContext(),false);
        }
    };

    /**
     * Does nothing until initAdapter has created the adapter in onCreate.
     */
    public void showAllContacts() {
        if (adapter == null) {
            return;
        }
        adapter.setSearchKey("");
        adapter.update(ZangiEngine.getInstance().getContactManager().getAllContacts());
    }

    public void showFavoriteContacts() {
        if (adapter == null) {
            return;
        }
        adapter.setSearchKey("");
        adapter.update(ZangiEngine.getInstance().getContactManager().getFavoriteContacts());
    }

    public void showZangiContacts() {
        if (adapter == null) {
            return;
        }
        adapter.setSearchKey("");
        adapter.update(ZangiEngine.getInstance().getContactManager().getZangiContacts());
    }

    /**
     * Read only when initAdapter first creates the adapter, so it must be set before onCreate to
     * have an effect.
     */
    public void setZangiOnly(boolean zangiOnly) {
        this.zangiOnly = zangiOnly;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView v, int s) {
                // 2 is AbsListView's fling state: image loading pauses while flinging and resumes
                // when the list is idle or scrolled by touch.
                if (s == 2) {
                    imageLoader.setPauseWork(true);
                } else {
                    imageLoader.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView v, int f, int c, int t) {}
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate because getListItemHeight needs the attached activity's theme and
        // display.
        imageLoader = ImageLoader.create(getActivity(), getListItemHeight(), R.drawable.chat_default_avatar);
        initAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.contact_list_fragment, container, false);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Loading is resumed when the fragment pauses, so the loader is not left paused if the
        // fragment pauses during a fling.
        imageLoader.setPauseWork(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemClickListener(itemClickListener);
        getListView().setVisibility(View.VISIBLE);
    }

    /**
     * Creates the adapter only once and loads the first list, chosen by zangiOnly; later calls do
     * nothing.
     */
    public void initAdapter() {
        if (adapter == null) {
            adapter = new ContactsAdapter(this, getActivity());
            setListAdapter(adapter);
            if (zangiOnly) {
                showZangiContacts();
            } else {
                showAllContacts();
            }
        }
    }

    public void updateContacts(List<Contact> list, String query) {
        // Assumes initAdapter has already run; the adapter receives both the list and the query it
        // matched.
        adapter.update(list, query);
    }
}
