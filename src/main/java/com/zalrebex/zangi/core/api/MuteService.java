/*
 * Declares mute storage keyed by conversation or string id. setMuteType applies a
 * MuteSetting.MuteType and reports success as a boolean, lookups return either a full MuteSetting
 * or just its type, and reloadMutes and clearMutes act on the whole set.
 */
package com.zalrebex.zangi.core.api;

import com.zalrebex.zangi.core.mute.MuteSetting;
import com.zalrebex.zangi.core.model.sms.Conversation;

public interface MuteService extends BaseStorage {
    boolean setMuteType(Conversation conversation, MuteSetting.MuteType muteType);
    MuteSetting getMuteSetting(String itemStrId);
    MuteSetting getMuteSettingFor(Conversation conversation);
    void unmute(Conversation conversation);
    MuteSetting.MuteType getMuteTypeByJid(String strId);
    MuteSetting.MuteType getConversationMuteType(Conversation selectedConversation);
    void reloadMutes();
    void clearMutes();
    boolean isMuted(Conversation conversation);
}
