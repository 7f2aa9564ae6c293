/*
 * Generic callback that passes a result object and an exception together in one call.
 */
package unnamed;

public interface ResultCallback<OBJECT> {
    void onResult(OBJECT object, Exception error);
}
