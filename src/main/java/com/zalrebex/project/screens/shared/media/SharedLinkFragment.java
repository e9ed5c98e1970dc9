/*
 * Lists the link messages exchanged with the phone numbers passed in the hosting activity's
 * intent, with an empty-state layout and a toolbar search that filters as the user types. Loading
 * runs on a background AsyncTask that queries message storage per number, merges and reverses the
 * results, and hands them to the adapter on the UI thread. Each new load cancels the previous one,
 * and after a keystroke scrolling stays off until that load's results arrive. The selection lives
 * in the adapter's list and is copied to SharedMediaActivity after every toggle. The delegate must
 * be set before the options menu is built, because search focus and query changes go through it.
 */
package com.zalrebex.project.screens.shared.media;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.enums.SharedMediaTypes;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.MessageLink;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.interfaces.BaseClickListeners;
import com.zalrebex.project.interfaces.ChangedSelectsListener;
import com.zalrebex.project.interfaces.SharedMediaTabsSearchListener;
import com.zalrebex.project.items.ILoadingView;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.project.screens.contacts.CustomLayoutManager;
import com.zalrebex.project.screens.shared.media.adapter.SharedLinkAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharedLinkFragment extends BaseScreenFragment implements ChangedSelectsListener {

    /**
     * Also passed to setScreenName, so the screen is registered under the class's canonical name.
     */
    private final String TAG = SharedLinkFragment.class.getCanonicalName();
    private SharedLinkAdapter sharedLinkAdapter;
    private CustomLayoutManager layoutManager;
    private SharedMediaTabsSearchListener delegate;
    /**
     * Not reassigned in this fragment, so every load and the menu decision use the link type.
     */
    private SharedMediaTypes anEnum = SharedMediaTypes.LINK;
    private LinearLayout noLinkLayout;
    /**
     * Read from the activity intent in onCreateView before the first load; the background task
     * iterates it, so it must be non-null by then.
     */
    private String[] numbersArray;
    private GetSharedMediaLinkTask getSharedMediaLinkTask;

    /**
     * Registers the screen name and type with the base fragment as soon as the instance exists.
     */
    public SharedLinkFragment() {
        setScreenName(TAG);
        setCurrentScreen(ScreenType.SHARED_MEDIA_FRAGMENT);
    }

    /**
     * The previous task is cancelled; only the latest is kept in the field, and onDestroy cancels it.
     */
    private void getSharedMedia(SharedMediaTypes _tabsEnum, String[] numbersArray,String searchKey){
        if (getSharedMediaLinkTask != null) {
            getSharedMediaLinkTask.cancel(true);
        }
        // The task copies the type, numbers and key at creation, so a later keystroke cannot
        // change a load that is already running.
        getSharedMediaLinkTask = new GetSharedMediaLinkTask(_tabsEnum,numbersArray,searchKey);
        getSharedMediaLinkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private DialogInterface.OnCancelListener cancelListener = dialog -> onCancel(dialog);

    /**
     * Any dialog cancel leaves this screen through goBack.
     */
    private void onCancel(final DialogInterface dialog) {
        goBack();
    }

    @Override
    public void notifyAllDataChanged() {
        // Reloads without a search key; the selection is cleared in the adapter, and rows are
        // redrawn when the new data arrives.
        getSharedMedia(anEnum,numbersArray, null);
        sharedLinkAdapter.setSelectedMssagesList(new ArrayList<>());
    }

    @Override
    public void removeAllSelects() {
        // The old list is read before it is replaced so the rows of the previously selected
        // messages can still be found and redrawn one by one.
        List<ZangiMessage> selectedMssagesList = sharedLinkAdapter.getSelectedMssagesList();
        sharedLinkAdapter.setSelectedMssagesList(new ArrayList<>());

        for (int i = 0; i < selectedMssagesList.size(); i++) {
            // Positions are looked up by message id, so each row is found by id against the
            // current data.
            int itemPosition = sharedLinkAdapter.getItemPosition(selectedMssagesList.get(i).getMsgId());
            sharedLinkAdapter.notifyItemChanged(itemPosition);
        }

    }
    /**
     * FILE and LINK tabs get the search menu; a null or any other type gets none.
     */
    private void setHasMenu(SharedMediaTypes _tabsEnum) {
        if (_tabsEnum != null) {
            switch (_tabsEnum) {
                case FILE:
                case LINK:
                    setHasOptionsMenu(true);
                    break;
                default:
                    setHasOptionsMenu(false);
                    break;
            }

        } else {
            setHasOptionsMenu(false);
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shared_media_menu, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.search);

        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);

        SearchView.SearchAutoComplete searchTextView = searchView.findViewById(R.id.search_src_text);
        LinearLayout linearLayout = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        // The edit frame's layout params are reused with their side margins zeroed, removing the
        // horizontal inset; if the frame is not found, the text view keeps its own params.
        if (linearLayout != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
            params.setMargins(0, params.topMargin, 0, params.bottomMargin);
            searchTextView.setLayoutParams(params);
        }
        searchTextView.setPadding(0, searchTextView.getPaddingTop(), 0, searchTextView.getPaddingBottom());
        searchTextView.setTextColor(getResources().getColor(R.color.color_white));
        searchTextView.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        searchTextView.setHint(R.string.search);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean flag) {
                // Only the tab tagged "Link" reports focus changes, so other tabs sharing the same
                // delegate keep their own search mode; gaining focus turns search mode on, losing
                // it turns it off.
                if(delegate.getCurrentFragmentTag().equals("Link")){
                    if (!flag) {
                        delegate.changeSearchMode(false);
                    } else {
                        delegate.changeSearchMode(true);
                    }
                }
            }
        });

        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // reload the links filtered by the current query
                layoutManager.setScrollEnabled(false);
                // A null query is not stored in the delegate, but the reload below still runs with
                // that null key.
                if (query != null) {
                    delegate.setSearchText(query);
                }
                getSharedMedia(anEnum, numbersArray, query);
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit adds nothing, since every keystroke has already reloaded the list.
                return false;
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // When the menu is rebuilt while search mode is on, the view is expanded and refilled with
        // the saved text without submitting, keeping the query across recreation.
        if (delegate.getSearchMode()) {
            searchView.setIconified(false);
            String searchStr = delegate.getSearchText();
            searchView.setQuery(searchStr, false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_media_link_fragment, container, false);
        layoutManager = new CustomLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // The adapter reports taps and long presses by position; both are routed to the selection
        // logic further below.
        sharedLinkAdapter = new SharedLinkAdapter(getActivity(),new BaseClickListeners(){

            @Override
            public void OnClickListener(View view, int position) {
                itemClickFunctionality(position);
            }

            @Override
            public void OnLongClickListener(View view, int position) {
                itemLongClickFunctionality(position);
            }
            @Override
            public void inviteOnClick(Contact currentContact, ILoadingView loadingView) {

            }
        });
        noLinkLayout = (LinearLayout) view.findViewById(R.id.no_link_layout);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(sharedLinkAdapter);
        // Declared fixed size, so content changes do not trigger a re-measure of the RecyclerView
        // itself.
        recyclerView.setHasFixedSize(true);

        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching the list hides the keyboard; returning false lets the RecyclerView
                // still scroll and deliver clicks.
                hideSoftInput(view);
                return false;
            }
        });
        // Must run before the first load, because the task iterates this array.
        numbersArray = getActivity().getIntent().getStringArrayExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA);
        setHasMenu(anEnum);
        getSharedMedia(anEnum,numbersArray, null);
        return view;
    }
    /**
     * Loads link messages off the UI thread; onPostExecute replaces the adapter data and toggles
     * the empty layout.
     */
    public class GetSharedMediaLinkTask extends AsyncTask<Void, Void, List<ZangiMessage>>{

        private final SharedMediaTypes anEnum;
        private final String[] numbersArray;
        private final String searchKey;

        GetSharedMediaLinkTask(SharedMediaTypes _type, String[] numbersArray, String searchKey){
            this.anEnum=_type;
            this.numbersArray = numbersArray;
            this.searchKey = searchKey;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ZangiMessage> doInBackground(Void... objects) {
            List<ZangiMessage> fileMessagesList = new ArrayList<>();
            // Cancellation is checked once here before the queries; a cancel that arrives during
            // the loop is caught by the check in onPostExecute.
            if (isCancelled()) {
                return null;
            }
            for(String number :numbersArray ){
                if(number.toLowerCase().startsWith("gid")){

                }
                // Results are appended in the order of the numbers, then the whole list is
                // reversed: numbers A and B returning [a1, a2] and [b1] give [a1, a2, b1], shown
                // as [b1, a2, a1].
                List<ZangiMessage> currentContactFileMessages = Engine.getInstance().getMessageStorage().getConversationFiles(number, searchKey, anEnum);
                fileMessagesList.addAll(currentContactFileMessages);
            }
            Collections.reverse(fileMessagesList);
            return fileMessagesList;
        }

        @Override
        protected void onPostExecute(List<ZangiMessage> messagesList) {
            super.onPostExecute(messagesList);

            // A cancelled task must not overwrite the data set by the newer task that replaced it.
            if (isCancelled()) {
                return;
            }
            sharedLinkAdapter.setData(messagesList);
            // With items, the placeholder hides and the list redraws; with none, only the
            // placeholder is shown.
            if(sharedLinkAdapter.getItemCount()>0){
                noLinkLayout.setVisibility(View.GONE);
                sharedLinkAdapter.notifyDataSetChanged();
            }else{
                noLinkLayout.setVisibility(View.VISIBLE);
            }

            // Re-enables the scrolling that a search keystroke turned off.
            layoutManager.setScrollEnabled(true);
        }
    }

    /**
     * Toggles membership by list equality, redraws only this row, then pushes the whole selection
     * to the host, which must be a SharedMediaActivity.
     */
    private void updateSelect(int position, ZangiMessage message) {
        if (sharedLinkAdapter.getSelectedMssagesList().contains(message)) {
            removeSelectedMsgId(message);
        } else {
            addSelectedMsgId(message);
        }
        sharedLinkAdapter.notifyItemChanged(position);
        ((SharedMediaActivity)getActivity()).setLinkMessageList(sharedLinkAdapter.getSelectedMssagesList());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // If no load has started the field is null; the resulting exception is caught and
            // printed, so destruction continues.
            getSharedMediaLinkTask.cancel(true);
        }catch (Exception e){
            e.printStackTrace();
        }
        Log.d(TAG, "onDestroy");
    }

    /**
     * Mutates the adapter's own list, so the adapter sees the change without being handed a new
     * list.
     */
    public void addSelectedMsgId(ZangiMessage message) {
        sharedLinkAdapter.getSelectedMssagesList().add(message);
    }

    public void removeSelectedMsgId(ZangiMessage message) {
        sharedLinkAdapter.getSelectedMssagesList().remove(message);
    }
    /**
     * Must be called before onCreateOptionsMenu, which reads search mode and text from this
     * delegate.
     */
    public void setDelegate(SharedMediaTabsSearchListener delegate) {
        this.delegate = delegate;
    }
    public void itemClickFunctionality(int position) {
        ZangiMessage message = sharedLinkAdapter.getItem(position);
        // With nothing selected in the activity, a tap opens the message's first link in any app
        // that handles ACTION_VIEW; once anything is selected, taps toggle selection instead.
        if (((SharedMediaActivity)getActivity()).selectedItemsCount == 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(((MessageLink) message.getMessageLinks().get(0)).getUri()));
            getActivity().startActivity(intent);
        } else {
            updateSelect(position, message);
        }
    }

    /**
     * A long press always toggles selection, which is how the first item gets selected and
     * tap-to-select begins.
     */
    public void itemLongClickFunctionality(int position) {
        ZangiMessage message = sharedLinkAdapter.getItem(position);
        updateSelect(position, message);
    }

}
