/*
 * Lets the user pick one of two gender icons and confirm with a next button. The gender int is
 * shared state: clicks write it, updateGenderIcons tints the icons from it and updateNextButton
 * enables the button only for 0 or 1. A value given to setGender before the view exists is shown
 * because onViewCreated refreshes both once. Submitting sends the int to the listener under the
 * "isFemale" key.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

public class GenderFragment extends Fragment implements View.OnClickListener {

    private ImageView maleIcon, femaleIcon;
    private Button nextButton;
    private ProfileEditListener listener;
    // 0: male, 1: female, -1: not chosen yet
    private int gender = -1;

    public GenderFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gender, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleText = view.findViewById(R.id.title_text);
        nextButton = view.findViewById(R.id.next_button);
        maleIcon = view.findViewById(R.id.male_icon);
        femaleIcon = view.findViewById(R.id.female_icon);

        // Must come after the findViewById calls, because both methods use the icon and button
        // fields; this also applies any gender set before the view existed.
        updateGenderIcons();
        updateNextButton();

        // fonts
        titleText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        nextButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        // listeners
        nextButton.setOnClickListener(this);
        maleIcon.setOnClickListener(this);
        femaleIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            // Each icon tap stores the choice and then repaints both icons and re-checks the
            // button, so the tint and the button state always agree.
            case R.id.male_icon: {
                setGender(0);
                updateGenderIcons();
                updateNextButton();

                break;
            }

            case R.id.female_icon: {
                setGender(1);
                updateGenderIcons();
                updateNextButton();

                break;
            }

            case R.id.next_button: {
                submitGender();
                break;
            }
        }
    }

    public void setListener(ProfileEditListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the value; the icons and button change only when onViewCreated or onClick
     * refresh them.
     */
    public void setGender(int gender) {
        this.gender = gender;
    }

    private void updateGenderIcons() {
        // Skipped while detached, because ContextCompat needs a context; any value other than 0 or
        // 1, such as -1, tints both icons as not selected.
        if (getActivity() != null) {
            if (gender == 0) {
                maleIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.gender_selected));
                femaleIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.not_selected));
            } else if (gender == 1) {
                maleIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.not_selected));
                femaleIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.gender_selected));
            } else {
                maleIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.not_selected));
                femaleIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.not_selected));
            }
        }
    }

    /**
     * Needs the view to exist, since nextButton is assigned in onViewCreated. For example, gender
     * -1 disables the button, while 0 or 1 enables it.
     */
    public void updateNextButton() {
        nextButton.setEnabled(gender == 0 || gender == 1);
    }

    private void submitGender() {
        HashMap<String, Object> profileChanges = new HashMap<>();

        final String GENDER = "isFemale";
        // This is reached only from the next button, which is enabled only for 0 or 1, so the map
        // holds one of those two ints.
        profileChanges.put(GENDER, gender);

        // With no listener set, the choice is dropped.
        if (listener != null) {
            listener.onProfileChanged(ProfileEditListener.ProfileField.GENDER, profileChanges);
        }
    }

}
