// Stands in for Google Play services Mobile Vision (play-services-vision): one face found in a
// frame. Callers only count them.
package com.google.android.gms.vision.face;

public class Face {

    Face() {
    }
}
