/*
 * Splash screen with the logo and two entry buttons. onCreate sets fonts, sizes the logo
 * background from AppSettings.screenWidth and loads the placeholder image into the logo view.
 * Either button opens PGLoginSignup, and its "is_login" extra tells which one was pressed.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privemex.modelclub.R;

import unnamed.AppSettings;
import unnamed.ImageDisplay;

/**
 * Splash screen for basic logo and app usage options
 */
public class PGSplash extends Activity implements View.OnClickListener{
    private ImageView logoView;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        logoView = findViewById(R.id.pg_splash_logo_image);
        ImageView imgBackground = findViewById(R.id.pg_splash_logo_bg);
        TextView textLocation = findViewById(R.id.pg_splash_city_text);
        Button actionP = findViewById(R.id.pg_splash_primary_button);
        Button actionS = findViewById(R.id.pg_splash_secondary_button);

        textLocation.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        actionS.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        actionP.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        ViewGroup.LayoutParams params = imgBackground.getLayoutParams();

        // Provisional size; the later block overwrites both values before the first layout pass.
        params.width = AppSettings.screenWidth / 3;
        params.height = AppSettings.screenWidth / 6;

        imgBackground.setLayoutParams(params);

        //load logo
        ImageDisplay logoLoader = new ImageDisplay(logoView, AppSettings.getInstance().getPlaceholderImageUri(),
                -1, -1, -1, false, false, false, false, null, null);
        logoLoader.load();

        actionS.setOnClickListener(this);
        actionP.setOnClickListener(this);

        //setup dimensions
        params = imgBackground.getLayoutParams();
        // Final background size from AppSettings.screenWidth: 0.75 by 0.234 of it. With 1080 that
        // is 810 x 252. It replaces the third and sixth set earlier.
        int proportion = (int)((float)AppSettings.screenWidth * 0.75f);

        params.width = proportion;
        params.height = (int)((float)AppSettings.screenWidth * 0.234f);

        imgBackground.setLayoutParams(params);
    }

    @Override
    public void onClick(View v){
        Intent intent = new Intent(this, PGLoginSignup.class);
        // FLAG_ACTIVITY_NEW_TASK starts the login screen with the new-task flag, whichever button
        // was pressed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The secondary button means login (true) and the primary means sign-up (false). Any other
        // view id starts the screen without the extra.
        switch(v.getId()){
            case R.id.pg_splash_secondary_button:
                intent.putExtra("is_login", true);
                break;

            case R.id.pg_splash_primary_button:
                intent.putExtra("is_login", false);
                break;
        }

        startActivity(intent);
    }
}
