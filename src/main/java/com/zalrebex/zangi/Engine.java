package com.zalrebex.zangi;

import com.zalrebex.zangi.core.services.impl.ConfigurationService;

/**
 * The app's service locator: created by MainApplication at start, it holds the services that the
 * screens and managers reach through it.
 */
public class Engine {

    private static Engine instance;

    private boolean started;

    private Engine() {
    }

    public static synchronized Engine getInstance() {
        if (instance == null) {
            instance = new Engine();
        }
        return instance;
    }

    /** Starts the services once per process. */
    public synchronized void startServices() {
        if (started) {
            return;
        }
        started = true;
        getConfigurationService().countLaunch();
    }

    public boolean isStarted() {
        return started;
    }

    public ConfigurationService getConfigurationService() {
        return ConfigurationService.getInstance();
    }
}
