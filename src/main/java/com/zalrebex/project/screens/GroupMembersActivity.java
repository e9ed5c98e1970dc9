package com.zalrebex.project.screens;

import android.os.Bundle;
import android.view.View;

import com.zalrebex.project.screens.sms.groupchat.GroupInfoFragmentView;
import com.zalrebex.zangi.screens.BaseFragmentActivity;

/**
 * Shows a group's info and members (GroupInfoFragmentView): of the conversation named in the
 * "com.upcosystems.upco.CURRENT_CONVERSATION" extra, or of a new group with the members set by
 * ConversationManager.setGroupChatMembersForTransfer ("ABC" = "FROM_HOME_ACTIVITY").
 */
public class GroupMembersActivity extends BaseFragmentActivity {

    /** Group info's own collapsing bar stands at the top, in the host's toolbar's place. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setVisibility(View.GONE);
    }

    @Override
    protected String defaultFragmentName() {
        return GroupInfoFragmentView.class.getName();
    }
}
