/*
 * Shows a dialog with camera, gallery and cancel options and turns the choice into one media pick
 * that is passed to a MediaSelectionListener. Camera and gallery taps both go through a
 * storage-permission check. That check either opens the system settings screen or launches the
 * Gallery activity for one item. The returned paths are size-checked in onActivityResult before
 * the listener sees them. The listener should be set with setMediaListener before the user acts,
 * because every callback reaches it only when it is non-null.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.erikagtierrez.multiple_media_picker.Gallery;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.R;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class MediaPickerDialog extends DialogFragment implements View.OnClickListener {

    /**
     * May stay null; results are then dropped, but the dialog still dismisses after a cancel or a
     * valid pick.
     */
    private MediaSelectionListener mediaListener;

    public void setMediaListener(MediaSelectionListener listener) {
        mediaListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_select_path, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView info = view.findViewById(R.id.title);
        TextView cam = view.findViewById(R.id.camera);
        TextView gallery = view.findViewById(R.id.select_from_gallery);
        TextView cancel = view.findViewById(R.id.cancel);

        info.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
        cam.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        gallery.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        cancel.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        cam.setOnClickListener(this);
        gallery.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    /**
     * Asks for storage read and write together. The report callback acts on only two outcomes, so
     * a denial that is not permanent leaves the dialog open with nothing launched.
     */
    private void requestMediaPermissions() {

        Dexter.withActivity(getActivity())
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {

                        // Permanent denial is checked first: once any permission can no longer be
                        // requested, the settings screen is the only way to grant it, even if the
                        // other one was granted.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            openAppSettings();
                        } else if (report.areAllPermissionsGranted()) {
                            openGallery();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                        // No explanation is shown; the system prompt is simply raised again.
                        token.continuePermissionRequest();
                    }

                }).check();
    }

    private void openAppSettings() {
        // Request code 0 is not handled by onActivityResult, so returning from settings does
        // nothing until the user taps an option again.
        startActivityForResult(new Intent(Settings.ACTION_APPLICATION_SETTINGS), 0);
    }

    private void openGallery() {
        if (getContext() == null) return;
        final Intent galleryIntent = new Intent(getContext(), Gallery.class);

// Set the title
        galleryIntent.putExtra("title", "Select media");

        galleryIntent.putExtra("mode", 1);
        // Caps the picker at one item, although onActivityResult still loops over a list.
        galleryIntent.putExtra("maxSelection", 1);
        // Request code 1 routes the returned paths into the size check in onActivityResult.
        startActivityForResult(galleryIntent, 1);
    }

    @Override
    public void onClick(View v) {

        // Camera and gallery share the same path, so both end in the Gallery picker.
        switch (v.getId()) {
            case R.id.camera:
                requestMediaPermissions();
                break;

            case R.id.select_from_gallery:
                requestMediaPermissions();
                break;

            case R.id.cancel:
                if (mediaListener != null) {
                    // Passing null tells the listener the user backed out, as opposed to the
                    // intent it receives on success.
                    mediaListener.onMediaSelected(null);
                }
                getDialog().dismiss();
                break;
        }
    }

    /**
     * Shown on top of this dialog, which stays open so the user can pick again; any failure while
     * building it is only logged.
     */
    private void showErrorDialog() {
        try {
            if (getContext() == null) return;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setTitle(R.string.app_name);
            alertDialog.setMessage(R.string.media_size_error);
            alertDialog.setPositiveButton(("Ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cleared by the first oversized item; it decides whether the listener is called and the
        // dialog closes.
        boolean respond = true;

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {

                try {
                    // Paths come back as a string list under the "result" extra; if that extra is
                    // absent, the loop throws and the catch below only logs, leaving the dialog
                    // open.
                    List<String> images = data.getStringArrayListExtra("result");
                    for (String path : images) {
                        // One item that fails isSmallMedia rejects the whole selection: for paths
                        // [a, b] with b too large, the error shows once, the loop stops at b and
                        // nothing is forwarded.
                        if (!new MediaTypeHelper().isSmallMedia(path)) {
                            respond = false;
                            showErrorDialog();
                            break;
                        }
                    }

                    if (respond) {
                        if (mediaListener != null) {
                            // The whole result intent is forwarded, so the listener reads the
                            // paths from it itself.
                            mediaListener.onMediaSelected(data);
                        }

                        dismiss();
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }
    }

    /**
     * Receives the gallery result intent after every path passes the size check, or null when the
     * user taps cancel.
     */
    public interface MediaSelectionListener {
        void onMediaSelected(Intent data);
    }
}
