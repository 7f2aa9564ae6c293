package unnamed;

/**
 * Holds a fixed number of boolean flags, indexed from 0 to size minus 1 and all false at first;
 * get and set throw ArrayIndexOutOfBoundsException outside that range.
 */
public class FlagSet {
    private int size;
    private boolean flags[];

    public FlagSet(int size) {
        this.size = size;
        flags = new boolean[this.size];
    }

    public boolean get(int i){
        return flags[i];
    }

    public void set(int i, boolean value){
        flags[i] = value;
    }

    public void clear() {
        // Loops to the size given at construction, which is the array length, so every flag is
        // reset.
        for(int index = 0; index < size; index++) {
            flags[index] = false;
        }
    }
}
