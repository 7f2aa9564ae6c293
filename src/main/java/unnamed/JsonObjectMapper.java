package unnamed;

import org.json.JSONObject;

/**
 * Maps JSON JSONObject to a Class
 */
public class JsonObjectMapper {

    /**
     * Turns a JSON object into an object of the given type
     *
     * @param json  input JSON object, may be null
     * @param clazz type of object
     */
    public Object fromJson(JSONObject json, Class clazz) throws IllegalAccessException, InstantiationException {
        JsonMapper jsonMapper = new JsonMapper();
        // A null object gives null; otherwise the object is turned back into text and parsed into
        // clazz.
        return json != null ? jsonMapper.parse(json.toString(), clazz) : null;
    }
}
