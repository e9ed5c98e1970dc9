package com.zalrebex.project.enums;

/** What the contact list opened for picking several contacts is for (LOAD_ONLY_NOT_ZANGI_CONTACTS). */
public enum MultySelectType {
    ADD_TO_FAVORITES_ZANGI,
    ADD_TO_FAVORITES_All,
    CONVERSTAION_CONTACTS,
    INVITE_FRIENDS
}
