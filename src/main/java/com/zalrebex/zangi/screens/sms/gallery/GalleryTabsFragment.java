/*
 * Shows a two-page pager with a photo tab and a video tab, where each page is a folder-browsing
 * fragment that the inner pager adapter builds on demand. TabItem pairs each title with a page
 * kind code, and getItem maps code 0 to ImageFilesFoldersFragment and code 1 to
 * VideoFilesFoldersFragment, handing each the current host. The host is read when pages are
 * created, so setHost must be called before the view is built. The starting page depends on
 * whether any videos are already selected.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryHost;
import com.google.android.material.tabs.TabLayout;
import com.upcosystems.upco.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryTabsFragment extends Fragment {

    /**
     * Receives action bar title and bottom-bar changes and is passed on to each page fragment; it
     * may be null, and then those calls are skipped.
     */
    private GalleryHost host;
    private final String TAG = GalleryTabsFragment.class.getCanonicalName();

    private void setupTabs(TabLayout tabLayout, ViewPager viewPager) {
        if (tabLayout == null || viewPager == null) {
            Logger.e(TAG, "tabLayout || viewPager is NULL");
            return;
        }
        viewPager.setCurrentItem(1);

        List<TabItem> arrayTabItems = new ArrayList<>();
        String photoTitle = getString(R.string.photo_galery);
        String videoTitle = getString(R.string.vieo_galery);

        //photo
        TabLayout.Tab tabPhoto = tabLayout.newTab();
        tabPhoto.setText(photoTitle);
        tabLayout.addTab(tabPhoto, 0);

        //video
        TabLayout.Tab tabVideo = tabLayout.newTab();
        tabVideo.setText(videoTitle);
        tabLayout.addTab(tabVideo, 1);

        arrayTabItems.add(new TabItem(photoTitle, 0));
        arrayTabItems.add(new TabItem(videoTitle, 1));
        // Fill gravity spreads the two tabs over the full width of the strip.
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        GalleryPagerAdapter galleryAdapter = new GalleryPagerAdapter(getChildFragmentManager(), arrayTabItems);
        viewPager.setAdapter(galleryAdapter);
        // With a limit of one, both pages stay alive while either is shown.
        viewPager.setOffscreenPageLimit(1);
        // Example: a host with an empty video selection opens page 0 (photos); a null host, or one
        // or more selected videos, opens page 1 (videos).
        if (getGalleryHost() != null && getGalleryHost().getSelectedVideos().isEmpty()) {
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(1);
        }
        // Linking ties tab taps and page swipes together, and the tab labels then come from the
        // adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            int position = getArguments().getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_and_video_gallery, null);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        setupTabs(tabLayout, viewPager);
        if (getGalleryHost() != null) {
            getGalleryHost().setActionBarTitle(R.string.gallery_title);
            getGalleryHost().setBottomSelectionViewVisibility(true);
        }
        return view;
    }

    public GalleryHost getGalleryHost() {
        return host;
    }

    public void setHost(GalleryHost host) {
        this.host = host;
    }

    /**
     * Page count and titles follow the TabItem list order, but which fragment is built depends on
     * each item's kind code, not its index.
     */
    private class GalleryPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        List<TabItem> tabItems;

        GalleryPagerAdapter(FragmentManager fm, List<TabItem> tabItem) {
            super(fm);
            this.tabItems = tabItem;
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabItems.get(position).getTitle();
        }

        @Override
        public Fragment getItem(int position) {
            // Only codes 0 and 1 build a page; any other code returns null.
            int intposition = tabItems.get(position).getPosition();
            switch (intposition) {
                case 0: {
                    ImageFilesFoldersFragment imagesFragment = new ImageFilesFoldersFragment();
                    imagesFragment.setHost(getGalleryHost());
                    return imagesFragment;
                }
                case 1: {
                    VideoFilesFoldersFragment videoAlbumsFragment = new VideoFilesFoldersFragment();
                    videoAlbumsFragment.setHost(getGalleryHost());
                    return videoAlbumsFragment;
                }
            }
            return null;
        }
    }

    /**
     * Holds one tab's label and the page kind code that getItem switches on.
     */
    private class TabItem {
        String title;
        int position;

        TabItem(String title, int position) {
            setTitle(title);
            setPosition(position);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return this.title;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
