package com.zalrebex.project.interfaces;

/** The host of the shared media tabs, handed to each tab that offers search. */
public interface SharedMediaTabsSearchListener {
    /** The tag of the tab on show ("Link" for the links tab). */
    String getCurrentFragmentTag();

    /** Search is open (true) or closed in the tabs. */
    void changeSearchMode(boolean searchMode);

    boolean getSearchMode();

    /** The search text, shared by the tabs. */
    void setSearchText(String text);

    String getSearchText();
}
