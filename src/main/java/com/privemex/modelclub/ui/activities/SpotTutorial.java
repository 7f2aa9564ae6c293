/*
 * Inflates one of three layouts by type and sets that type's AppSettings flag. It then applies
 * fonts to the text and button views the layouts share, adjusts the image for types 0 and 1, and
 * finishes when done is pressed.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privemex.modelclub.R;

import java.util.Locale;

import unnamed.AppSettings;
import unnamed.DebugLog;
import unnamed.UserRepository;

/**
 * One activity for three tutorial popups, chosen by the "spot_tutorial_type" extra. Each type
 * marks its own AppSettings flag as showing.
 */
public class SpotTutorial extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        int type;
        try {
            // A missing extra defaults to type 1, the pegg_modal layout, while an exception falls
            // back to type 0.
            type = getIntent().getIntExtra("spot_tutorial_type", 1);
        } catch (Exception e) {
            DebugLog.logException(e);
            type = 0;
        }

        if (type == 0) {
            setContentView(R.layout.spot_tutorial);
            AppSettings.getInstance().setWhereSpotTutorialShowing(true);
        } else if (type == 1) {
            setContentView(R.layout.pegg_modal);
            AppSettings.getInstance().setAddFavoriteSpotTutorialShowing(true);
        } else if (type == 2) {
            setContentView(R.layout.pegg_notify_modal);
            AppSettings.getInstance().setWhereSpotTutorialShownAlt(true);
        }


        // These ids are looked up whichever layout was inflated, so each layout must define all
        // three texts and the done button.
        TextView text1 = findViewById(R.id.where_spot_tutorial_text_1);
        TextView text2 = findViewById(R.id.where_spot_tutorial_text_2);
        TextView text3 = findViewById(R.id.where_spot_tutorial_text_3);


        Button doneButton = findViewById(R.id.where_spot_tutorial_done_button);

        text1.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        text2.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        text3.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        doneButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        doneButton.setOnClickListener(this);

        // Type 2 keeps the image and texts exactly as its layout defines them.
        if (type == 0) {
            ImageView imageView = findViewById(R.id.where_spot_tutorial_image);
            imageView.setColorFilter(ContextCompat.getColor(this, R.color.color_black_primary_100));
        } else if (type == 1) {
            ImageView imageView = findViewById(R.id.where_spot_tutorial_image);
            imageView.setImageResource(R.drawable.women_people_icon);
            imageView.setColorFilter(ContextCompat.getColor(this, R.color.girl_pink));

            boolean isFemale;
            // Type 1 needs a cached user here; its gender picks which word fills the description's
            // placeholder.
            isFemale = UserRepository.getInstance().getCachedUser().isFemale();

            String likeWord = getString(isFemale ? R.string.female_pegg : R.string.male_pegg);

            text3.setText(String.format(Locale.US, getString(R.string.add_favorite_spot_description), likeWord));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.where_spot_tutorial_done_button:{
                // Closing leaves the AppSettings flag set in onCreate as it is.
                finish();
            }
            break;
        }
    }
}
