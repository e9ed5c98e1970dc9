/*
 * Supplies the home screen's pages to a ViewPager and keeps a map from each position to the
 * fragment currently attached there. getItem makes a new fragment for the first three positions
 * and the settings tab for every higher one, and tabCount alone decides how many pages exist. The
 * map is filled in instantiateItem and cleared in destroyItem.
 */
package com.zalrebex.project.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalrebex.project.screens.contacts.ScreenTabContacts;
import com.zalrebex.project.screens.recent.ScreenTabRecent;
import com.zalrebex.project.screens.sms.ScreenTabSMS;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenTabMore;

/** The home screen's tabs: chats, recents, contacts and settings, in that order. */
public class HomeActivityPagerAdapter extends FragmentPagerAdapter {
    private final int tabCount;
    private final SparseArray<Fragment> fragments = new SparseArray<>();

    public HomeActivityPagerAdapter(FragmentManager fm, int tabCount) {
        // Only the page on screen is resumed; the others stop at the started state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ScreenTabSMS();
            case 1:
                return new ScreenTabRecent();
            case 2:
                return new ScreenTabContacts();
            default:
                return new ScreenTabMore();
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back a fragment the FragmentManager already holds instead of
        // calling getItem, so recording it here covers both cases.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /** The tab's fragment while it exists, else null. */
    public Fragment getFragmentByTabPosition(int position) {
        return fragments.get(position);
    }
}
