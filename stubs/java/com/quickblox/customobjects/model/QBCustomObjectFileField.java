// Stands in for the QuickBlox SDK: the file stored in a custom object's file field, as the upload
// answer describes it.
package com.quickblox.customobjects.model;

public class QBCustomObjectFileField {
    private String fileId;
    private String name;
    private String contentType;
    private long size;
}
