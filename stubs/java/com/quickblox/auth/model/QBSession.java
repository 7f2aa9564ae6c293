// Stands in for the QuickBlox SDK (and its server): a session; an application session has no user.
package com.quickblox.auth.model;

public class QBSession {
    private String token;
    private Integer userId;

    public QBSession(String token, Integer userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public Integer getUserId() {
        return userId;
    }
}
