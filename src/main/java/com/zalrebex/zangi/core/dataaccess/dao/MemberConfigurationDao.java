/*
 * Keeps group member permissions in ConfigurationService string settings rather than in a table.
 * updateConfiguration writes the four state values as one comma list under a key built from the
 * conversation jid, and getConfiguration splits that list and converts it back.
 * insertConfiguration sets the jid on the configuration and then writes it the same way.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import com.zalrebex.zangi.core.model.sms.AdminState;
import com.zalrebex.zangi.core.model.sms.MemberConfigeState;
import com.zalrebex.zangi.core.model.sms.MemberConfiguration;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;

/**
 * Stores each group's member permissions in the settings store, one entry per conversation jid:
 * "allAdmins,addMember,editName,editPhoto" as numbers.
 */
public class MemberConfigurationDao {

    public static final MemberConfigurationDao instance = new MemberConfigurationDao();

    /**
     * Keys are "MEMBER_CONFIGURATION." followed by the jid, so a null jid in getConfiguration
     * reads the key ending in "null".
     */
    private static final String PREFIX = "MEMBER_CONFIGURATION.";

    public MemberConfiguration getConfiguration(String jid) {
        String stored = ConfigurationService.getInstance().getString(PREFIX + jid, null);
        if (stored == null) {
            return null;
        }
        // For example, "1,0,1,1" gives the admin state from 1, add member from 0, and edit name
        // and edit photo from 1. Fewer than four parts, or a part that is not a number, throws,
        // and nothing here catches it.
        String[] values = stored.split(",");
        MemberConfiguration configuration = new MemberConfiguration();
        configuration.setConversationId(jid);
        configuration.setAdminState(AdminState.Companion.valueOf(Integer.parseInt(values[0])));
        configuration.setAddMember(MemberConfigeState.Companion.valueOf(Integer.parseInt(values[1])));
        configuration.setEditName(MemberConfigeState.Companion.valueOf(Integer.parseInt(values[2])));
        configuration.setEditPhoto(MemberConfigeState.Companion.valueOf(Integer.parseInt(values[3])));
        return configuration;
    }

    public void insertConfiguration(MemberConfiguration configuration, String jid) {
        configuration.setConversationId(jid);
        updateConfiguration(configuration);
    }

    public void updateConfiguration(MemberConfiguration configuration) {
        // Without a jid nothing is stored. All four states must be set, because getValue is called
        // on each of them.
        if (configuration.getConversationId() == null) {
            return;
        }
        ConfigurationService.getInstance().putString(PREFIX + configuration.getConversationId(),
                configuration.getAdminState().getValue() + "," + configuration.getAddMember().getValue() + ","
                        + configuration.getEditName().getValue() + "," + configuration.getEditPhoto().getValue());
    }
}
