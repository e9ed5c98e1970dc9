package com.zalrebex.zangi.core.model.http;

/** The credential the server issues at sign-in: the signalling username and password. */
public class SignInResponse {
    private String username;
    private String password;
    private String number;
    private String email;
    private boolean isNew;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getNumber() {
        return number;
    }

    public String getEmail() {
        return email;
    }

    public boolean isNew() {
        return isNew;
    }
}
