/*
 * Shows, in a two-column grid, the users who viewed the current member's profile. Each resume
 * calls loadProfileViews, which shows the loading view and asks AppSettings for the viewed-user
 * records; the callback passes them, or null on error, to showProfileViews. That method turns the
 * records into ClubUser items with buildProfileItems, resets the stored view count, reports the
 * not-yet-seen viewers through a Parse Cloud function, and binds a new FeedAdapter. The custom
 * action bar shows a back arrow and a title, and a click on its menu layout closes the screen.
 */
package com.privemex.modelclub.ui.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privemex.modelclub.R;
import com.privemex.modelclub.customs.CustomVerticalRecyclerView;
import com.privemex.modelclub.customs.SGActionBar;
import com.privemex.modelclub.parse.parseclasses.ParseViewedUserObject;
import com.privemex.sc.D129523;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.AppSettings;
import unnamed.ClubUser;
import unnamed.DebugLog;
import unnamed.FeedAdapter;
import unnamed.ParseResultCallback;
import unnamed.VideoPlayerManager;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ProfileViews extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Replaced by a new instance on every load that returns records, so each resume rebuilds the
     * whole grid.
     */
    private FeedAdapter adapter;
    private CustomVerticalRecyclerView recyclerView;
    /**
     * loadingView is shown while a fetch runs; emptyView appears when the fetch fails or returns
     * no records.
     */
    private RelativeLayout loadingView, emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_views);

        // Both the support and the framework action bars are hidden because the layout supplies
        // its own SGActionBar.
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        if (getActionBar() != null)
            getActionBar().hide();

        // recyclerView must exist before any load; the first load comes from onResume, which runs
        // after onCreate.
        setupRecyclerView();

        SGActionBar actionBar = findViewById(R.id.action_bar);

        loadingView = findViewById(R.id.loadingView);
        emptyView = findViewById(R.id.empty_view);

        TextView emptyTextView = findViewById(R.id.empty_text);

        emptyTextView.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        // Only the left arrow slot and a centred title stay visible, and this activity receives
        // the bar's clicks in onClick.
        if (actionBar != null) {
            actionBar.setFirstSlotVisibility(View.VISIBLE);
            actionBar.setSecondSlotVisibility(View.GONE);
            actionBar.setTitleContainerVisibility(View.VISIBLE);
            actionBar.setSubtitleVisibility(View.GONE);
            actionBar.hideRightIcon(View.GONE);
            actionBar.setActionIconVisibility(View.GONE);
            actionBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.clean_white));
            actionBar.setTitleRes(R.string.profile_views);
            actionBar.setTitleTypeface(AppSettings.getInstance().getRobotoClassicFont());
            actionBar.setTitleColor(ContextCompat.getColor(this, R.color.mcBlack));
            actionBar.setTitleGravity(Gravity.CENTER);
            actionBar.setTitleTextSize(17);
            actionBar.setContainerEnabled(true);
            actionBar.setContainerVisibility(View.VISIBLE);
            actionBar.setLeftIconRes(R.drawable.ic_arrow_left);
            actionBar.setLeftIconTint(R.color.mcBlack);
            actionBar.setOnClickListener(this);
        }
    }

    private void loadProfileViews() {

        // Resetting both views first keeps an earlier empty message from showing under the spinner
        // during a reload.
        emptyView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);

        AppSettings.getInstance().fetchProfileViews(new ParseResultCallback<List<ParseViewedUserObject>>() {

            @Override
            public void onResult(List<ParseViewedUserObject> objects, ParseException ex) {

                // Any exception thrown while updating the views is swallowed, leaving the screen
                // as it was.
                try {

                    // A failed fetch is handled like an empty one: null reaches showProfileViews
                    // and the empty view is shown.
                    if (ex == null)
                        showProfileViews(objects);

                    else
                        showProfileViews(null);

                } catch(Exception ignored) {}
            }
        });
    }

    private void showProfileViews(List<ParseViewedUserObject> objectList) {

        loadingView.setVisibility(View.GONE);

        // Example: null or a list of size 0 only hides the spinner and shows the empty view; a
        // list of 3 records resets the count and fills the grid.
        if (objectList != null && objectList.size() > 0) {

            AppSettings.getInstance().setProfileViewCount(0);
            List<ClubUser> clubUserList = buildProfileItems(objectList);
            // Reads the seen flags set in buildProfileItems, so it must run after that call.
            notifyViewedUsers(clubUserList);
            emptyView.setVisibility(View.GONE);

            // The raw records are handed to the adapter along with the converted users, as the
            // last constructor argument.
            adapter = new FeedAdapter(clubUserList, null, getSupportFragmentManager(), null, objectList);
            recyclerView.setAdapter(adapter);
        }

        else emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one ClubUser per record from its secondary user, counter, time and object id; a
     * record that throws is skipped, so the result can be shorter than the input and is never
     * null.
     */
    private List<ClubUser> buildProfileItems(List<ParseViewedUserObject> list) {

        List<ClubUser> clubUserList = new ArrayList<>();

        if (list != null) {

            for (ParseViewedUserObject object : list) {

                try {

                    ClubUser clubUser = new ClubUser(object.getSecondaryUser());
                    // A marked record counts as unseen, which is the flag notifyViewedUsers later
                    // filters on.
                    clubUser.setSeen(!object.isMarked());
                    clubUser.setViewedCount(object.getCounter());

                    // Falls back to the record's update time when it has no explicit timestamp.
                    if (object.getTimestamp() == null)
                        clubUser.setLastViewDate(object.getUpdatedAt());
                    else
                        clubUser.setLastViewDate(object.getTimestamp());
                    clubUser.setViewedUserObjectId(object.getObjectId());

                    clubUserList.add(clubUser);

                } catch (Exception ignored) {}
            }
        }

        return(clubUserList);
    }

    private void setupRecyclerView() {

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setFocusable(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setPadding(0, 0, 0, 0);
        recyclerView.setViewportHeight(AppSettings.screenWidth);
        // Despite the variable name, this lays the items out as a grid of two columns.
        GridLayoutManager linearLayoutManager = new GridLayoutManager(this, 2);

        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                // Image loading is paused while the list is dragged or settling and resumed once
                // it is idle, so images are requested only while the list is still.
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

    @Override
    public void onResume()
    {
        super.onResume();
        // Loads on every resume rather than once, so returning from another screen refreshes the
        // list.
        loadProfileViews();
    }

    /**
     * Collects the object ids of users whose seen flag is false and sends them in one background
     * Cloud function call; with no such users no call is made, and exceptions thrown while
     * building or starting the call are logged, not rethrown.
     */
    private void notifyViewedUsers(List<ClubUser> clubUserList) {

        if (clubUserList != null) {

            try {

                List<String> userIds = new ArrayList<>();

                for(ClubUser clubUser: clubUserList) {

                    if (clubUser.isSeen() == false)
                        userIds.add(clubUser.getObjectId());
                }

                if (userIds.size() > 0) {

                    HashMap<String, Object> params = new HashMap<>();
                    // Both the parameter key and the function name come from D129523.lookup; the
                    // parameter value is the list of ids.
                    params.put(D129523.lookup(20), userIds);
                    ParseCloud.callFunctionInBackground(D129523.lookup(21), params);
                }

            } catch(Exception ex) {
                DebugLog.logException(ex);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            // On every pause the shared VideoPlayerManager is told to play with null arguments and
            // an empty string; any exception is printed and ignored.
            VideoPlayerManager.getInstance().play(null, "", null);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home finishes the activity; every item is reported as handled by returning true.
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            finish();
        }
        return true;
    }

    @Override
    public void onClick(View v) {

        // Only the action bar's menu layout id closes the screen; clicks on other views do
        // nothing.
        if (v.getId() == R.id.ly_abb_menu_layout)
            finish();
    }
}
