/*
 * Fills one row of an outer list with a horizontal RecyclerView (R.id.users) backed by a
 * ShowAdapter over the same shows list this holder keeps. While that inner list is dragged or
 * settling, the shared ImageLoader is paused, and it resumes when scrolling stops. Taps reach the
 * holder through RecyclerItemClickListener and are sorted by the adapter's view type: the footer
 * type opens FashionActivity, and a show type opens SearchResult for that show. All wiring happens
 * once in the constructor, so a holder stays bound to the list it was built with.
 */
package unnamed;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.privemex.modelclub.parse.parseclasses.ParseFashionShows;
import com.privemex.modelclub.ui.activities.FashionActivity;
import com.privemex.modelclub.ui.activities.SearchResult;

import java.util.List;

/**
 * The horizontal fashion-show row of the mixed feed (ShowAdapter: header, shows, footer). Tapping
 * a show opens the members of that show (SearchResult "fashion_show_search"); the footer opens
 * the full list of brands and shows (FashionActivity).
 */
public class ShowListViewHolder extends RecyclerView.ViewHolder {

    private BrowseActionListener listener;
    /**
     * The same list object the adapter renders, so adapter positions and indexes here only line up
     * while both see the same contents.
     */
    private List<ParseFashionShows> shows = null;

    public ShowListViewHolder(View itemView, List<ParseFashionShows> shows, BrowseActionListener listener) {
        super(itemView);

        this.shows = shows;
        this.listener = listener;

        RecyclerView recyclerView = itemView.findViewById(R.id.users);
        // The inner list's size does not depend on its contents, so adapter changes skip a full
        // relayout of the row.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        final ShowAdapter adapter = new ShowAdapter(shows);
        recyclerView.setPadding(0, 0, 0, 0);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // ImageLoader is a singleton, so pausing here halts image loading
                        // app-wide, not just in this row, until some list goes idle again.
                        ImageLoader.getInstance().resume();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        ImageLoader.getInstance().pause();
                        break;
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(itemView.getContext(), new RecyclerItemClickListener.ItemClickCallback() {
                    @Override
                    public void onItemClick(View view, int position) {
                        try {
                            // Type 3 is the footer and type 2 a show. Any other type, such as the
                            // leading header, is ignored.
                            int type = adapter.getItemViewType(position);
                            if (type == 3) {
                                Intent intent = new Intent(ShowListViewHolder.this.itemView.getContext(), FashionActivity.class);
                                // itemView's context need not be an Activity, and starting an
                                // activity from a non-Activity context requires
                                // FLAG_ACTIVITY_NEW_TASK.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ShowListViewHolder.this.itemView.getContext().startActivity(intent);
                            } else if (type == 2) {
                                // Subtracts one for the item ahead of the shows. For example, a
                                // tap at adapter position 1 opens shows.get(0).
                                ParseFashionShows show = ShowListViewHolder.this.shows.get(position - 1);

                                if (show != null) {
                                    Intent intent = new Intent(ShowListViewHolder.this.itemView.getContext(), SearchResult.class);
                                    // SearchResult reads the search kind from "extra_data_type"
                                    // and the show from "fashion_show_id".
                                    intent.putExtra("extra_data_type", "fashion_show_search");
                                    intent.putExtra("fashion_show_id", show.getObjectId());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ShowListViewHolder.this.itemView.getContext().startActivity(intent);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure in the tap handling, such as an out-of-range index or a
                            // failed startActivity, is logged rather than escaping from touch
                            // dispatch.
                            DebugLog.logException(e);
                        }
                    }
                })
        );
    }
}
