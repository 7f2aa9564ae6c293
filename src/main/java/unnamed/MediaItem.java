package unnamed;

import android.net.Uri;

import java.io.Serializable;

public class MediaItem implements Serializable {

    private String url;
    private boolean cached;
    private long endTime;
    private long startTime;
    private int width,height,reserved1,reserved2,rotation;
    private String path;

    public MediaItem(){
        width = 0;
        height = 0;
        reserved1 = 0;
        reserved2 = 0;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Uri toUri(){
        String schema = "";
        try{
            schema = Uri.parse(getUrl()).getScheme();
        }catch (Exception e){
            DebugLog.logException(e);
        }
        DebugLog.error("Schema: " + schema);
        if (schema == null || schema.isEmpty()){
            return Uri.parse("file://" + getUrl());
        } else {
            return Uri.parse(getUrl());
        }
    }

    /**
     * Same rule as toUri, applied to the local path instead of the URL.
     */
    public Uri toPathUri(){
        String schema = "";
        try{
            schema = Uri.parse(getPath()).getScheme();
        }catch (Exception e){
            DebugLog.logException(e);
        }
        DebugLog.error("Schema: " + schema);
        if (schema == null || schema.isEmpty()){
            return Uri.parse("file://" + getPath());
        } else {
            return Uri.parse(getPath());
        }
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public boolean isCached() {
        return cached;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
