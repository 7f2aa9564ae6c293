/*
 * Shows a single-column list of users found through favorite spots and lets a child search
 * fragment narrow it to one venue. loadSpots picks one of two background Parse queries: users
 * behind the cached user's own favorite spots, or a fallback of all active users flagged as having
 * a favorite spot. Both query callbacks clear and refill the shared users list, then call
 * updateView, which rebuilds the adapter and shows either the list or an empty message. onResume
 * reuses a non-empty users list instead of querying again, and onPause empties the adapter and
 * resets the search.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privemex.modelclub.R;
import com.privemex.modelclub.customs.CustomVerticalRecyclerView;
import com.privemex.modelclub.parse.parseclasses.ParseUserSpot;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Serves as the swipe-to-refresh listener, the search fragment's listener and the adapter's item
 * listener, so refreshes, venue picks and item events all arrive here.
 */
public class FavoriteSpotsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SearchFragment.SearchListener, ItemEventListener {
    private CoordinatorLayout rootLayout;
    private CustomVerticalRecyclerView recyclerView;
    private RelativeLayout loadingOverlay;
    private MixedFeedAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout emptyLayout;
    private TextView emptyMessage;
    private SearchFragment dataFragment;
    private TextView titleText;
    /**
     * When set, loadSpots queries only this venue; onRefresh clears it, so a pull-to-refresh
     * always goes back to the unfiltered favorites.
     */
    private Venue selectedSpot;
    /**
     * Shared result list that both query callbacks clear and refill; onResume treats a non-empty
     * list as already loaded and skips the query.
     */
    private List<ClubUser> users = new ArrayList<ClubUser>();

    public FavoriteSpotsFragment() {
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // UI Views
        ImageView pinIcon = rootView.findViewById(R.id.pinIcon);

        // Setup Search Fragment
        // The search fragment is this fragment's child, added once under its canonical class name
        // as tag into the searchFragment container of this view. A recreated view finds it there.
        FragmentManager fm1 = getChildFragmentManager();
        dataFragment = (SearchFragment) fm1.findFragmentByTag(SearchFragment.class.getCanonicalName());
        if (dataFragment == null) {
            dataFragment = new SearchFragment();
            FragmentTransaction ft1 = fm1.beginTransaction();
            ft1.add(R.id.searchFragment, dataFragment, SearchFragment.class.getCanonicalName());
            ft1.commit();
        }
        // Set on both a newly created and a found search fragment, so after view recreation its
        // callbacks reach this instance and not an older one.
        dataFragment.setListener(this);
        dataFragment.setShowAll(false);

        // UI Views
        loadingOverlay = rootView.findViewById(R.id.loadingOverlay);
        titleText = rootView.findViewById(R.id.titleText);
        rootLayout = rootView.findViewById(R.id.rootLayout);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        emptyLayout = rootView.findViewById(R.id.emptyLayout);
        emptyMessage = rootView.findViewById(R.id.emptyMessage);

        // Setup SwipeRefresh
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.cl_orange));
        swipeRefresh.setOnRefreshListener(this);

        // Setup Pin Icon
        pinIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.cl_darkGray));

        // Setup Text Fonts
        titleText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        emptyMessage.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        // Setup RecyclerView
        setupRecyclerView(rootView);

        // Configure Loading Overlay
        loadingOverlay.setVisibility(View.INVISIBLE);
        // The overlay takes every tap with an empty handler so the list beneath cannot be touched
        // while loading, and with sound off the swallowed tap makes no click.
        loadingOverlay.setSoundEffectsEnabled(false);
        loadingOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Do nothing
            }
        });

        // Configure Empty Layout
        emptyLayout.setVisibility(View.INVISIBLE);
        // Same tap-swallowing as the loading overlay, so the list under the empty message does not
        // react.
        emptyLayout.setSoundEffectsEnabled(false);
        emptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Do nothing
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_favorite_spots, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            // Registers this fragment again on an adapter kept from before the pause.
            adapter.setListener(this);
        }

        if (users == null || users.size() == 0) {
            // An empty or missing list means nothing is held yet, so a fresh query runs; otherwise
            // the held users are shown again without a network call.
            loadSpots();
        } else {
            if (adapter == null) {
                adapter = new MixedFeedAdapter(MixedFeedAdapter.Mode.IN_SPOT, users, null, null, null, getFragmentManager());
            }
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null) {
            // Empties the adapter while the screen is hidden; onResume either reloads or puts an
            // adapter back on the list.
            adapter.clear();
        }

        if (dataFragment != null) {
            // Any half-typed search is dropped, so returning to the screen starts with a clear
            // search box.
            dataFragment.resetSearch();
        }
    }

    private void setupRecyclerView(View rootView) {
        // Setup RecyclerView
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setFocusable(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setPadding(0, 0, 0, 0);
        recyclerView.setViewportHeight(AppSettings.screenWidth);

        // Configure LayoutManager
        int spanCount = 1;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        // With one span and every position spanning 1, the grid lays items out as a plain vertical
        // list.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                switch (i) {
                    default:
                        return 1;
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        // Configure Listener
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Image loading is paused while the list is dragged or settling and
                        // resumed once it stops, so images load only for rows that come to rest.
                        ImageLoader.getInstance().resume();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        ImageLoader.getInstance().pause();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        ImageLoader.getInstance().pause();
                        break;
                }

                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    public void onRefresh() {
        selectedSpot = null;
        // Shows the refresh spinner at once; setLoading(false) in updateView stops it when the
        // query finishes.
        swipeRefresh.setRefreshing(true);
        loadSpots();
    }

    public boolean isReady() {
        // True when there is no search fragment, otherwise whatever its handleBack returns.
        return dataFragment == null || dataFragment.handleBack();
    }

    /*
    * Search Listener
    */
    @Override
    public void onSearchCleared() {
        // Do nothing
    }

    @Override
    public void onVenueSelected(Venue venue) {
        selectedSpot = venue;

        if (dataFragment != null) {
            // The search is reset before loading so the chosen venue's results are not hidden
            // behind the search UI.
            dataFragment.resetSearch();
        }

        loadSpots();
    }

    private void setLoading(boolean isLoading) {
        // Any exception while toggling the views is logged, not thrown, so a query callback
        // reaching this never crashes.
        try {
            if (isLoading) {
                // Show loading overlay
                loadingOverlay.setVisibility(View.VISIBLE);
            } else {
                // Ending a load also stops the swipe spinner, whether the load came from a
                // pull-to-refresh or not.
                swipeRefresh.setRefreshing(false);
                loadingOverlay.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Chooses the query in order: a selected venue wins; else cached favorite spots with at least
     * one non-empty id; else the general favorite-user query. For example, two cached spots where
     * one has a null id give a one-element id list for querySpotsByIds.
     */
    public void loadSpots() {
        setLoading(true);

        List<ParseUserSpot> spots = UserRepository.getInstance().getCachedUser().getUserSpots();

        if (selectedSpot != null) {
            loadSelectedSpot();
        } else if (spots != null && spots.size() > 0) {
                List<String> spotIds = new ArrayList<String>();
                for (ParseUserSpot spot : spots) {
                    if (spot != null && spot.getId() != null && !spot.getId().isEmpty()) {
                        spotIds.add(spot.getId());
                    }
                }

                // All cached spots can be null or lack ids, which leaves the list empty; that case
                // also falls back to the general query.
                if (spotIds.size() > 0) {
                    querySpotsByIds(spotIds);
                } else {
                    queryFavoriteUsers();
                }
        } else {
            queryFavoriteUsers();
        }
    }

    private void loadSelectedSpot() {
        List<String> spotIds = new ArrayList<String>();
        // Builds a one-element id list from the venue's getName value and runs the same spot query
        // used for favorites.
        spotIds.add(selectedSpot.getName());
        querySpotsByIds(spotIds);
    }

    private void queryFavoriteUsers() {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // The value compared is the negation of the cached user's flag, so a cached user with
        // isFemale true gets users with isFemale false, and the reverse.
        query.whereEqualTo("isFemale", UserRepository.getInstance().getCachedUser().isFemale() == false);
        query.addDescendingOrder("lastOnline");
        query.whereEqualTo("hasFavoriteSpot", true);
        query.whereEqualTo("accountStatus", 1);
        // Fetches each user's photo object in the same query so the list rows can be built from
        // the result.
        query.include("UserPhoto");

        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> parseUsers, ParseException ex) {
                handleUsers(parseUsers, ex);
            }

            public void handleUsers(List<ParseUser> parseUsers, ParseException ex) {
                if (users == null) {
                    users = new ArrayList<>();
                }
                // Cleared before any result is read, so a failed query leaves the list empty and
                // updateView shows the empty message.
                users.clear();

                if (ex == null) {
                    for (ParseUser user : parseUsers) {
                        ClubUser clubUser;

                        try {
                            // A user that cannot be turned into a ClubUser is logged and skipped;
                            // the rest are still shown.
                            clubUser = new ClubUser(user);
                            users.add(clubUser);
                        } catch (Exception ex1) {
                            DebugLog.logException(ex1);
                        }
                    }
                } else {
                    DebugLog.logException(ex);
                }

                updateView();
            }
        });
    }

    private void querySpotsByIds(List<String> ids) {
        ParseQuery<ParseUserSpot> query = ParseUserSpot.createQuery();
        query.whereEqualTo("isFemale", UserRepository.getInstance().getCachedUser().isFemale() == false);
        // Restricts results to spots whose id field is one of the given values.
        query.whereContainedIn("id", ids);
        query.whereEqualTo("isFemale", UserRepository.getInstance().getCachedUser().isFemale() == false);
        query.include("user");
        // Includes both the spot's user and that user's photo so a ClubUser can be built from the
        // spot without a further fetch.
        query.include("user.UserPhoto");

        query.findInBackground(new FindCallback<ParseUserSpot>()
        {
            @Override
            public void done(@Nullable List<ParseUserSpot> parseSpots, @Nullable ParseException ex) {
                handleSpots(parseSpots, ex);
            }

            public void handleSpots(@Nullable List<ParseUserSpot> parseSpots, @Nullable ParseException ex) {
                if (users == null) {
                    users = new ArrayList<>();
                }
                users.clear();

                if (ex == null) {
                    for (ParseUserSpot spot : parseSpots) {
                        if (spot != null) {
                            try {
                                // Spots with no user are skipped silently; a failure building one
                                // user is logged and the loop moves on.
                                if (spot.getUser() != null)
                                {
                                    // Make sure there aren't any duplicates
                                    boolean present = false;
                                    // Linear scan by objectId, so a user owning several matching
                                    // spots appears only once, in the position of their first
                                    // spot.
                                    for (ClubUser user : users) {
                                        if (user.getObjectId().equals(spot.getUser().getObjectId())) {
                                            present = true;
                                            break;
                                        }
                                    }

                                    if (!present) {
                                        ClubUser clubUser = new ClubUser(spot.getUser());
                                        users.add(clubUser);
                                    }
                                }
                            } catch (Exception ex1) {
                                DebugLog.logException(ex1);
                            }
                        }
                    }
                } else {
                    DebugLog.logException(ex);
                }

                updateView();
            }
        });
    }

    private void updateView() {
        // A query that returns after the screen was left has nothing to show, and getString would throw.
        if (!isAdded()) return;
        setLoading(false);

        if (users != null && users.size() > 0) {
            // Update view
            emptyLayout.setVisibility(View.INVISIBLE);
            adapter = new MixedFeedAdapter(MixedFeedAdapter.Mode.IN_SPOT, users, null, null, null, getFragmentManager());
            recyclerView.setAdapter(adapter);
        } else {
            // Show empty message
            String spot = selectedSpot != null ? "@" + selectedSpot.getId() : "@Your Favorite Spots";
            String fullMessage = String.format(Locale.UK, getString(R.string.Spots_noUsersWhite), spot);
            Spannable spannable = new SpannableString(fullMessage);
            // The coloured span runs from index 29 to the end, so the formatted message must be at
            // least 29 characters long or setSpan throws.
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.cl_lightOrange)), 29, fullMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            emptyMessage.setText(spannable);
            emptyLayout.setVisibility(View.VISIBLE);

            // Update view
            adapter = new MixedFeedAdapter(MixedFeedAdapter.Mode.IN_SPOT, users, null, null, null, getFragmentManager());
            recyclerView.setAdapter(adapter);
        }
    }
}
