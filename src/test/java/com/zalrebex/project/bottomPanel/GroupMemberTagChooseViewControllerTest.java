/*
 * Checks the group-member tag picker end to end: typing '@' and a prefix into the input shows a
 * one-row picker list in the container, and picking the row writes the full member number into the
 * text. The controller then reports each tag as "start,end,number", joining several tags with ';'.
 * Ranges move with text inserted before a tag, and they vanish once the text no longer holds the
 * tag. The controller learns of each edit only when textChanged is called, so the test calls it
 * after every change.
 */
package com.zalrebex.project.bottomPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.upcosystems.upco.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GroupMemberTagChooseViewControllerTest {

    /**
     * Builds a member with only its group id and number set, which is all the picker matches on
     * here.
     */
    private static ChatMember member(long groupId, String jid) {
        ChatMember m = new ChatMember();
        m.setGroupId(groupId);
        m.setMemberJid(jid);
        return m;
    }

    @Test
    public void pickedMemberIsWrittenAndItsRangeSentUntilEditedAway() {
        // Stores two members of group 41 whose numbers share the prefix "374", so "3742" matches
        // one of them and "3741" the other.
        ZangiEngine.getInstance().getMessageStorage().saveGroupMembers(41L,
                Arrays.asList(member(41L, "37411111"), member(41L, "37422222")));
        Conversation group = new Conversation();
        group.setGroupId(41L);
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        EditText input = new EditText(RuntimeEnvironment.getApplication());
        GroupMemberTagChooseViewController controller = new GroupMemberTagChooseViewController(R.color.color_white, R.color.color_white, R.color.color_black);
        // Binds the controller to the container that receives the picker list as its child, to the
        // group whose members it offers, and to the input it reads and writes; the last argument
        // is null.
        controller.configureGroupMemberTagChooseViewController(container, group, input, null);

        input.setText("hi @3742");
        input.setSelection(input.length());
        // The word after '@' up to the cursor, "3742", matches only 37422222, so the picker gets a
        // single row.
        controller.textChanged();
        ListView picker = (ListView) container.getChildAt(0);
        assertEquals(1, picker.getAdapter().getCount());
        picker.performItemClick(null, 0, 0);

        assertEquals("hi @37422222 ", input.getText().toString());
        // Picking removes the picker from the container.
        assertEquals(0, container.getChildCount());
        // The range runs from the '@' at index 3 to index 12, which is 3 + 1 + 8 digits and is the
        // index just past the number.
        assertEquals("3,12,37422222", controller.getTagRanges());

        // A member tagged before an earlier tag: both tags are sent.
        input.getText().insert(0, "@3741");
        // The cursor goes right after the inserted "@3741", so that word, not the tag further on,
        // is the one the picker completes.
        input.setSelection(5);
        controller.textChanged();
        ((ListView) container.getChildAt(0)).performItemClick(null, 0, 0);
        assertEquals("@37411111 hi @37422222 ", input.getText().toString());
        // The new tag covers 0..9, and the inserted "@37411111 " is 10 characters long, so the old
        // tag moves from 3,12 to 13,22; ranges are listed in text order.
        assertEquals("0,9,37411111;13,22,37422222", controller.getTagRanges());

        input.setText("hi @374 ");
        controller.textChanged();
        // "@374 " no longer holds the whole number, so no tag is left to send.
        assertNull(controller.getTagRanges());
        assertTrue(container.getChildCount() == 0);
    }
}
