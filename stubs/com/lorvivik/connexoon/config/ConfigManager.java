/* Stand-in for the shared base library's ConfigManager (the logged-in user's name). */
package com.lorvivik.connexoon.config;

public class ConfigManager {

    private static ConfigManager sInstance;
    private String userName;

    public static ConfigManager getInstance() {
        if (sInstance == null) sInstance = new ConfigManager();
        return sInstance;
    }

    public String getUserName() {
        return userName;
    }

    /** Set at log-in, null at log-out. */
    public void setUserName(String userName) {
        this.userName = userName;
    }
}
