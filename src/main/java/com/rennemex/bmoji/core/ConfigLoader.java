package com.rennemex.bmoji.core;

/**
 * Start-up configuration step. Nothing in the app reads a loaded configuration yet, so load()
 * has nothing to load.
 */
public class ConfigLoader {
    private static final ConfigLoader INSTANCE = new ConfigLoader();

    public static ConfigLoader getInstance() {
        return INSTANCE;
    }

    public void load() {
    }
}
