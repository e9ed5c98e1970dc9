/*
 * Holds one language choice as plain fields filled through setters, plus a selected flag the list
 * can toggle. No field is checked or given a default beyond null and false.
 */
package com.zalrebex.zangi.items;

/** One entry of the language list: its name, native name and code. */
public class LanguageItem {
    private String name;
    private String nativeName;
    private String code;
    /**
     * Starts false, and setting it on one item leaves the other items unchanged.
     */
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNativeName() {
        return nativeName;
    }

    public void setNativeName(String nativeName) {
        this.nativeName = nativeName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
