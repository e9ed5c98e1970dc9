package com.zalrebex.zangi.core.services.impl;

import android.content.Context;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;

/** Base of the app's services: their context, the settings store and the message storage. */
public abstract class BaseService {

    protected Context getContext() {
        return MainApplication.getMainContext();
    }

    protected ConfigurationService getConfigService() {
        return ConfigurationService.getInstance();
    }

    protected MessageStorage getStorageService() {
        return ZangiEngine.getInstance().getMessageStorage();
    }
}
