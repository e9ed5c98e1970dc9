/*
 * Drives sign-up and sign-in through ZangiHTTPServices against TestServer. It also checks that a
 * balance transfer between two new accounts is refused with the server's message. signUp is public
 * so the other tests can reuse it. It asserts the number is free, asks for a PIN, reads that PIN
 * back with TestServer.lastPin, proves a wrong PIN is refused and then signs in with the right
 * one.
 */
package com.zalrebex.zangi.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.SignInResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ContactServiceTest {

    /**
     * Only the number and the PIN vary from call to call; the other request fields are fixed test
     * values.
     */
    private static ServiceResult<SignInResponse> signIn(String number, String pin) {
        return ZangiHTTPServices.getInstance().requestSignIn(number, pin, null, "test", "35", "1", "1", "en", "android", null, "US", "US", false);
    }

    /** Signs a new number up through the app's HTTP client with the PIN the server issued. */
    public static SignInResponse signUp(String number) throws Exception {
        ServiceResult<Map<String, Object>> check = ZangiHTTPServices.getInstance().checkNumber(number, "US", false);
        assertTrue(check.isOk());
        assertEquals(false, check.getBody().get("registered"));
        assertTrue(ZangiHTTPServices.getInstance().verifyNumberNewSMS(number, "US", "en", "US", false).isOk());
        String pin = TestServer.lastPin(number);
        // The wrong PIN is picked so it can never equal the issued one: 0001 when the issued PIN
        // is 0000, otherwise 0000.
        ServiceResult<SignInResponse> wrong = signIn(number, pin.equals("0000") ? "0001" : "0000");
        assertFalse(wrong.isOk());
        assertEquals("INVALID_PIN", wrong.getMessage());
        ServiceResult<SignInResponse> signedIn = signIn(number, pin);
        assertTrue(signedIn.isOk());
        // The signed-in username is the number itself, which is why the other tests use
        // getUsername wherever a user's number is needed.
        assertEquals(number, signedIn.getBody().getUsername());
        return signedIn.getBody();
    }

    @Test
    public void signsUpByPinAndATransferWithoutCreditFailsWithTheServersMessage() throws Exception {
        TestServer.start();
        // The suffix is 0 to 999999, which keeps numbers apart between runs: 123456 gives
        // 1555123456 and 1556123456. The suffix is not zero-padded, so a small one gives a shorter
        // number.
        long n = System.nanoTime() % 1000000;
        SignInResponse me = signUp("1555" + n);
        SignInResponse other = signUp("1556" + n);
        ConfigurationService settings = ConfigurationService.getInstance();
        // The first account's username and password go into the configuration under these keys
        // before ContactService is asked to move 1 to the second account.
        settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", me.getUsername(), true);
        settings.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", me.getPassword(), true);

        ServiceResult<Boolean> transfer = ContactService.getInstance().transferBalance(other.getUsername(), "1", false);
        assertFalse(transfer.isOk());
        assertEquals("Not enough credit", transfer.getMessage());
    }
}
