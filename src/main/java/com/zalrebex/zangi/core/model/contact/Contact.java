/*
 * Holds one address-book contact and the ContactNumber entries linked to it, and derives
 * everything number-related from that list: display-name fallbacks, the profile-picture number,
 * app-user numbers, and the own-number and favourite checks. addContactNumberObject skips an entry
 * already present. Sorting uses the trimmed "first last" name ignoring case, then the identifier
 * as text, so two contacts with the same name still order the same way each time.
 */
package com.zalrebex.zangi.core.model.contact;

import java.util.ArrayList;
import java.util.List;

/**
 * An address-book contact (contacts table), identified by its identifier, with its numbers. It is
 * a zangi contact when one of its numbers is. Contacts sort by name.
 */
public class Contact implements Comparable<Contact> {

    private Long id;
    private String identifire;
    private String firstName;
    private String lastName;
    private boolean deletedObject;
    private int status;
    private final List<ContactNumber> contactNumbers = new ArrayList<>();
    /** Sync state with the server, kept in memory. */
    private boolean synced;
    private long contactId;
    private Long modificationDate;
    private boolean downloadedAvatarFromServer;

    public boolean getSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public Long getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Long modificationDate) {
        this.modificationDate = modificationDate;
    }

    public boolean getDownloadedAvatarFromServer() {
        return downloadedAvatarFromServer;
    }

    public void setDownloadedAvatarFromServer(boolean downloadedAvatarFromServer) {
        this.downloadedAvatarFromServer = downloadedAvatarFromServer;
    }

    public String getName() {
        String first = firstName == null ? "" : firstName;
        String last = lastName == null ? "" : lastName;
        // Missing parts become empty and trim drops the stray space: first "Ann" with last null
        // gives "Ann", and both null give "".
        return (first + " " + last).trim();
    }

    /** Picked in a member picker. */
    private boolean addGroup;

    public boolean isAddGroup() {
        return addGroup;
    }

    public void setAddGroup(boolean addGroup) {
        this.addGroup = addGroup;
    }

    /** The name, or the first number or e-mail when the contact has no name. */
    public String getDisplayName() {
        String name = getName();
        if (!name.isEmpty()) {
            return name;
        }
        // Entries are checked in list order, and within one entry the phone number before the
        // e-mail; the first non-empty value wins.
        for (ContactNumber number : contactNumbers) {
            if (number.getNumber() != null && !number.getNumber().isEmpty()) {
                return number.getNumber();
            }
            if (number.getEmail() != null && !number.getEmail().isEmpty()) {
                return number.getEmail();
            }
        }
        return "";
    }

    /**
     * The number whose profile picture the contact shows: its first app user's number, else its
     * first number; "" when it has none.
     */
    public String getPpUriSuffix() {
        String first = "";
        for (ContactNumber number : contactNumbers) {
            String full = number.getFullNumber();
            // Entries without a full number are skipped entirely, even when their number field is
            // set.
            if (full == null || full.isEmpty()) {
                continue;
            }
            // isZangi is an int flag; only the value 1 counts as an app user here and in the other
            // checks below.
            if (number.isZangi() == 1) {
                return full;
            }
            if (first.isEmpty()) {
                // Remembers only the first usable number as fallback. For example, [non-user 111,
                // user 222] returns 222, while [non-user 111] alone returns 111.
                first = full;
            }
        }
        return first;
    }

    /** The numbers of the contact that belong to app users. */
    public List<ContactNumber> getOnlyZangiNumbersList() {
        List<ContactNumber> result = new ArrayList<>();
        for (ContactNumber number : contactNumbers) {
            if (number.isZangi() == 1) {
                result.add(number);
            }
        }
        return result;
    }

    /** One of the contact's numbers is the signed-in user's own. */
    public boolean isMe() {
        String me = com.zalrebex.zangi.core.utils.PhoneUtils.getUsername("");
        if (me == null || me.isEmpty()) {
            return false;
        }
        for (ContactNumber number : contactNumbers) {
            // Compares against fullNumber only, so an entry whose number field matches but whose
            // fullNumber is null never counts as the user's own.
            if (me.equals(number.getFullNumber())) {
                return true;
            }
        }
        return false;
    }

    /** One of the contact's numbers is a favourite. */
    public boolean isFavorite() {
        for (ContactNumber number : contactNumbers) {
            if (number.isFavorite()) {
                return true;
            }
        }
        return false;
    }

    public boolean isZangi() {
        for (ContactNumber number : contactNumbers) {
            if (number.isZangi() == 1) {
                return true;
            }
        }
        return false;
    }

    public void addContactNumberObject(ContactNumber number) {
        // ContactNumber does not override equals, so this skips only the very same object; two
        // entries with the same digits are both kept.
        if (!contactNumbers.contains(number)) {
            contactNumbers.add(number);
        }
    }

    public void removeContactNumberObject(ContactNumber number) {
        contactNumbers.remove(number);
    }

    public List<ContactNumber> getContactNumbers() {
        // Returns the live list rather than a copy, so a caller's changes alter this contact.
        return contactNumbers;
    }

    @Override
    public int compareTo(Contact other) {
        int byName = getName().compareToIgnoreCase(other.getName());
        if (byName != 0) {
            return byName;
        }
        // String.valueOf turns a null identifier into "null", so a contact without an identifier
        // still compares by text instead of failing here.
        return String.valueOf(identifire).compareTo(String.valueOf(other.identifire));
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getIdentifire() {
        return identifire;
    }

    public void setIdentifire(String identifire) {
        this.identifire = identifire;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean isDeletedObject() {
        return deletedObject;
    }

    public void setDeletedObject(boolean deletedObject) {
        this.deletedObject = deletedObject;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
