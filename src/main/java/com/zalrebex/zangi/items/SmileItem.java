package com.zalrebex.zangi.items;

/** One emoji of a smile grid; the system font draws it, so it is just its text. */
public class SmileItem {

    private final String text;

    public SmileItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
