// Stands in for the QuickBlox SDK: a list the server sends and takes as one comma-separated string.
package com.quickblox.core.helper;

import java.util.ArrayList;

public class StringifyArrayList<T> extends ArrayList<T> {
    @Override
    public String toString() {
        StringBuilder joined = new StringBuilder();
        for (T item : this) {
            if (joined.length() > 0) joined.append(',');
            joined.append(item);
        }
        return joined.toString();
    }
}
