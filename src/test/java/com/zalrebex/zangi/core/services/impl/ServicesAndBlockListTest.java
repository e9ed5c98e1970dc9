/*
 * Tests the contact service's service-membership and block-list calls against the test server.
 * Before each case, signIn starts the server, signs up a fresh number and stores its username and
 * password under the two identity keys in the configuration service. The membership case gets a
 * service by a new token, joins it, joins it again, lists the joined services, then leaves it
 * twice, checking each result. The block-list case blocks one number, reads the list back and
 * unblocks it.
 */
package com.zalrebex.zangi.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.SignInResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Services joined by token and left, and the block list, through the app's HTTP client. */
@RunWith(RobolectricTestRunner.class)
public class ServicesAndBlockListTest {

    @Before
    public void signIn() throws Exception {
        TestServer.start();
        // The suffix is nanoTime mod 1,000,000, so at most six digits follow "1559". For example,
        // a nanoTime ending in 123456 gives "1559123456", so each run signs up its own user.
        SignInResponse me = ContactServiceTest.signUp("1559" + System.nanoTime() % 1000000);
        ConfigurationService settings = ConfigurationService.getInstance();
        // The same two identity keys are written by the other tests that sign in through the
        // stored identity.
        settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", me.getUsername(), true);
        settings.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", me.getPassword(), true);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aServiceIsJoinedByTokenListedAndLeft() {
        ContactService service = ContactService.getInstance();
        // The token carries nanoTime, so each run asks for a token not used before. The body is
        // read as a map, and its "serviceId" is the id that every later join and leave uses.
        ServiceResult<Object> found = service.getServiceByToken("news-" + System.nanoTime());
        assertTrue(found.isOk());
        String id = ((Map<String, Object>) found.getBody()).get("serviceId").toString();

        assertTrue(service.joinService(id).isOk());
        // A repeated join of the same id comes back with no body and the message ALREADY_JOINED.
        ServiceResult<Object> again = service.joinService(id);
        assertNull(again.getBody());
        assertEquals("ALREADY_JOINED", again.getMessage());
        // The user is new, so the one service joined above is the whole list.
        assertEquals(1, ((List<Object>) service.getJoinedServices().getBody()).size());

        assertTrue(service.leaveService(id).isOk());
        assertTrue(((List<Object>) service.getJoinedServices().getBody()).isEmpty());
        // Once the service has been left, leaving it a second time is not OK.
        assertFalse(service.leaveService(id).isOk());
    }

    @Test
    public void aNumberIsBlockedAndUnblocked() {
        ContactService service = ContactService.getInstance();
        List<String> number = Collections.singletonList("15550001111");
        // blockContacts takes a number list and an action word. "block" returns the blocked list,
        // "get" with an empty list reads it back, and "unblock" leaves it empty. The user is new,
        // so the list equals just this number.
        assertEquals(number, service.blockContacts(number, "block").getBody());
        assertEquals(number, service.blockContacts(Collections.emptyList(), "get").getBody());
        assertTrue(service.blockContacts(number, "unblock").getBody().isEmpty());
    }
}
