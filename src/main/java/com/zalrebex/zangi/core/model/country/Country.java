package com.zalrebex.zangi.core.model.country;

/** A country of the country list: its id, ISO code, dialling code and title. */
public class Country implements java.io.Serializable {
    private final int id;
    private final String iso;
    private final int code;
    private final String title;

    public Country(int id, String iso, int code, String title) {
        this.id = id;
        this.iso = iso;
        this.code = code;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getIso() {
        return iso;
    }

    /** The dialling code, e.g. 44. */
    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }
}
