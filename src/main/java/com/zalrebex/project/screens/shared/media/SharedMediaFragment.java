/*
 * Shows a four-column grid of media messages exchanged with the phone numbers passed in the host
 * activity's intent, and lets the user open them or select several. onCreateView builds the
 * adapter and starts the first load. Each load runs in a GetSharedMediaTask whose onPostExecute
 * fills the adapter, drops voice messages, and switches between the progress bar, the grid and the
 * empty-state layout. Search keystrokes, download-complete notifications and deletions reported
 * back by the gallery screen either rerun the load or trim the adapter. The selection list lives
 * in the adapter and is handed to the host SharedMediaActivity after every toggle.
 */
package com.zalrebex.project.screens.shared.media;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.enums.SharedMediaTypes;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.ZangiFileUtils;
import com.zalrebex.project.core.utils.ZangiPermissionUtils;
import com.zalrebex.project.interfaces.BaseClickListeners;
import com.zalrebex.project.interfaces.ChangedSelectsListener;
import com.zalrebex.project.items.ILoadingView;
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.project.screens.shared.media.adapter.SharedMediaAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class SharedMediaFragment extends BaseScreenFragment implements ChangedSelectsListener {

    /**
     * Also passed to setScreenName in the constructor and used as the log tag in onDestroy.
     */
    private final String TAG = SharedMediaFragment.class.getCanonicalName();

    private static final String MESSAGE_LIST_KEY = "LIST";

    private SharedMediaAdapter sharedMediaAdapter;

    /**
     * Filled from the host intent in onCreateView. Each number is queried separately, and the
     * results are concatenated in array order.
     */
    private String[] phoneNumbers;

    private SharedMediaTypes mediaType;

    private GetSharedMediaTask getSharedMediaTask;

    /**
     * Request code for launching the gallery browser. onActivityResult ignores results that carry
     * any other code.
     */
    private final int DELETE_ITEM_REQUEST_CODE = 123;

    private LinearLayout noMediaLayout;

    private ProgressBar progressBar;

    /**
     * Starts true and is overwritten in onCreateView by the permission check. onPostExecute only
     * fills the adapter while it is true.
     */
    private boolean hasPermission = true;
    private boolean isDataLoaded = false;

    /**
     * Registers this screen's name and type with the base fragment before any view exists.
     */
    public SharedMediaFragment() {
        super();
        setScreenName(TAG);
        setCurrentScreen(ScreenType.SHARED_MEDIA_FRAGMENT);
    }

    /**
     * Each call cancels the previous load and starts a new one on the shared thread pool. The field
     * keeps only the newest task, which is the one onDestroy cancels. Every search keystroke lands here.
     */
    private void getSharedMedia(SharedMediaTypes tabType, String[] phoneNumbers, String searchKey) {
        if (getSharedMediaTask != null) {
            getSharedMediaTask.cancel(true);
        }
        getSharedMediaTask = new GetSharedMediaTask(tabType, phoneNumbers, searchKey);
        getSharedMediaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Turns the options menu (and so the search view) on only for the FILE type. A null type and
     * every other type turn it off.
     */
    private void setHasMenu(SharedMediaTypes tabType) {
        if (tabType != null) {
            switch (tabType) {
                case FILE:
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

    /**
     * Reads the "msgId" extra from the intent and asks the adapter to refresh the item with that
     * id.
     */
    private void updateAdapterItem(Intent data) {
        String msgId = data.getStringExtra("msgId");
        sharedMediaAdapter.updateItem(msgId);
    }

    /**
     * Toggles the item by list membership, redraws only that cell, then pushes the whole selection
     * to the host. The cast assumes the host is SharedMediaActivity.
     */
    private void updateSelect(int position, ZangiMessage item) {
        if (sharedMediaAdapter.getSelectedMssagesList().contains(item)) {
            removeSelectedMsgId(item);
        } else {
            addSelectedMsgId(item);
        }
        sharedMediaAdapter.notifyItemChanged(position);
        SharedMediaActivity listener = (SharedMediaActivity) getActivity();
        listener.setMediaMessageList(sharedMediaAdapter.getSelectedMssagesList());
    }

    @Override
    public void removeAllSelects() {
        // Keeps the old list before replacing it, so the items that were selected can still be
        // located and redrawn unselected. For example, selections at positions 3 and 7 cause
        // exactly those two cells to be notified.
        List<ZangiMessage> zangiMessageList = sharedMediaAdapter.getSelectedMssagesList();
        sharedMediaAdapter.setSelectedMssagesList(new ArrayList<>());
        for (int i = 0; i < zangiMessageList.size(); i++) {
            int position = sharedMediaAdapter.getItemPosition(zangiMessageList.get(i).getMsgId());
            sharedMediaAdapter.notifyItemChanged(position);
        }

    }

    /**
     * Mutates the adapter's list in place. It does not check for duplicates; updateSelect checks
     * contains before calling this.
     */
    public void addSelectedMsgId(ZangiMessage zangiMessage) {
        sharedMediaAdapter.getSelectedMssagesList().add(zangiMessage);
    }

    /**
     * Removes one matching entry from the adapter's list in place.
     */
    public void removeSelectedMsgId(ZangiMessage zangiMessage) {
        sharedMediaAdapter.getSelectedMssagesList().remove(zangiMessage);
    }

    /**
     * While the host reports zero selected items, a tap opens the item. Otherwise the tap toggles
     * the item's selection.
     */
    public void itemClickFunctionality(int position) {
        ZangiMessage item = sharedMediaAdapter.getItem(position);
        if (((SharedMediaActivity) getActivity()).selectedItemsCount == 0) {
            String chat;
            String msgID;
            switch (item.getMessageType()) {
                case image:
                case video:
                    chat = item.getChat();
                    // A positive parent id refers to another stored message by row id. When that
                    // row exists, its chat replaces the item's own, so the gallery opens in the
                    // parent's conversation.
                    if (item.getParentId() > 0) {
                        ZangiMessage firstMessage = getMessageStorage().getMessageByRowId(item.getParentId());
                        if (firstMessage != null) {
                            chat = firstMessage.getChat();
                        }
                    }

                    msgID = item.getMsgId();
                    // The gallery receives the chat id and message id and is asked for reverse
                    // order. It is started for a result so that deletions made there come back
                    // through onActivityResult.
                    Intent intent = new Intent(getActivity(), ApplicationGalleryBrowser.class);
                    intent.putExtra("message_jid", chat);
                    intent.putExtra("message_id", msgID);
                    intent.putExtra("reverse_order", true);
                    startActivityForResult(intent, DELETE_ITEM_REQUEST_CODE);
                    break;
                // Incoming files are opened with their full file info; outgoing ones are opened
                // with only the file type. Message types without a case here do nothing on tap.
                case file:
                    if (item.isIncoming()) {
                        ZangiFileUtils.openDocumentByFileInfo(item.getFilePath(), item.getZangiFileInfo(), getActivity());
                    } else {
                        ZangiFileUtils.openDocument(item.getFilePath(), item.getZangiFileInfo().getFileType(), getActivity());
                    }
                    break;
                // Voice messages follow the same incoming/outgoing split as files.
                case voice:
                    if (item.isIncoming()) {
                        ZangiFileUtils.openDocumentByFileInfo(item.getFilePath(), item.getZangiFileInfo(), getActivity());
                    } else {
                        ZangiFileUtils.openDocument(item.getFilePath(), item.getZangiFileInfo().getFileType(), getActivity());
                    }
                    break;
            }
        } else {
            updateSelect(position, item);
        }
    }

    /**
     * A long press always toggles selection, whatever the current count, so it is how selection
     * mode begins.
     */
    public void itemLongClickFunctionality(int position) {
        ZangiMessage item = sharedMediaAdapter.getItem(position);
        updateSelect(position, item);
    }

    /**
     * Reloads without a search key. The selection is cleared at once, while the new data arrives
     * later from the background task.
     */
    @Override
    public void notifyAllDataChanged() {
        getSharedMedia(mediaType, phoneNumbers, null);
        sharedMediaAdapter.setSelectedMssagesList(new ArrayList<>());
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final android.content.Intent data) {
        // Only successful results from the gallery launch are handled. The "result" extra lists
        // the message ids to drop from the adapter.
        if (resultCode == Activity.RESULT_OK && requestCode == DELETE_ITEM_REQUEST_CODE) {
            if (data != null) {
                ArrayList<String> msgIdArray = data.getStringArrayListExtra("result");
                sharedMediaAdapter.removeMessages(msgIdArray);
                boolean isLastMessage = data.getBooleanExtra("IS_LAST_MESSAGE", false);
                // When the gallery reports that the last message was deleted, the empty-state
                // layout is shown without a reload.
                if (isLastMessage) {
                    progressBar.setVisibility(View.GONE);
                    noMediaLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * A non-static inner class, so onPostExecute can write the fragment's adapter, views and
     * isDataLoaded directly. Its own fields hold the arguments of one load, fixed at construction.
     */
    public class GetSharedMediaTask extends AsyncTask<Void, Void, List<ZangiMessage>> {

        private final String[] phoneNumbers;
        private final String searchKey;
        private final SharedMediaTypes mediaType;

        GetSharedMediaTask(SharedMediaTypes tabType, String[] numbers, String query) {
            mediaType = tabType;
            phoneNumbers = numbers;
            searchKey = query;
        }

        /**
         * Copies the list into an array and keeps every message that is not a voice message, in
         * the original order. Empty input gives an empty list.
         */
        private List<ZangiMessage> removeVoiceMessagesFromSharedMedia(List<ZangiMessage> responseZangiMessages) {
            int size = responseZangiMessages.size();
            ZangiMessage messages[] = new ZangiMessage[size];
            responseZangiMessages.toArray(messages);
            List<ZangiMessage> metyMessages = new ArrayList<>();
            for (int n = 0; n < size; n++) {
                ZangiMessage message = messages[n];

                if (message.getMessageType() != MessageType.voice) {
                    metyMessages.add(message);
                }
            }
            return metyMessages;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ZangiMessage> doInBackground(Void... params) {
            List<ZangiMessage> currentContactFileMessages = new ArrayList<>();
            // Runs one storage query per number with the same search key and type. A message
            // returned for two numbers appears twice.
            for (String phoneNumber : phoneNumbers) {
                phoneNumber.toLowerCase().startsWith("gid");
                currentContactFileMessages.addAll(Engine.getInstance().getMessageStorage().getConversationFiles(phoneNumber, searchKey, mediaType));
            }
            for (ZangiMessage item : currentContactFileMessages) {
                item.getZangiFileInfo();
            }
            // Cancellation is checked only after all queries have finished, so a cancelled task
            // still does the full storage work before returning null.
            if (isCancelled()) {
                return null;
            }
            android.util.Log.i("ABCDER", "set Data " + currentContactFileMessages.size());
            // The returned list still contains voice messages. onPostExecute filters it on the UI
            // thread before it reaches the adapter.
            return currentContactFileMessages;
        }

        @Override
        protected void onPostExecute(List<ZangiMessage> contactFileMessages) {
            super.onPostExecute(contactFileMessages);
            if (isCancelled()) {
                return;
            }
            // Without permission nothing reaches the adapter, and the grant callback in
            // onCreateView starts a fresh load. isDataLoaded tells that callback a load has
            // already filled the adapter.
            if (sharedMediaAdapter != null && hasPermission) {
                isDataLoaded = true;
                sharedMediaAdapter.setData(removeVoiceMessagesFromSharedMedia(contactFileMessages));
                sharedMediaAdapter.notifyDataSetChanged();
            }
            // Both the empty layout and the spinner are hidden first. The empty layout comes back
            // only if the adapter is still empty after the fill. When permission is missing, this
            // decision uses whatever the adapter already held.
            noMediaLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            if (sharedMediaAdapter.getItemCount() > 0) {
                sharedMediaAdapter.notifyDataSetChanged();
            } else {
                noMediaLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shared_media_menu, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Lets the expanded search view take the full toolbar width instead of its default
        // maximum.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        AutoCompleteTextView autoComplete = searchView.findViewById(R.id.search_src_text);
        LinearLayout searchEditLayout = searchView.findViewById(R.id.search_edit_frame);
        // Zeroes the side margins of the edit frame and applies those same params to the text
        // field. Together with the zero side padding below, this makes the text start flush with
        // the frame.
        if (searchEditLayout != null) {
            LinearLayout.LayoutParams searchEditFrameParams = (LinearLayout.LayoutParams) searchEditLayout.getLayoutParams();
            searchEditFrameParams.setMargins(0, searchEditFrameParams.topMargin, 0, searchEditFrameParams.bottomMargin);
            autoComplete.setLayoutParams(searchEditFrameParams);
        }
        autoComplete.setPadding(0, autoComplete.getPaddingTop(), 0, autoComplete.getPaddingBottom());
        autoComplete.setTextColor(getResources().getColor(R.color.color_white));
        autoComplete.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        autoComplete.setHint(R.string.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every change to the text reruns the load with the new text as the search key.
                // getSharedMedia cancels the previous load first, so only the last keystroke's
                // results are shown.
                getSharedMedia(mediaType, phoneNumbers, newText);
                return false;
            }
        });

        // Binds the search view to the searchable configuration of the host activity, when the
        // system service is available.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The adapter gets the application context; the activity is given to it separately and
        // held weakly.
        android.content.Context context = MainApplication.Companion.getMainContext();
        View rootView = inflater.inflate(R.layout.shared_media_fragment, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.items_tumbnails_recycle);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarSharedMedia);
        // Records the current permission state right away. The callback runs when the grant result
        // arrives, and it starts a load only if none has filled the adapter yet.
        hasPermission = ZangiPermissionUtils.hasPermission(getActivity(), 1007, true, (permissions, isGranted) -> {
            if (isGranted) {
                hasPermission = true;
                if (!isDataLoaded) {
                    getSharedMedia(mediaType, phoneNumbers, null);
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recyclerView.setNestedScrollingEnabled(true);
        }
        noMediaLayout = rootView.findViewById(R.id.no_media_layout);
        phoneNumbers = getActivity().getIntent().getStringArrayExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA);
        // Always MEDIA here, so setHasMenu turns the options menu off on this screen.
        mediaType = SharedMediaTypes.MEDIA;
        setHasMenu(mediaType);
        sharedMediaAdapter = new SharedMediaAdapter(context, new BaseClickListeners() {
            @Override
            public void OnClickListener(View view, int position) {
                itemClickFunctionality(position);
            }

            @Override
            public void OnLongClickListener(View view, int position) {
                itemLongClickFunctionality(position);
            }

            @Override
            public void inviteOnClick(Contact contact, ILoadingView loadingView) {
            }
        });
        // A weak reference lets the adapter reach the activity without keeping it alive after it
        // is destroyed.
        sharedMediaAdapter.activity = new WeakReference<>(getActivity());
        // Four thumbnails per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recyclerView.setAdapter(sharedMediaAdapter);
        // The load fills the adapter, so it starts once the adapter exists.
        getSharedMedia(mediaType, phoneNumbers, null);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Removes the observer registered in onViewCreated, so download notifications stop
        // triggering reloads after destruction.
        NotificationCenter.INSTANCE.removeObserver(this);
        super.onDestroy();
        try {
            // Cancels the in-flight load, so its result is not applied to this fragment after it
            // is destroyed.
            getSharedMediaTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every cell from the adapter's current data without starting a new load.
        sharedMediaAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Each completed file download reloads the list without a search key and clears the
        // selection, through notifyAllDataChanged.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.FILE_DOWNLOAD_COMPLETE, data -> {
            notifyAllDataChanged();
            return Unit.INSTANCE;
        });
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
}
