package com.zalrebex.zangi.core.model.sms.links;

/** One contact of a contact-card message: name, number, full number and whether they use the app. */
public class ContactMessageInfo {

    private String name;
    private String number;
    private String fullNumber;
    private boolean zangi;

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
}
