/*
 * Signs a new account up on the test server, stores its credentials, opens the balance screen and
 * clicks a view beside the balance to start the rates screen. It then checks the list the rates
 * screen fills and how a search query filters it. The await helper polls because the balance and
 * the rates arrive through background work that only lands when the main looper runs.
 */
package com.zalrebex.project.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.upcosystems.upco.R;
import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.model.http.RateCountry;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ContactServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** The rates screen, opened from the balance screen, lists the server's rates; search narrows them. */
@RunWith(RobolectricTestRunner.class)
public class RatesFragmentActivityTest {

    /**
     * Polls up to 100 rounds of 100 ms (about 10 s). It idles the main looper after each sleep so
     * that posted UI updates run, and the final assertion fails with the given message if the
     * condition is still false.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void listsTheServersRatesAndSearchNarrowsThem() throws Exception {
        TestServer.start();
        // nanoTime modulo 1000000 adds up to six digits after "1585", so repeated runs most likely
        // sign up distinct numbers on the shared server.
        SignInResponse me = ContactServiceTest.signUp("1585" + System.nanoTime() % 1000000);
        // The credentials must be stored before the balance screen is built, because the balance
        // it shows is fetched with this account.
        ConfigurationService.getInstance().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", me.getUsername(), true);
        ConfigurationService.getInstance().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", me.getPassword(), true);
        BuyCreditActivity balance = Robolectric.buildActivity(BuyCreditActivity.class).setup().get();
        await("balance shown", () -> balance.balanceView.getText().length() > 0);
        ((ViewGroup) balance.balanceView.getParent()).getChildAt(3).performClick();
        // The click on the fourth child of the balance view's parent is expected to start the
        // rates screen. Robolectric only records that intent, so the test replays it into a new
        // activity.
        Intent next = shadowOf(balance).getNextStartedActivity();

        RatesFragmentActivity activity = Robolectric.buildActivity(RatesFragmentActivity.class, next).setup().get();
        ListView list = activity.getCountryListView();
        // The list has no adapter until the rates arrive, so a non-null adapter marks the end of
        // loading.
        await("rates listed", () -> list.getAdapter() != null);
        ListAdapter rates = list.getAdapter();
        // The test expects eight rates from the test server, with United States first.
        assertEquals(8, rates.getCount());
        assertEquals("United States", ((RateCountry) rates.getItem(0)).getCountryName());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // Passing false only filters without submitting; idling lets the filtered adapter post.
        // "Germ" should leave a single entry, with code DE.
        search.setQuery("Germ", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("DE", ((RateCountry) list.getAdapter().getItem(0)).getCountryCode());
    }
}
