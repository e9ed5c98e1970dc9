/*
 * Lists the document messages shared in the conversations whose numbers arrive in the activity
 * intent, with search and multi-selection. Every load goes through getSharedMedia, which cancels
 * any running GetSharedDocumentTask and starts a new one; the task queries message storage for
 * each number on a pool thread and hands the combined list to the adapter on the UI thread. Text
 * typed in the toolbar search restarts the load with that key and is mirrored into the delegate
 * along with the search mode, so that a recreated menu can restore both. Selection lives in the
 * adapter's selected-message list, and every change to it is passed on to SharedMediaActivity.
 */
package com.zalrebex.project.screens.shared.media;

import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.enums.SharedMediaTypes;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.interfaces.BaseClickListeners;
import com.zalrebex.project.interfaces.ChangedSelectsListener;
import com.zalrebex.project.interfaces.SharedMediaTabsSearchListener;
import com.zalrebex.project.items.ILoadingView;
import com.zalrebex.project.managers.OrientationManager;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.project.screens.contacts.CustomLayoutManager;
import com.zalrebex.project.screens.shared.media.adapter.SharedDocumentAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SharedDocumentFragment extends BaseScreenFragment implements ChangedSelectsListener {
    private final String TAG = SharedDocumentFragment.class.getCanonicalName();
    private SharedDocumentAdapter sharedDocumentAdapter;
    private LinearLayout noDocumentLayout;
    /**
     * Set to FILE in the constructor and passed to every storage query.
     */
    private SharedMediaTypes anEnum;
    /**
     * Filled from the intent extra in onCreateView; each entry is queried separately and the
     * results are concatenated.
     */
    private String[] numbersArray;
    private GetSharedDocumentTask getSharedDocumentTask;
    /**
     * Must be set through setDelegate before the options menu is built, since onCreateOptionsMenu
     * and its listeners dereference it.
     */
    private SharedMediaTabsSearchListener delegate;
    /**
     * Scrolling is switched off when a search reload starts and switched back on when the task
     * delivers its results.
     */
    private CustomLayoutManager layoutManager;

    public SharedDocumentFragment() {
        anEnum = SharedMediaTypes.FILE;
        setScreenName(TAG);
        setCurrentScreen(ScreenType.SHARED_MEDIA_FRAGMENT);
    }

    /**
     * Each call cancels the previous task, starts a new one on the thread pool and replaces the
     * reference, so onDestroy cancels the most recent one.
     */
    private void getSharedMedia(SharedMediaTypes anEnum, String[] numbersArray, String searchKey) {
        if (getSharedDocumentTask != null) {
            getSharedDocumentTask.cancel(true);
        }
        getSharedDocumentTask = new GetSharedDocumentTask(anEnum, numbersArray, searchKey);
        getSharedDocumentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Toggles the message's membership in the adapter's selection, redraws only that row, then
     * hands the whole selection to the activity.
     */
    private void updateSelect(int position, ZangiMessage zangiMessage) {
        if (sharedDocumentAdapter.getSelectedMssagesList().contains(zangiMessage)) {
            removeSelectedMsgId(zangiMessage);
        } else {
            addSelectedMsgId(zangiMessage);
        }
        sharedDocumentAdapter.notifyItemChanged(position);
        ((SharedMediaActivity)getActivity()).setDocumentMessagesList(sharedDocumentAdapter.getSelectedMssagesList());
    }

    public void addSelectedMsgId(ZangiMessage zangiMessage) {
        sharedDocumentAdapter.getSelectedMssagesList().add(zangiMessage);
    }

    /**
     * A tap opens the document only when the activity reports no selected items; otherwise it
     * toggles selection like a long press.
     */
    public void itemClickFunctionality(int poz) {
        ZangiMessage item = sharedDocumentAdapter.getItem(poz);
        if (((SharedMediaActivity)getActivity()).selectedItemsCount == 0) {
            String fileType = item.getZangiFileInfo().getFileType();
            String oldName = item.getFilePath();
            String newName = oldName;
            // The file type is appended when the path lacks it. For example, path "/d/report" with
            // type "pdf" checks "/d/report.pdf"; "/d/report.pdf" is checked as is.
            if(!TextUtils.isEmpty( fileType ) && !TextUtils.isEmpty( oldName ) && !oldName.endsWith(fileType)){
                newName = oldName + "." + fileType;
            }

            // The existence check uses the extended name, but opening passes the stored path and
            // type. If that file is missing, the document is opened from its file info instead.
            if (new File(newName).exists()) {
                ZangiFileUtils.openDocument( item.getFilePath(), item.getZangiFileInfo().getFileType(), getActivity() );
            } else {
                ZangiFileUtils.openDocumentByFileInfo( null, item.getZangiFileInfo(), getActivity() );
            }
        } else {
            updateSelect( poz, item );
        }
    }

    /**
     * A long press always toggles selection, whatever the current selection count.
     */
    public void itemLongClickFunctionality(int poz) {
        updateSelect( poz, sharedDocumentAdapter.getItem( poz ) );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shared_media_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);

        // The horizontal margins of the search edit frame are zeroed and the same parameters are
        // applied to the text field.
        LinearLayout linearLayout = searchView.findViewById(R.id.search_edit_frame);
        if (linearLayout != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
            layoutParams.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin);
            searchAutoComplete.setLayoutParams(layoutParams);
        }

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus changes switch search mode only while the delegate reports "Document" as
                // the current tab, so other tabs sharing the delegate are left alone.
                if (delegate.getCurrentFragmentTag().equals("Document")) {
                    if (!hasFocus) {
                        delegate.changeSearchMode(false);
                    } else {
                        delegate.changeSearchMode(true);
                    }
                }
            }
        });

        searchAutoComplete.setPadding(0, searchAutoComplete.getPaddingTop(), 0, searchAutoComplete.getPaddingBottom());
        searchAutoComplete.setTextColor(getResources().getColor(R.color.color_white));
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        searchAutoComplete.setHint(R.string.search);


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke disables scrolling and restarts the load with the new text. A
                // null text is not forwarded to the delegate but is still used as the search key.
                layoutManager.setScrollEnabled(false);
                if (newText != null) {
                    delegate.setSearchText(newText);
                }
                getSharedMedia(anEnum, numbersArray, newText);
                return false;
            }
        });

        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

        // When the delegate is still in search mode, for example after the menu is rebuilt, the
        // search field is expanded and refilled without submitting.
        if(delegate.getSearchMode()){
            searchView.setIconified(false);
            searchView.setQuery(delegate.getSearchText(), false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.shared_media_document_fragment, container, false);
        noDocumentLayout = rootView.findViewById(R.id.no_document_layout);
        // The custom layout manager allows scrolling to be switched off while the data is being
        // replaced.
        layoutManager = new CustomLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        boolean rtl = OrientationManager.INSTANCE.isRtl();
        sharedDocumentAdapter = new SharedDocumentAdapter(getActivity(), new BaseClickListeners() {
            @Override
            public void OnClickListener(View v, int possition) {
                itemClickFunctionality(possition);
            }

            @Override
            public void OnLongClickListener(View v, int possition) {
                itemLongClickFunctionality(possition);
            }

            @Override
            public void inviteOnClick(Contact c, ILoadingView loadingView) {

            }
        },rtl);
        RecyclerView recyclerFileView = rootView.findViewById(R.id.recycler_view);
        recyclerFileView.setLayoutManager(layoutManager);
        recyclerFileView.setNestedScrollingEnabled(true);
        recyclerFileView.setAdapter(sharedDocumentAdapter);
        recyclerFileView.setHasFixedSize(true);
        // The numbers must be present before the first load below, which iterates over them.
        numbersArray = getActivity().getIntent().getStringArrayExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA);
        setHasOptionsMenu(true);
        // Initial load with no search key.
        getSharedMedia(anEnum, numbersArray,null);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception thrown while cancelling is printed and does not interrupt destruction.
        try{
            getSharedDocumentTask.cancel(true);
        } catch (Exception e){
            e.printStackTrace();
        }
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void removeAllSelects() {
        List<ZangiMessage> list = sharedDocumentAdapter.getSelectedMssagesList();
        sharedDocumentAdapter.setSelectedMssagesList(new ArrayList<>());
        for (int i = 0; i < list.size(); i++) {
            int pos = sharedDocumentAdapter.getItemPosition(list.get(i).getMsgId());
            sharedDocumentAdapter.notifyItemChanged(pos);
        }
    }

    public void removeSelectedMsgId(ZangiMessage zangiMessage) {
        sharedDocumentAdapter.getSelectedMssagesList().remove(zangiMessage);
    }

    @Override
    public void notifyAllDataChanged() {
        getSharedMedia(this.anEnum, numbersArray, null);
        sharedDocumentAdapter.setSelectedMssagesList(new ArrayList<>());
    }

    /**
     * Copies its inputs into final fields, so later changes to the fragment's fields don't affect
     * a query already running.
     */
    public class GetSharedDocumentTask extends AsyncTask<Void, Void, List<ZangiMessage>> {
        private final SharedMediaTypes anEnum;
        private final String[] numbersArray;
        private final String searchKey;

        GetSharedDocumentTask(final SharedMediaTypes anEnum, final String[] numbersArray, final String searchKey){
            this.anEnum = anEnum;
            this.numbersArray = numbersArray;
            this.searchKey = searchKey;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected List<ZangiMessage> doInBackground(Void... voids) {
            List<ZangiMessage> currentContactFileMessages = new ArrayList<>();
            // Cancellation is checked once before querying; a task already cancelled returns null
            // without touching storage.
            if (isCancelled()) return null;
            // Results are appended in the order of the numbers array, each conversation's files in
            // the order storage returns them.
            for(String number : numbersArray){
                boolean isGroup = number.toLowerCase().startsWith("gid");
                List<ZangiMessage> conversationFiles = Engine.getInstance().getMessageStorage().getConversationFiles(number, searchKey, anEnum);
                currentContactFileMessages.addAll(conversationFiles);
            }
            // The adapter data is replaced on the UI thread in onPostExecute.
            return currentContactFileMessages;
        }

        @Override
        protected void onPostExecute(List<ZangiMessage> currentContactFileMessages) {
            super.onPostExecute(currentContactFileMessages);
            // A cancelled task logs and leaves the adapter untouched, so only the latest load
            // updates the list.
            if (isCancelled()) {
                Log.d(TAG, "stopped");
            } else {
                sharedDocumentAdapter.setData(currentContactFileMessages);
                sharedDocumentAdapter.notifyDataSetChanged();
                // The empty-state view depends on the adapter count, which was just set above.
                if(sharedDocumentAdapter.getItemCount() > 0){
                    noDocumentLayout.setVisibility(View.GONE);
                    sharedDocumentAdapter.notifyDataSetChanged();
                } else{
                    noDocumentLayout.setVisibility(View.VISIBLE);
                }

                // Re-enables the scrolling that onQueryTextChange disabled before this load
                // started.
                layoutManager.setScrollEnabled(true);
            }
        }
    }

    /**
     * Called by the host to supply the listener that shares search text and mode across the media
     * tabs.
     */
    public void setDelegate(SharedMediaTabsSearchListener libListener){
        delegate = libListener;
    }
}
