package com.zalrebex.project.screens.sms.groupchat;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zalrebex.project.screens.contacts.ScreenTabContacts;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;

/**
 * Picks contacts for the group that RoomManager holds: the contact list in GROUP_INFO mode, whose
 * confirm adds the new members (ADD_MEMBERS); as GROUP_EDIT it shows the group's name and photo to edit.
 */
public class GroupAddMemberActivity extends BaseFragmentActivity {

    /** What the activity is opened for, in the "Key" extra. */
    public enum CreateEnumTypes {
        ADD_MEMBERS,
        GROUP_EDIT
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("FOR_WHICH_SCREEN", ScreenTabContacts.ForWhichScreen.GROUP_INFO);
        super.onCreate(savedInstanceState);
        // The contact list's menu (search, confirm) shows in the host's toolbar.
        setSupportActionBar(toolbar);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ScreenTabContacts) {
                ((ScreenTabContacts) fragment).setForWhichScreen(ScreenTabContacts.ForWhichScreen.GROUP_INFO, RoomManager.INSTANCE.getConversation());
            }
        }
    }

    @Override
    protected String defaultFragmentName() {
        if (getIntent().getSerializableExtra("Key") == CreateEnumTypes.GROUP_EDIT) {
            return GroupEditFragment.class.getName();
        }
        return ScreenTabContacts.class.getName();
    }
}
