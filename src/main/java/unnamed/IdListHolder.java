/*
 * Holds a list of Long ids; the setter stores the given list itself.
 */
package unnamed;

import java.util.List;

public class IdListHolder {
    private List<Long> ids;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}
