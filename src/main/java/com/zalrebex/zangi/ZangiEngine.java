package com.zalrebex.zangi;

import com.zalrebex.zangi.core.services.impl.ChatDataManager;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.MessageStorage;

/**
 * The core service locator. Its callers reach the storage and the settings store under several
 * names; each name returns the one object that does that job.
 */
public class ZangiEngine {

    private static final ZangiEngine instance = new ZangiEngine();

    private ZangiEngine() {
    }

    public static ZangiEngine getInstance() {
        return instance;
    }

    /** The SQLite storage of conversations, messages, contacts, profiles and mutes. */
    public MessageStorage getMessageStorage() {
        return ChatDataManager.INSTANCE;
    }

    public MessageStorage getContactManager() {
        return getMessageStorage();
    }

    public MessageStorage getDbHeplerService() {
        return getMessageStorage();
    }

    public MessageStorage getMuteManager() {
        return getMessageStorage();
    }

    public MessageStorage getProfileManager() {
        return getMessageStorage();
    }

    /** The settings store. */
    public ConfigurationService getKey() {
        return ConfigurationService.getInstance();
    }
}
