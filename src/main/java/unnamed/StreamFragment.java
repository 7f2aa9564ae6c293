/*
 * Shows the feed from the UserRepository singleton in a RecyclerView grid and rebuilds the adapter
 * whenever a feed-list fetch finishes. onResume runs updateContent, which may send an incomplete
 * profile to the edit screen, registers this fragment with the repository and with Home, and then
 * either starts a load or binds the cached users. onPause undoes those registrations.
 * Pull-to-refresh and loadUsers both end in loadFeedLists, and the outcome arrives through
 * onFinished or onError rather than as a return value. onDestroyView nulls recyclerView and
 * adapter, so refreshFeed may need to rebuild the grid from getView().
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.privemex.modelclub.core.App;
import com.privemex.modelclub.customs.CustomVerticalRecyclerView;
import com.privemex.modelclub.ui.activities.EditYourInformation;
import com.privemex.modelclub.ui.activities.Home;
import com.privemex.modelclub.ui.activities.SearchResult;
import com.parse.ParseException;

import java.util.List;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Feed screen showing users in a grid. It reacts to pull-to-refresh, to UserRepository request events
 * (onStarted, onFinished, onError) and to menu actions from Home (onAction).
 */
public class StreamFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
        , View.OnClickListener, AdapterView.OnItemClickListener, BrowseActionListener,
        ModeratorListener {

    private App app;
    private CustomVerticalRecyclerView recyclerView;
    private FeedAdapter adapter;
    private GridLayoutManager layoutManager;
    private RelativeLayout emptyLayout;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields, such as app, across configuration changes, while the
        // view hierarchy is still recreated through onCreateView.
        setRetainInstance(true);

        System.out.println(" onCreateeee");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_stream, container, false);

        // The layout is inflated before this check, so with a null container the inflated view is
        // discarded and no field is assigned; emptyLayout, swipeRefresh and recyclerView then stay
        // null.
        if (container == null) {
            return null;
        }


        System.out.println(" onCreateViewwwww");

        // Cached here because onError's posted runnable uses it as the Toast context.
        app = (App) getActivity().getApplication();

        emptyLayout = v.findViewById(R.id.layoutEmpty);
        swipeRefresh = v.findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor
                (getActivity(), R.color.color_primary));

        setupRecyclerView(v);
        // Starts hidden. loadUsers shows it while a fetch runs, and refreshFeed or onError hide it
        // again.
        emptyLayout.setVisibility(View.GONE);
        emptyLayout.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);


        return v;
    }

    private void
    setupRecyclerView(View v) {
        recyclerView = v.findViewById(R.id.parentListView);
        recyclerView.setFocusable(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setPadding(0, 0, 0, 0);
        recyclerView.setViewportHeight(AppSettings.screenWidth);

        layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        // This manager, with the span count read from resources, is the one attached below.
        // Position 1 always spans 2 columns. Position 0 spans the full row only when
        // getNewUsersLimit(maxPhotos) returns a non-empty list. Every other position spans 1. For
        // example, with a span count of 2 and three new users, positions 0 and 1 each fill a row
        // and the later items pair up two per row.
        GridLayoutManager manager = new GridLayoutManager(getActivity(),
                getActivity().getResources().getInteger(R.integer.list_span_count));
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 1) return 2;
                if (position == 0 && UserRepository.getInstance().getNewUsersLimit(AppSettings.maxPhotos) != null &&
                        UserRepository.getInstance().getNewUsersLimit(AppSettings.maxPhotos).size() > 0) {
                    return getResources().getInteger(R.integer.list_span_count);
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(manager);


        // Pauses ImageLoader while the list is dragged or settling and resumes it once scrolling
        // goes idle, so image loading waits for the list to come to rest.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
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

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

        });

    }

    private void updateContent() {
        ClubUser user = UserRepository.getInstance().getCachedUser();
        System.out.println("STREAM - onResume");

        try {
            // Opens EditYourInformation with emptyProfile=true when the cached user's level is
            // below 1, the display name is empty or there is no profile image URL. If the cached
            // user is null, the call throws and the catch logs it, and the feed setup below still
            // runs.
            if (user.getLevel() < 1 || user.getDisplayName().isEmpty() || user.getProfileImageUrl() == null) {
                Intent intent = new Intent(getActivity().getApplicationContext(),
                        EditYourInformation.class);
                intent.putExtra("emptyProfile", true);
                startActivity(intent);
            }
        } catch (Exception e) {
            DebugLog.debug("ddd profil bilgileri boş exception: " + e.getMessage());
        }

        try {

            // Registered on every resume and removed in onPause, so repository callbacks only
            // arrive while the fragment is resumed.
            UserRepository.getInstance().addListener(this);
            // An empty or missing user list triggers a fresh load, and the results bind later in
            // refreshFeed. Otherwise the cached users are shown at once.
            if (UserRepository.getInstance().getUsers() == null || UserRepository.getInstance().getUsers().size() == 0) {
                loadUsers();
            } else {
                emptyLayout.setVisibility(View.GONE);
                // The adapter takes the users, the new-users list limited by maxVideos, the
                // fragment manager and the travel plans. An existing adapter is kept, and only its
                // listener is re-attached.
                if (recyclerView == null || adapter == null) {
                    adapter = new FeedAdapter(UserRepository.getInstance().getUsers(),
                            UserRepository.getInstance().getNewUsersLimit(AppSettings.maxVideos), getFragmentManager(),
                            UserRepository.getInstance().getTravelPlans(), null);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setHasHeader(true);
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.setListener(this);
                }
            }

            // onPause clears the adapter listener, so it is set again here on every resume,
            // whichever branch ran above.
            if (adapter != null) {
                adapter.setListener(this);

            }

            UserRepository.getInstance().fetchInstallation(null);
            // Paired with Home.clearScrollListener in onPause.
            Home.setScrollListener(this);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    @Override
    public void onResume() {
        System.out.println("onResumeeeee");

        // updateContent runs before super.onResume.
        updateContent();
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        try {
            // Calls play with a null first argument and an empty string on every pause. An
            // exception here is only printed, so the cleanup below still runs.
            VideoPlayerManager.getInstance().play(null, "", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (swipeRefresh != null) {
                // Stops any refresh spinner that is still running, so it does not persist after
                // the fragment returns.
                swipeRefresh.setRefreshing(false);
                swipeRefresh.destroyDrawingCache();
                swipeRefresh.clearAnimation();
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        // Mirrors the registrations made in updateContent, so neither the adapter, the repository
        // nor Home calls back into a paused fragment.
        if (adapter != null) {
            adapter.clearListener();
        }
        UserRepository.getInstance().removeListener(this);
        Home.clearScrollListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // After this, recyclerView and adapter are null. The next updateContent or refreshFeed
            // builds a new adapter. If onCreateView returned null, the first call throws and the
            // catch logs it.
            recyclerView.removeAllViewsInLayout();
            recyclerView.setAdapter(null);
            recyclerView = null;
            adapter = null;
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs the codes; no result is acted on.
        DebugLog.error(requestCode + ", " + resultCode);
    }

    /**
     * Shows the empty layout until the feed arrives. Favorites are skipped while UserRepository needs
     * an email. Exceptions from fetchUsers propagate to the caller.
     */
    public void loadUsers() throws Exception {
        System.out.println("getUserSet");
        emptyLayout.setVisibility(View.VISIBLE);
        if (UserRepository.getInstance().needsEmail()) {
            // Both branches reach fetchUsers. The favorites request is started first, and the feed
            // request does not wait for it to finish.
            fetchUsers();
        } else {
            loadFavoriteUsers();
            fetchUsers();
        }
    }

    private void loadFavoriteUsers() {
        System.out.println("getFavoriteUsers");
        // The callback results are ignored here.
        UserRepository.getInstance().fetchFavorites(new ListCallback<ClubUser>() {
            @Override
            public void onError(ParseException e) {
            }

            @Override
            public void onSuccess(List<ClubUser> list) {
            }
        });
    }

    private void fetchUsers() throws Exception {
        System.out.println("getUsers()");
        // Completion is reported through onFinished(FETCH_FEED_LISTS) or onError, because
        // updateContent registered this fragment as a repository listener.
        UserRepository.getInstance().loadFeedLists();
    }

    @Override
    public void onAction(MenuAction actionType) {
        System.out.println("onAction - actionType: " + actionType);
        // REFRESH is handled by doing nothing here.
        if (actionType == MenuAction.REFRESH) {

        } else if (actionType == MenuAction.PROMOTE_MY_TRAVEL) {
            try {
                // Jumps to the top without animation, then asks Home to show an overlay. If
                // recyclerView is null, the call throws before the overlay is shown, and the
                // exception is logged.
                recyclerView.scrollToPosition(0);
                if (getActivity() != null) {
                    ((Home) getActivity()).showOverlay("Stream Line296");
                }
            } catch (Exception ex) {
                DebugLog.logException(ex);
            }
        } else if (actionType == MenuAction.SHOW_ALL_PROMOTE) {
            // Uses the same extra_data_type key as openNewUsers, with show_all_promote in place of
            // new_users.
            Intent intent = new Intent(getContext(), SearchResult.class);
            intent.putExtra("extra_data_type", "show_all_promote");
            startActivity(intent);
        } else if (actionType == MenuAction.GET_NEW_USERS) {
            openNewUsers();
        } else if (actionType == MenuAction.SCROLL_TO_UP) {
            scrollToTop();
        }
    }

    @Override
    public void onStarted(RequestType requestType) {
    }

    @Override
    public void onFinished(RequestType requestType) {
        // Only FETCH_FEED_LISTS rebuilds the feed; other request types fall through with no
        // effect.
        switch (requestType) {
            case FETCH_FEED_LISTS:
                refreshFeed();
        }
    }

    private void refreshFeed() {
        // Resets the global darkTheme flag each time the feed is rebuilt.
        AppSettings.darkTheme = false;
        try {
            // Re-enables pull-to-refresh and stops its spinner. This is one of the two places,
            // with onError, where a refresh started in onRefresh ends.
            swipeRefresh.setEnabled(true);
            swipeRefresh.setRefreshing(false);
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        try {
            emptyLayout.setVisibility(View.GONE);

            // A new adapter is built on every finished fetch, replacing the previous one instead
            // of updating it.
            adapter = new FeedAdapter(UserRepository.getInstance().getUsers(),
                    UserRepository.getInstance().getNewUsersLimit(AppSettings.maxVideos), getFragmentManager(),
                    UserRepository.getInstance().getTravelPlans(), null);
            // The grid is rebuilt only when pageIndex is 0 and onDestroyView has nulled
            // recyclerView. If recyclerView is still null after this, setAdapter throws and the
            // catch logs it.
            if (AppSettings.pageIndex == 0 && recyclerView == null) {
                setupRecyclerView(getView());
            }
            recyclerView.setAdapter(adapter);
            adapter.setListener(this);
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

    }

    @Override
    public void onError(RequestType requestType, ParseException e) {
        switch (requestType) {
            default:
                // The switch has only a default branch, so this check is what limits the handling
                // to FETCH_FEED_LISTS; other request types are ignored.
                if ((requestType == RequestType.FETCH_FEED_LISTS)) {
                    DebugLog.logException(e);
                    // The UI changes are posted to the main looper, so they run on the UI thread
                    // whichever thread delivers onError.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                swipeRefresh.setEnabled(true);
                                swipeRefresh.setRefreshing(false);
                                // Resets the profile view time to 0 on failure, while onRefresh
                                // stores the current time when a refresh starts.
                                AppSettings.getInstance().setProfileViewTime(0);
                                Toast.makeText(app, getString(R.string.text_error_load_profile),
                                        Toast.LENGTH_LONG).show();
                                emptyLayout.setVisibility(View.GONE);
                            } catch (Exception e) {
                                DebugLog.logException(e);
                            }

                        }
                    });

                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    private void openNewUsers() {
        Intent intent = new Intent(getContext(), SearchResult.class);
        intent.putExtra("extra_data_type", "new_users");
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Flushes and sends stats, records the current time as the profile view time, then runs
        // the same fetch as loadUsers without showing emptyLayout. The spinner is stopped later by
        // refreshFeed or onError.
        try {
            ((App) getActivity().getApplication()).flushStats();
            ((App) getActivity().getApplication()).sendStatsEvent();
            AppSettings.getInstance().setProfileViewTime(System.currentTimeMillis());
            if (UserRepository.getInstance().needsEmail()) {
                fetchUsers();
            } else {
                loadFavoriteUsers();
                fetchUsers();
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

    }

    public void scrollToTop() {
        try {
            // Posted to the main looper. The null check covers a call that arrives after
            // onDestroyView has cleared recyclerView.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (recyclerView != null) {
                            recyclerView.smoothScrollToPosition(0);
                        }
                    } catch (Exception ex) {
                        DebugLog.logException(ex);
                    }
                }
            });
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }

    }


}
