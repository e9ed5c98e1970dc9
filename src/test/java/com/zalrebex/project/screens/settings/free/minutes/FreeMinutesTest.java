/*
 * Runs the free-minutes screens against a locally started test server, with a newly signed-up
 * account saved as the app's identity before any screen opens. One case reads the minute count,
 * taps the rate button, and checks that the count goes from 0.00 to 5.00 and that exactly one view
 * intent for the app's store page starts. It then taps again on a screen destroyed before the
 * answer arrives, and checks that nothing more opens. The other case stores a contact with one
 * number, taps it in the gift screen and decrypts the invite link carried by the SMS intent.
 */
package com.zalrebex.project.screens.settings.free.minutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.upcosystems.upco.R;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.ContactsManagerDB;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.storage.ContactCache;
import com.zalrebex.zangi.controllers.ScreenService;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ContactServiceTest;
import com.zalrebex.zangi.screens.BaseFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Free minutes: the count the server holds, rating the app earns five more, and gift minutes invite a non-user. */
@RunWith(RobolectricTestRunner.class)
public class FreeMinutesTest {

    /**
     * Polls up to 100 times, sleeping 100 ms and then draining the main looper on each pass, so
     * that results posted back from background work get to run. That caps the wait near 10
     * seconds, after which the last check fails with what as its message. A condition that is
     * already true returns at once.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Shows the screen the way ScreenService does: in BaseFragmentActivity. */
    private static BaseFragmentActivity open(Class<?> screen) {
        // The screen class travels as the FRAGMENT_NAME extra so BaseFragmentActivity builds that
        // fragment itself; setup() runs create, start and resume, so views can be looked up right
        // away.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class).putExtra(ScreenService.FRAGMENT_NAME, screen);
        return Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheServersFreeMinutesAndRatingTheAppEarnsMore() throws Exception {
        TestServer.start();
        // The suffix is the nanosecond clock modulo 1000000, giving a new account each run: a
        // clock ending in 004321 gives 15874321, since no zero padding is added.
        SignInResponse me = ContactServiceTest.signUp("1587" + System.nanoTime() % 1000000);
        // Both credentials go under the identity keys with the trailing true flag, so every screen
        // opened afterwards acts as this new account.
        ConfigurationService.getInstance().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", me.getUsername(), true);
        ConfigurationService.getInstance().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", me.getPassword(), true);

        TextView before = open(ScreenMyFreeMinutes.class).findViewById(R.id.free_minutes_count);
        // The text is compared exactly, so the two-decimal format and the " min" suffix are part
        // of the check.
        await("free minutes shown", () -> before.getText().toString().equals("0.00 min"));

        BaseFragmentActivity rate = open(RateGetFragment.class);
        rate.findViewById(R.id.rate_get_button).performClick();
        List<Intent> store = new ArrayList<>();
        // Either a started store intent or any toast ends the wait; the next line then rules out
        // the toast, so success means the store opened with no message shown.
        await("reward answered", () -> storeOpenings(rate, store) > 0 || ShadowToast.getTextOfLatestToast() != null);
        assertNull(ShadowToast.getTextOfLatestToast());

        // A fresh screen instance is opened instead of reusing the first, so the count is read
        // again after the reward: 0.00 plus five gives 5.00.
        TextView after = open(ScreenMyFreeMinutes.class).findViewById(R.id.free_minutes_count);
        await("reward shown", () -> after.getText().toString().equals("5.00 min"));
        // storeOpenings keeps adding to the same list, so this also drains anything started since
        // the first wait; 1 means the tap opened the store exactly once.
        assertEquals("the store opens once", 1, storeOpenings(rate, store));
        assertEquals("http://play.google.com/store/apps/details?id=" + rate.getPackageName(), store.get(0).getDataString());

        // The screen left before the server answers: the answer finds it gone and opens nothing.
        ActivityController<BaseFragmentActivity> left = Robolectric.buildActivity(BaseFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class).putExtra(ScreenService.FRAGMENT_NAME, RateGetFragment.class)).setup();
        // The tap sends the request, and the screen is paused, stopped and destroyed before the
        // looper runs, so the answer can only reach a screen that is gone.
        left.get().findViewById(R.id.rate_get_button).performClick();
        left.pause().stop().destroy();
        // The sleep gives the server's answer time to arrive off the main thread before idling
        // delivers it.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // The shared list still holds only the earlier opening, so a count of 1 shows the late
        // answer started nothing.
        assertEquals(1, storeOpenings(left.get(), store));
    }

    /** Adds the store pages started since the last call to store; answers how many it holds. */
    private static int storeOpenings(BaseFragmentActivity activity, List<Intent> store) {
        // getNextStartedActivity removes what it returns, so each call sees only intents started
        // since the previous one; intents other than ACTION_VIEW are dropped.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                store.add(started);
            }
        }
        return store.size();
    }

    @Test
    public void aGiftInviteGoesToANonUserContactBySmsWithTheEncryptedLink() throws Exception {
        TestServer.start();
        SignInResponse me = ContactServiceTest.signUp("1589" + System.nanoTime() % 1000000);
        ConfigurationService.getInstance().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", me.getUsername(), true);
        ConfigurationService.getInstance().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", me.getPassword(), true);
        // A local contact with one number is stored so the gift screen has exactly one row to
        // offer.
        Contact contact = new Contact();
        contact.setIdentifire("31");
        contact.setFirstName("Stranger");
        ContactNumber item = new ContactNumber();
        item.setNumber("+447700900124");
        item.setFullNumber("447700900124");
        // The number is linked to the contact and saved, the contact is updated, and the cache is
        // cleared and reloaded so the screen reads the new contact rather than an earlier
        // snapshot.
        ContactNumber number = ContactsManagerDB.createContactNumber(item, contact);
        contact.addContactNumberObject(number);
        ZangiEngine.getInstance().getMessageStorage().saveContactNumber(number);
        ZangiEngine.getInstance().getMessageStorage().updateContact(contact);
        ContactCache.INSTANCE.clear();
        ContactCache.INSTANCE.load();

        BaseFragmentActivity gift = open(SendGiftMinutesFragment.class);
        Fragment screen = gift.getSupportFragmentManager().getFragments().get(0);
        // The gift screen hosts a ListFragment child, and its list must show the one stored
        // contact.
        ListView list = ((ListFragment) screen.getChildFragmentManager().getFragments().get(0)).getListView();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent sms = shadowOf(gift).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The number's leading + is percent-encoded as %2B in the smsto URI.
        assertEquals("smsto:%2B447700900124", sms.getDataString());
        String link = sms.getStringExtra("sms_body");
        String prefix = gift.getString(R.string.application_link) + "/i/";
        assertTrue(link, link.startsWith(prefix));
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8), "AES"));
        // The token after /i/ is URL-safe Base64: '-' and '_' are turned back into '+' and '/' for
        // the standard decoder, then AES/ECB/PKCS5Padding decrypts it with the fixed key.
        byte[] token = Base64.getDecoder().decode(link.substring(prefix.length()).replace('-', '+').replace('_', '/'));
        // The plaintext must be the sender's username, a comma, and the invited number in E.164
        // form.
        assertEquals(me.getUsername() + "," + number.getE164Number(), new String(aes.doFinal(token), StandardCharsets.UTF_8));
    }
}
