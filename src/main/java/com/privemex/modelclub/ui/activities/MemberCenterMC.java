/*
 * Shows a member centre screen with styled texts and a count of days from ServerClock, and opens a
 * web view activity when the mc_image_rect view is tapped.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.privemex.modelclub.R;
import com.privemex.modelclub.activities.HiPayWebViewActivity;

import java.util.Locale;

import unnamed.AppSettings;
import unnamed.ServerClock;

public class MemberCenterMC extends Activity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_membercenter);

        TextView titleText = findViewById(R.id.activity_memberequipped_tv_membercentre);
        TextView titleCount = findViewById(R.id.activity_memberequipped_tv_count);
        TextView textValue2 = findViewById(R.id.textView1);

        TextView textValue31 = findViewById(R.id.activity_memberequipped_tv_point1);
        TextView textValue32 = findViewById(R.id.activity_memberequipped_tv_point2);
        TextView textValue33 = findViewById(R.id.activity_memberequipped_tv_point3);
        TextView textValue34 = findViewById(R.id.activity_memberequipped_tv_point4);
        TextView textValue35 = findViewById(R.id.activity_memberequipped_tv_point5);

        titleText.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
        titleCount.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
        textValue2.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
        textValue31.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        textValue32.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        textValue33.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        textValue34.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        textValue35.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        // Only this view is routed to onClick.
        findViewById(R.id.mc_image_rect).setOnClickListener(this);


        // Zero or a negative count shows the fixed member_center_days_count_ready text, otherwise
        // the number is put into the member_center_days_count format, e.g. 5 fills it with 5.
        // Locale.US keeps the digits in Western form whatever the device locale is.
        int daysLeft = ServerClock.getInstance().getDaysUntilExpiry();
        if (daysLeft <= 0)
            titleCount.setText(R.string.member_center_days_count_ready);
        else
            titleCount.setText(String.format(Locale.US, getString(R.string.member_center_days_count), daysLeft));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.mc_image_rect:
                Intent i = new Intent(this, HiPayWebViewActivity.class);
                // The activity is started with FLAG_ACTIVITY_NEW_TASK, and no result is expected
                // back.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
        }

    }
}
