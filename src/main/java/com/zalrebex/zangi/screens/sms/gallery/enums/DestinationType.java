package com.zalrebex.zangi.screens.sms.gallery.enums;

/** What the gallery screen is opened to pick. */
public enum DestinationType {
    SELECT_IMAGE_AND_VIDEO
}
