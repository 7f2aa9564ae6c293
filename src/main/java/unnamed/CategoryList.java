/*
 * Serializable holder of a list of category names with only a getter, so the field stays null
 * until something fills it.
 */
package unnamed;

import java.io.Serializable;
import java.util.List;

public class CategoryList implements Serializable {

    private List<String> names;

    public List<String> getNames() {
        return names;
    }
}
