/*
 * Plain mutable holder of a place's id, name, coordinates, address and JSON details; the id starts
 * as null.
 */
package unnamed;

import org.json.JSONObject;

public class Place {

    public String id = null;
    public String name;
    public double latitude;
    public double longitude;
    public String address;
    public JSONObject details;
}
