/*
 * Validates three trimmed password fields on the main thread, then passes the old and new values
 * to UserRepository and handles its asynchronous result. The progress container appears at the
 * start of each attempt. It is hidden on a validation error, a thrown call or the callback. Only
 * SUCCESS closes the screen; every other result leaves the form open for another try.
 */
package com.privemex.modelclub.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.R;
import com.parse.ParseException;

import unnamed.DebugLog;
import unnamed.FontSpan;
import unnamed.ParseResultCallback;
import unnamed.UserRepository;

/**
 * A password change form. Old, new and confirmation fields are checked locally before
 * UserRepository.changePassword is called.
 */
public class ChangePassword extends AppCompatActivity implements View.OnClickListener {

    private EditText oldPasswordField, newPasswordField, confirmPasswordField;
   private TextView oldPasswordError, newPasswordError, mismatchError;
    private RelativeLayout progressContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_change_password);
        this.overridePendingTransition(0, 0);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            Spanned str = Html.fromHtml("<font color='-1'>" + this.getResources().getString(R.string.dialog_change_password_title) + "</font>");
            SpannableString stringRes = new SpannableString(str);
            stringRes.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0, stringRes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary)));
            actionBar.setTitle(stringRes);
        }

        oldPasswordField = findViewById(R.id.oldPassword);
        newPasswordField = findViewById(R.id.newPassword);
        confirmPasswordField = findViewById(R.id.newPasswordConfirm);

        oldPasswordError = findViewById(R.id.oldPasswordError);
        newPasswordError = findViewById(R.id.passwordsEmptyError);
        mismatchError = findViewById(R.id.passwordMismatchError);

        progressContainer = findViewById(R.id.progressViewGroup);
        Button cancel = findViewById(R.id.cancel_change);
        Button change = findViewById(R.id.do_change);

        cancel.setOnClickListener(this);
        change.setOnClickListener(this);

        oldPasswordError.setVisibility(View.GONE);
        newPasswordError.setVisibility(View.GONE);
        mismatchError.setVisibility(View.GONE);
        progressContainer.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.cancel_change:
                this.finish();
                break;
            case R.id.do_change:
                changePassword();
                break;
            default:
                break;
        }
    }

    public void changePassword() {
        // Every attempt first hides all three error labels, so labels from an earlier attempt do
        // not linger. All checks then run, so several labels can appear together.
        oldPasswordError.setVisibility(View.GONE);
        newPasswordError.setVisibility(View.GONE);
        mismatchError.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);

        boolean error = false;

        // Trimming makes whitespace-only input count as empty. Leading and trailing spaces are
        // never sent as part of either password.
        String oldPassword = oldPasswordField.getText().toString().trim();
        String newPassword = newPasswordField.getText().toString().trim();
        String newPasswordConfirm = confirmPasswordField.getText().toString().trim();

        if (oldPassword.length() == 0) {
            oldPasswordError.setVisibility(View.VISIBLE);
            error = true;
        }

        // Both sides are side-effect-free, so the non-short-circuit & behaves like &&. When both
        // new fields are empty, both labels show. Any other difference also shows both, for
        // example "abc" versus "abd", or "" versus "x".
        if ((newPassword.length() == 0) & (newPasswordConfirm.length() == 0)) {
            newPasswordError.setVisibility(View.VISIBLE);
            mismatchError.setVisibility(View.VISIBLE);
            error = true;
        } else if (!newPassword.equals(newPasswordConfirm)) {
            mismatchError.setVisibility(View.VISIBLE);
            newPasswordError.setVisibility(View.VISIBLE);
            error = true;
        }

        // A new password equal to the old one passes validation, because only emptiness and
        // matching are checked here.
        if (!error) {
            try {
                UserRepository.getInstance().changePassword(oldPassword, newPassword, new ParseResultCallback<UserRepository.PasswordChangeResult>() {
                    @Override
                    public void onResult(UserRepository.PasswordChangeResult result, ParseException e) {
                        try {
                            progressContainer.setVisibility(View.GONE);
                            switch (result) {
                                case SUCCESS:
                                    Toast.makeText(getApplicationContext(), "" + getApplicationContext().getResources().getString(R.string.noti_password_changed), Toast.LENGTH_LONG).show();
                                    ChangePassword.this.finish();
                                    break;
                                // FAILED, OLD_PASSWORD_INVALID and UNKNOWN_ERROR all show the same
                                // toast. The exception e is not inspected, and the form stays
                                // open.
                                case FAILED:
                                case OLD_PASSWORD_INVALID:
                                case UNKNOWN_ERROR:
                                    Toast.makeText(getApplicationContext(), "" + getApplicationContext().getResources().getString(R.string.failed_password_change), Toast.LENGTH_LONG).show();
                                    break;
                            }
                        } catch (Exception ex) {
                            DebugLog.logException(ex);
                        }
                    }
                });
            } catch (Exception e) {
                // A synchronous exception from the repository call gets the same failure toast as
                // a failed result.
                Toast.makeText(this, "" + this.getResources().getString(R.string.failed_password_change), Toast.LENGTH_LONG).show();
                progressContainer.setVisibility(View.GONE);
            }
        } else {
            progressContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // On every pause, the soft keyboard is toggled through the input method service.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
