package com.zalrebex.zangi.core.model.http;

/** A user's public profile as the server returns it with a user look-up. */
public class ProfileInfo {
    private String firstName;
    private String lastName;
    private String imageHash;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImageHash() {
        return imageHash;
    }
}
