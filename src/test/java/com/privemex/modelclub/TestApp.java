/*
 * Registers the visibility check before App.onCreate, so clicks made during the app's own start-up
 * are checked as well.
 */
package com.privemex.modelclub;

import com.privemex.modelclub.core.App;

import org.robolectric.shadows.ShadowView;

/** The app as every test starts it (robolectric.properties): a click on a view a user cannot see fails the test. */
public class TestApp extends App {
    @Override
    public void onCreate() {
        ShadowView.addGlobalPerformClickListener(view -> {
            if (!view.isShown()) throw new AssertionError("clicked a view that is not on the screen: " + view);
        });
        super.onCreate();
    }
}
