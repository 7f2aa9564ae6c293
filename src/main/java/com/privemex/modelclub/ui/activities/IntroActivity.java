/*
 * Builds a three-slide welcome intro that shares pink colours and one icon but has a different
 * title on each slide, and fades the back button in with the page position. When the user finishes
 * it, the first-launch flag in the sg_settings preferences is set to false and Dispatcher is
 * started.
 */
package com.privemex.modelclub.ui.activities;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.animations.IViewTranslation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.FloatRange;
import android.view.View;

import com.karumi.dexter.R;

import unnamed.ConfigBuilder;

public class IntroActivity extends MaterialIntroActivity {
    private SharedPreferences.Editor prefsEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*Perform Initialization*/
        String PREFS_NAME = "sg_settings";
        prefsEditor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        IViewTranslation pageTransformer = new IViewTranslation() {
            @Override
            public void translate(View view, @FloatRange(from = 0.0f, to = 1.0f) float position) {
                // Sets the back button's alpha to the position, from 0 (invisible) to 1 (fully
                // shown).
                view.setAlpha(position);
            }
        };
        this.getBackButtonTranslationWrapper().setEnterTranslation(pageTransformer);
        // Each slide uses a fresh ConfigBuilder, so no settings carry over between slides.
        ConfigBuilder configBuilder = new ConfigBuilder();
        configBuilder.setPrimaryColor(R.color.color_pink);
        configBuilder.setSecondaryColor(R.color.color_pink_dark);
        configBuilder.setIcon(R.drawable.ic_round);
        configBuilder.setTitle(getResources().getString(R.string.welcome_message));

        addSlide(configBuilder.build());

        configBuilder = new ConfigBuilder();
        configBuilder.setPrimaryColor(R.color.color_pink);
        configBuilder.setSecondaryColor(R.color.color_pink_dark);
        configBuilder.setIcon(R.drawable.ic_round);
        configBuilder.setTitle(getResources().getString(R.string.welcome_message_2));

        addSlide(configBuilder.build());

        configBuilder = new ConfigBuilder();
        configBuilder.setPrimaryColor(R.color.color_pink);
        configBuilder.setSecondaryColor(R.color.color_pink_dark);
        configBuilder.setIcon(R.drawable.ic_round);
        configBuilder.setTitle(getResources().getString(R.string.welcome_message_3));

        addSlide(configBuilder.build());
    }

    @Override
    public void onFinish() {
        // Marks first launch as done; commit writes synchronously, so the flag is stored before
        // Dispatcher is started.
        prefsEditor.putBoolean("IsFirstTimeLaunch", false);
        prefsEditor.commit();
        Intent intent = new Intent(IntroActivity.this, Dispatcher.class);
        startActivity(intent);
    }
}
