/*
 * Shows one user's photos in a horizontal SnappyRecyclerView, sized as a square of the screen
 * width, with a text counter for the photo in view. The user must be handed over through setUser
 * before the view exists. onViewCreated builds the adapter from that user and, when the user has
 * no photos yet, fetches them and swaps in a new adapter on success. The adapter takes this
 * fragment as its ScrollListener from onResume to onStop, and onScroll updates the counter. The
 * list's own scroll listener pauses the shared ImageLoader while the list moves.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privemex.modelclub.customs.SnappyRecyclerView;
import com.parse.ParseException;

import java.util.Locale;
import com.nostra13.universalimageloader.core.ImageLoader;

/* Fragment showing a user's photos */

public class UserPhotosFragment extends Fragment implements ScrollListener {
    // ui elements
    private TextView counter;

    // ui elements
    private SnappyRecyclerView list;

    // vars
    private LinearLayoutManager layoutManager;
    /**
     * Replaced whenever a photo fetch succeeds; stays null if the view was created without a user.
     */
    private ImageListAdapter adapter;

    // user to use
    private ClubUser user;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_photo_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ui elements
        counter = view.findViewById(R.id.userPhotoCountText);
        list = view.findViewById(R.id.photoList);

        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size. That holds here because the size is fixed from screenWidth further down.
        list.setHasFixedSize(true);

        // set layout manager
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        list.setHasFixedSize(true);
        list.setLayoutManager(layoutManager);

        // AppSettings.screenWidth is used as a pixel size here: the maximum item width, and further
        // down both the width and height of the list.
        list.setMaxItemWidth(AppSettings.screenWidth);

        // setup snap helper
        list.setSnapPosition(-1);

        // must use user here
        if (user == null)
            return;

        // From here on user is non-null. Without a user, the list stays configured but empty and
        // no fetch runs.
        adapter = new ImageListAdapter(user, -1);
        list.setPadding(0, 0, 0, 0);
        adapter.setListener(this);
        list.setAdapter(adapter);

        // endless load listener
        list.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            // onLoadMore is empty, so reaching the end of the list loads nothing more.
            @Override
            public void onLoadMore(int page) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                // Loading is paused while the list is dragged or settling and resumed only at
                // SCROLL_STATE_IDLE. Because ImageLoader.getInstance() is a single shared
                // instance, the pause holds for all loading through it.
                switch (scrollState) {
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

                super.onScrollStateChanged(view, scrollState);
            }
        });

        ViewGroup.LayoutParams params = list.getLayoutParams();
        params.width = AppSettings.screenWidth;
        params.height = AppSettings.screenWidth;
        list.setLayoutParams(params);

        // call to fetch user photos
        if (user.getUserPhotos() == null || user.getUserPhotos().size() <= 0)
            user.fetchUserPhotos(new OperationCallback() {
                // The fetch runs only when the user has no photos cached, meaning a null or empty
                // list. On success a fresh adapter replaces the one made above; on error only a
                // log entry is written.
                @Override
                public void onComplete(String callId, MediaOperation operation, ParseException e) {
                    if (e == null) {
                        try {
                            // create adapter and notify
                            adapter = new ImageListAdapter(user, -1);
                            adapter.setListener(UserPhotosFragment.this);
                            list.setAdapter(adapter);
                        } catch (Exception err) {
                            DebugLog.logException(err);
                        }
                    } else {
                        DebugLog.logException(e);
                    }
                }
            });
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Re-attaching here pairs with the clearing in onStop, so the adapter calls back only
            // between onResume and onStop.
            if (adapter != null)
                adapter.setListener(this);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        try {
            if (adapter != null)
                adapter.setListener(null);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    @Override
    public void onScroll(int firstItem, int scrollState, boolean idle) {
        try {
            // scrollState is used as a zero-based photo index: with scrollState 2 and 7 photos,
            // the string is formatted with 3 and 7. A negative value, a missing user or a zero
            // count hides the counter. Locale.US fixes how the digits are written.
            if ((scrollState >= 0) && (user != null) && (user.getUserPhotoCount() != 0)) {
                counter.setVisibility(View.VISIBLE);
                counter.setText(String.format(Locale.US, getString(R.string.viewed_photo_count_format), scrollState + 1, user.getUserPhotoCount()));
            } else {
                counter.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    public void setUser(ClubUser user) {
        // Must be called before the view is created, because onViewCreated reads the field once; a
        // later call does not rebuild the list.
        this.user = user;
    }
}
