/*
 * Builds the rows once, in the constructor, from the contact's numbers in their order, so later
 * changes to the contact do not show. Each row is the platform's one-line item, and its text is
 * set to the number itself instead of the item's toString.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;

/** The numbers of a contact as a dialog list; ALL shows every number, ZANGI only users. */
public class AledtDialogAdapter extends ArrayAdapter<ContactNumber> {

    public enum DisplayMode {
        ALL,
        ZANGI
    }

    public AledtDialogAdapter(Context context, Contact contact, DisplayMode mode) {
        super(context, android.R.layout.simple_list_item_1);
        for (ContactNumber number : contact.getContactNumbers()) {
            // In ZANGI mode a number is kept only when isZangi() returns exactly 1, and any other
            // value drops it.
            if (mode == DisplayMode.ALL || number.isZangi() == 1) {
                add(number);
            }
        }
    }

    @Override
    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getNumber());
        return view;
    }
}
