/*
 * Generic completion callback that carries a result of type SERIALIZED together with a Parse
 * library exception.
 */
package unnamed;

import com.parse.ParseException;

public interface ParseCallback<SERIALIZED> {
    void onComplete(SERIALIZED serializedObject, ParseException parseException);
}
