// Stands in for the QuickBlox SDK: a geodata record, a user's position with a status text.
package com.quickblox.location.model;

import com.google.gson.annotations.SerializedName;
import com.quickblox.users.model.QBUser;

/**
 * Unlike the SDK's QBLocation, this stub has no getters such as getLatitude.
 */
public class QBLocation {
    private Integer id;
    @SerializedName("user_id")
    private Integer userId;
    private QBUser user;
    private double latitude;
    private double longitude;
    private String status;
    @SerializedName("created_at")
    private String createdAt;

    /** Writes this record's values over the other location's. */
    public void copyFieldsTo(QBLocation other) {
        other.id = id;
        other.userId = userId;
        other.user = user;
        other.latitude = latitude;
        other.longitude = longitude;
        other.status = status;
        other.createdAt = createdAt;
    }
}
