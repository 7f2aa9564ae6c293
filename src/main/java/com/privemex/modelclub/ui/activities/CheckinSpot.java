/*
 * Lets the user search for nearby venues by text and check in to one. onResume checks the device
 * location settings, then the permission, then asks the fused location client for the last known
 * location, falling back to a single high-accuracy update. Until a location arrives, the loading
 * overlay stays up and searches are skipped. Typing two or more non-space characters starts a
 * VenueSearchTask. Its results replace the contents of the venues list behind the CardAdapter, but
 * only if the query still matches the field. Tapping a row asks for confirmation, and confirming
 * calls setCheckIn for the cached user. On success the screen returns RESULT_OK and finishes, and
 * onPause sends a check-in notification whenever selectedVenue is set.
 */
package com.privemex.modelclub.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.privemex.modelclub.customs.SGActionBar;
import com.privemex.modelclub.parse.parseclasses.ParseSettings;
import com.karumi.dexter.R;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AppSettings;
import unnamed.CardAdapter;
import unnamed.DebugLog;
import unnamed.FontSpan;
import unnamed.MediaOperation;
import unnamed.UserRepository;
import unnamed.RecyclerItemClickListener;
import unnamed.ResponseBody;
import unnamed.TypedOperationCallback;
import unnamed.Venue;
import unnamed.VenueSearchCallback;
import unnamed.VenueSearchResponse;
import unnamed.VenueSearchTask;

public class CheckinSpot extends Activity implements View.OnClickListener, OnSuccessListener<Location>, VenueSearchCallback {

    private CoordinatorLayout coordinatorLayout;
    private EditText searchField;

    private RelativeLayout loadingLayout;

    private CardAdapter adapter;
    /**
     * The same list instance is handed to the CardAdapter. onResult clears and refills it in place
     * and then notifies the adapter, so reassigning this field would leave the adapter showing the
     * old list.
     */
    private List<Venue> venues;
    private SGActionBar actionBar;

    private FusedLocationProviderClient locationClient;
    /**
     * Null until the first location fix arrives; searchVenues does nothing while it is null.
     */
    private Location lastLocation;
    /**
     * Set once the user refuses the permission. It stops requestLocationAccess from prompting
     * again on each onResume for the life of this activity instance.
     */
    private boolean locationPermissionDenied = false;

    /**
     * Receives the one-shot update requested when getLastLocation yields null. A non-null fix is
     * routed into onSuccess, the same path as the last-known location. The callback is removed in
     * onPause.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            if (location != null) {
                onSuccess(location);
            }
        }
    };

    /**
     * Set by checkIn before the request completes and cleared again on failure. onPause sends the
     * notification while it is non-null, so a pause during a pending request also sends it.
     */
    private Venue selectedVenue = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkin_spot);

        actionBar = findViewById(R.id.actionbar);
        ImageView searchIcon = findViewById(R.id.search_icon);
        searchField = findViewById(R.id.search_field);
        RecyclerView recyclerView = findViewById(R.id.rv_check_in_spot_list_view);
        loadingLayout = findViewById(R.id.ly_check_in_spot_progress_bar);
        coordinatorLayout = findViewById(R.id.coordinator_layout);

        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // Hides every slot except the fourth; clicks from the bar reach onClick, which dispatches
        // on the view id.
        if (actionBar != null) {
            actionBar.setFirstSlotVisibility(View.GONE);
            actionBar.setSecondSlotVisibility(View.GONE);
            actionBar.setThirdSlotVisibility(View.GONE);
            actionBar.setFourthSlotVisibility(View.VISIBLE);
            actionBar.setContainerVisibility(View.GONE);

            actionBar.setTitleRes(R.string.app_name);
            actionBar.setSecondLabelRes(R.string.select_camera_filters);

            actionBar.setTitleGravity(Gravity.CENTER);
            actionBar.setTitleTypeface(AppSettings.getInstance().getRobotoClassicFont());
            actionBar.setSecondLabelTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

            actionBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.white));
            actionBar.setTitleColor(ContextCompat.getColor(this, R.color.blue_actionbar_title));
            actionBar.setSecondLabelColor(ContextCompat.getColor(this, R.color.blue_actionbar_title));
            actionBar.setOnClickListener(this);
        }

        searchField.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        searchIcon.setColorFilter(ContextCompat.getColor(this, R.color.gold));

        recyclerView.setFocusable(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setPadding(0, 0, 0, 0);

        // One span, with every item taking that span, so the grid lays venues out in a single
        // column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        venues = new ArrayList<>();
        adapter = new CardAdapter(venues, 2);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    if (adapter != null) {
                        // A tap both highlights the row and opens the confirmation dialog. The
                        // dialog's buttons either check in with this selection or clear it.
                        adapter.setSelected(position);
                        adapter.notifyDataSetChanged();

                        Venue selectedVenue = adapter.getItem(position);
                        showConfirmDialog(selectedVenue);
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }));

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The trimmed text must be longer than one character: "a" starts no search, while
                // "ab" does. Each later keystroke starts another task, and stale answers are
                // filtered out in onResult.
                if (s.toString().trim().length() > 1) {
                    searchVenues(s.toString().trim());
                }
            }
        });

        // Setting a listener makes the overlay clickable, so taps on it are consumed instead of
        // reaching the views beneath. onClick has no case for its id, so those taps do nothing.
        loadingLayout.setOnClickListener(this);
        // Stays visible until onSuccess receives a non-null location.
        loadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No location request is added, so the check is used only to read whether GPS is usable
        // from the response.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();

        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

        // Both listeners are registered against this activity, so they are dropped when it stops.
        // Each return from the settings screen runs onResume again and repeats the check.
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse result) {
                if (!result.getLocationSettingsStates().isGpsUsable()) {
                    showLocationSettingsSnackbar();
                } else {
                    requestLocationAccess();
                }
            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Failure is only logged. The overlay stays up and no location is requested, so
                // searching stays disabled.
                DebugLog.logException(exception);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a pending one-shot update so the callback cannot fire while paused; the next
        // onResume restarts the whole location flow.
        locationClient.removeLocationUpdates(locationCallback);

        try {
            // After a successful check-in, finish leads here, which is where the notification is
            // sent.
            if (selectedVenue != null) {
                UserRepository.getInstance().sendCheckInNotification(getApplicationContext(), UserRepository.getInstance().getCachedUser(), selectedVenue);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        try {
            AppSettings.getInstance().hideKeyboard(getApplicationContext(), searchField);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.first_slot_button:
                finish();
                break;
            case R.id.ly_abb_fourth_slot:
                checkIn();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Matches the request code passed in requestLocationAccess. Every result must be granted.
        // An empty grantResults array, as from an interrupted request, leaves permissionAccepted
        // true, and startLocationUpdates then rechecks the permission itself.
        if (requestCode == 292) {
            boolean permissionAccepted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionAccepted = false;
                    break;
                }
            }

            if (!permissionAccepted) {
                locationPermissionDenied = true;
                showAppSettingsSnackbar();
            } else {
                startLocationUpdates();
            }
        }
    }

    /**
     * Acts only for a selection index from 0 to itemCount-1. After new results or a dialog cancel
     * the index is -1, so nothing happens.
     */
    private void checkIn() {
        try {
            if (adapter != null && adapter.getSelected() >= 0 && adapter.getSelected() < adapter.getItemCount()) {
                AppSettings.getInstance().hideKeyboard(this, searchField);

                // Shown for the duration of the request and hidden in the callback on both
                // outcomes.
                loadingLayout.setVisibility(View.VISIBLE);
                selectedVenue = adapter.getItem(adapter.getSelected());

                UserRepository.getInstance().getCachedUser().setCheckIn(selectedVenue.getId(), selectedVenue.getName(), new TypedOperationCallback<Boolean>() {
                    @Override
                    public void onComplete(String taskId, MediaOperation mediaOperation, Boolean result, ParseException exception) {
                        try {
                            if (exception != null) {
                                // Cleared so that onPause does not send a notification for a
                                // check-in that failed.
                                selectedVenue = null;
                            } else {
                                setResult(RESULT_OK);
                                // Finishing triggers onPause, which then sends the notification
                                // for selectedVenue.
                                finish();
                            }
                            loadingLayout.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private void searchVenues(String query) {
        // Without a location no search runs, and the typed text is dropped rather than queued; the
        // next keystroke after a fix arrives does search.
        if (lastLocation != null) {
            ParseSettings settings = UserRepository.getInstance().getSettings();
            // Uses the search URL from the stored settings, with a Foursquare default, the client
            // credentials and category ids from settings, the current coordinates and the query;
            // this activity receives the result.
            VenueSearchTask task = new VenueSearchTask(
                    ParseSettings.serviceUrl(settings, "foursquareSearchUrl", "https://api.foursquare.com/v2/venues/search?"),
                    settings.getAFoursquareClientId(),
                    settings.getAFoursquareClientSecret(),
                    lastLocation.getLatitude(),
                    lastLocation.getLongitude(),
                    "",
                    settings.getFoursquareCategoryIds(),
                    0,
                    0,
                    query,
                    CheckinSpot.this
            );

            // Runs asynchronously, and the answer comes back through onResult with the query it
            // was started for.
            task.execute();
        }
    }

    @Override
    public void onResult(String query, VenueSearchResponse venueSearchResponse, Exception exception) {
        try {
            // Only results for the text currently in the search field are shown
            if (query.equals(searchField.getText().toString().trim())) {
                if (exception == null) {
                    if (venueSearchResponse != null) {
                        // The list is cleared only when a response object exists, so a failed
                        // search leaves the previous results on screen.
                        venues.clear();

                        venueSearchResponse.getMeta();

                        ResponseBody responseBody = venueSearchResponse.getResponse();
                        if (responseBody != null) {
                            List<Venue> responseVenues = responseBody.getVenues();
                            if (responseVenues != null) {
                                venues.addAll(responseVenues);
                            }
                        }

                        actionBar.setFirstLabelColor(ContextCompat.getColor(this, R.color.gray_mid));
                        actionBar.setThirdSlotEnabled(false);
                        // New results reset the selection to -1, so checkIn ignores the action-bar
                        // button until a row is tapped again.
                        adapter.setSelected(-1);
                        adapter.notifyDataSetChanged();

                    }
                } else {
                    DebugLog.logException(exception);
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private void requestLocationAccess() {
        // Runtime permission prompts exist from API 23 (M); on older versions the permission is
        // granted at install time, so updates start directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // After a denial there is no new prompt; the snackbar shown in
                // onRequestPermissionsResult points the user to system settings instead.
                if (!locationPermissionDenied) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 292);
                }
            } else {
                startLocationUpdates();
            }
        } else {
            startLocationUpdates();
        }
    }

    private void startLocationUpdates() {
        // The permission is checked again because this is also reached from the permission-result
        // path, and the location calls require it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Delivers to this activity's onSuccess, which may receive null when no cached
            // location exists.
            locationClient.getLastLocation().addOnSuccessListener(this, this);
        }
    }

    private Snackbar createSnackbar(int stringRes) {
        // An indefinite snackbar stays until its action is used; its width is forced to the full
        // screen width below.
        Snackbar snackbar = Snackbar.make(coordinatorLayout, stringRes, Snackbar.LENGTH_INDEFINITE);
        snackbar.setActionTextColor(Color.RED);

        View snackbarView = snackbar.getView();

        ViewGroup.LayoutParams params = snackbarView.getLayoutParams();
        params.width = AppSettings.screenWidth;
        snackbarView.setLayoutParams(params);

        // These are the support design library's ids for the snackbar's message and action views.
        TextView snackbarText = snackbarView.findViewById(android.support.design.R.id.snackbar_text);
        snackbarText.setTextColor(Color.YELLOW);
        snackbarText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        TextView snackbarAction = snackbarView.findViewById(android.support.design.R.id.snackbar_action);
        snackbarAction.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        snackbarAction.setAllCaps(false);
        return snackbar;
    }

    private void showLocationSettingsSnackbar() {
        final Snackbar snackbar = createSnackbar(R.string.location_settings_check_failure_message);
        snackbar.setAction(R.string.location_settings_check_failure_action, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    snackbar.dismiss();
                    // Opens the system location-source settings; coming back runs onResume and the
                    // GPS check again.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } catch (Exception exception) {
                    DebugLog.logException(exception);
                }
            }
        });
        snackbar.show();
    }

    private void showAppSettingsSnackbar() {
        final Snackbar snackbar = createSnackbar(R.string.location_permission_message);
        snackbar.setAction(R.string.location_permission_action, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    snackbar.dismiss();
                    // Opens the system application settings screen, where the user can grant the
                    // location permission.
                    startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                } catch (Exception exception) {
                    DebugLog.logException(exception);
                }
            }
        });
        snackbar.show();
    }

    @Override
    public void onSuccess(Location location) {
        if (location != null) {
            // The first fix hides the overlay and enables searching; later fixes only replace
            // lastLocation.
            loadingLayout.setVisibility(View.INVISIBLE);
            lastLocation = location;
        } else {
            DebugLog.error("Location: null");

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // setNumUpdates(1) makes the client stop after one fix, which comes back non-null
                // through locationCallback into this method.
                LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setNumUpdates(1);
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            }
        }
    }

    private void showConfirmDialog(Venue selectedVenue) {
        try {
            // Each text is wrapped in a black font tag, and a FontSpan covering its whole length
            // is applied.
            SpannableString spannableTitle = new SpannableString(Html.fromHtml("<font color='#000000'>"+getResources().getString(R.string.app_name)+"</font>"));
            spannableTitle.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Formats the message with "@" and the venue id. The id is HTML-encoded so that
            // Html.fromHtml does not parse any part of it as markup.
            SpannableString spannableMessage = new SpannableString(Html.fromHtml("<font color='#000000'>"+String.format(Locale.US, getResources().getString(R.string.checkin_confirm_message), "@", TextUtils.htmlEncode(String.valueOf(selectedVenue.getId())))+"</font>"));
            spannableMessage.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0, spannableMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString spannablePositiveButtonMessage = new SpannableString(Html.fromHtml("<font color='#000000'>"+getResources().getString(R.string.checkin_confirm_action)+"</font>"));
            spannablePositiveButtonMessage.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0, spannablePositiveButtonMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString spannableNegativeButtonMessage = new SpannableString(Html.fromHtml("<font color='#000000'>"+getResources().getString(R.string.action_cancel)+"</font>"));
            spannableNegativeButtonMessage.setSpan(new FontSpan(this, "robotoClassic.ttf"), 0, spannableNegativeButtonMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setIcon(AppSettings.getPrimaryIconRes());
            alertDialogBuilder.setTitle(spannableTitle);
            alertDialogBuilder.setMessage(spannableMessage);
            // Back dismisses the dialog without running either button listener, so the row stays
            // highlighted and selected.
            alertDialogBuilder.setCancelable(true);

            alertDialogBuilder.setPositiveButton(spannablePositiveButtonMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // checkIn reads the adapter's current selection, not the venue
                                // passed to this dialog.
                                checkIn();
                            } catch (Exception e) {
                                DebugLog.logException(e);
                            }
                        }
                    });

            alertDialogBuilder.setNegativeButton(spannableNegativeButtonMessage,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Clears the highlight and the selection, so the action-bar
                                // check-in does nothing until another row is tapped.
                                adapter.setSelected(-1);
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                DebugLog.logException(e);
                            }
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }
}
