// Stands in for the QuickBlox SDK: a JSON wrapper object around the entity it carries.
package com.quickblox.core.model;

public interface QBEntityWrap<T> {
    T getEntity();
}
