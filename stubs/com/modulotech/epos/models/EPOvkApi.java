/* Stand-in for the cloud SDK's EPOvkApi (the application id and API key a log-in is signed with). */
package com.modulotech.epos.models;

public class EPOvkApi {
    private final String appId;
    private final String apiKey;

    public EPOvkApi(String appId, String apiKey) {
        this.appId = appId;
        this.apiKey = apiKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getApiKey() {
        return apiKey;
    }
}
