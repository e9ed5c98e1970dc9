/*
 * Builds a tab bar over a fragment container in code and swaps in a fresh fragment for each
 * selected tab, passing it the activity's intent extras. The link and document tabs report their
 * selections and search state back through the listener methods, and each list setter recomputes
 * selectedItemsCount. The current tab and the container id are saved and restored, so a recreated
 * activity shows the same tab in a container with the same id.
 */
package com.zalrebex.project.screens.shared.media;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.zalrebex.project.R;
import com.zalrebex.project.interfaces.SharedMediaTabsSearchListener;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos and videos, links and documents of the chats whose jids the
 * Constants.USER_PHONE_NUMBER_FOR_MEDIA extra names, one tab each. The tabs tell it what they have
 * selected, so selectedItemsCount counts the selection of all three.
 */
public class SharedMediaActivity extends AppModeNotifierActivity implements SharedMediaTabsSearchListener {

    /** The activity that is open, if any. */
    public static SharedMediaActivity sInstance;

    /**
     * Recomputed by updateCount whenever one of the three lists is replaced.
     */
    public int selectedItemsCount = 0;

    /**
     * Null lists passed to the setters are stored as empty ones, so updateCount never sees null.
     */
    private List<ZangiMessage> mediaMessageList = new ArrayList<>();
    private List<ZangiMessage> linkMessageList = new ArrayList<>();
    private List<ZangiMessage> documentMessagesList = new ArrayList<>();
    private int containerId;

    /** The tags of the tabs, by position, that the tabs' search asks for. */
    private static final String[] TAB_TAGS = {"Media", "Link", "Document"};
    private static final String STATE_CURRENT_TAB = "current_tab";
    private static final String STATE_CONTAINER_ID = "container_id";
    private int currentTab;
    private boolean searchMode;
    private String searchText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setTitle(R.string.shared_media_text);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabs = new TabLayout(this);
        tabs.addTab(tabs.newTab().setText(R.string.shared_media_tab_media));
        tabs.addTab(tabs.newTab().setText(R.string.shared_media_tab_links));
        tabs.addTab(tabs.newTab().setText(R.string.shared_media_tab_documents));
        root.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout container = new FrameLayout(this);
        // A fresh id on first creation and the saved one afterwards, so fragments that the
        // fragment manager restores by container id find their container again.
        containerId = savedInstanceState == null ? View.generateViewId() : savedInstanceState.getInt(STATE_CONTAINER_ID);
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        int tab = savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_CURRENT_TAB);
        // TabLayout selects the first tab as it is added, before the listener exists, so selecting
        // tab 0 again would not fire onTabSelected; it is shown directly instead. Any other saved
        // tab is selected, and the listener calls showTab.
        if (tab == 0) {
            showTab(0);
        } else {
            tabs.getTabAt(tab).select();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CURRENT_TAB, currentTab);
        outState.putInt(STATE_CONTAINER_ID, containerId);
    }

    /** Shows the tab at [position]; the selection of the tab left behind is dropped. */
    private void showTab(int position) {
        // Any position other than 0 or 1 falls to the documents tab.
        Fragment fragment = position == 0 ? new SharedMediaFragment() : position == 1 ? new SharedLinkFragment() : new SharedDocumentFragment();
        fragment.setArguments(getIntent().getExtras());
        currentTab = position;
        // Only the link and document tabs get this activity as their listener.
        if (fragment instanceof SharedLinkFragment) {
            ((SharedLinkFragment) fragment).setDelegate(this);
        } else if (fragment instanceof SharedDocumentFragment) {
            ((SharedDocumentFragment) fragment).setDelegate(this);
        }
        // New lists rather than clear(), so a list object a tab handed over through a setter is
        // not emptied under it.
        mediaMessageList = new ArrayList<>();
        linkMessageList = new ArrayList<>();
        documentMessagesList = new ArrayList<>();
        updateCount();
        // commitNow replaces the container's fragment at once, including one restored after
        // recreation, so showTab returns with the new tab in place.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitNow();
    }

    public void setMediaMessageList(List<ZangiMessage> list) {
        mediaMessageList = list == null ? new ArrayList<>() : list;
        updateCount();
    }

    public void setLinkMessageList(List<ZangiMessage> list) {
        linkMessageList = list == null ? new ArrayList<>() : list;
        updateCount();
    }

    public void setDocumentMessagesList(List<ZangiMessage> list) {
        documentMessagesList = list == null ? new ArrayList<>() : list;
        updateCount();
    }

    @Override
    public String getCurrentFragmentTag() {
        // currentTab only holds 0, 1 or 2, from the tab bar or the saved state, which index
        // TAB_TAGS.
        return TAB_TAGS[currentTab];
    }

    @Override
    public void changeSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    @Override
    public boolean getSearchMode() {
        return searchMode;
    }

    @Override
    public void setSearchText(String text) {
        searchText = text;
    }

    @Override
    public String getSearchText() {
        return searchText;
    }

    private void updateCount() {
        // For example two selected photos and one link give 3.
        selectedItemsCount = mediaMessageList.size() + linkMessageList.size() + documentMessagesList.size();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if this is still the registered instance, so a newer activity that set
        // itself first keeps its entry.
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}
