/*
 * Loads native library sc on class load and returns native s1 strings by index.
 */
package com.privemex.sc;

public class D129523 {
    static {
        System.loadLibrary("sc");
    }

    public static String lookup(int stringIndex){
        return s1(stringIndex);
    }

    /*Don't use directly this method*/
    private native static String s1(int stringIndex);
}
