/*
 * Generic listener for staged task events carrying progress, an item and an error.
 */
package unnamed;

public interface TaskListener<T> {
    void onEvent(TaskEvent event, int progress, T item, Exception error);
}
