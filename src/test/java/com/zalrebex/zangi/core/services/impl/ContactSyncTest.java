/*
 * Checks that a contact-info answer from TestServer marks a stored contact as a user only when its
 * number is a signed-up user. Two contacts are stored: Friend with a signed-up number, and
 * Stranger with a number that was never signed up. A ContactInfoRequest goes out for three
 * numbers, one of them a user with no stored contact, and its answer is passed to
 * ContactSyncManager.applyServerResponse. reload rebuilds ContactCache from storage before each
 * check, and the contacts list then shows only Friend.
 */
package com.zalrebex.zangi.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrebex.project.core.utils.contactutils.ContactList;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.ContactsManagerDB;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.requests.ContactInfoRequest;
import com.zalrebex.zangi.core.storage.ContactCache;
import com.zalrebex.zangi.core.utils.ContactInfoResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Contacts whose numbers the server knows as users are marked as users. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

    /**
     * Each number is saved as "+" plus the full number, so 15591 is stored as +15591 with full
     * number 15591. updateContact runs once, after all numbers are attached to the contact.
     */
    private static Contact store(String id, String firstName, String... fullNumbers) {
        Contact contact = new Contact();
        contact.setIdentifire(id);
        contact.setFirstName(firstName);
        for (String fullNumber : fullNumbers) {
            ContactNumber item = new ContactNumber();
            item.setNumber("+" + fullNumber);
            item.setFullNumber(fullNumber);
            ContactNumber number = ContactsManagerDB.createContactNumber(item, contact);
            contact.addContactNumberObject(number);
            ZangiEngine.getInstance().getMessageStorage().saveContactNumber(number);
        }
        ZangiEngine.getInstance().getMessageStorage().updateContact(contact);
        return contact;
    }

    private static void reload() {
        // Clearing before loading makes the cache hold only what storage holds now.
        ContactCache.INSTANCE.clear();
        ContactCache.INSTANCE.load();
    }

    /**
     * Turns each wrapper into a short string so that a single assertion covers the whole list. A
     * letter header becomes its real name in brackets, the add-to-favorites row becomes +*, and
     * any other row becomes its name.
     */
    private static List<String> rows(List<ContactWrapper> wrappers) {
        List<String> rows = new ArrayList<>();
        for (ContactWrapper w : wrappers) {
            rows.add(w.getItemViewType() == ContactWrapper.LETTER ? "[" + w.getRealName() + "]"
                    : w.getItemViewType() == ContactWrapper.ADD_TO_FAVORITES ? "+*" : w.getName());
        }
        return rows;
    }

    @Test
    public void aUserNumberNotStoredHereDoesNotKeepTheNextUserFromBeingMarked() throws Exception {
        TestServer.start();
        long n = System.nanoTime() % 1000000;
        SignInResponse me = ContactServiceTest.signUp("1557" + n);
        SignInResponse notStored = ContactServiceTest.signUp("1554" + n);
        SignInResponse friend = ContactServiceTest.signUp("1558" + n);
        ConfigurationService settings = ConfigurationService.getInstance();
        settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", me.getUsername(), true);
        settings.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", me.getPassword(), true);
        // stranger is never signed up, so the server knows no user with this number.
        String stranger = "1559" + n;
        store("21", "Friend", friend.getUsername());
        store("22", "Stranger", stranger);
        reload();
        // Friend is not marked before the sync, which shows that the later change comes from the
        // response.
        assertFalse(ContactCache.INSTANCE.getContactByIdentifier("21").isZangi());

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> answer = new AtomicReference<>();
        // The callback stores the raw response and releases the latch. Its return type is Kotlin's
        // Unit, so the lambda returns that type's single instance.
        new ContactInfoRequest(Arrays.asList(notStored.getUsername(), friend.getUsername(), stranger), Collections.emptyList())
                .sendRequestAsync((response, error, extra) -> {
                    answer.set(response);
                    done.countDown();
                    return kotlin.Unit.INSTANCE;
                });
        // Waits at most ten seconds for the answer. If await returns false, the test fails instead
        // of hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        @SuppressWarnings("unchecked")
        List<java.util.HashMap<String, Object>> list = (List<java.util.HashMap<String, Object>>) answer.get();
        ContactSyncManager.INSTANCE.applyServerResponse(new ContactInfoResponse(list));
        reload();

        assertTrue(ContactCache.INSTANCE.getContactByIdentifier("21").isZangi());
        assertFalse(ContactCache.INSTANCE.getContactByIdentifier("22").isZangi());
        // Only Friend is listed, under its F header and after the add-to-favorites row. Stranger,
        // not being a user, gets no row.
        assertEquals(Arrays.asList("+*", "[F]", "Friend"), rows(ContactList.INSTANCE.getInternalContactWrappers()));
    }
}
