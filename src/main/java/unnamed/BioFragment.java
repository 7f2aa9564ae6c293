/*
 * Shows an editable bio field under a title that ends in a tappable guidelines link. A bio passed
 * to setBio is copied into the field only when the view is built, so it must be set before
 * onViewCreated runs. The next button sends the trimmed text to the listener as a one-entry change
 * map.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

public class BioFragment extends Fragment implements View.OnClickListener {

    /**
     * Read only in onViewCreated, so calling setBio after the view exists does not update the
     * field.
     */
    private String bio;
    private ProfileEditListener listener;
    private EditText bioEdit;

    public BioFragment() {
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bio, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleText = view.findViewById(R.id.bio_title_text);
        Button nextButton = view.findViewById(R.id.bio_next_button);
        // Kept as a field because submitBio reads its text when the button is clicked.
        bioEdit = view.findViewById(R.id.bio_edit);

        // fonts
        titleText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        nextButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        bioEdit.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        // listeners
        nextButton.setOnClickListener(this);

        // build title
        SpannableString title = new SpannableString(getResources().getString(R.string.bio) + " ");
        SpannableString guidelines = new SpannableString(getResources().getString(R.string.guidelines));
        // Both spans cover the whole guidelines string, so tapping anywhere in that phrase opens
        // guidelines_url and the whole phrase is tinted.
        guidelines.setSpan(new URLSpan(getString(R.string.guidelines_url)), 0, guidelines.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        guidelines.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.accent_2)), 0, guidelines.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        titleText.setText(title);
        titleText.append(guidelines);
        // Without LinkMovementMethod the URLSpan is drawn but taps on it do nothing.
        titleText.setMovementMethod(LinkMovementMethod.getInstance());

        // prefill
        if (bio != null && !bio.isEmpty()) {
            bioEdit.setText(bio);
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.bio_next_button: {
                submitBio();
                break;
            }
        }
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setListener(ProfileEditListener listener) {
        this.listener = listener;
    }

    private void submitBio() {
        HashMap<String, Object> profileChanges = new HashMap<>();

        final String BIO = "pg_bio";
        // Trimmed, so input of only whitespace is sent as an empty string.
        profileChanges.put(BIO, bioEdit.getText().toString().trim());

        // With no listener set, pressing next has no visible effect.
        if (listener != null) {
            listener.onProfileChanged(ProfileEditListener.ProfileField.BIO, profileChanges);
        }
    }

}
