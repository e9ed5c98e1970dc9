package com.zalrebex.zangi.core.model.sms;

/** Who is typing in which chat: the sender, their e-mail, the chat jid and whether it is a group. */
public class TypingObject {

    private final String sender;
    private final String email;
    private final String jid;
    private final boolean group;

    public TypingObject(String sender, String email, String jid, boolean group) {
        this.sender = sender;
        this.email = email;
        this.jid = jid;
        this.group = group;
    }

    public String getSender() {
        return sender;
    }

    public String getEmail() {
        return email;
    }

    public String getJid() {
        return jid;
    }

    public boolean isGroup() {
        return group;
    }
}
