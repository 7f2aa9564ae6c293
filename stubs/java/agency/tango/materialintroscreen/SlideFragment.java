// Stand-in for material-intro-screen's SlideFragment (library not served here): one intro page
// with a background colour, an image, a title and a description.
package agency.tango.materialintroscreen;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Packs the slide's colours, texts, permission lists and image id into the fragment arguments in
 * createInstance, and onCreateView and every accessor read them back from there, so those
 * arguments must be set before any of them runs. The page is built in code as a centred vertical
 * column: the image only when its id is not 0, the description only when it is not null, and the
 * title always.
 */
public class SlideFragment extends Fragment {
    private static final String BACKGROUND_COLOR = "background_color";
    private static final String BUTTONS_COLOR = "buttons_color";
    private static final String TITLE = "title";
    private static final String DESCRIPTION = "description";
    private static final String NEEDED_PERMISSIONS = "needed_permission";
    private static final String POSSIBLE_PERMISSIONS = "possible_permission";
    private static final String IMAGE = "image";

    /**
     * Colours and image are resource ids (0 = none); permissions may be null.
     */
    public static SlideFragment createInstance(int backgroundColor, int buttonsColor, String title, String description,
                                               String[] neededPermissions, String[] possiblePermissions, int image) {
        Bundle args = new Bundle();
        args.putInt(BACKGROUND_COLOR, backgroundColor);
        args.putInt(BUTTONS_COLOR, buttonsColor);
        args.putString(TITLE, title);
        args.putString(DESCRIPTION, description);
        args.putStringArray(NEEDED_PERMISSIONS, neededPermissions);
        args.putStringArray(POSSIBLE_PERMISSIONS, possiblePermissions);
        args.putInt(IMAGE, image);
        SlideFragment fragment = new SlideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (backgroundColor() != 0) {
            root.setBackgroundColor(ContextCompat.getColor(inflater.getContext(), backgroundColor()));
        }
        if (args.getInt(IMAGE) != 0) {
            ImageView image = new ImageView(inflater.getContext());
            image.setImageResource(args.getInt(IMAGE));
            root.addView(image);
        }
        TextView title = new TextView(inflater.getContext());
        title.setGravity(Gravity.CENTER);
        title.setTextSize(24);
        title.setText(args.getString(TITLE));
        root.addView(title);
        if (args.getString(DESCRIPTION) != null) {
            TextView description = new TextView(inflater.getContext());
            description.setGravity(Gravity.CENTER);
            description.setText(args.getString(DESCRIPTION));
            root.addView(description);
        }
        return root;
    }

    public int backgroundColor() {
        return getArguments().getInt(BACKGROUND_COLOR);
    }

    public int buttonsColor() {
        return getArguments().getInt(BUTTONS_COLOR);
    }

    public String title() {
        return getArguments().getString(TITLE);
    }

    /**
     * The needed permissions not granted yet; the intro asks for them before leaving this slide.
     */
    public String[] missingNeededPermissions() {
        List<String> missing = new ArrayList<>();
        String[] needed = getArguments().getStringArray(NEEDED_PERMISSIONS);
        if (needed != null) {
            for (String permission : needed) {
                if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        return missing.toArray(new String[0]);
    }
}
