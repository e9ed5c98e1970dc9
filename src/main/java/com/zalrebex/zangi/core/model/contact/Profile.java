package com.zalrebex.zangi.core.model.contact;

/**
 * The profile of a user (user_profile table), keyed by their number: names, avatar and a state
 * the profile service moves through (0 read again, 1 fetch avatar, 2 and 5 done, ...).
 */
public class Profile {

    private String key;
    private String firstName;
    private String lastName;
    private String img;
    private int state;

    public Profile() {
    }

    public Profile(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
