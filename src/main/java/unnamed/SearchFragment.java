/*
 * Drives a venue search screen with a query field and a location field, and shows the results in
 * one list. That list holds either venue rows or place-prediction rows. On view creation it checks
 * the device location settings. If GPS is usable it asks for permission and then the last fix,
 * whose arrival runs an empty-query venue search near the device. Typing in the location field
 * loads place predictions. Picking one stores selectedPlace, so later query searches go by that
 * place's description instead of coordinates. One-shot ignore flags keep text set by the code from
 * re-triggering the watchers. Venue responses are applied only if their query still matches the
 * field, and the listener hears about chosen venues and about focus leaving both fields.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.privemex.modelclub.parse.parseclasses.ParseSettings;

import java.util.List;

public class SearchFragment extends Fragment implements View.OnFocusChangeListener, TextView.OnEditorActionListener, OnSuccessListener<Location>, VenueSearchCallback, ItemListCallback {

    /**
     * onVenueSelected fires when a venue row is tapped while showAll is false; onSearchCleared
     * fires once neither field has focus after the 200 ms focus delay.
     */
    public interface SearchListener {
        public void onVenueSelected(Venue spotModel);
        public void onSearchCleared();
    }

    /**
     * Compared in onRequestPermissionsResult so that only this fragment's location request starts
     * a fetch.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 292;

    private RelativeLayout headerLayout, suggestionsLayout, searchBarLayout;
    private RecyclerView resultsView;
    private EditText queryEdit, locationEdit;
    private ImageView queryIcon, locationIcon;
    private Handler handler;
    private SearchListener listener;
    private SpotListAdapter adapter;
    private FusedLocationProviderClient locationClient;
    private Location lastLocation;
    /**
     * Only prediction loads are tracked here, so each new keystroke in the location field cancels
     * the previous load; venue searches are not tracked and are filtered in onResult instead.
     */
    private LoadSpotsTask searchTask;
    /**
     * Set when a prediction row is tapped and cleared when the location field is emptied by
     * typing; while set, query searches use its description instead of the last fix.
     */
    private PlaceAutocompleteAdapter.PlacePrediction selectedPlace;
    private boolean locationReady = false;
    private boolean permissionGranted = false;
    /**
     * Both ignore flags are one-shot: set just before a programmatic setText, they make the next
     * afterTextChanged return early and reset themselves.
     */
    private boolean ignoreLocationChange = false;
    private boolean ignoreQueryChange = false;
    /**
     * While true, taps on venue rows are ignored; the value is also passed to every adapter built
     * here.
     */
    private boolean showAll = true;

    public SearchFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        handler = new Handler();

        queryIcon = view.findViewById(R.id.spot_icon);
        locationIcon = view.findViewById(R.id.location_icon);
        queryEdit = view.findViewById(R.id.spot_edit);
        locationEdit = view.findViewById(R.id.location_edit);
        headerLayout = view.findViewById(R.id.header_layout);
        suggestionsLayout = view.findViewById(R.id.suggestions_layout);
        searchBarLayout = view.findViewById(R.id.search_bar_layout);
        resultsView = view.findViewById(R.id.results_list);

        // colors
        queryIcon.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.transparent_3));
        locationIcon.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.transparent_3));

        // fonts
        queryEdit.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        locationEdit.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        // listeners
        queryEdit.setOnFocusChangeListener(this);
        locationEdit.setOnFocusChangeListener(this);
        queryEdit.setOnEditorActionListener(this);
        locationEdit.setOnEditorActionListener(this);
        locationClient = LocationServices.getFusedLocationProviderClient(view.getContext());

        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // No location requests are added to the builder; only the GPS state in the success
        // response decides whether to go on.
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(getActivity()).checkLocationSettings(builder.build());

        task.addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // When GPS is not usable, no permission request or fix happens, so lastLocation
                // stays null and query typing searches nothing until a place is picked.
                if (!locationSettingsResponse.getLocationSettingsStates().isGpsUsable()) {
                    locationReady = false;
                } else {
                    requestLocationPermission();
                    locationReady = true;
                }
            }
        });

        task.addOnFailureListener(getActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                DebugLog.logException(e);
            }
        });

        // Both panels start hidden; the delayed runnable in onFocusChange shows them once a field
        // has focus.
        suggestionsLayout.setVisibility(View.GONE);
        searchBarLayout.setVisibility(View.GONE);

        queryEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                if (ignoreQueryChange) {
                    ignoreQueryChange = false;
                    return;
                }

                // A picked place wins over the device fix: it sends -1 coordinates and radius with
                // the description as near, while the fix path sends real coordinates, empty near
                // and radius 0; with neither, no search starts.
                if (selectedPlace != null) {
                    double latitude = -1;
                    double longitude = -1;
                    String near = selectedPlace.description;
                    int radius = -1;

                    // For example, " cafe " is sent as "cafe", which matches the trimmed
                    // comparison in onResult.
                    searchVenues(editable.toString().trim(), latitude, longitude, near, radius);
                } else if (lastLocation != null) {
                    double latitude = lastLocation.getLatitude();
                    double longitude = lastLocation.getLongitude();
                    String near = "";
                    int radius = 0;

                    searchVenues(editable.toString().trim(), latitude, longitude, near, radius);
                }
            }
        });

        locationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                if (ignoreLocationChange) {
                    ignoreLocationChange = false;
                    return;
                }

                // Emptying the location field drops the picked place and falls back to an
                // empty-query search at the last fix. onResult keeps that response only if the
                // query field is also empty.
                if (editable.toString().trim().isEmpty()) {
                    selectedPlace = null;

                    if (lastLocation != null) {
                        double latitude = lastLocation.getLatitude();
                        double longitude = lastLocation.getLongitude();
                        String near = "";
                        int radius = 0;

                        searchVenues(editable.toString().trim(), latitude, longitude, near, radius);
                    }
                } else {
                    // Non-empty text loads place predictions, which arrive in onItemsLoaded.
                    searchPlaces(editable.toString().trim());
                }
            }
        });

        resultsView.setFocusable(true);
        resultsView.setHasFixedSize(true);
        resultsView.setPadding(0, 0, 0, 0);

        // With one span and every item taking span 1, the grid is a single-column list.
        final GridLayoutManager lLayout = new GridLayoutManager(getActivity(), 1);

        lLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });

        resultsView.setLayoutManager(lLayout);

        resultsView.addOnItemTouchListener(new RecyclerItemClickListener(view.getContext(), new RecyclerItemClickListener.ItemClickCallback() {

            public void onItemClick(View view, int position) {
                switch(adapter.getItemViewType(position)) {

                    // venue row
                    case 0: {
                        Venue venue = adapter.getSpot(position);

                        if (venue != null) {
                            // The ignore flag is set before clearing so that the watcher does not
                            // start a search for "" after a venue is chosen.
                            if (!showAll && listener != null) {
                                listener.onVenueSelected(venue);
                                ignoreQueryChange = true;
                                queryEdit.setText("");
                                queryEdit.clearFocus();
                            }
                        }

                        break;
                    }

                    // place prediction row
                    case 1: {
                        // The location watcher is suppressed, so showing the description loads no
                        // predictions. The query setText is not suppressed, so with selectedPlace
                        // now set it starts a "" venue search near the place.
                        selectedPlace = adapter.getPending(position);
                        ignoreLocationChange = true;
                        locationEdit.setText(selectedPlace.description);
                        queryEdit.setText("");

                        // An empty adapter clears the prediction rows at once, until venue results
                        // replace it.
                        adapter = new SpotListAdapter(SearchFragment.this, null, null, showAll);
                        resultsView.setAdapter(adapter);

                        AppSettings.getInstance().hideKeyboard(view.getContext(), locationEdit);

                        break;
                    }
                }
            }
        }));

        searchBarLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                AppSettings.getInstance().hideKeyboard(view.getContext(), view);
                // Returning false lets the touch carry on to normal scrolling and clicks after the
                // keyboard is hidden.
                return false;
            }

        });

        resultsView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                AppSettings.getInstance().hideKeyboard(view.getContext(), view);
                // Same as the search bar: hides the keyboard without consuming the touch.
                return false;
            }

        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Clearing the listener keeps delayed focus runnables and later taps from calling back
        // into the host after destruction.
        listener = null;

        super.onDestroy();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // By the time the runnable runs, hasFocus reflects where focus ended up. Moving from one
        // field to the other therefore neither hides the panels nor reports onSearchCleared.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    if ((locationEdit != null && locationEdit.hasFocus()) || (queryEdit != null && queryEdit.hasFocus())) {
                        suggestionsLayout.setVisibility(View.VISIBLE);
                        searchBarLayout.setVisibility(View.VISIBLE);
                    } else {
                        suggestionsLayout.setVisibility(View.GONE);
                        searchBarLayout.setVisibility(View.GONE);
                        AppSettings.getInstance().hideKeyboard(getContext(), queryEdit);

                        if (listener != null) {
                            listener.onSearchCleared();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }, 200);

        switch (view.getId()) {
            case R.id.spot_edit: {
                queryIcon.setColorFilter(ContextCompat.getColor(view.getContext(), hasFocus ? R.color.accent : R.color.transparent_3));

                // When the query field gains focus, the location field is reset to the picked
                // place's description without loading predictions, which replaces any partial text
                // typed there.
                if (hasFocus && selectedPlace != null) {
                    ignoreLocationChange = true;
                    locationEdit.setText(selectedPlace.description);
                }

                break;
            }

            case R.id.location_edit: {
                locationIcon.setColorFilter(ContextCompat.getColor(view.getContext(), hasFocus ? R.color.accent : R.color.transparent_3));
                break;
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // Only the search action hides the keyboard and drops focus; clearing focus then runs the
        // onFocusChange path.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            AppSettings.getInstance().hideKeyboard(view.getContext(), view);
            view.clearFocus();
        }

        // Returns true for every action id, so the default handling of other editor actions is
        // consumed too.
        return true;
    }


    @Override
    public void onSuccess(Location location) {
        // Every non-null fix is stored. An automatic empty-query search runs only while the
        // location field is empty, so a typed or chosen place is not overridden. A null fix is
        // only logged.
        if (location != null) {
            lastLocation = location;

            try {
                if (locationEdit != null && locationEdit.getText().toString().trim().isEmpty()) {
                    double latitude = lastLocation.getLatitude();
                    double longitude = lastLocation.getLongitude();
                    String near = "";
                    int radius = 0;

                    searchVenues("", latitude, longitude, near, radius);
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        } else {
            DebugLog.error("Location: null");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // Any denied entry leaves permissionGranted false and skips the fetch. An empty
            // results array passes the loop as granted, but fetchLocation re-checks the real
            // permission anyway.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    return;
                }
            }

            permissionGranted = true;
            fetchLocation();
        }
    }

    @Override
    public void onItemsLoaded(List<PlaceAutocompleteAdapter.PlacePrediction> predictions) {
        // Prediction rows replace whatever list was shown; staleness is handled by the
        // cancellation in searchPlaces, not here.
        adapter = new SpotListAdapter(this, null, predictions, showAll);
        resultsView.setAdapter(adapter);
    }

    @Override
    public void onResult(String query, VenueSearchResponse response, Exception exception) {
        try {
            // Drops stale responses: a response for "ca" that arrives after "caf" was typed does
            // not match and is ignored.
            if (query.equals(queryEdit.getText().toString().trim())) {
                if (exception == null) {
                    if (response != null) {
                        response.getMeta();
                        ResponseBody responseBody = response.getResponse();

                        if (responseBody != null) {
                            List<Venue> venues = responseBody.getVenues();

                            // Venue rows replace the whole list, including any predictions that
                            // were showing.
                            adapter = new SpotListAdapter(this, venues, null, showAll);
                            resultsView.setAdapter(adapter);
                        }
                    }
                } else {
                    DebugLog.logException(exception);
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * Clearing focus runs onFocusChange, whose delayed runnable also hides the suggestions and
     * notifies the listener; only the search bar is hidden here at once.
     */
    public void resetSearch() {
        try {
            if (queryEdit != null) {
                queryEdit.clearFocus();
            }

            if (locationEdit != null) {
                locationEdit.clearFocus();
            }

            searchBarLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    private void searchVenues(String query, double latitude, double longitude, String near, int radius) {
        ParseSettings settings = UserRepository.getInstance().getSettings();

        // The search URL comes from settings with a built-in default; each search asks for at most
        // 20 venues.
        final String FOURSQUARE_SEARCH = ParseSettings.serviceUrl(settings, "foursquareSearchUrl", "https://api.foursquare.com/v2/venues/search?");
        String clientId = settings.getAFoursquareClientId();
        String clientSecret = settings.getAFoursquareClientSecret();
        List<String> categoryId = settings.getFoursquareCategoryIds();
        int limit = 20;

        // Each call starts a new task without cancelling earlier ones, so overlapping responses
        // are sorted out by the query check in onResult.
        new VenueSearchTask(FOURSQUARE_SEARCH, clientId, clientSecret, latitude, longitude, near, categoryId, radius, limit, query, this).execute();
    }

    private void searchPlaces(String query) {
        // Cancelling the previous load means only the newest prefix should deliver predictions.
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }

        searchTask = new LoadSpotsTask(query, this);
        searchTask.execute();
    }

    /**
     * Returns false when the press only cleared focus from a field. Otherwise it empties both
     * fields with their watchers suppressed and returns true. selectedPlace is kept, because
     * clearing it happens only in the suppressed location watcher.
     */
    public boolean handleBack() {
        if (queryEdit != null && queryEdit.isFocused()) {
            queryEdit.clearFocus();
            return false;
        } else if (locationEdit != null && locationEdit.isFocused()) {
            locationEdit.clearFocus();
            return false;
        }

        if (locationEdit != null) {
            ignoreLocationChange = true;
            locationEdit.setText("");
        }

        if (queryEdit != null) {
            ignoreQueryChange = true;
            queryEdit.setText("");
        }

        return true;
    }

    private void requestLocationPermission() {
        // Below API level M, permissions are granted at install, so the fix is fetched directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, LOCATION_PERMISSION_REQUEST);
                // Stays false until onRequestPermissionsResult reports the user's answer.
                permissionGranted = false;
            } else {
                permissionGranted = true;
                fetchLocation();
            }
        } else {
            permissionGranted = true;
            fetchLocation();
        }
    }

    private void fetchLocation() {
        // Re-checks the permission because this is also reached from the permission result
        // path. The fix is delivered to onSuccess(Location).
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationClient.getLastLocation().addOnSuccessListener(getActivity(), this);
        }
    }

}
