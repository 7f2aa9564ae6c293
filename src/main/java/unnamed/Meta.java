/*
 * Empty serializable type, used as the meta field of VenueSearchResponse.
 */
package unnamed;

import java.io.Serializable;

public class Meta implements Serializable {
}
