/*
 * Holds one numbers-table entry and links it both to the contacts that list it and to the
 * conversations held with it. setContacts swaps the contacts list for a fresh copy-on-write list.
 * addContact, removeContact and clearContacts edit it under the object's lock, while getContacts
 * and getFirstContact read it without locking. The static helpers convert between a comma-joined
 * identifier string and cached Contact objects.
 */
package com.zalrebex.zangi.core.model.contact;

import android.text.TextUtils;

import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.storage.ContactCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A phone number (or an e-mail address) as stored in the numbers table, with the contacts that
 * list it and the conversations held with it. fullNumber is the number without '+'.
 */
public class ContactNumber {

    private Long id;
    private String number;
    private String email;
    private String fullNumber;
    private String label;
    private int isZangi;
    private boolean favorite;
    private boolean syncProfile;
    private boolean idNumber;
    private String engineVersion = "";
    private Profile profile;
    /** Read and changed by the contact sync threads at once, so copied on each change. */
    private List<Contact> contacts = new CopyOnWriteArrayList<>();
    /**
     * A plain ArrayList, edited only through addConversation, which checks for the same object
     * before adding.
     */
    private final List<Conversation> conversations = new ArrayList<>();

    /** The contacts whose identifiers a comma-separated contact_ids value names, as cached. */
    public static List<Contact> convertExtIdsStringToContactArray(String ids) {
        List<Contact> result = new ArrayList<>();
        if (TextUtils.isEmpty(ids)) {
            return result;
        }
        // Identifiers are split on ',' without trimming, and ones the cache does not know are
        // dropped. For example, "a,b" with only a cached gives [a].
        for (String identifier : ids.split(",")) {
            Contact contact = ContactCache.INSTANCE.getContactByIdentifier(identifier);
            if (contact != null) {
                result.add(contact);
            }
        }
        return result;
    }

    public static String convertContactsToExtIdsString(List<Contact> contacts) {
        StringBuilder ids = new StringBuilder();
        for (Contact contact : contacts) {
            // Commas go only between items: identifiers x and y give "x,y", and an empty list
            // gives "". A null identifier is written as the text "null".
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(contact.getIdentifire());
        }
        return ids.toString();
    }

    /** Links the chat with this number both ways: the chat's number is this one. */
    public void addConversation(Conversation conversation) {
        if (!conversations.contains(conversation)) {
            conversations.add(conversation);
        }
        // Set even when the chat was already listed, so the chat's number always ends up pointing
        // at this entry.
        conversation.setContactNumber(this);
    }

    /** Links a contact; one read again from storage replaces the entry with its identifier. */
    public synchronized void addContact(Contact contact) {
        for (int i = 0; i < contacts.size(); i++) {
            String identifier = contacts.get(i).getIdentifire();
            // Matches by identifier. A contact object reloaded from storage replaces the stale one
            // at the same index, keeping the order. Contacts with a null identifier fall through
            // to the equality check below.
            if (identifier != null && identifier.equals(contact.getIdentifire())) {
                contacts.set(i, contact);
                return;
            }
        }
        if (!contacts.contains(contact)) {
            contacts.add(contact);
        }
    }

    public synchronized void removeContact(Contact contact) {
        contacts.remove(contact);
    }

    public void removeContactObject(Contact contact) {
        removeContact(contact);
    }

    public synchronized void clearContacts() {
        contacts.clear();
    }

    public Contact getFirstContact() {
        // The first linked contact in insertion order, or null when none is linked.
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /** An e-mail entry rather than a phone number. */
    public boolean isHaveEmail() {
        return email != null && !email.isEmpty();
    }

    public String getFullNumber() {
        return fullNumber;
    }

    public void setFullNumber(String fullNumber) {
        this.fullNumber = fullNumber;
    }

    public String getE164Number() {
        // Same value as getFullNumber; no formatting is added.
        return fullNumber;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** The last presence event seen for this number; not stored. */
    private transient com.zalrebex.zangi.core.events.ContactEvent userLastActivity;

    public com.zalrebex.zangi.core.events.ContactEvent getUserLastActivity() {
        return userLastActivity;
    }

    public void setUserLastActivity(com.zalrebex.zangi.core.events.ContactEvent event) {
        this.userLastActivity = event;
    }

    public int isZangi() {
        return isZangi;
    }

    public void setZangi(int isZangi) {
        this.isZangi = isZangi;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isSyncProfile() {
        return syncProfile;
    }

    public void setSyncProfile(boolean syncProfile) {
        this.syncProfile = syncProfile;
    }

    public boolean isIdNumber() {
        return idNumber;
    }

    public void setIdNumber(boolean idNumber) {
        this.idNumber = idNumber;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    public void setEngineVersion(String engineVersion) {
        this.engineVersion = engineVersion;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public List<Contact> getContacts() {
        // The live list; its iterator works on a snapshot, so a loop over it is not disturbed by a
        // concurrent add or remove.
        return contacts;
    }

    public synchronized void setContacts(List<Contact> contacts) {
        // Copies the given list, so later changes to the caller's list do not reach this entry.
        this.contacts = new CopyOnWriteArrayList<>(contacts);
    }

    public List<Conversation> getConversations() {
        return conversations;
    }
}
