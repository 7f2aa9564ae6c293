/*
 * Shows the layout_securepayment screen in a window smaller than the display, sized from the
 * screen dimensions stored in AppSettings; it has no other behaviour.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.privemex.modelclub.R;

import unnamed.AppSettings;

public class MCSecurionPayment extends Activity {


@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_securepayment);

    // Width is 85% of AppSettings.screenWidth and height 75% of AppSettings.screenHeight, e.g. 1000
    // gives 850 and 750.
    getWindow().setLayout((int)(AppSettings.screenWidth * 0.85f), (int)(AppSettings.screenHeight * 0.75f));
}
}
