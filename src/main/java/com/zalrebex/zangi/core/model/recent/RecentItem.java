/*
 * A plain holder of one call-log row for the screens. Each field is set and read separately, with
 * no checks.
 */
package com.zalrebex.zangi.core.model.recent;

/** A row of the call log as the screens show it. */
public class RecentItem {
    private String jid;
    private String displayNumber;
    private String email;
    private long date;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * A long that stays 0 until setDate is called.
     */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
