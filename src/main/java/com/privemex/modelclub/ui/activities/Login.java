/*
 * Hosts two fragments in one container, a PhotoProfileFragment under the login tab and a
 * LoginFragment under the sign-up tab, and switches between them with two tab buttons. onCreate
 * reads a starting tab and a type tag from the intent, adds both fragments detached in one
 * transaction, then attaches one of them through showLoginTab or showSignUpTab. The selectedTab
 * field is the shared state: it decides which fragment receives activity results and whether back
 * closes the activity. setLoadingVisibility and showError post their work to the UI thread, so
 * they can be called from any thread.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privemex.modelclub.R;
import com.privemex.modelclub.customs.SGActionBar;
import com.privemex.sc.D129523;

import unnamed.AppSettings;
import unnamed.UserRepository;
import unnamed.DebugLog;
import unnamed.ImageDisplay;
import unnamed.LoginFragment;
import unnamed.PhotoProfileFragment;

public class Login extends Activity implements View.OnClickListener {
    /**
     * 0 until a tab is shown, 1 while loginFragment is attached and 2 while signUpFragment is
     * attached; during onCreate it briefly holds the tab number read from the intent.
     */
    private int selectedTab = 0;
    /**
     * Shown while selectedTab is 1; built from the intent's type tag.
     */
    private PhotoProfileFragment loginFragment;
    /**
     * Shown while selectedTab is 2.
     */
    private LoginFragment signUpFragment;

    private FragmentManager fragmentManager;
    private Button signUpTabButton, loginTabButton;
    private RelativeLayout loadingLayout;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        try {
            // Any failure reading the extra falls back to 0, which later selects the login tab.
            selectedTab = getIntent().getIntExtra(D129523.lookup(134),0);
        } catch (Exception e){
            selectedTab = 0;
        }

        int loginTypeTag = 0;
        try {
            // The tag is passed to PhotoProfileFragment, and values 1 and 2 also hide the header;
            // a failure keeps 0.
            loginTypeTag = getIntent().getIntExtra(D129523.lookup(135), 0);
        } catch (Exception ignored) {
        }

        fragmentManager = getFragmentManager();

        loginTabButton = findViewById(R.id.fragment_login_signup_md_login);
        signUpTabButton = findViewById(R.id.fragment_login_signup_md_signup);
        loadingLayout = findViewById(R.id.activity_login_loading);
        errorText = findViewById(R.id.activity_login_error_display);
        LinearLayout headerContainer = findViewById(R.id.activity_login_header_area);
        SGActionBar actionBar = findViewById(R.id.activity_login_actionbar);
        ImageView heroImageView = findViewById(R.id.activity_login_hero_image);
        RelativeLayout heroContainer = findViewById(R.id.activity_login_hero_image_container);
        TextView forgotPasswordButton = findViewById(R.id.signin_step1_fpt);

        forgotPasswordButton.setSelected(true);

        signUpTabButton.setOnClickListener(this);
        loginTabButton.setOnClickListener(this);
        // Giving the overlay a listener makes it clickable, so it takes touches while shown;
        // onClick has no case for its id, so those clicks do nothing.
        loadingLayout.setOnClickListener(this);

        forgotPasswordButton.setTypeface(AppSettings.getInstance().getHelveticaLightFont());
        errorText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        if(actionBar!=null) {
            actionBar.setContainerVisibility(View.GONE);
            actionBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.color_white));

            actionBar.setActionIconVisibility(View.GONE);
            actionBar.setTitle("");
            actionBar.setActionIconBackgroundColor(ContextCompat.getColor(this, R.color.color_white));
            // Icon width is 3.2 times the separator dimension and its height equals it, e.g. 10 px
            // gives 32 by 10 px.
            actionBar.setActionIconSize((int) (3.2f * getResources().getDimensionPixelOffset(R.dimen.help_seperator_size)), getResources().getDimensionPixelOffset(R.dimen.help_seperator_size));
            actionBar.setActionIconRes(R.drawable.ic_collapse_arrow_1);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup.LayoutParams heroContainerLayout = heroContainer.getLayoutParams();
        // The hero area takes 40% of the display height, e.g. a 2000 px display gives 800 px.
        heroContainerLayout.height = (int) (0.40f * metrics.heightPixels);
        heroContainer.setLayoutParams(heroContainerLayout);



        FragmentTransaction transaction = fragmentManager.beginTransaction();


        loginFragment = PhotoProfileFragment.newInstance(loginTypeTag);
        signUpFragment = new LoginFragment();

        // Each fragment is added and detached at once, so both are held by the manager but only
        // the one later attached has a view.
        transaction.add(R.id.activity_login_fragment_container, signUpFragment);
        transaction.detach(signUpFragment);


        transaction.add(R.id.activity_login_fragment_container, loginFragment);
        transaction.detach(loginFragment);
        transaction.commit();

        // selectedTab is reset to 0 so neither show method returns early; only 3 picks the sign-up
        // tab, and any other value, including 0, 1 and 2, picks the login tab.
        int requestedTab = selectedTab;
        selectedTab = 0;
        if (requestedTab == 3)
            showSignUpTab();
        else
            showLoginTab();

        if (loginTypeTag == 1 || loginTypeTag == 2) {
            headerContainer.setVisibility(View.INVISIBLE);
        }

        try {
            // INVISIBLE keeps the hidden button's space, so the login button stays in place; an
            // exception is only logged and leaves the button visible.
            if (UserRepository.getInstance().isFacebookLinked()) {
                signUpTabButton.setVisibility(View.INVISIBLE);
            }
        } catch (Exception pre) {
            DebugLog.logException(pre);
        }


        setLoadingVisibility(View.GONE);

        new ImageDisplay(heroImageView, AppSettings.getInstance().getPlaceholderImageUri(), -1, -1, -1, false, false, false, false, null, null).load();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (selectedTab == 1) {
            loginFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            signUpFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_login_signup_md_login:
                showLoginTab();
                break;

            case R.id.fragment_login_signup_md_signup:
                showSignUpTab();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back skips the default behaviour; the activity closes only when finishIfAllowed agrees.
        finishIfAllowed();
    }

    /**
     * Returns early if tab 1 is already shown; otherwise swaps the two button backgrounds and
     * replaces the sign-up fragment with the login one.
     */
    private void showLoginTab() {
        if (selectedTab == 1)
            return;

        selectedTab = 1;

        signUpTabButton.setBackgroundResource(R.drawable.right_tab_2);
        loginTabButton.setBackgroundResource(R.drawable.left_tab_2);
        detachFragment(signUpFragment);
        attachFragment(loginFragment);
    }

    /**
     * Mirror of showLoginTab for tab 2, using the opposite background pair.
     */
    private void showSignUpTab() {
        if (selectedTab == 2)
            return;

        selectedTab = 2;

        signUpTabButton.setBackgroundResource(R.drawable.left_tab_2);
        loginTabButton.setBackgroundResource(R.drawable.right_tab_2);
        detachFragment(loginFragment);

        attachFragment(signUpFragment);
    }


    /**
     * Each attach or detach commits its own transaction; commit is asynchronous, so the change
     * shows once the manager runs its pending transactions.
     */
    private void detachFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.detach(fragment);
        transaction.commit();
    }

    private void attachFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.attach(fragment);
        transaction.commit();
    }



    /**
     * Posting to the UI thread lets callers off that thread change the overlay; a failure is only
     * logged.
     */
    public void setLoadingVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingLayout.setVisibility(visibility);
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        });
    }

    public void showError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null or empty message hides the error view; any other text shows it.
                    errorText.setText(message);
                    if (message == null || message.isEmpty()) {
                        errorText.setVisibility(View.GONE);
                    } else {
                        errorText.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        });
    }

    private void finishIfAllowed() {
        // On tab 1 the activity closes only when goBackStep returns true, on tab 2 only when
        // isIdle returns true; with selectedTab 0, back does nothing.
        if ((selectedTab == 1 && loginFragment.goBackStep()) || (selectedTab == 2 && signUpFragment.isIdle())) {
            finish();
        }
    }
}
