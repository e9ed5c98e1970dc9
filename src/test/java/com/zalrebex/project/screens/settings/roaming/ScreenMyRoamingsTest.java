/*
 * Follows call forwarding from app launch. The launcher's started intents are walked to Home, the
 * settings tab is searched for the forwarding row, and the screen that row starts is built as a
 * BaseFragmentActivity. The test adds a number through the add form, then activates it and deletes
 * it through the row's dialog. After each step it compares the texts of the laid-out rows, and it
 * finally asks the server whether any forwarding numbers remain. Robolectric only records started
 * intents, so each one is replayed by hand into a new activity controller.
 */
package com.zalrebex.project.screens.settings.roaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.upcosystems.upco.R;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.project.screens.sms.ChatTestHelper;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.zangi.LauncherActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ContactServiceTest;
import com.zalrebex.zangi.screens.BaseFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Set;
import java.util.function.BooleanSupplier;

/** Call forwarding numbers, opened from Home's settings tab: added, activated and deleted, each shown. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMyRoamingsTest {

    /**
     * Retries up to 100 times at 100 ms, idling the main looper each pass so posted results run,
     * for about 10 seconds in all; then it asserts the condition with what as the failure message.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The rows the list shows. */
    private static String rows(RecyclerView list) {
        // An exact 1080x1920 measure and layout makes the RecyclerView create its child rows,
        // which exist only after layout. Each child is cast to TextView, so every row must be one.
        // No rows give "", and one row gives its text plus a newline.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        }
        return shown.toString();
    }

    /** Taps the first row and picks an entry of its dialog: 0 (de)activate, 1 edit, 2 delete. */
    private static void pick(RecyclerView list, int which) {
        // rows is called for its layout, so that child 0 exists to be tapped; the dialog's
        // ListView is then clicked at the which position, for example 2 to delete.
        rows(list);
        list.getChildAt(0).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aForwardingNumberIsAddedActivatedAndDeleted() throws Exception {
        TestServer.start();
        // The suffix from the clock modulo 1000000 gives a new, unpadded account number each run,
        // for example 1586 followed by 4321.
        SignInResponse me = ContactServiceTest.signUp("1586" + System.nanoTime() % 1000000);
        ConfigurationService.getInstance().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", me.getUsername(), true);
        ConfigurationService.getInstance().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", me.getPassword(), true);

        // From the app's start: the launcher opens Home, whose settings tab lists call forwarding.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Started intents are taken in order until one targets HomeActivity, skipping anything the
        // launcher started before it.
        while (!HomeActivity.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, start).setup().get();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the pager create the tab's fragment, found by the tag the support pager
        // adapter gives page 3: "android:switcher:" plus the pager id and position.
        RecyclerView settings = ChatTestHelper.find(home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3").getView(), RecyclerView.class);
        View row = null;
        // The settings list only has views for rows in the laid-out area, so each position is
        // scrolled to and laid out before its TextViews are searched for the forwarding label; the
        // first match's item view ends the loop.
        for (int i = 0; row == null && i < settings.getAdapter().getItemCount(); i++) {
            settings.scrollToPosition(i);
            ChatTestHelper.layOut(settings);
            for (TextView t : ChatTestHelper.all(settings, TextView.class)) {
                row = row == null && home.getString(R.string.my_free_Roamings).contentEquals(t.getText()) ? settings.findContainingItemView(t) : row;
            }
        }
        row.performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        // The row may start other intents first; the walk stops at the BaseFragmentActivity that
        // hosts the forwarding screen.
        while (!BaseFragmentActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(home).getNextStartedActivity();
        }
        ActivityController<BaseFragmentActivity> screen = Robolectric.buildActivity(BaseFragmentActivity.class, open).setup();
        RecyclerView list = screen.get().findViewById(R.id.roaming_recycler_list);
        View progress = screen.get().findViewById(R.id.progressBar);
        // The progress bar turning GONE marks the loaded list; a new account then has no rows, so
        // rows gives "".
        await("list loaded", () -> progress.getVisibility() == View.GONE);
        assertEquals("", rows(list));
        ChatTestHelper.screenshot(screen.get().getWindow().getDecorView(), "call-forwarding");
        // texts joins the layout's texts with '|', so the add layout must show only the add label.
        assertEquals(screen.get().getString(R.string.add_roaming_number) + "|",
                ChatTestHelper.texts(screen.get().findViewById(R.id.new_number_layout)));

        screen.get().findViewById(R.id.new_number_layout).performClick();
        Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The add screen is started from the application, and the list screen is paused while it
        // is in front and resumed once it finishes, as the system would do.
        screen.pause();
        BaseFragmentActivity addScreen = Robolectric.buildActivity(BaseFragmentActivity.class, add).setup().get();
        // The form's first two children are taken as the country and number fields and the third
        // as the submit button, so the test depends on that child order.
        ViewGroup form = (ViewGroup) ((ScreenAddRoaming) addScreen.getSupportFragmentManager().getFragments().get(0)).getView();
        ((EditText) form.getChildAt(0)).setText("gb");
        ((EditText) form.getChildAt(1)).setText("447700900123");
        form.getChildAt(2).performClick();
        // Success is seen as the add screen finishing itself.
        await("added", addScreen::isFinishing);
        screen.resume();
        // A row reads the upper-cased country, two spaces and the number with a plus: "gb" and
        // 447700900123 give "GB  +447700900123".
        await("new number shown", () -> rows(list).equals("GB  +447700900123\n"));

        // Entry 0 activates, after which the row carries the activate label in parentheses.
        pick(list, 0);
        String active = "GB  +447700900123 (" + screen.get().getString(R.string.activate_roaming) + ")\n";
        await("shown active", () -> rows(list).equals(active));

        pick(list, 2);
        await("deleted", () -> rows(list).isEmpty());
        // The server is asked directly, with false passed, so the deletion is checked beyond what
        // the screen shows.
        Set<ZangiRoamingNumber> left = ZangiHTTPServices.getInstance().getRoamingNumberListByIso(false).getBody();
        assertTrue(left.isEmpty());
    }
}
