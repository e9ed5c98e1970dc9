/*
 * Builds its own layout in code: a multi-choice list of contact names and a send button.
 * onViewCreated picks the mode from the arguments and loads the contacts into a list kept parallel
 * to the names, so a checked row position indexes its contact. onDone turns the checked positions
 * into contacts. It then either sends them to the current chat through ChatScreenManager and the
 * messaging service, or marks each one favorite and posts one notification, and in both cases it
 * finishes the activity.
 */
package com.zalrebex.project.screens.contacts;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.utils.contactutils.ContactList;
import com.zalrebex.project.enums.MultySelectType;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.screens.ChatScreenManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The contacts opened for picking several; the LOAD_ONLY_NOT_ZANGI_CONTACTS extra says what for.
 * CONVERSTAION_CONTACTS sends the picked contacts as one contact message to the open chat (as a
 * reply to the message the chat was replying to); the ADD_TO_FAVORITES types mark them favorite,
 * ADD_TO_FAVORITES_ZANGI listing app users only (the contact lists refresh on ADD_FAVORITE). Send acts
 * on the picks and closes the screen.
 */
public class MultiSelectListFragment extends ListFragment {
    private final List<Contact> contacts = new ArrayList<>();
    private MultySelectType type = MultySelectType.CONVERSTAION_CONTACTS;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(inflater.getContext());
        // ListFragment looks up its list by this id, so getListView and setListAdapter work with
        // this custom layout.
        list.setId(android.R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Zero height with weight 1 gives the list all the height the button leaves.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button done = new Button(inflater.getContext());
        done.setText(R.string.send);
        done.setOnClickListener(v -> onDone());
        root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no arguments, or a value of another type, the default CONVERSTAION_CONTACTS stays.
        Serializable extra = getArguments() != null ? getArguments().getSerializable(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS) : null;
        if (extra instanceof MultySelectType) {
            type = (MultySelectType) extra;
        }
        // Cleared first so a recreated view does not append the contacts a second time.
        contacts.clear();
        // The last argument is true only in the ADD_TO_FAVORITES_ZANGI mode.
        contacts.addAll(ContactList.INSTANCE.searchContactsWithNumbers("", 0, type == MultySelectType.ADD_TO_FAVORITES_ZANGI));
        List<String> names = new ArrayList<>();
        for (Contact contact : contacts) {
            names.add(contact.getName());
        }
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, names));
    }

    private void onDone() {
        List<Contact> picked = new ArrayList<>();
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        for (int i = 0; i < contacts.size(); i++) {
            // Positions never checked read as false. For example, with rows 0 and 2 checked,
            // picked holds contacts 0 and 2, in list order.
            if (checked.get(i)) {
                picked.add(contacts.get(i));
            }
        }
        // Every other mode, both favorites types included, takes the favorites branch.
        if (type == MultySelectType.CONVERSTAION_CONTACTS) {
            sendToConversation(picked);
        } else {
            for (Contact contact : picked) {
                ContactList.INSTANCE.updateFavorite(contact, true);
            }
            // Posted once, even when nothing was picked.
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.ADD_FAVORITE, null);
        }
        // Runs in both branches, even when sending returned early.
        requireActivity().finish();
    }

    private void sendToConversation(List<Contact> picked) {
        Conversation conversation = ChatScreenManager.INSTANCE.getCurrentConversation();
        // With no open conversation or no picks, nothing is sent.
        if (conversation == null || picked.isEmpty()) {
            return;
        }
        List<ContactMessageInfo> infos = new ArrayList<>();
        for (Contact contact : picked) {
            // One entry per number: a contact with two numbers yields two entries, and one with no
            // numbers yields none.
            for (ContactNumber number : contact.getContactNumbers()) {
                infos.add(new ContactMessageInfo(contact.getName(), number.getNumber(), number.getFullNumber(), number.isZangi() == 1));
            }
        }
        // The message carries the first picked contact's name, the group flag and the reply
        // message held by ChatScreenManager.
        Engine.getInstance().getMessagingService().sendContactMessage(conversation.getConversationJid(), null, infos, picked.get(0).getName(),
                conversation.isGroup(), ChatScreenManager.INSTANCE.getReplyMessage());
        // Cleared so the next message is not sent as a reply to the same message.
        ChatScreenManager.INSTANCE.setReplyMessage(null);
    }
}
