/*
 * Lets the user search for venues near their current position to pick a favorite spot. On each
 * resume the activity shows a loading overlay, asks for fine location permission, then fetches the
 * fused provider's last known location; onSuccess stores it in lastLocation and hides the overlay.
 * Once lastLocation is set, every edit of the search field starts a VenueSearchTask whose reply
 * comes back to onResult, which refills the list shown by the RecyclerView. A denied permission
 * leaves the overlay up and shows an indefinite snackbar that opens the system settings.
 */
package com.privemex.modelclub.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.karumi.dexter.R;
import com.privemex.modelclub.parse.parseclasses.ParseSettings;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.CardAdapter;
import unnamed.DebugLog;
import unnamed.ResponseBody;
import unnamed.UserRepository;
import unnamed.Venue;
import unnamed.VenueSearchCallback;
import unnamed.VenueSearchResponse;
import unnamed.VenueSearchTask;

/**
 * Acts as its own location success listener and venue search callback, so both asynchronous
 * results land on this instance.
 */
public class AddFavoriteSpot extends Activity implements OnSuccessListener<Location>, VenueSearchCallback
{
    /**
     * Null until the first non-null location arrives; until then text changes start no search.
     */
    private Location lastLocation;
    private FusedLocationProviderClient locationProvider;
    /**
     * Backing list for the adapter; onResult clears and refills this same list in place, then
     * notifies the adapter.
     */
    private List<Venue> spots;
    private CardAdapter adapter;
    private EditText searchField;
    private RelativeLayout loadingLayout;
    private CoordinatorLayout coordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfavspotlist);
        locationProvider = LocationServices.getFusedLocationProviderClient(this);
        searchField = findViewById(R.id.et_add_favorite_spot_search);
        loadingLayout = findViewById(R.id.ly_add_favorite_spot_progressbar);
        coordinatorLayout = findViewById(R.id.cl_favorite_spot_snack_bar);
        RecyclerView recyclerView = findViewById(R.id.rv_favorite_place_list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        spots = new ArrayList<>();
        adapter = new CardAdapter(spots, 2);
        recyclerView.setAdapter(adapter);

        searchField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // Searched only once a location has arrived; the reply comes back to onResult.
                if(lastLocation != null)
                {
                    ParseSettings settings = UserRepository.getInstance().getSettings();
                    // The endpoint is resolved by ParseSettings.serviceUrl from the settings, the
                    // foursquareSearchUrl key and the literal search URL; the trimmed field text
                    // goes last, along with the stored credentials, category ids and the last
                    // location's coordinates.
                    new VenueSearchTask(ParseSettings.serviceUrl(settings, "foursquareSearchUrl", "https://api.foursquare.com/v2/venues/search?"),
                            settings.getAFoursquareClientId(), settings.getAFoursquareClientSecret(), lastLocation.getLatitude(), lastLocation.getLongitude(),
                            "", settings.getFoursquareCategoryIds(), 0, 0, s.toString().trim(), AddFavoriteSpot.this).execute();
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The overlay stays visible until a non-null location is received, including when
        // permission is denied.
        loadingLayout.setVisibility(View.VISIBLE);

        // Runs on every resume, so a user who granted permission in settings meanwhile goes
        // straight to requestLocation; 292 is the request code matched in
        // onRequestPermissionsResult.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 292);
        }
        else
        {
            requestLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        if(requestCode == 292)
        {
            // A single denial shows the settings snackbar and stops; an empty result array skips
            // the loop and reaches requestLocation, which rechecks permission itself.
            for(int result : grantResults)
            {
                if(result != PackageManager.PERMISSION_GRANTED)
                {
                    showPermissionSnackbar();
                    return;
                }
            }

            //Permission was granted.
            requestLocation();
        }
    }

    @Override
    public void onResult(String tag, VenueSearchResponse response, Exception error)
    {
        try
        {
            String tagString = tag;
            String currentTag = searchField.getText().toString().trim();

            // A reply is applied only when its tag equals the current trimmed field text, so a
            // reply tagged "caf" while the field reads "cafe" is dropped. A null tag throws here
            // and is logged by the outer catch.
            if(tagString.equals(currentTag))
            {
                if(error == null)
                {
                    if(response != null)
                    {
                        // Cleared before reading the body, so a response with no body or no venues
                        // leaves the list empty rather than showing stale results.
                        spots.clear();

                        response.getMeta();
                        ResponseBody body = response.getResponse();

                        if(body != null)
                        {
                            List<Venue> foundVenues = body.getVenues();

                            if(foundVenues != null)
                            {
                                spots.addAll(foundVenues);
                            }
                        }

                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    // On error the list is left as it was.
                    DebugLog.logException(error);
                }
            }
        }
        catch(Exception ex) { DebugLog.logException(ex); }
    }

    private void requestLocation()
    {
        // Rechecked because this is also reached from the permission result path; without
        // permission it does nothing and the overlay stays up.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // Passing this activity as the first argument scopes the listener to its lifecycle;
            // the result arrives in onSuccess below.
            locationProvider.getLastLocation().addOnSuccessListener(this, this);
        }
    }

    private Snackbar buildPermissionSnackbar(int message)
    {
        // Indefinite length keeps the message on screen until the action is tapped.
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setActionTextColor(Color.RED);

        View snackView = snackbar.getView();
        ViewGroup.LayoutParams params = snackView.getLayoutParams();
        // The snackbar width is forced to the stored screen width.
        params.width = AppSettings.screenWidth;
        snackView.setLayoutParams(params);

        TextView textView = snackView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        textView.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        TextView actionTextView = snackView.findViewById(R.id.snackbar_action);
        actionTextView.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        actionTextView.setAllCaps(false);

        return snackbar;
    }

    private void showPermissionSnackbar()
    {
        final Snackbar snackbar = buildPermissionSnackbar(R.string.location_permission_snackbar_msg);
        snackbar.setAction(R.string.snackbar_action_settings, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    snackbar.dismiss();

                    // Opens the system application settings screen where location access can be
                    // granted; on return, onResume checks permission again.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                    startActivity(intent);
                }
                catch(Exception ex) { DebugLog.logException(ex); }
            }
        });

        snackbar.show();
    }

    @Override
    public void onSuccess(Location location)
    {
        // A null last location triggers another fetch, so this repeats until the provider has a
        // location, with the overlay still visible.
        if(location != null)
        {
            loadingLayout.setVisibility(View.INVISIBLE);
            lastLocation = location;
        }
        else
        {
            DebugLog.debug("Location: null");
            requestLocation();
        }
    }
}
