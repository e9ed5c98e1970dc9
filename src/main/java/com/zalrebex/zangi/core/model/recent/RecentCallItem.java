/*
 * A plain holder that the notification code fills through setters and reads back. It does no
 * formatting or checks, so each field stays null or false until set.
 */
package com.zalrebex.zangi.core.model.recent;

/** What the missed-call notification shows. */
public class RecentCallItem {
    /**
     * False unless a caller sets it; no other member here reads it.
     */
    private boolean conference;
    private String title;
    private String number;
    private String name;
    private String details;

    public boolean isConference() {
        return conference;
    }

    public void setConference(boolean conference) {
        this.conference = conference;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
