package com.zalrebex.zangi.core.model.contact;

/**
 * One row of the contact list: a contact, a favorite, a section header or a typed number that
 * matches no contact. Row types: 0 contact, 1 favorite, 2 letter header (realName is the letter),
 * 5 number not found, 6 favorites header, 7 invite friends, 8 add to favorites, 9 "you" header,
 * 10 my account.
 */
public class ContactWrapper {
    public static final int CONTACT = 0;
    public static final int FAVORITE = 1;
    public static final int LETTER = 2;
    public static final int NOT_FOUND = 5;
    public static final int FAVORITES_HEADER = 6;
    public static final int ADD_TO_FAVORITES = 8;

    private int itemViewType = CONTACT;
    private Contact contactObj;
    private Contact favoriteObj;
    private String notFinded;
    private String realName;

    public ContactWrapper() {
    }

    /** A header or action row of the given type; for a letter header, realName is the letter. */
    public ContactWrapper(int itemViewType, String realName) {
        this.itemViewType = itemViewType;
        this.realName = realName;
    }

    public static ContactWrapper favorite(Contact contact) {
        ContactWrapper wrapper = new ContactWrapper(FAVORITE, null);
        wrapper.favoriteObj = contact;
        return wrapper;
    }

    public int getItemViewType() {
        return itemViewType;
    }

    public Contact getContactObj() {
        return contactObj;
    }

    public void setContactObj(Contact contactObj) {
        this.contactObj = contactObj;
        this.itemViewType = CONTACT;
    }

    public Contact getFavoriteObj() {
        return favoriteObj;
    }

    public String getNotFinded() {
        return notFinded;
    }

    public void setNotFinded(String notFinded) {
        this.notFinded = notFinded;
        this.itemViewType = NOT_FOUND;
    }

    public String getRealName() {
        return realName;
    }

    /** The text the row is indexed by: the contact's name, the header text or the typed number. */
    public String getName() {
        Contact contact = contactObj != null ? contactObj : favoriteObj;
        if (contact != null) {
            return contact.getName();
        }
        if (notFinded != null) {
            return notFinded;
        }
        return realName == null ? "" : realName;
    }

    public String getIdentifier() {
        Contact contact = contactObj != null ? contactObj : favoriteObj;
        if (contact != null && contact.getIdentifire() != null) {
            return contact.getIdentifire();
        }
        return notFinded == null ? "" : notFinded;
    }
}
