/*
 * Single-method listener told which position was checked, along with a male flag.
 */
package unnamed;

public interface ItemCheckListener {
    public void onItemChecked(int position, boolean isMale);
}
