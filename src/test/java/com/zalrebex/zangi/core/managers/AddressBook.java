/*
 * Registers an in-memory contacts provider under ContactsContract.AUTHORITY once install is
 * called. add inserts a raw contact only to obtain an id, then inserts a name row and a phone row
 * for it into the data table. Every insert other than a raw contact stores its values as a row,
 * stamped with a contact id equal to its raw contact id. query returns all stored rows in
 * insertion order, cut to the requested columns, with the display name worked out from the
 * contact's name row. Each stored row triggers a change notification on Contacts.CONTENT_URI, so
 * observers of the contacts list reload.
 */
package com.zalrebex.zangi.core.managers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.zalrebex.zangi.MainApplication;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts provider for tests (Robolectric has none): raw contacts and their data rows
 * kept in memory; the data table is read with each row's contact id and display name. A change is
 * announced on the contacts URI, as the device's provider does.
 */
public class AddressBook extends ContentProvider {

    /**
     * Rows belong to the provider instance, while lastId is static and shared by every instance of
     * the class.
     */
    private final List<ContentValues> rows = new ArrayList<>();
    private static long lastId;

    /**
     * Must run before add or any contacts query, because it registers the provider instance that
     * the resolver reaches.
     */
    public static void install() {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    /** Saves a contact as the contacts app does: a raw contact, then its name and phone rows (names not null). */
    public static void add(String givenName, String familyName, String phone) {
        // This insert stores nothing and only hands out the next raw contact id, which the two
        // data rows below share.
        Uri raw = MainApplication.getMainContext().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long id = ContentUris.parseId(raw);
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, givenName);
        name.put(StructuredName.FAMILY_NAME, familyName);
        MainApplication.getMainContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues number = new ContentValues();
        number.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        number.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        number.put(Phone.NUMBER, phone);
        MainApplication.getMainContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, number);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
            // Pre-increment, so the first raw contact gets id 1, the next 2, and so on.
            return ContentUris.withAppendedId(uri, ++lastId);
        }
        ContentValues row = new ContentValues(values);
        // Each raw contact stands for its own contact, so the contact id is copied from the raw
        // contact id.
        row.put(ContactsContract.Data.CONTACT_ID, values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
        rows.add(row);
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        // The returned id is the row's 1-based position; for example, the third stored row yields
        // the URI ending in /3.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI, selection, arguments and sort order are not consulted. Every row comes back in
        // insertion order, so name rows appear alongside phone rows and can be told apart by
        // MIMETYPE.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // DISPLAY_NAME is never stored and is computed for each row. A requested column
                // that a row lacks comes back as null.
                values[i] = projection[i].equals(ContactsContract.Data.DISPLAY_NAME) ? displayName(row) : row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /**
     * Takes the first structured-name row with the same contact id, joins the given and family
     * names with a space and trims the result. For example, "Ann" and "Lee" give "Ann Lee", while
     * "Ann" and "" give "Ann". Returns null when the contact has no name row.
     */
    private String displayName(ContentValues of) {
        for (ContentValues row : rows) {
            if (row.getAsLong(ContactsContract.Data.CONTACT_ID).equals(of.getAsLong(ContactsContract.Data.CONTACT_ID))
                    && StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString(ContactsContract.Data.MIMETYPE))) {
                return (row.getAsString(StructuredName.GIVEN_NAME) + " " + row.getAsString(StructuredName.FAMILY_NAME)).trim();
            }
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted, and zero rows are reported.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is updated, and zero rows are reported.
        return 0;
    }
}
