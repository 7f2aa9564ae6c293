/*
 * Shows a two-column grid of users, with the source chosen by the "extra_data_type" intent extra.
 * Three types bind a FeedAdapter at once from lists held by UserRepository: favourites for
 * "search", new users limited to 1000, and travel-plan users. "fashion_show_search" instead starts
 * searchCategory, a remote search whose callback later binds an adapter or shows a toast. The
 * chosen case also sets the title given to the custom action bar, whose menu layout click closes
 * the screen.
 */
package com.privemex.modelclub.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.privemex.modelclub.R;
import com.privemex.modelclub.customs.CustomVerticalRecyclerView;
import com.privemex.modelclub.customs.SGActionBar;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;

import unnamed.AppSettings;
import unnamed.ClubUser;
import unnamed.DebugLog;
import unnamed.FeedAdapter;
import unnamed.ListCallback;
import unnamed.UserRepository;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SearchResult extends AppCompatActivity implements View.OnClickListener
{
    private GridLayoutManager layoutManager;
    private FeedAdapter adapter;
    private CustomVerticalRecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_result);

        ActionBar actionBar = getSupportActionBar();
        SGActionBar sgActionBar = findViewById(R.id.sgActionBar);

        // The support action bar is hidden because the layout supplies its own SGActionBar.
        if (actionBar != null)
            actionBar.hide();

        // Must run before the switch below, which sets adapters on recyclerView.
        setupRecyclerView();

        // Default title, kept when the extra is missing, empty, unrecognised, or when reading it
        // throws.
        String title = "Search";

        try {

            String dataType = getIntent().getStringExtra("extra_data_type");

            if (dataType == null || dataType.isEmpty())
                title = "Search";

            else

                switch (dataType) {

                    case "search":

                        title = "Search";
                        // Example: extra "search" shows UserRepository's favourites under the
                        // "Search" title.
                        adapter = new FeedAdapter(UserRepository.getInstance().getFavorites(),
                                null, getSupportFragmentManager(), null, null);

                        recyclerView.setAdapter(adapter);

                        break;

                    case "new_users":

                        title = "New Users";
                        // Asks the repository for new users with a limit of 1000.
                        adapter = new FeedAdapter(UserRepository.getInstance().getNewUsersLimit(1000),
                                null, getSupportFragmentManager(), null, null);

                        recyclerView.setAdapter(adapter);

                        break;

                    case "show_all_promote":

                        title = "Travel Plans";
                        adapter = new FeedAdapter(UserRepository.getInstance().getTravelPlanUsers(),
                                null, getSupportFragmentManager(), null, null);

                        recyclerView.setAdapter(adapter);

                        break;

                    case "fashion_show_search":

                        title = "Fashion Show Search";
                        // Null when the extra is absent; it is passed to the search as it is.
                        String fashionShowId = getIntent().getStringExtra("fashion_show_id");
                        // No adapter is set in this case; the grid stays empty until the search
                        // callback binds one.
                        searchCategory(fashionShowId, "shows", this);

                        break;

                    default:

                        title = "Search";
                        break;
                }
        }

        catch (Exception e)
        {
            DebugLog.logException(e);
        }

        // Runs after the switch so the bar gets the title chosen there.
        if (sgActionBar != null) {

            sgActionBar.setActionIconVisibility(View.GONE);
            sgActionBar.setSubtitleVisibility(View.GONE);
            sgActionBar.setFirstSlotVisibility(View.GONE);
            sgActionBar.setSecondSlotVisibility(View.GONE);
            sgActionBar.setThirdSlotVisibility(View.GONE);
            sgActionBar.setTitleContainerVisibility(View.VISIBLE);
            sgActionBar.setContainerVisibility(View.VISIBLE);
            sgActionBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.clean_white));
            sgActionBar.setLeftIconTint(R.color.mcBlack);
            sgActionBar.setTitle(title);
            sgActionBar.setTitleTypeface(AppSettings.getInstance().getIconFont());
            sgActionBar.setTitleColor(ContextCompat.getColor(this, R.color.mcBlack));
            sgActionBar.setTitleGravity(Gravity.CENTER);
            sgActionBar.setTitleTextSize(17);

            // onClick closes the screen only when the clicked view has the menu layout id.
            sgActionBar.setOnClickListener(this);
        }

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.ly_abb_menu_layout)
            finish();
    }

    private void setupRecyclerView() {

        recyclerView = findViewById(R.id.recyclerViewResults);
        recyclerView.setFocusable(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setPadding(0, 0, 0, 0);
        recyclerView.setViewportHeight(AppSettings.screenWidth);

        layoutManager = new GridLayoutManager(this, 2);

        // Every position takes one of the two spans, so items fill the grid two per row with no
        // full-width rows.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                // Image loading is paused while the list is dragged or settling and resumed when
                // it becomes idle.
                switch (newState)
                {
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
        });
    }

    /**
     * Sends the current user's id and isFemale flag with the category id and type to
     * UserRepository.searchEliteUsers. getCurrentUser returns null when no user is logged in, and
     * the exception that follows is caught by the try in onCreate, which calls this method.
     */
    private void searchCategory(String categoryId, String categoryType, final Context context) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        params.put("isFemale", ParseUser.getCurrentUser().getBoolean("isFemale"));
        params.put("categoryId", categoryId);
        params.put("categoryType", categoryType);
        // isAnonymous is always sent as false and platform as "android".
        params.put("isAnonymous", false);
        params.put("platform", "android");

        // Logs the full parameter map before the request starts.
        DebugLog.infoTagged(DebugLog.tag, params.toString());

        UserRepository.getInstance().searchEliteUsers(params, new ListCallback<ClubUser>()
        {

            @Override
            public void onSuccess(List<ClubUser> object) {

                // Exceptions thrown while binding the adapter or showing the toast are logged and
                // the grid is left unchanged.
                try {

                    // The returned list only decides between grid and toast. The adapter is built
                    // from the users and the capped new-user list held by UserRepository.
                    if (object != null && object.size() > 0) {

                        adapter = new FeedAdapter(UserRepository.getInstance().getUsers(),
                                UserRepository.getInstance().getNewUsersLimit(AppSettings.maxVideos),
                                getSupportFragmentManager(), null, null);

                        recyclerView.setAdapter(adapter);
                    }

                    else Toast.makeText(context.getApplicationContext(), "No Result", Toast.LENGTH_SHORT).show();

                } catch(Exception e) {
                    DebugLog.logException(e);
                }
            }

            // A failed search shows the same "No Result" toast as an empty one.
            @Override
            public void onError(ParseException e) {

                try {

                    Toast.makeText(context.getApplicationContext(), "No Result", Toast.LENGTH_SHORT).show();

                } catch(Exception ex) {
                    DebugLog.logException(ex);
                }
            }
        });
    }
}
