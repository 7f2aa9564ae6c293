/*
 * Hosts a horizontal photo strip of club users inside an outer list row, plus an optional share
 * image. The constructor does all the work. It shows the share image only when the ImageLoader
 * singleton holds a valid response and a bitmap. It wires a horizontal LinearLayoutManager with a
 * PhotoListAdapter over the given user list, and pauses the universal image loader while the strip
 * is dragged or settling. It routes item taps either to a profile screen or to the
 * BrowseActionListener. The same user list object is given to the adapter and read by the tap
 * handler.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.privemex.modelclub.R;
import com.privemex.modelclub.ui.activities.PGProfileOther;
import com.privemex.modelclub.ui.activities.ProfileOthers;

import java.util.List;

public class HorizontalListViewHolder extends RecyclerView.ViewHolder {

    private List<ClubUser> items;
    private BrowseActionListener callback;
    /**
     * Captured once in the constructor from the image loader. openShare reads its link to choose a
     * target, and its imageUrl as the package name or web address.
     */
    private ApiResponse shareInfo;

    public HorizontalListViewHolder(View itemView, List<ClubUser> itemlist, BrowseActionListener listener) {
        super(itemView);

        items = itemlist;
        callback = listener;

        ImageView imageShare = itemView.findViewById(R.id.imageViewShare);

        if (!ApiResponse.isInvalid(ImageLoader.getInstance().getResponse()) &&
                ImageLoader.getInstance().getBitmap() != null) {
            shareInfo = ImageLoader.getInstance().getResponse();
            imageShare.setVisibility(View.VISIBLE);
            imageShare.setImageBitmap(ImageLoader.getInstance().getBitmap());
            imageShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openShare(v.getContext());
                }
            });
        } else {
            imageShare.setVisibility(View.GONE);
        }

        RecyclerView horizontalList = itemView.findViewById(R.id.recyclerViewHorizontal);
        horizontalList.setHasFixedSize(true);

        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        horizontalList.setHasFixedSize(true);
        horizontalList.setLayoutManager(horizontalLayoutManager);

        PhotoListAdapter horizontalAdapter = new PhotoListAdapter(items);
        horizontalList.setPadding(0, 0, 0, 0);
        horizontalList.setAdapter(horizontalAdapter);
        // Image loading resumes only when the strip is idle, so no new images are loaded while the
        // user drags or a fling settles.
        horizontalList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().resume();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().pause();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().pause();
                        break;
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        horizontalList.addOnItemTouchListener(new RecyclerItemClickListener(itemView.getContext(), new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // Tap positions are offset by one from the list: with 3 users, positions 1 to
                    // 3 open items 0 to 2, while positions 0 and 4 ask the callback for new users.
                    // Any exception, such as an out-of-range index, is logged.
                    if (items.size() + 1 != position && position != 0) {
                        switch (UserType.fromLabel("TravelClub")) {
                            case MC:
                                UserRepository.getInstance().setSelectedUser(items.get(position - 1));
                                Intent intent = new Intent(view.getContext(), ProfileOthers.class);
                                // The flag lets the activity start from the view's context even
                                // when that context is not an activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                view.getContext().startActivity(intent);
                                break;
                            case PG:
                                UserRepository.getInstance().setSelectedUser(items.get(position - 1));
                                intent = new Intent(view.getContext(), PGProfileOther.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                view.getContext().startActivity(intent);
                                break;
                        }
                    } else {
                        if (callback != null) {
                            callback.onAction(BrowseActionListener.MenuAction.GET_NEW_USERS);
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        }));
    }

    private void openShare(Context context) {
        if (ApiResponse.isInvalid(shareInfo)) {
            return;
        }

        // Only the "App" and "Web" links act; any other value does nothing.
        switch (shareInfo.link) {
            case "App":
                openMarketPage(context);
                break;
            case "Web":
                openWebPage(context);
                break;
        }
    }

    private void openMarketPage(Context context) {
        String appPackageName = shareInfo.imageUrl;
        try {
            // Tries the store app through a market: URI first, and falls back to the https store
            // page when no activity handles that URI.
            itemView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void openWebPage(Context context) {
        // Here imageUrl is used as the page address itself.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shareInfo.imageUrl)));
    }
}
