/*
 * Checks that BuyCreditActivity shows the balance the stub server holds. It signs a fresh number
 * in, stores the returned credentials under the app's identity keys, credits 12.5 through the
 * server console and expects "12.50 USD". After the second child of the balance view's parent is
 * clicked and the balance is reloaded, the same value must still show. The balance is asserted
 * only after shownBalance has polled for it.
 */
package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The balance screen shows the server's balance; buying through billing stays unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BuyCreditActivityTest {

    /**
     * Two steps: the SMS verification makes the server issue a PIN, which TestServer.lastPin reads
     * from the server's output. requestSignIn then trades the number and PIN for a username and
     * password.
     */
    private static void signIn(String number) throws Exception {
        ZangiHTTPServices http = ZangiHTTPServices.getInstance();
        assertTrue(http.verifyNumberNewSMS(number, "US", "en", "US", false).isOk());
        ServiceResult<SignInResponse> result = http.requestSignIn(number, TestServer.lastPin(number), null, "test", "35", "1", "1", "en", "android", null, "US", "US", false);
        ConfigurationService settings = ConfigurationService.getInstance();
        // Storing the credentials under these keys is what lets the activity's later requests run
        // as this user.
        settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", result.getBody().getUsername(), true);
        settings.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", result.getBody().getPassword(), true);
    }

    /**
     * The balance arrives asynchronously. This polls up to 50 times at 100 ms (about 5 s), idling
     * the main looper each time so posted UI updates land. It returns whatever text is there,
     * possibly still empty.
     */
    private static String shownBalance(BuyCreditActivity activity) throws InterruptedException {
        for (int i = 0; i < 50 && activity.balanceView.getText().length() == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return activity.balanceView.getText().toString();
    }

    @Test
    public void showsTheServersBalanceAndBuyingLeavesItUnpaid() throws Exception {
        TestServer.start();
        // The nanoTime suffix gives each run its own number, so runs against the same server do
        // not reuse a user.
        String number = "1558" + System.nanoTime() % 1000000;
        signIn(number);
        TestServer.credit(number, "12.5");
        BuyCreditActivity activity = Robolectric.buildActivity(BuyCreditActivity.class).setup().get();
        assertEquals("12.50 USD", shownBalance(activity));

        LinearLayout root = (LinearLayout) activity.balanceView.getParent();
        root.getChildAt(1).performClick();
        // Clearing the text first makes shownBalance wait for the fresh load instead of returning
        // the old value at once.
        activity.balanceView.setText("");
        activity.loadBalance();
        assertEquals("12.50 USD", shownBalance(activity));
    }
}
