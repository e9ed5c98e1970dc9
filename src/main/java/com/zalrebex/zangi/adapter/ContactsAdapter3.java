/*
 * The caller supplies ready rows through setItems and a listener through setItemClickListener, and
 * the adapter only binds them. setSearchText does not refresh the list, so its value shows only on
 * rows bound after it. The theme flag is fixed at construction and sets the text color of every
 * row.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.screens.utils.ContactListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts that match the number typed in the dialer: each row shows the contact's name and
 * number (a row without a contact shows its title). A tap reports the row's position.
 */
public class ContactsAdapter3 extends RecyclerView.Adapter<ContactsAdapter3.ViewHolder> {

    public interface ItemClickListener {
        void onContactClick(int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView number;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(android.R.id.text1);
            number = view.findViewById(android.R.id.text2);
        }
    }

    private final Context context;
    private final boolean darkTheme;
    /**
     * Holds the caller's list itself, not a copy, so changes the caller makes to it show after the
     * next notify.
     */
    private List<ContactListItem> items = new ArrayList<>();
    private ItemClickListener itemClickListener;
    private String searchText = "";

    public ContactsAdapter3(Context context, boolean darkTheme) {
        this.context = context;
        this.darkTheme = darkTheme;
    }

    public void setItems(List<ContactListItem> items) {
        // Null becomes an empty list, so getItemCount and onBindViewHolder never meet null.
        this.items = items == null ? new ArrayList<>() : items;
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    /** The typed number that the rows matched. */
    public void setSearchText(String text) {
        searchText = text == null ? "" : text;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ContactListItem item = items.get(position);
        Contact contact = item.getContact();
        // White for the dark theme and black otherwise, set on every bind so a reused row keeps no
        // earlier color.
        int color = darkTheme ? Color.WHITE : Color.BLACK;
        holder.name.setTextColor(color);
        holder.number.setTextColor(color);
        // A row without a contact shows its title, and the second line is cleared because a reused
        // holder could still hold a number.
        if (contact == null) {
            holder.name.setText(item.getTitle());
            holder.number.setText("");
        } else {
            holder.name.setText(contact.getName());
            List<ContactNumber> numbers = contact.getContactNumbers();
            // A contact without numbers shows the typed text in their place, e.g. the digits "555"
            // entered in the dialer.
            holder.number.setText(numbers == null || numbers.isEmpty() ? searchText : numbers.get(0).getFullNumber());
        }
        holder.itemView.setOnClickListener(v -> {
            // Read at tap time so the reported position is current; with NO_POSITION or no
            // listener nothing is reported.
            int at = holder.getAdapterPosition();
            if (itemClickListener != null && at != RecyclerView.NO_POSITION) {
                itemClickListener.onContactClick(at);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
