/*
 * Reads plan, price and day strings from the intent, reformats card and expiry input as the user
 * types, and on Pay checks the fields before sending them. Two TextWatchers rewrite the card
 * number and expiry text in place; submitPayment then splits the expiry through getExpiryMonth and
 * getExpiryYear and calls the repository. A failed call's message is parsed as JSON into
 * PaymentError, and its code chooses between a dialog and an error on one field. The overlay and
 * progress views are shown when Pay is pressed, and each path through onClick and the callback
 * hides them again.
 */
package com.privemex.modelclub.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.privemex.modelclub.R;
import com.parse.ParseException;

import java.util.Locale;
import java.util.regex.Pattern;

import unnamed.AppSettings;
import unnamed.UserRepository;
import unnamed.DebugLog;
import unnamed.ParseResultCallback;

/**
 * Collects card details for the plan named in the intent and submits them through
 * UserRepository.createSubscription. Sets RESULT_OK after a successful payment.
 */
public class McPaymentForm extends AppCompatActivity implements View.OnClickListener {
    /**
     * expiryField holds month and year together as one text, which getExpiryMonth and
     * getExpiryYear split at '/'.
     */
    private EditText emailField, cardNumberField, expiryField, cvcField;
    private Button payButton;
    private TextView progressView,planNameText;
    /**
     * Shown over the form while a request runs; it has a click listener, but onClick has no case
     * for its id, so its clicks do nothing.
     */
    private ConstraintLayout overlayLayout;

    /**
     * Filled from the intent: planId is required and is sent to createSubscription, while priceId
     * and dayId only fill the button and title texts.
     */
    private String planId = null, priceId = null, dayId = null;
    private String label = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mcpayment);
        ActionBar actionBar = getSupportActionBar();

        emailField = findViewById(R.id.activity_payment_form_email);
        expiryField = findViewById(R.id.activity_payment_form_exp_year);
        cvcField = findViewById(R.id.activity_payment_form_cvc);
        payButton = findViewById(R.id.activity_payment_form_btn_pay);
        cardNumberField = findViewById(R.id.activity_payment_form_card_no);
        planNameText=findViewById(R.id.activity_payment_form_plan_name);
        progressView = findViewById(R.id.activity_payment_form_progress);
        overlayLayout = findViewById(R.id.activity_payment_form_layout);

        overlayLayout.setOnClickListener(this);
        progressView.setVisibility(View.GONE);
        overlayLayout.setVisibility(View.GONE);

        if (actionBar != null) {
            actionBar.hide();
        }

        emailField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        expiryField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        cvcField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        cardNumberField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        planNameText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        payButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        payButton.setOnClickListener(this);


        if(getIntent()!=null){
            // Missing extras leave these fields null.
            planId = getIntent().getStringExtra("response_plan_id");
            priceId = getIntent().getStringExtra("response_price_id");
            dayId = getIntent().getStringExtra("response_day_id");
        }

        // Without a plan id the activity finishes before any watcher or text is set up.
        if(planId==null || planId.isEmpty())
            finish();
        else{
            // Groups the card number in blocks of four digits
            cardNumberField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // First pass: when the length is a multiple of 5 and the last character is a
                    // space, that space is removed, e.g. deleting the 5 from '1234 5' leaves '1234
                    // ', which becomes '1234'.
                    if (s.length() > 0 && (s.length() % 5) == 0) {
                        final char c = s.charAt(s.length() - 1);
                        if (' ' == c) {
                            s.delete(s.length() - 1, s.length());
                        }
                    }
                    // Insert char where needed.
                    if (s.length() > 0 && (s.length() % 5) == 0) {
                        char c = s.charAt(s.length() - 1);
                        // Only if its a digit where there should be a space we insert a space
                        if (Character.isDigit(c)
                                && TextUtils.split(s.toString(), String.valueOf(' ')).length <= 3) {
                            // Editing s re-enters afterTextChanged, but the new length (4, 6, 11
                            // or 16) is not a multiple of 5, so the second call changes nothing.
                            s.insert(s.length() - 1, String.valueOf(' '));
                        }
                    }
                }
            });
            expiryField.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    System.out.println("22222222222");
                    if(!expiryField.getText().toString().matches("[a-zA-Z ]+")){
                        System.out.println("TTTTTTTTTTTTTTT");
                    }else{
                        System.out.println("OOOOOOOOOOO");
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    Pattern pattern = Pattern.compile("^([1-9][0-9]{0,2})?(\\.[0-9]?)?$");
                    // Text that fails the pattern and has no '/' at index 2 gets the numeric
                    // error, e.g. '1a'; the error does not block the input.
                    if(!pattern.matcher(s.toString()).find()){
                        if(s.length()>2 && s.charAt(2)=='/'){
                            String last = s.toString();
                            pattern.matcher(last.substring(0,2)+last.substring(3)).find();
                        }else{
                            expiryField.setError("Please enter numeric.");
                        }
                    }
                    DebugLog.error(s.toString()+", "+s.length());
                    // Remove the trailing separator or insert one after the month
                    if (s.length() > 0 && (s.charAt(s.length() - 1) == '/')) {
                        DebugLog.error("__1__");
                        s.delete(s.length() - 1, s.length());
                    }else if(s.length() == 3){
                        DebugLog.error("__2__");
                        s.insert(s.length()-1, String.valueOf('/'));
                    }
                }
            });

            // priceId goes into the button unchanged, e.g. '9.99' gives 'Pay 9.99'; a null value
            // prints as 'null'.
            payButton.setText(String.format(Locale.UK, "Pay %s", priceId));

            // dayId is likewise shown unchanged, e.g. '30' gives '30 Premium'.
            planNameText.setText(String.format(Locale.UK,"%s Premium", dayId));
        }
    }


    public void hideKeyboard(View v) {
        // Delegates to AppSettings, using the view's context.
        AppSettings.getInstance().hideKeyboard(v.getContext(), v);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_payment_form_btn_pay:
                // The overlay goes up before validation; the empty-field branch below hides it
                // again at once.
                overlayLayout.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.VISIBLE);
                emailField.clearFocus();
                expiryField.clearFocus();
                cvcField.clearFocus();
                cardNumberField.clearFocus();

                // Focus is cleared from all four fields and the keyboard is closed through
                // emailField before the checks run.
                hideKeyboard(emailField);

                // Each empty field gets an error. submitPayment runs only when all four fields
                // have text.
                if (emailField.getText().toString().isEmpty() || cardNumberField.getText().toString().isEmpty()
                        || cvcField.getText().toString().isEmpty() || expiryField.getText().toString().isEmpty()) {
                    overlayLayout.setVisibility(View.GONE);
                    progressView.setVisibility(View.GONE);
                    if (emailField.getText().toString().isEmpty()) emailField.setError("Please Fill Email");
                    if (cardNumberField.getText().toString().isEmpty()) cardNumberField.setError("Please Fill Card Number");
                    if (cvcField.getText().toString().isEmpty()) cvcField.setError("Please Fill Cvc");
                    if (expiryField.getText().toString().isEmpty()) expiryField.setError("Please Fill Year");
                }else{
                    submitPayment();
                }
                break;
        }
    }

    private void submitPayment(){
        // Only the ends of the text are trimmed, so the card number is sent with the spaces the
        // watcher inserted, e.g. '1234 5678'.
        String email = emailField.getText().toString().trim();
        String cardNumber = cardNumberField.getText().toString().trim();
        // Both getters parse the same text and each sets 'Invalid Date' on failure, e.g. '1/'
        // splits into one part and '/5' has an empty month, so both give -1.
        int expiryMonth = getExpiryMonth(), expiryYear = getExpiryYear();

        // A non-positive month or year hides the overlay and sends nothing; the field error is
        // already set.
        if (expiryMonth <= 0 || expiryYear <= 0) {
            overlayLayout.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            return;
        }

        // The parsed numbers are sent, so leading zeros are dropped: '05/26' sends '5' and '26'.
        String expMth = Integer.toString(expiryMonth), expYr = Integer.toString(expiryYear);
        String cvc = cvcField.getText().toString().trim();

        // Old field errors are cleared only once the expiry parses, just before the request.
        expiryField.setError(null);
        cardNumberField.setError(null);
        cvcField.setError(null);
        emailField.setError(null);

        // The argument after the cvc is an empty string; in the callback only the exception
        // decides the outcome, and the Boolean is not read.
        UserRepository.getInstance().createSubscription(planId, email, cardNumber, expMth, expYr, cvc, "", new ParseResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean aBoolean, ParseException e) {
                if(e==null){
                    // On success the views become INVISIBLE rather than GONE, and the dialog stays
                    // until Ok is pressed.
                    overlayLayout.setVisibility(View.INVISIBLE);
                    progressView.setVisibility(View.INVISIBLE);

                    DebugLog.error("OK");
                    AlertDialog.Builder builder = new AlertDialog.Builder(McPaymentForm.this);
                    builder.setMessage("Succesfully Payment.");
                    // The dialog cannot be dismissed with back. Only the Ok button returns RESULT_OK.
                    builder.setCancelable(false);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                    AlertDialog alert11 = builder.create();
                    alert11.show();
                }else{
                    // On failure the overlay is hidden first, then the exception message is read
                    // as a JSON object.
                    overlayLayout.setVisibility(View.GONE);
                    progressView.setVisibility(View.GONE);
                    DebugLog.error(e.getMessage());
                    PaymentError paymentError = null;
                    try {
                        // Text that is not valid JSON is logged and leaves paymentError null; a
                        // null message also gives null.
                        paymentError = new Gson().fromJson(e.getMessage(), PaymentError.class);
                    } catch (JsonParseException parseError) {
                        DebugLog.logException(parseError);
                    }

                    // Only a parsed error with a non-empty message and code is shown; otherwise it
                    // is just logged, and the user sees the overlay close with no message.
                    if (paymentError != null && paymentError.message != null && !paymentError.message.isEmpty() && paymentError.code != null && !paymentError.code.isEmpty()) {

                        DebugLog.error(paymentError.message);
                        DebugLog.error(paymentError.param);
                        DebugLog.error(paymentError.code);

                        // Codes about the card number, cvc or expiry put the server's message on
                        // that field; the other listed codes open a cancelable dialog with fixed
                        // text, and an unknown code shows nothing.
                        switch (paymentError.code) {
                            case "incorrect_zip": {
                                // The card's zip code failed validation.
                                AlertDialog.Builder builder = new AlertDialog.Builder(McPaymentForm.this);
                                builder.setMessage("The card's zip code failed validation.");
                                builder.setCancelable(true);
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                                AlertDialog alert11 = builder.create();
                                alert11.show();
                                break;
                            }
                            case "incorrect_cvc": {
                                //the card's cvc is incorrect.
                                cvcField.setError(paymentError.message);
                                break;
                            }
                            case "insufficient_funds": {
                                // The charge amount exceeds the available fund or the card's credit limit.
                                AlertDialog.Builder builder = new AlertDialog.Builder(McPaymentForm.this);
                                builder.setMessage("The charge amount exceeds the available fund or the card's credit limit.");
                                builder.setCancelable(true);
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                                AlertDialog alert11 = builder.create();
                                alert11.show();
                                break;
                            }
                            case "expired_card": {
                                //The card is expired.
                                expiryField.setError(paymentError.message);
                                break;
                            }
                            case "lost_or_stolen": {
                                //The card is marked as lost or stolen.
                                AlertDialog.Builder builder = new AlertDialog.Builder(McPaymentForm.this);
                                builder.setMessage("The card is marked as lost or stolen.");
                                builder.setCancelable(true);
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                                AlertDialog alert11 = builder.create();
                                alert11.show();
                                break;
                            }
                            case "suspected_fraud": {
                                //The charge is suspected to be fraudulent.
                                AlertDialog.Builder builder = new AlertDialog.Builder(McPaymentForm.this);
                                builder.setMessage("The charge is suspected to be fraudulent.");
                                builder.setCancelable(true);
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                                AlertDialog alert11 = builder.create();
                                alert11.show();
                                break;
                            }
                            case "card_declined": {
                                //The card was declined for other reason.
                                AlertDialog.Builder builder = new AlertDialog.Builder(McPaymentForm.this);
                                builder.setMessage("The card was declined for other reason.");
                                builder.setCancelable(true);
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                                AlertDialog alert11 = builder.create();
                                alert11.show();
                                break;
                            }
                            case "invalid_number": {
                                //The credit card number is invalid.
                                cardNumberField.setError(paymentError.message);
                                break;
                            }
                            case "invalid_expiry_month": {
                                //Invalid expiry month.
                                expiryField.setError(paymentError.message);
                                break;
                            }
                            case "invalid_expiry_year": {
                                //Invalid expiry year.
                                expiryField.setError(paymentError.message);
                                break;
                            }
                            case "processing_error": {
                                //Processing Error.
                                AlertDialog.Builder builder = new AlertDialog.Builder(McPaymentForm.this);
                                builder.setMessage("Processing Error");
                                builder.setCancelable(true);
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                                AlertDialog alert11 = builder.create();
                                alert11.show();
                                break;
                            }
                            case "invalid_cvc":
                                //Cvc is Invalid
                                cvcField.setError(paymentError.message);
                                break;
                            default:
                                break;
                        }
                    } else {
                        DebugLog.error("NULLLL");
                    }
                }
            }
        });
    }

    /**
     * Splits the trimmed text at '/' and needs exactly two parts, returning the first as an int,
     * e.g. '12/25' gives 12; '1225' has one part, and '1a/25' fails to parse, so both give -1 with
     * 'Invalid Date' set.
     */
    private int getExpiryMonth(){
        String[] splits = expiryField.getText().toString().trim().split("/");
        if(splits==null || splits.length != 2){
            expiryField.setError("Invalid Date");
            return -1;
        }

        try {
            return Integer.parseInt(splits[0]);
        } catch (Exception e){
            DebugLog.logException(e);
        }

        expiryField.setError("Invalid Date");
        return -1;
    }

    /**
     * Same split as getExpiryMonth but returns the second part as typed, e.g. '12/25' gives 25 and
     * '12/2025' gives 2025.
     */
    private int getExpiryYear(){
        String[] splits = expiryField.getText().toString().trim().split("/");
        if(splits==null || splits.length != 2){
            expiryField.setError("Invalid Date");
            return -1;
        }

        try {
            return Integer.parseInt(splits[1]);
        } catch (Exception e){
            DebugLog.logException(e);
        }

        expiryField.setError("Invalid Date");
        return -1;
    }

    /**
     * Gson fills these fields from the JSON keys of the same names, and a missing key stays null;
     * code selects the handling, message is shown and param is only logged.
     */
    class PaymentError {
        public String message, param, code;
    }
}
