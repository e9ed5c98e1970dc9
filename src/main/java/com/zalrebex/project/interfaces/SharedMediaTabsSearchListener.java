package com.zalrebex.project.interfaces;

/** The host of the shared media tabs, handed to each tab that offers search. */
public interface SharedMediaTabsSearchListener {
}
