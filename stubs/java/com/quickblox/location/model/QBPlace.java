// Stands in for the QuickBlox SDK: a place, a titled point tied to a geodata record.
package com.quickblox.location.model;

import com.google.gson.annotations.SerializedName;

public class QBPlace {
    private Integer id;
    @SerializedName("geo_data_id")
    private Integer geoDataId;
    @SerializedName("photo_id")
    private Integer photoId;
    private String title;
    private String address;
    private String description;
    private double latitude;
    private double longitude;
    @SerializedName("created_at")
    private String createdAt;

    /** Writes this place's values over the other place's. */
    public void copyFieldsTo(QBPlace other) {
        other.id = id;
        other.geoDataId = geoDataId;
        other.photoId = photoId;
        other.title = title;
        other.address = address;
        other.description = description;
        other.latitude = latitude;
        other.longitude = longitude;
        other.createdAt = createdAt;
    }
}
