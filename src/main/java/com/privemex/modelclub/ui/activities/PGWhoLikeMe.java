/*
 * Lists, in a two-column grid, the users paired with the cached current user. onResume calls
 * onRefresh until an adapter exists, and swiping calls it too. onRefresh shows the loader and asks
 * the cached user to fetchPairs with this activity as callback. onComplete hides the loader and,
 * for FIND_PAIRS, either toasts the error or builds a FeedAdapter from getPairedUsers, showing the
 * empty layout when it has no items. Scrolling pauses and resumes ImageLoader.
 */
package com.privemex.modelclub.ui.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privemex.modelclub.R;
import com.privemex.modelclub.customs.CustomVerticalRecyclerView;
import com.privemex.modelclub.customs.SGActionBar;
import com.privemex.modelclub.parse.parseclasses.ParsePair;
import com.parse.ParseException;

import java.util.List;
import java.util.Locale;

import unnamed.AppSettings;
import unnamed.DebugLog;
import unnamed.FeedAdapter;
import unnamed.MediaOperation;
import unnamed.TypedOperationCallback;
import unnamed.UserRepository;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Displays user who like the current users in a grid format
 */
public class PGWhoLikeMe extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, TypedOperationCallback<List<ParsePair>> {
    private RelativeLayout loadingLayout, emptyLayout;
    private SwipeRefreshLayout refreshLayout;
    private CustomVerticalRecyclerView pairsRecycler;
    /**
     * Null until the first successful FIND_PAIRS result. onResume uses it as the "not loaded"
     * mark: after a failure it stays null, so the next resume fetches again.
     */
    private FeedAdapter pairsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_who_likes_me);

        ActionBar actionBar = getSupportActionBar();
        SGActionBar sgActionBar = findViewById(R.id.pg_who_like_me_action_bar);
        loadingLayout = findViewById(R.id.pg_who_likes_loading_loader);
        emptyLayout = findViewById(R.id.pg_who_likes_empty_layout);
        refreshLayout = findViewById(R.id.pg_who_likes_swipe_container);
        pairsRecycler = findViewById(R.id.pg_who_likes_recycler);
        TextView emptyTitle = findViewById(R.id.pg_who_likes_empty_layout_title);

        //hide action bar
        if(actionBar != null) actionBar.hide();

        //setup sgAction bar
        sgActionBar.setFirstSlotVisibility(View.GONE);
        sgActionBar.setSecondSlotVisibility(View.GONE);
        sgActionBar.setThirdSlotVisibility(View.GONE);
        sgActionBar.setFourthSlotVisibility(View.GONE);
        sgActionBar.setFifthSlotVisibility(View.GONE);
        sgActionBar.setActionIconVisibility(View.VISIBLE);
        sgActionBar.setContainerVisibility(View.VISIBLE);
        sgActionBar.setRootBackgroundColor(ContextCompat.getColor(this, R.color.background_blue));
        sgActionBar.setTitle("");
        sgActionBar.setActionIconBackgroundColor(ContextCompat.getColor(this, R.color.primary));
        // The action icon is 3.2 times sgActionButtonHeight wide and one height high.
        sgActionBar.setActionIconSize((int)(3.2f * getResources().getDimensionPixelOffset(R.dimen.sgActionButtonHeight)),
                getResources().getDimensionPixelOffset(R.dimen.sgActionButtonHeight));
        sgActionBar.setActionIconRes(R.drawable.ui_who_like_me);
        sgActionBar.setLeftIconRes(R.drawable.ui_back_button);
        sgActionBar.setLeftIconTint(R.color.background_white);
        sgActionBar.setOnClickListener(this);

        //setup other dynamic views
        String gender = UserRepository.getInstance().getCachedUser().isFemale() ? getString(R.string.label_share_feminine)
                : getString(R.string.label_share_masculine);
        emptyTitle.setText(String.format(Locale.UK, getString(R.string.like_me_empty), gender));

        emptyLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        // Giving the loader a listener makes it clickable, so it takes touches while shown.
        // onClick has no case for its id.
        loadingLayout.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);

        //setup recycler views (grid layout)
        setupRecycler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches only while nothing is loaded, so returning after a success keeps the current
        // grid.
        if(pairsAdapter == null) onRefresh();
    }

    @Override
    public void onPause(){
        // Stops the swipe spinner and its animation when leaving the screen. Errors are only
        // logged.
        super.onPause();
        try{
            if(refreshLayout != null) {
                refreshLayout.setRefreshing(false);
                refreshLayout.destroyDrawingCache();
                refreshLayout.clearAnimation();
            }
        }catch(Exception ex){
            DebugLog.logException(ex);
        }
    }

    @Override
    public void onRefresh() {
        try {
            // The swipe spinner is stopped at once; loadingLayout shows progress until onComplete
            // hides it.
            if(refreshLayout != null) refreshLayout.setRefreshing(false);
            if(loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
            if(emptyLayout != null) emptyLayout.setVisibility(View.GONE);
            // The result arrives in onComplete, as this activity is the callback.
            UserRepository.getInstance().getCachedUser().fetchPairs(this);
        }catch(Exception e){
            DebugLog.logException(e);
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.actionBarNavigation:
                finish();
                break;
        }
    }

    @Override
    public void onComplete(String operationId, MediaOperation forOperation, List<ParsePair> object, ParseException exception) {
        try {
            // The loader is hidden for every operation, before the FIND_PAIRS check.
            if(loadingLayout != null) loadingLayout.setVisibility(View.GONE);

            // Only FIND_PAIRS results rebuild the grid. The list comes from the cached user's
            // paired users, not from the callback argument. A failed fetch is reported instead.
            if(forOperation == MediaOperation.FIND_PAIRS) {
                if(exception != null){
                    DebugLog.logException(exception);
                    String message = exception.getLocalizedMessage();
                    Toast.makeText(this, message != null ? message : exception.toString(), Toast.LENGTH_LONG).show();
                    return;
                }
                // A new adapter on each success replaces the previous one and marks the screen as
                // loaded for onResume.
                pairsAdapter = new FeedAdapter(UserRepository.getInstance().getCachedUser().getPairedUsers(),
                        null, getSupportFragmentManager(), null, null);

                if(pairsRecycler != null) pairsRecycler.setAdapter(pairsAdapter);

                // No items shows the empty layout; any items hide it.
                if(pairsAdapter.getItemCount() <= 0){
                    if(emptyLayout != null) emptyLayout.setVisibility(View.VISIBLE);
                }else if(emptyLayout != null) emptyLayout.setVisibility(View.GONE);
            }
        }catch(Exception ex){
            DebugLog.logException(ex);
        }
    }

    private void setupRecycler() {
        // The viewport height is set to the screen width.
        pairsRecycler.setFocusable(true);
        pairsRecycler.setHasFixedSize(true);
        pairsRecycler.setPadding(0, 0, 0, 0);
        pairsRecycler.setViewportHeight(AppSettings.screenWidth);

        // Two columns per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        pairsRecycler.setLayoutManager(gridLayoutManager);
        pairsRecycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Image loading pauses while dragging or settling and resumes at idle, so it runs
                // only once the list is still.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        ImageLoader.getInstance().pause();
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        ImageLoader.getInstance().resume();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        ImageLoader.getInstance().pause();
                        break;
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }
}
