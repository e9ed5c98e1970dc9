package com.zalrebex.project.screens.groupcall;

/** A group call screen that picks the contact list's rows as the people to call in. */
public interface IConferenceCallService {
    void contactScreenItemClick(int position);
}
