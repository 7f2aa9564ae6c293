package unnamed;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One search result. name and id have setters; categories is read-only and may be null.
 */
public class Venue implements Serializable {
    // The app shows getId() as the venue's name and keeps getName() as its id (see ClubUser), so
    // the search answer's keys are read crossed.
    @SerializedName("id")
    private String name;
    @SerializedName("name")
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
