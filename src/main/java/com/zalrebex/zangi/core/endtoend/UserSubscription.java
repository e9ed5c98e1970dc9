package com.zalrebex.zangi.core.endtoend;

/** Whether end-to-end encryption is on with one user (e2e_subscription table). */
public class UserSubscription {

    private final String jid;
    private final int status;

    public UserSubscription(String jid, int status) {
        this.jid = jid;
        this.status = status;
    }

    public String getJid() {
        return jid;
    }

    public int getStatus() {
        return status;
    }
}
