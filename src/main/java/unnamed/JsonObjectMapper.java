package unnamed;

import com.google.gson.Gson;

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
        Gson jsonMapper = new Gson();
        // A null object gives null; otherwise the object is turned back into text and parsed into
        // clazz.
        return json != null ? jsonMapper.fromJson(json.toString(), clazz) : null;
    }
}
