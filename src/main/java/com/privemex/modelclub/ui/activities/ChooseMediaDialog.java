/*
 * Shows a small dialog-style menu offering photos, videos or cancel, and hands the choice to
 * ChooseMedia. A choice starts ChooseMedia with media type 2 or 3 under request 561. When that
 * returns, an OK result's data is passed straight back to this screen's caller, and the screen
 * closes either way.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.privemex.modelclub.R;
import com.privemex.sc.D129523;

import unnamed.AppSettings;
import unnamed.DebugLog;

public class ChooseMediaDialog extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_choose_media_dialog);

        TextView dialogTitle = findViewById(R.id.dialog_title);
        TextView photoButton = findViewById(R.id.photo_choose);
        TextView videoButton = findViewById(R.id.video_choose);
        TextView cancelButton = findViewById(R.id.cancel_dialog);

        dialogTitle.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
        photoButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        videoButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        cancelButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        photoButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        try {
            // When the extra is missing it defaults to false, which hides the video option and its
            // divider.
            boolean haveVideo = getIntent().getBooleanExtra("have_video", false);

            if(haveVideo) {
                videoButton.setVisibility(View.VISIBLE);
                findViewById(R.id.divider3).setVisibility(View.VISIBLE);
            }else{
                videoButton.setVisibility(View.GONE);
                findViewById(R.id.divider3).setVisibility(View.GONE);
            }
        }catch (Exception ex){ DebugLog.logException(ex); }
    }

    @Override
    public void onClick(View target) {
        // A click on any other view still starts ChooseMedia with no type extra, and ChooseMedia
        // then falls back to 1, camera capture.
        Intent intent = new Intent(this, ChooseMedia.class);

        // media type: 2 = photos, 3 = videos
        switch (target.getId()) {
            case R.id.photo_choose:
                intent.putExtra(D129523.lookup(2), 2);
                break;
            case R.id.video_choose:
                intent.putExtra(D129523.lookup(2), 3);
                break;
            case R.id.cancel_dialog:
                // Cancel closes without setting a result, so the caller sees a cancelled pick.
                finish();
                return;
            default:
                break;
        }

        startActivityForResult(intent, 561);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Any result from 561 closes this screen. Only OK sets a result, so a cancelled pick
        // reaches the caller as cancelled.
        if(reqCode == 561){
            if(resultCode == RESULT_OK){
                setResult(RESULT_OK, data);
            }

            finish();
        }
    }
}
