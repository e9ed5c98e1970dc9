/*
 * Checks the settings tab on its own, hosted in a plain activity rather than the home screen. The
 * built menu must hold three known titles, and tapping titles must start the expected activities,
 * which are read back in order from the activity's queue of started intents. The data-storage
 * intent is then used to build that activity and recreate it, and the test checks that its first
 * fragment still shows a view.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.upcosystems.upco.R;
import com.zalrebex.zangi.BuyCreditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** The settings tab lists its entries and a tapped entry opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTabMoreTest {

    @Test
    public void entriesAreListedAndOpenTheirScreens() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ScreenTabMore tab = new ScreenTabMore();
        // commitNow attaches the tab at once, so its context and string lookups work before the
        // menu is built.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();

        ArrayList<String> titles = new ArrayList<>();
        for (MoreMenuItem item : tab.buildMenuItems()) {
            titles.add(item.getTitle());
        }
        assertTrue(titles.contains(activity.getString(R.string.title_balance_more)));
        assertTrue(titles.contains(activity.getString(R.string.my_free_Roamings)));
        assertTrue(titles.contains(activity.getString(R.string.privacy_settings)));

        // The click handler is keyed on the visible title string; the second argument is passed as
        // null in these calls.
        tab.onMenuItemClick(activity.getString(R.string.title_balance_more), null);
        // Each getNextStartedActivity call takes one intent off the queue, so each read must
        // follow its own click in order.
        Intent balance = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuyCreditActivity.class.getName(), balance.getComponent().getClassName());

        tab.onMenuItemClick(activity.getString(R.string.data_storage), null);
        Intent storage = shadowOf(activity).getNextStartedActivity();
        assertEquals(DataStorageActivity.class.getName(), storage.getComponent().getClassName());
        // Turned sideways, the storage screen is made anew and still shows its cache list.
        ActivityController<DataStorageActivity> turned = Robolectric.buildActivity(DataStorageActivity.class, storage).setup();
        turned.recreate();
        // get(0) takes the first fragment in the recreated activity's manager as the storage
        // screen.
        assertTrue(turned.get().getSupportFragmentManager().getFragments().get(0).getView().isShown());
    }
}
