/*
 * Collects a travel plan, made of a place picked from a server-backed autocomplete plus a start
 * and an end date, and saves it through UserRepository, with a payment step in front for some
 * users. Typing is debounced through searchHandler into searchPlaces. A tapped suggestion is
 * resolved by loadPlaceDetails into selectedPlace and AppSettings.lastSearchedPlace, and the date
 * pickers fill startDate and endDate. updateButtonState enables the pay button only once all three
 * are set. A pay tap then goes through the billing client (purchase, consume, save), through an
 * external payment page whose result arrives in onActivityResult, or straight to saveTravelPlan.
 */
package unnamed;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.privemex.modelclub.activities.SecurionPayPaymentPage;
import com.parse.ParseException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelPlanFormDialog extends DialogFragment implements View.OnClickListener, BillingListener {

    private TextView dateFieldFrom;
    private TextView dateFieldTo;
    private Button payButton;

    /**
     * Built anew by setupBilling on every billing pay tap; it also delivers purchase results to
     * onPurchasesUpdated.
     */
    private BillingClient billingClient;
    /**
     * Read once at the end of onViewCreated from the user settings: true sends pay taps to the
     * billing client, false sends them to startPayment.
     */
    private boolean subscribed;
    /**
     * URL handed to the external payment page; when it is null or empty, the non-billing path for
     * non-female users launches nothing.
     */
    private String paymentUrl;

    private AutoCompleteTextView locationInput;
    private StringAutocompleteAdapter placesAdapter;

    private TravelSaveListener saveListener;
    private Place placeData;
    /**
     * Place ids in the same order as the adapter's suggestions, so one item position indexes both;
     * the whole list is replaced on each search response.
     */
    private List<String> placeIds;
    private Handler searchHandler;
    /**
     * Non-null only after place details load; it is one of the three conditions updateButtonState
     * needs.
     */
    private Place selectedPlace = null;

    /**
     * Set by the pickers; picking a new start clears endDate, so an end date chosen for an earlier
     * start cannot survive.
     */
    private Calendar startDate = null;
    private Calendar endDate = null;

    private DatePickerDialog startDatePicker = null;
    /**
     * Created only once a start date is picked, so tapping the end field before that does nothing.
     */
    private DatePickerDialog endDatePicker = null;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_travel_options, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout popupBody = view.findViewById(R.id.ll_popup_body);
        ImageView locIcon = view.findViewById(R.id.icon_location);
        ImageView calIcon = view.findViewById(R.id.icon_calendar);
        ImageView calToIcon = view.findViewById(R.id.icon_calendar_to);
        TextView title = view.findViewById(R.id.title);

        locationInput = view.findViewById(R.id.location);

        payButton = view.findViewById(R.id.pay_button);
        dateFieldFrom = view.findViewById(R.id.date_from);
        dateFieldTo = view.findViewById(R.id.date_to);

        // The label follows the two payment branches used later: female users save without paying,
        // others are taken through payment.
        if (UserRepository.getInstance().getCachedUser().isFemale()) {
            payButton.setText(R.string.menu_add_travel_plan);
        } else {
            payButton.setText(R.string.menu_promote_my_travel_plan);
        }

        locIcon.setColorFilter(
                ContextCompat.getColor(view.getContext(), R.color.general_icons),
                android.graphics.PorterDuff.Mode.SRC_ATOP);

        calIcon.setColorFilter(
                ContextCompat.getColor(view.getContext(), R.color.general_icons),
                android.graphics.PorterDuff.Mode.SRC_ATOP);

        calToIcon.setColorFilter(
                ContextCompat.getColor(view.getContext(), R.color.general_icons),
                android.graphics.PorterDuff.Mode.SRC_ATOP);

        title.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        dateFieldFrom.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        dateFieldTo.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        locationInput.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        payButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        dateFieldTo.setOnClickListener(this);
        dateFieldFrom.setOnClickListener(this);
        payButton.setOnClickListener(this);

        // Runs before the pickers are built; the updateButtonState call inside it starts the
        // button disabled, since no place or dates are set yet.
        setupLocationSearch();

        Date date = new Date();

        try {
            // Without a context the method returns here, leaving both pickers null and subscribed
            // at its default of false.
            if (getContext() == null) return;
            startDatePicker = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(final DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    startDate = Calendar.getInstance();
                    startDate.set(year, monthOfYear, dayOfMonth);
                    String date = new SimpleDateFormat("dd.MM.yy", Locale.US).format(startDate.getTime());
                    dateFieldFrom.setText(date);
                    endDate= null;
                    dateFieldTo.setText("");
                    // Disables the button until a new end date is picked, because endDate was just
                    // cleared.
                    updateButtonState();
                    try {
                        // the end date picker starts at the chosen start date
                        endDatePicker = new DatePickerDialog(view.getContext(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                try {
                                    endDate = Calendar.getInstance();
                                    endDate.set(year, monthOfYear, dayOfMonth);
                                    String date = new SimpleDateFormat("dd.MM.yy", Locale.US).format(endDate.getTime());
                                    dateFieldTo.setText(date);
                                    // Enabled directly, then updateButtonState right after sets
                                    // the final state from all three fields.
                                    payButton.setEnabled(true);
                                    updateButtonState();
                                } catch (Exception e) {
                                    DebugLog.logException(e);
                                }
                            }
                        }, year, monthOfYear, dayOfMonth);
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }

                }
            }, date.getYear(), date.getMonth(), date.getDay());

            // Subtracting one second keeps today selectable while blocking every earlier day.
            startDatePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        subscribed = UserRepository.getInstance().getSettings().isGooglePayActive();
    }

    /**
     * Wires the autocomplete: text changes schedule a search, the search fills the adapter and
     * placeIds, and a tapped suggestion starts the details lookup.
     */
    private void setupLocationSearch(){

        placesAdapter = new StringAutocompleteAdapter(getContext(), R.layout.place_item_text_view, R.id.text);

        // A threshold of 1 lets the dropdown open after the first typed character.
        locationInput.setThreshold(1);
        locationInput.setAdapter(placesAdapter);

        updateButtonState();

        locationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                locationInput.clearFocus();
                locationInput.setText(placesAdapter.getSuggestionAt(position));
                // The position matches placeIds because searchPlaces adds to both lists in the
                // same loop pass.
                loadPlaceDetails(placeIds.get(position));
            }
        });

        locationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Message 100 is removed and posted again on every keystroke, so with the 300 ms
            // delay, typing "par" quickly yields one search for "par" rather than three.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // debounce: search only after typing pauses
                searchHandler.removeMessages(100);
                searchHandler.sendEmptyMessageDelayed(100, 300);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Assigned after the watcher is registered; the watcher reads it only when the text
        // changes, which happens after setup.
        searchHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {

                if (message.what == 100) {
                    // The text is read when the message fires, not when it was posted, so the
                    // search uses the latest input; an empty field skips the request.
                    if (!TextUtils.isEmpty(locationInput.getText())) {
                        searchPlaces(locationInput.getText().toString());
                    }
                }
                return false;
            }
        });
    }

    /**
     * Sends the text to the autocomplete endpoint and, on a response, swaps in new suggestions;
     * request errors are only logged, leaving the previous suggestions and placeIds in place.
     */
    private void searchPlaces(String text){
        // A fresh list per call, so each response replaces placeIds with its own ids together with
        // its own suggestions.
        final List<String> ids = new ArrayList<>();
        DebugLog.debug("ROBIN SEARCH - makeApiCall-text: "+text);

        RequestManager.fetchAutocomplete(
                getContext(), text, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        List<String> suggestions = new ArrayList<>();

                        try {
                            JSONObject responseObject = new JSONObject(response);
                            System.out.println("ROBIN SEARCH - responseObject:  " + responseObject);
                            // Each element of "data" supplies the visible "main_text" and the
                            // "place_id" later passed to loadPlaceDetails.
                            JSONArray array = responseObject.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++){
                                JSONObject object = array.getJSONObject(i);
                                suggestions.add(object.getString("main_text"));
                                String placeId =  object.getString("place_id");
                                ids.add(placeId);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached even after a parse failure, in which case the lists hold
                        // whatever was read before it.
                        placeIds = ids;
                        placesAdapter.setSuggestions(suggestions);
                        placesAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DebugLog.logException(error);
                    }
                });
    }

    /**
     * Fetches details for one place id and, once the location is read, stores the result as both
     * selectedPlace and AppSettings.lastSearchedPlace; saveTravelPlan later reads the latter.
     */
    private void loadPlaceDetails(String placeId) {
        placeData = new Place();

        RequestManager.fetchPlaceDetails(
                getContext(), placeId, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Place place = new Place();
                        try {
                            JSONObject placeDetailObject = new JSONObject(response);

                            JSONObject responseObject = placeDetailObject
                                    .getJSONObject("data").getJSONObject("place_data")
                                    .getJSONObject("result");

                                JSONObject geometry = responseObject.getJSONObject("geometry");
                                JSONObject location = geometry.getJSONObject("location");

                                if (location != null) {
                                    // Cleared first, so the button is disabled while the new place
                                    // object is being filled.
                                    selectedPlace = null;
                                    updateButtonState();

                                    double latitude = location.getDouble("lat");
                                    double longitude = location.getDouble("lng");
                                    // coordinates are stored under the keys "k" and "D" instead of "lat" and "lng"
                                    location.remove("lat");
                                    location.remove("lng");
                                    location.put("k", latitude);
                                    location.put("D", longitude);

                                    // The stored details carry the renamed coordinate keys,
                                    // because the JSON object was changed in place above.
                                    place.details = responseObject;
                                    AppSettings.lastSearchedPlace = place;

                                    // The name is the current input text, which the item click has
                                    // just set to the chosen suggestion.
                                    place.name = locationInput.getText().toString().trim();
                                    selectedPlace = place;
                                }

                            updateButtonState();
                            DebugLog.errorTagged("ROBINN", "appManager: " + AppSettings.lastSearchedPlace.name + " - " + AppSettings.lastSearchedPlace.details + " - " + AppSettings.lastSearchedPlace.id+ " - " +AppSettings.lastSearchedPlace.latitude+ " - " + AppSettings.lastSearchedPlace.longitude);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DebugLog.debug("post onErrorResponse");
                        DebugLog.debug(error.getMessage());
                    }
                });
    }






    /**
     * Builds a new billing client with this fragment as the purchase listener and connects. On
     * setup code 0 it enables the button and launches the purchase itself; on any other code it
     * disables the button and shows a toast.
     */
    private void setupBilling() {
        billingClient = BillingClient.newBuilder(getContext()).setListener(this).build();
        billingClient.startConnection(new BillingSetupListener() {
            @Override
            public void onBillingSetupFinished(int resultCode) {
                if (resultCode == 0) {
                    DebugLog.errorTagged("MemberCenterSPMC", "onBillingSetupFinished");
                    payButton.setEnabled(true);
                    payButton.setTextColor(ContextCompat.getColor(getContext(), R.color.general_white));
                    buyProduct("supportgirls_travel_purchase");
                } else { // BillingResponse is not OK.
                    DebugLog.errorTagged("MemberCenterSPMC", "onBillingSetupFinished ELSEE");
                    Toast.makeText(getContext(), "Please check your Google Payment Account.", Toast.LENGTH_SHORT).show();
                    payButton.setEnabled(false);
                    payButton.setTextColor(ContextCompat.getColor(getContext(), R.color.text_disabled));
                }
            }

            // A dropped connection disables the pay button; the next billing pay tap builds a new
            // client.
            @Override
            public void onBillingServiceDisconnected() {
                DebugLog.errorTagged("MemberCenterSPMC", "onBillingServiceDisconnected");
                payButton.setEnabled(false);
                payButton.setTextColor(ContextCompat.getColor(getContext(), R.color.text_disabled));
                Toast.makeText(getContext(), "\u00d6deme sistemi \u015fuanda ge\u00e7erli de\u011fil", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Launches the purchase screen for the one-time "inapp" product; the outcome comes back
     * through onPurchasesUpdated.
     */
    private void buyProduct(String productId) {
        DebugLog.errorTagged("ROBIN", "buyChargeProduct - productId : " + productId);
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(productId)
                .setType("inapp")
                .build();

        billingClient.launchBillingFlow(getActivity(), flowParams);
    }


    /**
     * Read by startPayment at the moment of the pay tap, so it must be set before then.
     */
    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    public void setSaveListener(TravelSaveListener listener) {
        this.saveListener = listener;
    }

    /**
     * This method alone sets the pay button's final state: enabled and white only when the place,
     * start and end are all set. For example, picking a new start date with a place already chosen
     * disables it until an end date is picked again. It returns early when detached, because the
     * colors need a context.
     */
    private void updateButtonState() {
        if (getContext() == null) return;
        if (selectedPlace != null && startDate != null && endDate != null) {
            payButton.setEnabled(true);
            payButton.setTextColor(ContextCompat.getColor(getContext(), R.color.general_white));
        } else {
            payButton.setEnabled(false);
            payButton.setTextColor(ContextCompat.getColor(getContext(), R.color.text_disabled));
        }
    }

    /**
     * Non-billing pay path: disables the button to block repeat taps. Female users then save
     * directly, while others open the payment page with request code 16963, which onActivityResult
     * handles.
     */
    private void startPayment() {
        try {
            if (getContext() == null) return;
            payButton.setEnabled(false);
            payButton.setTextColor(ContextCompat.getColor(getContext(), R.color.text_disabled));

            if (UserRepository.getInstance().getCachedUser().isFemale()) {
                onPaymentSuccess();
            } else if (getContext() != null) {
                // With no URL nothing is launched and the button remains disabled.
                if (paymentUrl != null && !paymentUrl.isEmpty()) {
                    System.out.println("paymentUrl: " + paymentUrl);
                    Intent paymentAct = new Intent(getContext(), SecurionPayPaymentPage.class);
                    paymentAct.putExtra("response_extra_payment_url", paymentUrl);
                    startActivityForResult(paymentAct, 16963);
                }
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.an_error_occured, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the plan from AppSettings.lastSearchedPlace and the two picked dates; any exception
     * thrown while building the request, such as from a missing date or place, is reported with a
     * toast.
     */
    private void saveTravelPlan() {

        try {
            PlaceAutocompleteAdapter.PlacePrediction prediction = new PlaceAutocompleteAdapter.PlacePrediction();
            prediction.details = AppSettings.lastSearchedPlace.details;
            prediction.description = AppSettings.lastSearchedPlace.name;

            DebugLog.errorTagged("ROBIN", "saveTPMyOwnLocation location.jsonObject: " +prediction.details+"-"+prediction.description);
            // The callback decides the outcome: success records usage for female users, notifies
            // saveListener and dismisses; failure re-evaluates the button and shows a toast.
            UserRepository.getInstance().createTravelPlan(prediction, startDate.getTime(), endDate.getTime(), new ParseResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean result, ParseException exception) {
                    if (exception == null) {
                        try {
                            if (UserRepository.getInstance().getCachedUser().isFemale()) {
                                // For female users, a list of save timestamps is kept in
                                // AppSettings and created empty on first use.
                                IdListHolder idHolder = AppSettings.getInstance().getTpCounts();
                                if (idHolder == null) {
                                    idHolder = new IdListHolder();
                                }
                                List<Long> ids = idHolder.getIds();
                                List<Long> ids2 = new ArrayList<>();

                                if (ids == null) {
                                    ids = new ArrayList<>();
                                }

                                // Server time is preferred so the window does not depend on the
                                // device clock; the device clock is the fallback.
                                Date currentDate = ServerClock.getInstance().getServerDate() != null ? ServerClock.getInstance().getServerDate() : new Date();
                                long currentTime = currentDate.getTime();

                                // keep only the entries of the last 24 hours
                                for (Long time : ids) {
                                    // The window is 24 * 60 * 60 * 1000 = 86,400,000 ms: a save
                                    // made 23 hours ago is kept, one made 25 hours ago is dropped,
                                    // and the new timestamp is then appended.
                                    if (currentTime < (time + 24 * 60 * 60 * 1000)) {
                                        ids2.add(time);
                                    }
                                }

                                ids2.add(currentTime);
                                idHolder.setIds(ids2);

                                AppSettings.getInstance().saveTpCounts(idHolder);
                                dismiss();
                            }
                        } catch (Exception e) {
                            // Failures in this bookkeeping are only logged and do not stop the
                            // listener call and dismiss below.
                            DebugLog.logException(e);
                        }

                        if (saveListener != null) {
                            saveListener.onTravelPlanSaved(true);
                        }

                        dismiss();
                    } else {
                        updateButtonState();

                        try {
                            Toast.makeText(getContext(), R.string.an_error_occured, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.an_error_occured, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pay_button:
                if (subscribed) {
                    onPayButtonClicked();
                } else {
                    startPayment();
                }
                break;

            case R.id.date_from:
                if (startDatePicker != null) {
                    startDatePicker.show();
                }
                break;

            case R.id.date_to:
                if (endDatePicker != null) {
                    endDatePicker.show();
                }
                break;
        }
    }

    /**
     * Billing pay path: starts a fresh client connection, whose success callback also launches the
     * purchase. Without waiting for it, the button is disabled, and female users save directly
     * while others launch the purchase.
     */
    private void onPayButtonClicked() {
        setupBilling();
        try {
            if (getContext() == null) return;
            payButton.setEnabled(false);
            payButton.setTextColor(ContextCompat.getColor(getContext(), R.color.text_disabled));

            if (UserRepository.getInstance().getCachedUser().isFemale()) {
                saveTravelPlan();
            } else if (getContext() != null) {
                buyProduct("supportgirls_travel_purchase");
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.an_error_occured, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the payment page result (16963) is handled; any other request code is ignored.
        if (requestCode != 16963) {
            return;
        }

        // Re-evaluated first because startPayment disabled the button, so a cancelled payment
        // leaves it usable again.
        updateButtonState();
        if (resultCode == Activity.RESULT_OK) {
            onPaymentSuccess();
        }
    }

    /**
     * Shared success step for the payment page and the branch that needs no payment.
     */
    private void onPaymentSuccess() {
        saveTravelPlan();
    }

    /**
     * This class only ever calls it with true, after a plan has been saved; failures do not reach
     * it.
     */
    public interface TravelSaveListener {
        void onTravelPlanSaved(boolean success);
    }


    /**
     * Billing result callback: code 0 with purchases consumes each one and saves the plan once
     * consumption succeeds, so the product can be bought again for the next plan. Codes 1 and 7
     * only show a toast, as does a failed consumption.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        if (responseCode == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                    // Consumption, not the purchase itself, triggers the save.
                    billingClient.consumeAsync(purchase.getPurchaseToken(), new PurchaseListener() {
                        @Override
                        public void onConsumeResponse(int responseCode2, String purchaseToken) {
                            if (responseCode2 == 0) {
                                updateButtonState();
                                saveTravelPlan();
                            } else {
                                Toast.makeText(getContext(), "Something went wrong.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }

        } else if (responseCode == 1) {
            // the user cancelled the purchase flow
            Toast.makeText(getContext(), "Purchase Canceled", Toast.LENGTH_SHORT).show();
        } else {
            // the item is already owned
            if (responseCode==7) {
                Toast.makeText(getContext(), "Already Purchased", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
