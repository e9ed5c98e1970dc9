/*
 * Caches chat mute settings from the message storage in a map keyed by item id. The map loads
 * lazily on first use and loads again after clearMutes. Every lookup goes through getMuteSetting,
 * which drops a timed mute whose end has passed, and the mute-type and isMuted helpers turn a
 * missing setting into NOT_MUTED. A write goes to storage first, and the cache takes the new
 * setting only when storage reports success.
 */
package com.zalrebex.zangi.core.mute

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api.MuteService
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.PhoneUtils

/**
 * The mute settings of chats, kept in the message storage and cached by item id. A timed mute
 * that has run out counts as not muted.
 */
object MuteManager : MuteService {

    private val mutes = HashMap<String, MuteSetting>()
    private var loaded = false

    private val storage get() = ZangiEngine.getInstance().getMessageStorage()

    @Synchronized
    private fun cache(): HashMap<String, MuteSetting> {
        if (!loaded) {
            reloadMutes()
        }
        return mutes
    }

    @Synchronized
    override fun reloadMutes() {
        mutes.clear()
        for (setting in storage.getAllMutes()) {
            // Settings without an item id are skipped, since no lookup could reach them.
            setting.itemStrId?.let { mutes[it] = setting }
        }
        loaded = true
    }

    @Synchronized
    override fun clearMutes() {
        mutes.clear()
        loaded = false
    }

    @Synchronized
    override fun setMuteType(conversation: Conversation?, muteType: MuteSetting.MuteType?): Boolean {
        val setting = MuteSetting.createForConversation(conversation, muteType, System.currentTimeMillis()) ?: return false
        // Updates when the id is already cached, else inserts; unmuting therefore stores a
        // NOT_MUTED setting rather than removing one.
        val saved = if (cache().containsKey(setting.itemStrId)) storage.updateMute(setting) else storage.insertMute(setting)
        if (saved) {
            mutes[setting.itemStrId] = setting
        }
        return saved
    }

    @Synchronized
    override fun getMuteSetting(itemStrId: String?): MuteSetting? {
        val id = PhoneUtils.stripPrefixSymbols(itemStrId) ?: return null
        val setting = cache()[id] ?: return null
        // E.g. a positive delta with muteEnd 1000 and now 2000 reads as not muted; a delta of zero
        // or less never expires here.
        if (setting.muteDelta > 0 && setting.muteEnd < System.currentTimeMillis()) {
            return null
        }
        return setting
    }

    override fun getMuteSettingFor(conversation: Conversation?): MuteSetting? =
        getMuteSetting(conversation?.conversationJid)

    override fun unmute(conversation: Conversation?) {
        setMuteType(conversation, MuteSetting.MuteType.NOT_MUTED)
    }

    override fun getMuteTypeByJid(strId: String?): MuteSetting.MuteType =
        getMuteSetting(strId)?.muteType ?: MuteSetting.MuteType.NOT_MUTED

    override fun getConversationMuteType(selectedConversation: Conversation?): MuteSetting.MuteType =
        getMuteSettingFor(selectedConversation)?.muteType ?: MuteSetting.MuteType.NOT_MUTED

    override fun isMuted(conversation: Conversation?): Boolean =
        getConversationMuteType(conversation) != MuteSetting.MuteType.NOT_MUTED
}
