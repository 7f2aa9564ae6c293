/*
 * Plain holder for custom objects collected one at a time through addCoToList; it defines no
 * response parsing of its own.
 */
package com.quickblox.customobjects.result;

import com.quickblox.core.result.Result;
import com.quickblox.customobjects.model.QBCustomObject;

import java.util.ArrayList;

public class QBCustomObjectTaskResult extends Result {

    ArrayList<QBCustomObject> items = new ArrayList<QBCustomObject>();

    public ArrayList<QBCustomObject> getCustomObjects() {
        return items;
    }

    public void addCoToList(QBCustomObject co) {
        this.items.add(co);
    }
}
