/*
 * Builds the entry screen in one pass of onCreate. It sets fonts and click listeners on the two
 * buttons, hides the action bar slots and picks its icon by user type, loads the logo through
 * ImageDisplay, and starts an asynchronous launch-text fetch whose callback rewrites the tagline.
 * onClick starts Login with two int extras that differ between the buttons.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privemex.modelclub.R;
import com.privemex.modelclub.customs.SGActionBar;
import com.privemex.modelclub.parse.parseclasses.MCLaunchText;
import com.privemex.sc.D129523;
import com.parse.ParseException;

import java.util.List;
import java.util.Locale;

import unnamed.AppSettings;
import unnamed.ParseResultCallback;
import unnamed.UserType;
import unnamed.DebugLog;
import unnamed.ImageDisplay;
import unnamed.UserRepository;

/**
 * Entry screen whose sign-in and join buttons both open Login. It also fills the tagline from
 * launch texts fetched through UserRepository.
 */
public class Splash extends Activity implements View.OnClickListener {

    /**
     * Kept as a field because the launch-text callback writes to it after onCreate has returned.
     */
    private TextView taglineView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_splash);
        // Zero animation resources turn off the transition into this screen.
        overridePendingTransition(0, 0);

        SGActionBar sgActionBar = findViewById(R.id.actionbar_splash);

        Button signin = findViewById(R.id.btn_signin_splash);
        Button joinbtn = findViewById(R.id.btn_join_splash);
        ImageView logoImageView = findViewById(R.id.imageView_logo);
        taglineView = findViewById(R.id.tagline_textview);

        // A TextView only runs a marquee ellipsize while selected, so this lets a long tagline
        // scroll if the layout asks for marquee.
        taglineView.setSelected(true);

        joinbtn.setOnClickListener(this);
        signin.setOnClickListener(this);

        joinbtn.setTypeface(AppSettings.getInstance().getIconFont());
        signin.setTypeface(AppSettings.getInstance().getIconFont());
        taglineView.setTypeface(AppSettings.getInstance().getHelveticaLightFont());

        // The action bar may be absent from the layout. When present, its container and both slots
        // are hidden and its title left empty, so only the action icon can show.
        if (sgActionBar != null) {
            sgActionBar.setContainerVisibility(View.GONE);
            sgActionBar.setFirstSlotVisibility(View.GONE);
            sgActionBar.setSecondSlotVisibility(View.GONE);
            sgActionBar.setTitleGravity(Gravity.CENTER);
            sgActionBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.window_background_light));

            // The PG branch shows tc_pg_img at twice the bar height in width. The other branch
            // configures tc_logo_white at 3.2 times but keeps it GONE. With a 56px bar, that is
            // 112x56 against (int)179.2 = 179x56.
            if (UserType.fromLabel("TravelClub") == UserType.PG) {
                sgActionBar.setTitle("");
                sgActionBar.setActionIconVisibility(View.VISIBLE);
                sgActionBar.setActionIconBackgroundColor(ContextCompat.getColor(this, R.color.window_background_light));
                sgActionBar.setActionIconSize(getResources().getDimensionPixelOffset(R.dimen.action_bar_height) *2, getResources().getDimensionPixelOffset(R.dimen.action_bar_height));
                sgActionBar.setActionIconRes(R.drawable.tc_pg_img);
            } else {
                sgActionBar.setActionIconVisibility(View.GONE);
                sgActionBar.setTitle("");
                sgActionBar.setActionIconBackgroundColor(ContextCompat.getColor(this, R.color.window_background_light));
                sgActionBar.setActionIconSize((int)(getResources().getDimensionPixelOffset(R.dimen.action_bar_height) * 3.2f), getResources().getDimensionPixelOffset(R.dimen.action_bar_height));
                sgActionBar.setActionIconRes(R.drawable.tc_logo_white);
            }
        }

        // The logo view gets the placeholder image URI from AppSettings; the remaining arguments
        // are passed as -1, false and null.
        ImageDisplay request = new ImageDisplay(logoImageView, AppSettings.getInstance().getPlaceholderImageUri(), -1, -1, -1, false, false, false, false, null, null);

        request.load();
        UserRepository.getInstance().fetchLaunchTexts(new ParseResultCallback<List<MCLaunchText>>() {
            @Override
            public void onResult(List<MCLaunchText> launchTexts, ParseException error) {
                try {
                    // An error or fewer than three texts leaves the layout's tagline unchanged.
                    // Otherwise the first three texts fill the format's three slots in order,
                    // formatted with the UK locale. Any exception while setting the text is
                    // logged.
                    if (error == null && launchTexts != null && launchTexts.size() >= 3) {
                        taglineView.setText(String.format(Locale.UK, getString(R.string.splash_tagline_format), launchTexts.get(0).getText(), launchTexts.get(1).getText(), launchTexts.get(2).getText()));
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        // Both buttons open Login in a new task without finishing this screen. The extra under key
        // 134 is 0 for sign-in and 3 for join; the extra under key 135 is 0 for both, with both
        // keys taken from D129523.lookup.
        switch (view.getId()) {
            case R.id.btn_signin_splash: {
                Intent intent = new Intent(this, Login.class);
                intent.putExtra(D129523.lookup(134), 0);
                intent.putExtra(D129523.lookup(135), 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            break;
            case R.id.btn_join_splash:{
                Intent intent = new Intent(this, Login.class);
                intent.putExtra(D129523.lookup(134), 3);
                intent.putExtra(D129523.lookup(135), 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            break;

        }
    }
}
