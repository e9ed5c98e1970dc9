package com.zalrebex.zangi.core.model.http;

/** A user's profile as the server keeps it (PROFILE_GET): names and the avatar hash. */
public class UserProfileObject {
    private String firstName;
    private String lastName;
    private String img;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImg() {
        return img;
    }
}
