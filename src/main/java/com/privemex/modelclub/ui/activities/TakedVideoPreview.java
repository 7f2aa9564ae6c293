/*
 * Shows a captured video or photo in a preview fragment and returns it to the caller on
 * confirmation. onResume reads the paths, media kind and face count from the launch intent. It
 * then adds a VideoPreviewFragment or PhotoPreviewFragment into the content layout and shows the
 * no-face dialog when no face was counted. Done sends the same values back with RESULT_OK, while
 * cancel and back finish with no result set.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.privemex.modelclub.R;

import unnamed.AppSettings;
import unnamed.DebugLog;
import unnamed.NoFaceAlert;
import unnamed.PhotoPreviewFragment;
import unnamed.VideoPreviewFragment;

public class TakedVideoPreview extends Activity implements View.OnClickListener {

    /**
     * These are filled in onResume and echoed back unchanged by returnResult.
     */
    private String videoPath;
    private String photoPath;
    private boolean isVideo;

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        setContentView(R.layout.take_video_preview);

        TextView title = findViewById(R.id.take_video_preview_title);
        TextView cancel = findViewById(R.id.take_video_preview_cancel_button);
        TextView done = findViewById(R.id.take_video_preview_done_button);

        title.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        cancel.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        done.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        done.setOnClickListener(this);
        cancel.setOnClickListener(this);

    }

    /**
     * Runs on every resume. Each pass re-reads the extras; the preview fragment and, with no
     * faces, the dialog are shown only while no preview fragment is present.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        int faceCount;
        try {
            if (intent == null) {
                finish();
                return;
            }

            // Absent string extras come back null. A missing face_count counts as zero and so
            // triggers the no-face dialog below.
            videoPath = intent.getStringExtra("video_path");
            photoPath = intent.getStringExtra("photo_path");
            isVideo = intent.getBooleanExtra("is_video", false);
            faceCount = intent.getIntExtra("face_count", 0);

        } catch (Exception ex) {
            DebugLog.logException(ex);
            finish();
            return;
        }

        // Without this check, each resume would stack another preview fragment into the container
        // and repeat the dialog.
        if (getFragmentManager().findFragmentById(R.id.take_video_preview_content_layout) != null) {
            return;
        }

        if (isVideo) {
            showVideoPreview();
        } else {
            showPhotoPreview();
        }

        if (faceCount <= 0) NoFaceAlert.showNoFaceDialog(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies the platform slide animations to the transition away from this screen.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.take_video_preview_cancel_button:
                finish();
                break;
            case R.id.take_video_preview_done_button:{
                // Video results go straight back; photos pass through confirmPhoto first.
                if (isVideo) {
                    returnResult();
                } else {
                    confirmPhoto();
                }
            }
            break;
        }
    }

    private void confirmPhoto() {
        // The parsed Uri is discarded, so only the plain path strings are returned.
        Uri.parse(photoPath);
        returnResult();
    }

    /**
     * The caller receives video_path, photo_path and is_video under the same keys this activity
     * read them from, and the activity finishes at once.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("video_path", videoPath);
        intent.putExtra("photo_path", photoPath);
        intent.putExtra("is_video", isVideo);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showPhotoPreview() {
        PhotoPreviewFragment previewFragment = PhotoPreviewFragment.newInstance(photoPath);
        // The fragment is put on the back stack, but onBackPressed finishes the activity instead
        // of popping it.
        getFragmentManager().beginTransaction()
                .add(R.id.take_video_preview_content_layout, previewFragment, "fFmpegPhotoPreviewFragment")
                .addToBackStack(null)
                .commit();
    }

    private void showVideoPreview() {
        VideoPreviewFragment fragment = VideoPreviewFragment.newInstance(videoPath, photoPath);
        getFragmentManager().beginTransaction()
                .add(R.id.take_video_preview_content_layout, fragment, "FFmpegVideoPreviewFragment")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
