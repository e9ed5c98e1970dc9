package com.zalrebex.zangi.core.model.contact;

/** A number shown in the favorites section of the contact list. */
public class ContactFavoriteNumber extends ContactNumber {
}
