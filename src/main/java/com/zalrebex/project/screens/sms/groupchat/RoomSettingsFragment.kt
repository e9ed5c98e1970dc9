/*
 * Builds a column of four switches in code over the room's group configuration, using an empty
 * MemberConfiguration when the group has none. Each switch starts from the stored value. Every
 * flip edits that one configuration object, puts it on the group and writes the whole object
 * through MemberConfigurationDao.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberConfiguration

/**
 * The member permissions of the room's group: whether all members are admins, and whether only
 * admins add members, change the name or change the photo. Each switch is stored at once.
 */
class RoomSettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val group = RoomManager.conversation?.zangiGroup
        // A fresh configuration takes the group's uid (null with no group) and reaches the group
        // only when a switch first changes.
        val configuration = group?.configuration ?: MemberConfiguration().also { it.conversationId = group?.filedUid }
        val layout = LinearLayout(inflater.context)
        layout.orientation = LinearLayout.VERTICAL
        layout.setBackgroundColor(Color.WHITE)
        // Touches on the screen must not reach the screen underneath.
        layout.isClickable = true
        layout.setPadding(getDp(25), getDp(16), getDp(25), 0)

        // All switches share the same configuration object, so each write also carries the changes
        // made earlier by the other switches.
        fun addSwitch(textId: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
            val switch = SwitchCompat(inflater.context)
            switch.setText(textId)
            switch.isChecked = checked
            switch.minHeight = getDp(49)
            // The listener is set after isChecked, so showing the stored state triggers no write.
            switch.setOnCheckedChangeListener { _, isChecked ->
                onChange(isChecked)
                // With no group, only the DAO write happens.
                group?.configuration = configuration
                MemberConfigurationDao.instance.updateConfiguration(configuration)
            }
            layout.addView(switch)
        }

        // Unchecking stores NOT_ALL_ADMIN.
        addSwitch(R.string.room_settings_all_admins, configuration.adminState == AdminState.ALL_ADMIN) {
            configuration.adminState = if (it) AdminState.ALL_ADMIN else AdminState.NOT_ALL_ADMIN
        }
        addSwitch(R.string.room_settings_add_member_admins, configuration.addMember == MemberConfigeState.ONLY_ADMINS) {
            configuration.addMember = state(it)
        }
        addSwitch(R.string.room_settings_edit_name_admins, configuration.editName == MemberConfigeState.ONLY_ADMINS) {
            configuration.editName = state(it)
        }
        addSwitch(R.string.room_settings_edit_photo_admins, configuration.editPhoto == MemberConfigeState.ONLY_ADMINS) {
            configuration.editPhoto = state(it)
        }
        return layout
    }

    /**
     * Checked maps to ONLY_ADMINS and unchecked to ALL_MEMBERS, the two values the other three
     * switches store.
     */
    private fun state(onlyAdmins: Boolean) = if (onlyAdmins) MemberConfigeState.ONLY_ADMINS else MemberConfigeState.ALL_MEMBERS
}
