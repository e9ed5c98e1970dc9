package com.zalrebex.zangi.core.model.http;

/**
 * One entry of the server's user look-up (CHECK_USER): the number or e-mail asked about, the
 * user's username when it belongs to one, and the user's profile.
 */
public class ResultBody {
    private String username;
    private String fullNumber;
    private String email;
    private boolean isZangi;
    private ProfileInfo profileInfo;

    public String getUsername() {
        return username;
    }

    public String getFullNumber() {
        return fullNumber;
    }

    public String getEmail() {
        return email;
    }

    public boolean isZangi() {
        return isZangi;
    }

    public ProfileInfo getProfileInfo() {
        return profileInfo;
    }
}
