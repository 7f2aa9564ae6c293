/*
 * Plain serializable data holder; subtitle, timestamp and owner have setters but no getters here.
 */
package unnamed;

import java.io.Serializable;

public class SavedRecord implements Serializable {

    /**
     * Kept fixed so that records serialized earlier still deserialize after compatible field
     * changes; changing it makes stored records unreadable.
     */
    private static final long serialVersionUID = 2092371299818L;

    private String title;
    private String subtitle;
    private String url;
    private long timestamp;
    private int count;
    private SkuDetail owner;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setOwner(SkuDetail owner) {
        this.owner = owner;
    }
}
