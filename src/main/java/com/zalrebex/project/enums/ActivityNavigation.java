package com.zalrebex.project.enums;

/** Where the home screen goes after it opens (intent extra "com.upcosystems.upco.NAVIGATION_TYPE"). */
public enum ActivityNavigation {
    SHOW_CHAT,
    SHOW_CONTACT,
    SHOW_SERVICES_FRAGMENT,
    VIRTUAL_NETWORK_SIGN_IN
}
