/*
 * Lets the user pick one photo, previews it and hands it to a ProfileEditListener. Setters called
 * before the view exists supply an initial MediaItem, the edit-mode flag and the callback, and
 * onViewCreated reads them once to label the button and show any preview. Tapping the photo opens
 * ChooseMediaDialog for a result, and onActivityResult stores the returned MediaItem and refreshes
 * the preview and button. The submit button sends the item as the PICTURE field, and it is enabled
 * only while the item has both a non-empty path and a non-empty URL.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.privemex.modelclub.ui.activities.ChooseMediaDialog;

import java.util.HashMap;

public class PhotoUploadFragment extends Fragment implements View.OnClickListener {

    private ImageView photoView;
    private Button submitButton;
    /**
     * Chosen photo, null until supplied by setMedia or a picker result; its path drives the
     * preview, and its path plus URL gate submission.
     */
    private MediaItem media=null;
    /**
     * Read only in onViewCreated, so it must be set before the view is created to change the
     * button label.
     */
    private boolean editMode=false;
    private ProfileEditListener callback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_upload, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView textView=view.findViewById(R.id.choose_text);
        photoView = view.findViewById(R.id.photo_view);
        submitButton = view.findViewById(R.id.submit_photo_button);
        ImageView iconView = view.findViewById(R.id.add_photo);

        textView.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        submitButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        iconView.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.unselected_item_color));

        submitButton.setOnClickListener(this);
        // Both clicks go to onClick, which tells them apart by view id.
        photoView.setOnClickListener(this);

        ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
        // Integer maths scales the icon from AppSettings.screenWidth. For example, 300 gives 120 wide
        // by 160 high; multiplying before dividing keeps the truncation small.
        layoutParams.width=AppSettings.screenWidth*2/5;
        layoutParams.height=AppSettings.screenWidth*8/15;
        iconView.setLayoutParams(layoutParams);

        // Runs after the views are bound, so a MediaItem given through setMedia before creation is
        // reflected straight away in the button state and preview.
        updateSubmitState();
        showPhotoPreview();

        if(editMode){
            submitButton.setText(R.string.change_photo_question);
        }
        else{
            submitButton.setText(R.string.submit_photo);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_view: {
                // Asks for photos only, with have_video false; request code 565 is the one
                // onActivityResult matches.
                Intent intent = new Intent(v.getContext(), ChooseMediaDialog.class);
                intent.putExtra("have_video", false);
                startActivityForResult(intent, 565);
                break;
            }
            case R.id.submit_photo_button: {
                submitPhoto();
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the current media, preview and button state untouched.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 565: {
                    // If the extra is absent the cast yields null, so showPhotoPreview draws
                    // nothing new and updateSubmitState disables submit.
                    media = (MediaItem) data.getSerializableExtra("extra_media");
                    showPhotoPreview();
                    updateSubmitState();
                    break;
                }
            }
        }
    }

    /**
     * Sets the Login listener
     * @param listener
     */
    public void setCallback(ProfileEditListener listener) {
        callback = listener;
    }

    /**
     * Sets whether we are in edit mode
     * @param editMode
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Sets the media item
     * @param media
     */
    public void setMedia(MediaItem media) {
        this.media = media;
    }

    private void updateSubmitState() {
        // Needs both path and URL, so an item with a path but no URL is previewed by
        // showPhotoPreview yet cannot be submitted.
        if (media == null || media.getPath() == null || media.getPath().isEmpty()
                || media.getUrl()==null || media.getUrl().isEmpty()) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }

    private void showPhotoPreview() {
        // Only the local path is needed to draw the preview; the image is shown with rounded
        // corners whose radius comes from the min_photo_width1 dimension.
        if (media!=null && media.getPath()!=null && !media.getPath().isEmpty()) {

            DebugLog.error("Photo: "+media.getUrl());
            ImageDisplay imageLoadRequest = new ImageDisplay(photoView, media.getPath(),
                    -1, -1,
                    -1, false, false, false, false, null,
                    new RoundedBitmapDisplayer(getResources().getDimensionPixelOffset(R.dimen.min_photo_width1),1));
            imageLoadRequest.load();
        }
    }

    private void submitPhoto(){
        HashMap<String, Object> result=new HashMap<>();
        // The listener receives the item under the pg_media key; with no callback set, the tap has
        // no effect.
        result.put("pg_media", media);
        if(callback!=null) {
            callback.onProfileChanged(ProfileEditListener.ProfileField.PICTURE, result);
        }
    }
}
