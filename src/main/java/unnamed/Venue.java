package unnamed;

import java.io.Serializable;

/**
 * One search result. name and id have setters; categories is read-only and may be null.
 */
public class Venue implements Serializable {
    private String name;
    private String id;
    private CategoryList categories;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CategoryList getCategories() {
        return categories;
    }
}
