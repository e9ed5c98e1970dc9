package com.zalrebex.zangi.core.model.http;

/** The server's answer to a Google sign-in: the credential (accessToken, profile) and the account. */
public class RegistrationResponseWithGoogleAccount {
    private String accessToken;
    private String profile;
    private String number;
    private String email;

    public String getAccessToken() {
        return accessToken;
    }

    public String getProfile() {
        return profile;
    }

    public String getNumber() {
        return number;
    }

    public String getEmail() {
        return email;
    }
}
