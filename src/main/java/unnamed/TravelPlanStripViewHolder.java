/*
 * Row holder that hosts a horizontal RecyclerView of travel plans inside an outer list. It pauses
 * image loading while that strip scrolls and turns taps into actions by position. Position 0
 * reports PROMOTE_MY_TRAVEL, and one past the last plan (plans.size() + 1) reports
 * SHOW_ALL_PROMOTE. Any position in between opens the other member's profile for plan position -
 * 1, after storing that member as the selected user.
 */
package unnamed;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.privemex.modelclub.parse.parseclasses.ParseTravelPlan;
import com.privemex.modelclub.ui.activities.ProfileOthers;

import java.util.List;

public class TravelPlanStripViewHolder extends RecyclerView.ViewHolder {

    private BrowseActionListener listener;
    /**
     * Kept so that the click callback reads the same list the strip's adapter was built from.
     */
    private List<ParseTravelPlan> travelPlans = null;

    public TravelPlanStripViewHolder(View itemView, List<ParseTravelPlan> travelPlans, BrowseActionListener listener) {
        super(itemView);

        this.travelPlans = travelPlans;
        this.listener = listener;

        RecyclerView recyclerView = itemView.findViewById(R.id.users);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        TravelPlanAdapter adapter = new TravelPlanAdapter(travelPlans);
        recyclerView.setPadding(0, 0, 0, 0);
        recyclerView.setAdapter(adapter);
        // Universal Image Loader is paused while the strip is dragged or settling and resumed once
        // it is idle, so image loads do not start mid-scroll.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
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


        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(itemView.getContext(), new RecyclerItemClickListener.ItemClickCallback() {
                    @Override
                    public void onItemClick(View view, int position) {
                        try {
                            // With 3 plans, position 0 is the promote cell, positions 1 to 3 are
                            // plans 0 to 2, and position 4 is the show-all cell.
                            if (position == 0) {
                                if (listener != null) {
                                    listener.onAction(BrowseActionListener.MenuAction.PROMOTE_MY_TRAVEL);
                                }
                            } else if (TravelPlanStripViewHolder.this.travelPlans.size() + 1 == position) {
                                if (listener != null) {
                                    listener.onAction(BrowseActionListener.MenuAction.SHOW_ALL_PROMOTE);
                                }
                            } else {
                                ParseTravelPlan plan = TravelPlanStripViewHolder.this.travelPlans.get(position - 1);

                                if (plan != null) {
                                    // The intent carries no extras, so the profile to show is
                                    // passed only through the repository's selected user, which
                                    // must be set first.
                                    UserRepository.getInstance().setSelectedUser(new ClubUser(plan.getUser()));
                                    Intent intent = new Intent(TravelPlanStripViewHolder.this.itemView.getContext(), ProfileOthers.class);
                                    // NEW_TASK is added because the start goes through the item
                                    // view's context, which need not be an activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    TravelPlanStripViewHolder.this.itemView.getContext().startActivity(intent);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure, such as a list index out of range, is logged and the
                            // tap is ignored.
                            DebugLog.logException(e);
                        }
                    }
                })
        );
    }
}
