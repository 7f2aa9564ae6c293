/*
 * Shows the favourites screen: the default support action bar is hidden, an SGActionBar is styled
 * as a centred title with its container and its three slots hidden, and the fragment is added in
 * onCreate. On every pause the shared video player is called with null arguments.
 */
package com.privemex.modelclub.ui.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;

import com.privemex.modelclub.R;
import com.privemex.modelclub.customs.SGActionBar;

import unnamed.AppSettings;
import unnamed.VideoPlayerManager;
import unnamed.FavoriteSpotsFragment;
import unnamed.DebugLog;

/**
 * Hosts FavoriteSpotsFragment in CenterContainer under the tag "Favorites", below a title-only bar.
 */
public class Favorite extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        // remove default nav bar
        android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        // Hiding the support action bar is guarded by a null check, and any exception it throws is
        // logged so setup continues.
        if (actionBar != null) {
            try {
                actionBar.hide();
            } catch (Exception e) { DebugLog.logException(e); }
        }
        SGActionBar titleBar = findViewById(R.id.cv_favorite_action_bar);
		        titleBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_favorite_bg));
	        titleBar.setTitleRes(R.string.favorite_my_list);
	        titleBar.setTitleTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
	        titleBar.setTitleColor(ContextCompat.getColor(this, R.color.title_accent_color));
	        titleBar.setTitleGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	        titleBar.setTitleTextSize(22.0F);
	        titleBar.setContainerVisibility(View.GONE);
	        titleBar.setFirstSlotVisibility(View.GONE);
	        titleBar.setSecondSlotVisibility(View.GONE);
	        titleBar.setThirdSlotVisibility(View.GONE);

	    //Add fragment
	    android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    // Fragment.instantiate builds the fragment by class name through its no-argument
	    // constructor, with no arguments bundle.
	    android.support.v4.app.Fragment fragment = android.support.v4.app.Fragment.instantiate(this, FavoriteSpotsFragment.class.getName());
	    transaction.add(R.id.CenterContainer, fragment, "Favorites");
	    transaction.commit();

    }


    @Override
    public void onPause() {
        super.onPause();
        // Passes null and an empty string to the shared player whenever the activity pauses; any
        // exception is printed and swallowed so the pause still completes.
        try {
          VideoPlayerManager.getInstance().play(null, "", null);
        } catch (Exception e ) {
          e.printStackTrace();
        }
    }
}
