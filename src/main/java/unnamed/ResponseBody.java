/*
 * Serializable body of a venue search answer; its venues list stays null unless deserialization
 * fills it.
 */
package unnamed;

import java.io.Serializable;
import java.util.List;

public class ResponseBody implements Serializable {
    private List<Venue> venues;

    public ResponseBody() {
    }

    public List<Venue> getVenues() {
        return venues;
    }
}
