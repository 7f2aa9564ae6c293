/*
 * Registers a ParseObject subclass for ToPlace rows with no accessors of its own.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("ToPlace")
public class ParsePlaceObject extends ParseObject {

}
