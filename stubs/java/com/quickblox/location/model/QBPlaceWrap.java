// Stands in for the QuickBlox SDK: a place as the server wraps it, under "place".
package com.quickblox.location.model;

import com.quickblox.core.model.QBEntityWrap;

public class QBPlaceWrap implements QBEntityWrap<QBPlace> {
    private QBPlace place;

    public QBPlace getPlace() {
        return place;
    }

    @Override
    public QBPlace getEntity() {
        return place;
    }
}
