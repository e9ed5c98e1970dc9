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

    public String getName() {
        String first = firstName == null ? "" : firstName;
        String last = lastName == null ? "" : lastName;
        return (first + " " + last).trim();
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
        if (!contactNumbers.contains(number)) {
            contactNumbers.add(number);
        }
    }

    public void removeContactNumberObject(ContactNumber number) {
        contactNumbers.remove(number);
    }

    public List<ContactNumber> getContactNumbers() {
        return contactNumbers;
    }

    @Override
    public int compareTo(Contact other) {
        int byName = getName().compareToIgnoreCase(other.getName());
        if (byName != 0) {
            return byName;
        }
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
