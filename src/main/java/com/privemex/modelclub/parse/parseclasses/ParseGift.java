/*
 * Registers a ParseObject subclass for Gift rows with no accessors of its own.
 */
package com.privemex.modelclub.parse.parseclasses;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Gift")
public class ParseGift extends ParseObject {

}
