package com.zalrebex.zangi.core.model.sms.links;

/** One contact of a contact-card message: name, number, full number and whether they use the app. */
public class ContactMessageInfo {

    private String name;
    private String number;
    private String fullNumber;
    private boolean zangi;
    private String email;
    private String type;

    public ContactMessageInfo() {
    }

    public ContactMessageInfo(String name, String number, String fullNumber, boolean zangi) {
        this.name = name;
        this.number = number;
        this.fullNumber = fullNumber;
        this.zangi = zangi;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getFullNumber() {
        return fullNumber;
    }

    public boolean getZangi() {
        return zangi;
    }

    /** The contact's e-mail, for a card entry that is an address rather than a number. */
    public String getEmail() {
        return email;
    }

    /** The label of the number (mobile, home...). */
    public String getType() {
        return type;
    }
}
