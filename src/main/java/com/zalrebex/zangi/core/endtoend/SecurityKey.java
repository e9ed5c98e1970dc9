package com.zalrebex.zangi.core.endtoend;

/** The end-to-end public key stored for one user (security_keys table). */
public class SecurityKey {

    private final String jid;
    private final String key;

    public SecurityKey(String jid, String key) {
        this.jid = jid;
        this.key = key;
    }

    public String getJid() {
        return jid;
    }

    public String getKey() {
        return key;
    }
}
