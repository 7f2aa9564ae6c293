// Stand-in for material-intro-screen's MaterialIntroActivity (library not served here): shows the
// added slides one after the other, with back and next buttons; next on the last slide finishes.
package agency.tango.materialintroscreen;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import agency.tango.materialintroscreen.animations.ViewTranslationWrapper;

public abstract class MaterialIntroActivity extends AppCompatActivity {
    private static final int PERMISSIONS_REQUEST_CODE = 15621;

    private final List<SlideFragment> slides = new ArrayList<>();
    private int position = -1;
    private FrameLayout slideContainer;
    private LinearLayout navigationBar;
    private Button backButton, nextButton;
    private ViewTranslationWrapper backButtonTranslationWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        slideContainer = new FrameLayout(this);
        slideContainer.setId(View.generateViewId());
        root.addView(slideContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        navigationBar = new LinearLayout(this);
        navigationBar.setOrientation(LinearLayout.HORIZONTAL);
        backButton = new Button(this);
        backButton.setText("<");
        nextButton = new Button(this);
        nextButton.setText(">");
        navigationBar.addView(backButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        navigationBar.addView(nextButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(navigationBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        backButtonTranslationWrapper = new ViewTranslationWrapper(backButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position > 0) {
                    showSlide(position - 1);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveForward();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass adds its slides in onCreate; the first one shows once that is done.
        if (position < 0 && !slides.isEmpty()) {
            showSlide(0);
        }
    }

    public void addSlide(SlideFragment slideFragment) {
        slides.add(slideFragment);
    }

    public ViewTranslationWrapper getBackButtonTranslationWrapper() {
        return backButtonTranslationWrapper;
    }

    /**
     * Called when next is pressed on the last slide.
     */
    public void onFinish() {
    }

    @Override
    public void onBackPressed() {
        if (position > 0) {
            showSlide(position - 1);
        } else {
            super.onBackPressed();
        }
    }

    private void moveForward() {
        if (position < 0 || position >= slides.size()) {
            return;
        }
        String[] missing = slides.get(position).missingNeededPermissions();
        if (missing.length > 0) {
            ActivityCompat.requestPermissions(this, missing, PERMISSIONS_REQUEST_CODE);
            return;
        }
        if (position == slides.size() - 1) {
            onFinish();
        } else {
            showSlide(position + 1);
        }
    }

    private void showSlide(int index) {
        position = index;
        SlideFragment slide = slides.get(index);
        // Slides are swapped with a fragment replace, so they cannot be swiped between, unlike the
        // library, which pages them in a ViewPager.
        getSupportFragmentManager().beginTransaction()
                .replace(slideContainer.getId(), slide)
                .commitNow();

        if (slide.buttonsColor() != 0) {
            navigationBar.setBackgroundColor(ContextCompat.getColor(this, slide.buttonsColor()));
        }
        // The back button is hidden on the first slide; a set enter translation takes its place.
        float progress = index == 0 ? 0f : 1f;
        if (!backButtonTranslationWrapper.enterTranslate(progress)) {
            backButton.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
        }
        backButton.setEnabled(index > 0);
        nextButton.setText(index == slides.size() - 1 ? "\u2713" : ">");
    }
}
