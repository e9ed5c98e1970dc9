package com.zalrebex.zangi.core.model.sms;

import com.google.gson.JsonObject;

/** The typing notice this user sends to a chat partner or a group. */
public class InstMessageRequestTyping {

    private final String to;
    private final int isGroup;
    private final String email;

    public InstMessageRequestTyping(String to, int isGroup, String email) {
        this.to = to;
        this.isGroup = isGroup;
        this.email = email;
    }

    public String toJsonString() {
        JsonObject o = new JsonObject();
        o.addProperty("to", to);
        o.addProperty("isGroup", isGroup);
        o.addProperty("email", email == null ? "" : email);
        return o.toString();
    }
}
