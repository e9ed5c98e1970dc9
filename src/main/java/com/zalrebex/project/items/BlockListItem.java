/*
 * Holds one blocked number for the block list as four plain strings: the contact's name, the
 * number, its type and the form it is shown in. Values come from the four-argument constructor, or
 * from the setters after the empty one. Nothing is checked or derived, so any field may be null.
 */
package com.zalrebex.project.items;

/** A blocked number in the block list: the contact's name, the number, its type and how it shows. */
public class BlockListItem {
    private String contactName;
    private String contactNumber;
    private String numberType;
    private String displayNumber;

    public BlockListItem() {
    }

    /**
     * Takes its arguments in the same order as the fields are declared.
     */
    public BlockListItem(String contactName, String contactNumber, String numberType, String displayNumber) {
        this.contactName = contactName;
        this.contactNumber = contactNumber;
        this.numberType = numberType;
        this.displayNumber = displayNumber;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getNumberType() {
        return numberType;
    }

    public void setNumberType(String numberType) {
        this.numberType = numberType;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }
}
