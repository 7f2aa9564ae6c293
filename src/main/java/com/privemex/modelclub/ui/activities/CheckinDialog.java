/*
 * Shows a dialog-styled screen that lists venues passed in by the launching intent, lets the user
 * pick one row, and on confirm records a check-in for the cached user. The intent must carry
 * "venueSize" and that many serializable "venue_<i>" extras. A count of zero, or a failure while
 * reading them, closes the screen at once. The list is built by setupRecyclerView before the
 * adapter exists, so every click path checks the adapter for null. A successful check-in sets
 * RESULT_OK before closing, which lets the caller tell it apart from a cancel.
 */
package com.privemex.modelclub.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.karumi.dexter.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.DebugLog;
import unnamed.MediaOperation;
import unnamed.UserRepository;
import unnamed.RecyclerItemClickListener;
import unnamed.SpotAdapter;
import unnamed.TypedOperationCallback;
import unnamed.Venue;

public class CheckinDialog extends Activity implements View.OnClickListener {

    private RecyclerView recyclerView;
    /**
     * Stays null until onCreate has read the venues, and is never set if the screen finishes
     * early; the row-click callback and checkIn both guard on this.
     */
    private SpotAdapter adapter;
    private RelativeLayout loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; calling it afterwards makes
        // Android throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.checkin_dialog);

        TextView title = findViewById(R.id.title);
        TextView approvalMessage = findViewById(R.id.approval_message);

        Button cancel = findViewById(R.id.cancel);
        Button confirm = findViewById(R.id.confirm);
        loadingLayout = findViewById(R.id.loading_layout);

        // This runs before the adapter is created, so the click listener attached here can fire
        // while adapter is still null.
        setupRecyclerView();

        title.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        approvalMessage.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        cancel.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        confirm.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);

        List<Venue> venues = new ArrayList<>();
        int venueSize = 0;
        try {
            // Defaults to 0 when the extra is absent, so a launch without venues ends in the
            // finish call below.
            venueSize = getIntent().getIntExtra("venueSize", 0);
            if (venueSize > 0) {
                for (int i = 0; i < venueSize; i++) {
                    // Keys run from "venue_0" to "venue_<venueSize-1>". An absent key adds a null
                    // entry, while an extra of another type throws ClassCastException, which the
                    // catch below handles by closing the screen.
                    venues.add((Venue) getIntent().getSerializableExtra("venue_" + i));
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
            // The return keeps the rest of setup from running on an activity that is already
            // finishing.
            finish();
            return;
        }

        if (venueSize <= 0) {
            finish();
            return;
        } else {
            adapter = new SpotAdapter(venues);
            recyclerView.setAdapter(adapter);

            // The list takes the height of all rows, but at most four fifths of the remaining screen height
            int recyclerViewRequiredHeight = venueSize * getResources().getDimensionPixelOffset(R.dimen.venue_row_height);
            // The product is taken before the integer division by 5. For example, with
            // screenHeight 1920 and paddings and bar height of 16, 56 and 32, this is
            // (1920-16-56-32)*4/5 = 1816*4/5 = 1452.
            int recyclerViewAvailableHeight = (AppSettings.screenHeight -  getResources().getDimensionPixelOffset(R.dimen.small_padding) -  getResources().getDimensionPixelOffset(R.dimen.action_bar_height) - getResources().getDimensionPixelOffset(R.dimen.large_padding)) * 4/5;

            ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
            // Smaller of the two values. With a row height of 72, five rows need 360 and get
            // exactly 360, while thirty rows need 2160 and are capped at 1452, so the list
            // scrolls.
            params.height = (recyclerViewRequiredHeight <= recyclerViewAvailableHeight) ? recyclerViewRequiredHeight : recyclerViewAvailableHeight;
            DebugLog.error("XR: " + recyclerViewRequiredHeight);
            DebugLog.error("XM: " + recyclerViewAvailableHeight);
            DebugLog.error("XX: " + params.height);
            // The changed height only takes effect once the params are set back on the view.
            recyclerView.setLayoutParams(params);
        }

        // Hidden only after the list has been sized; the early-finish paths return before reaching
        // this line.
        loadingLayout.setVisibility(View.GONE);
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setFocusable(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setPadding(0, 0, 0, 0);
        // One span, with every item taking that span, so the grid behaves as a single-column list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        // Image loading is paused while the list is dragged or settling and resumed when it goes
        // idle, so images are not fetched for rows that are only passing by.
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
        });

        // A tap only records the selected index; the full refresh redraws rows so the highlight
        // moves to the new row.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    if (adapter != null) {
                        adapter.setSelectedIndex(position);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.confirm:
                checkIn();
                break;
        }
    }

    /**
     * Does nothing unless the adapter exists and returns a venue for the stored selected index.
     */
    private void checkIn() {
        if (adapter != null) {
            Venue selectedVenue = adapter.getItem(adapter.getSelectedIndex());
            if (selectedVenue != null) {
                try {
                    // The call is asynchronous and the outcome arrives in onComplete. On failure
                    // the screen stays open so the user can try again, and only the loading
                    // overlay is hidden.
                    UserRepository.getInstance().getCachedUser().setCheckIn(selectedVenue.getId(), selectedVenue.getName(), new TypedOperationCallback<Boolean>() {
                        @Override
                        public void onComplete(String taskId, MediaOperation mediaOperation, Boolean result, ParseException exception) {
                            try {
                                if (exception == null) {
                                    setResult(RESULT_OK);
                                    dismiss();
                                }
                                loadingLayout.setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                DebugLog.logException(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }
    }

    /**
     * Cancel and a successful check-in both end here. A cancel leaves the result unset, while a
     * success has already set RESULT_OK.
     */
    private void dismiss() {
        finish();
    }

}
