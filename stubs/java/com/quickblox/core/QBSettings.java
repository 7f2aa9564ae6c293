// Stands in for the QuickBlox SDK (and its server): the application settings. The server is the
// in-process QBLocalServer, so the domains are only kept.
package com.quickblox.core;

public class QBSettings {
    private static QBSettings instance;

    /**
     * No code here reads the domains, key or secret, while the SDK uses them to reach its servers
     * and create sessions.
     */
    private String serverApiDomain;
    private String chatServerDomain;
    private String contentBucketName;
    private String turnServerDomain;
    private String applicationId;
    private String authorizationKey;
    private String authorizationSecret;

    public static synchronized QBSettings getInstance() {
        if (instance == null) {
            instance = new QBSettings();
        }
        return instance;
    }

    public void setServerApiDomain(String domain) {
        this.serverApiDomain = domain;
    }

    public void setChatServerDomain(String domain) {
        this.chatServerDomain = domain;
    }

    public void setContentBucketName(String bucket) {
        this.contentBucketName = bucket;
    }

    public void setTurnServerDomain(String domain) {
        this.turnServerDomain = domain;
    }

    public void fastConfigInit(String applicationId, String authorizationKey, String authorizationSecret) {
        this.applicationId = applicationId;
        this.authorizationKey = authorizationKey;
        this.authorizationSecret = authorizationSecret;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
