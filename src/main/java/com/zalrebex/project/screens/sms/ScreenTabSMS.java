/*
 * Lists conversations with a self-built ArrayAdapter whose backing list is the conversations
 * field, so updateItems refills that list and only notifies. Reloads come from onResume and from
 * EventBus events registered between onCreateView and onDestroyView. The selected list drives
 * three things: row highlighting, whether a tap opens or toggles, and the selection bar. toggle
 * and the bar's button hand that bar to the host through onItemLongClicked and the delegate.
 */
package com.zalrebex.project.screens.sms;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.interfaces.SetVisibilityListener;
import com.zalrebex.project.screens.ExtendedBar;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.utils.EventBus;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.utils.BalanceMessageFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The chats tab: the stored conversations, newest first, each with its last message and unread
 * count. A tap opens the chat; a long tap selects it, and the host shows its selection bar, whose
 * mute button mutes the selected chats.
 */
public class ScreenTabSMS extends BaseScreenFragment {
    /**
     * The adapter's backing list; positions from the list view index it directly.
     */
    private final List<Conversation> conversations = new ArrayList<>();
    /**
     * Matched with equals by remove and contains.
     */
    private final List<Conversation> selected = new ArrayList<>();
    private ScreenTabSMSDelegate delegate;
    private ConversationListAdapter adapter;
    /**
     * Id of the bar's only button, checked in the bar's delegate.
     */
    private static final int MUTE_BUTTON = 1;
    private ExtendedBar extendedBar;

    public void setDelegate(ScreenTabSMSDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A delegate set through setDelegate is kept; only otherwise is the host activity used, if
        // it implements the interface.
        if (delegate == null && context instanceof ScreenTabSMSDelegate) {
            delegate = (ScreenTabSMSDelegate) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        adapter = new ConversationListAdapter(inflater.getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Conversation conversation = conversations.get(position);
            // While any chat is selected a tap toggles instead of opening, so selection continues
            // until the last one is removed.
            if (isAnySelectedItems()) {
                toggle(conversation);
            } else {
                ChatScreenManager.INSTANCE.openConversation(conversation, getActivity(), R.id.drawer_layout, null, false, false);
            }
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            toggle(conversations.get(position));
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
        updateItems();
        // A message stored, a group made or changed, or a conversation deleted while the list shows reloads it.
        EventBus.INSTANCE.register(this, EventBus.EventType.CONVERSATION_CHANGED, data -> updateItems());
        EventBus.INSTANCE.register(this, EventBus.EventType.GROUP_CHANGED, data -> updateItems());
        EventBus.INSTANCE.register(this, EventBus.EventType.CONVERSATION_DELETED, data -> updateItems());
        return list;
    }

    @Override
    public void onDestroyView() {
        // Ends the reloads started in onCreateView; events after this point no longer touch the
        // list.
        EventBus.INSTANCE.unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches changes made while the view was gone and no events were received.
        updateItems();
    }

    /** Reloads the conversations from storage, newest first. */
    public void updateItems() {
        List<Conversation> stored = ZangiEngine.getInstance().getMessageStorage().getAllConversations();
        conversations.clear();
        // A null result from storage leaves the list empty.
        if (stored != null) {
            conversations.addAll(stored);
        }
        // Latest lastUpdateDate first: with a at 100 and b at 200, compare(200, 100) is positive,
        // so b comes first.
        Collections.sort(conversations, (a, b) -> Long.compare(b.getLastUpdateDate(), a.getLastUpdateDate()));
        updateAdapter();
    }

    public void updateConversationAllListIfNeeded() {
        updateItems();
    }

    public void updateAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void toggle(Conversation conversation) {
        // remove returns false for an unselected chat, so one call either deselects it or adds it.
        if (!selected.remove(conversation)) {
            selected.add(conversation);
        }
        updateAdapter();
        // Null makes onItemLongClicked use this tab's own bar.
        onItemLongClicked(null);
    }

    /**
     * Tells the host that the selection changed: it shows the bar given, or this list's own bar
     * while chats are selected; with none selected the host shows its toolbar again.
     */
    public void onItemLongClicked(ExtendedBar extendedBar) {
        if (selected.isEmpty()) {
            if (getActivity() instanceof SetVisibilityListener) {
                ((SetVisibilityListener) getActivity()).setVisibilityToolbar();
            }
            return;
        }
        ExtendedBar bar = extendedBar != null ? extendedBar : getExtendedBar();
        // The count appears as text, such as "2".
        bar.setCount(String.valueOf(selected.size()));
        bar.show();
        // The bar is taken out of its previous parent, because Android refuses to add a view that
        // already has one when the host places it again.
        if (bar.getParent() != null) {
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
        // With no delegate the bar is updated but placed nowhere.
        if (delegate != null) {
            delegate.onItemLongClicked(bar);
        }
    }

    /**
     * The selection bar: close, and mute (one chat through showMuteDialog, several through
     * showMuteListDialog).
     */
    private ExtendedBar getExtendedBar() {
        // Built once, on first use, and reused for every later selection.
        if (extendedBar == null) {
            // LinkedHashMap keeps buttons in insertion order.
            LinkedHashMap<Integer, Integer> buttons = new LinkedHashMap<>();
            buttons.put(MUTE_BUTTON, R.drawable.ic_action_mute);
            extendedBar = new ExtendedBar(getActivity(), buttons);
            extendedBar.setDelegate(id -> {
                // Copied so the dialogs keep the chats after clearSelects below empties selected.
                List<Conversation> chats = new ArrayList<>(selected);
                if (id == MUTE_BUTTON && chats.size() == 1) {
                    showMuteDialog(chats.get(0), null);
                } else if (id == MUTE_BUTTON) {
                    showMuteListDialog(chats);
                }
                // Any button clears the selection; the following call then finds none and restores
                // the host's toolbar.
                clearSelects();
                onItemLongClicked(null);
            });
        }
        return extendedBar;
    }

    public List<Conversation> getSelectedItems() {
        // The live list, not a copy: a caller's change alters the selection.
        return selected;
    }

    public boolean isAnySelectedItems() {
        return !selected.isEmpty();
    }

    public void clearSelects() {
        selected.clear();
        updateAdapter();
    }

    /** The tab has no search field of its own, so there is nothing to collapse. */
    public boolean isSearchViewExpanded() {
        return false;
    }

    public boolean collapseSearchView() {
        return false;
    }

    private class ConversationListAdapter extends ArrayAdapter<Conversation> {
        ConversationListAdapter(Context context) {
            // Resource 0 because getView builds every row itself and never inflates one.
            super(context, 0, conversations);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are the two-text layouts built below; child 0 is the name, child 1 the
            // last message.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.VERTICAL);
                // 12 dp in pixels: at density 2.0 this is 24 px.
                int pad = (int) (12 * getContext().getResources().getDisplayMetrics().density);
                row.setPadding(pad, pad, pad, pad);
                row.addView(new TextView(getContext()));
                row.addView(new TextView(getContext()));
            }
            Conversation conversation = getItem(position);
            TextView name = (TextView) row.getChildAt(0);
            TextView last = (TextView) row.getChildAt(1);
            int unread = conversation.getUnreadMsgCount();
            // With 3 unread, a chat named "Chat" shows as "Chat (3)" in bold.
            name.setText(unread > 0 ? conversation.getName() + " (" + unread + ")" : conversation.getName());
            name.setTypeface(null, unread > 0 ? Typeface.BOLD : Typeface.NORMAL);
            // The stored message object is preferred; without one the conversation's last message
            // text is shown.
            last.setText(conversation.getZangiMessages() != null ? preview(conversation.getZangiMessages()) : conversation.getLastMessage());
            // Selected chats are marked through the activated state.
            row.setActivated(selected.contains(conversation));
            return row;
        }

        /**
         * A photo, GIF, sticker or location is named by its kind, in its notification's words; a credit transfer reads as
         * its chat row; another message shows its text.
         */
        private String preview(ZangiMessage message) {
            if (message.getMessageType() == MessageType.image) {
                // A GIF is stored as an image flagged by isGif, so it is told apart here.
                return getContext().getString(message.isGif() ? R.string.send_gif_message : R.string.send_image_message);
            }
            if (message.getMessageType() == MessageType.location) {
                return getContext().getString(R.string.send_location_message);
            }
            if (message.getMessageType() == MessageType.msg_type_balance) {
                return BalanceMessageFormatter.Companion.formatBalanceMessage(getContext(), message);
            }
            return message.getMessageType() == MessageType.sticker ? getContext().getString(R.string.send_sticker) : message.getMsg();
        }
    }
}
