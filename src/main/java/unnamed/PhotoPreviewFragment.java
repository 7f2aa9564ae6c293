/*
 * Shows one photo at full screen width. newInstance stores the path under "photo_path" and
 * onCreate copies it into photoPath. onViewCreated then sizes an ImageView to a square as wide as
 * the screen and loads the image from that path parsed as a Uri. The numbered println calls trace
 * the path through these three steps.
 */
package unnamed;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PhotoPreviewFragment extends Fragment {

    private String photoPath;

    public static PhotoPreviewFragment newInstance(String uri) {
        PhotoPreviewFragment fragment = new PhotoPreviewFragment();
        Bundle args = new Bundle();
        args.putString("photo_path", uri);
        fragment.setArguments(args);
        System.out.println("2: " + uri);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception while reading arguments is printed and leaves photoPath unchanged.
        try {
            Bundle args = getArguments();
            if (args != null) {
                photoPath = args.getString("photo_path", null);
            } else {
                photoPath = null;
            }
            System.out.println("3: " + photoPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preview_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        System.out.println("4: " + photoPath);
        setupPhoto(view);

    }

    private void setupPhoto(View v) {
        ImageView photoImage = v.findViewById(R.id.iv_photo_preview_photo);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup.LayoutParams params = photoImage.getLayoutParams();
        // Both sides use widthPixels, so a 1080 by 1920 screen gives a 1080 by 1080 image view.
        params.width = metrics.widthPixels;
        params.height = metrics.widthPixels;
        photoImage.setLayoutParams(params);
        photoImage.setImageURI(Uri.parse(photoPath));
    }
}
