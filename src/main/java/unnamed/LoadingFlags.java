/*
 * Keeps a fixed number of boolean flags, all false at the start. An index outside 0 to size-1
 * throws ArrayIndexOutOfBoundsException. anySet reports whether any flag is true, and clearAll
 * resets them all.
 */
package unnamed;

public class LoadingFlags {

    private boolean[] flags;
    private int size;

    public LoadingFlags(int size){
        this.size = size;
        flags = new boolean[this.size];
    }

    public boolean isSet(int index){
        return flags[index];
    }

    public void setFlag(int index, boolean value){
        flags[index] = value;
    }

    public boolean anySet(){
        for (int i = 0; i < size; i++){
            if (flags[i]){
                return true;
            }
        }
        return false;
    }

    public void clearAll(){
        for (int i = 0; i < size; i++){
            flags[i] = false;
        }
    }
}
