// Stands in for the QuickBlox SDK: a geodata record as the server wraps it, under "geo_datum".
package com.quickblox.location.model;

import com.google.gson.annotations.SerializedName;
import com.quickblox.core.model.QBEntityWrap;

public class QBLocationWrap implements QBEntityWrap<QBLocation> {
    @SerializedName("geo_datum")
    private QBLocation location;

    @Override
    public QBLocation getEntity() {
        return location;
    }
}
