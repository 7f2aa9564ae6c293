/*
 * Builds a feed of square profile cards that may be preceded by up to three horizontal strips:
 * header profiles, travel plans and fashion shows. getItemViewType uses the list sizes to decide
 * which of the first three positions hold strips. rowsBefore counts those strips, and both
 * getItemCount and onBindViewHolder use that count to map adapter positions to card indexes. Cards
 * are revealed gradually: the visible count starts at 30 at most, and getPhoto raises it by 50 as
 * binding nears the end. Each card holder is registered as an ItemCheckListener, so check-state
 * changes reported to onItemStateChanged reach all of them.
 */
package unnamed;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privemex.modelclub.parse.parseclasses.ParseFashionShows;
import com.privemex.modelclub.parse.parseclasses.ParseTravelPlan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MixedFeedAdapter extends SelectableAdapter {

    public enum Mode {
        STREAM,
        FAVORITE,
        VIEWER,
        IN_SPOT,
        PAIR
    }

    private Mode mode;
    private List<ClubUser> items, headerItems;
    private List<ParseFashionShows> shows;
    private List<ParseTravelPlan> plans, pinnedPlans;
    private ItemEventListener listener;
    private int visibleCount = 0;
    private List<ItemCheckListener> listeners;
    private FragmentManager fragmentManager;
    private BrowseActionListener host;

    /**
     * Adapter for a feed of profile cards, optionally preceded by horizontal lists of
     * header profiles, travel plans and fashion shows.
     *
     * @param items - the list of profiles shown as cards
     * @param headerItems - the list of header profiles
     * @param plans - the list of travel plans
     * @param shows - the list of fashion shows
     */
    public MixedFeedAdapter(Mode mode, List<ClubUser> items, List<ClubUser> headerItems, List<ParseTravelPlan> plans, List<ParseFashionShows> shows, FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        this.mode = mode;
        // In FAVORITE and PAIR modes the items are copied into a new list and plans and shows are
        // not kept, so no plan or show strip appears; in other modes the caller's lists are used
        // directly.
        if(mode == Mode.FAVORITE || mode == Mode.PAIR) {
            this.items = new ArrayList<>();
            this.items.addAll(items);
        } else {
            this.items = items;
            this.shows = shows;
            this.plans = plans;
        }
        this.headerItems = headerItems;
        try {
            // pinnedPlans takes the plans list only when settings are available and report a
            // travel plan; otherwise it ends up as an empty list.
            if(UserRepository.getInstance().getSettings() == null) UserRepository.getInstance().fetchSettings();
            if(UserRepository.getInstance().getSettings() != null)
                if(UserRepository.getInstance().getSettings().isMCAHasTravelPlan()) pinnedPlans = plans;
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        if(this.items == null) this.items = new ArrayList<>();
        if(this.headerItems == null) this.headerItems = new ArrayList<>();
        if(pinnedPlans == null) pinnedPlans = new ArrayList<>();
        if(this.shows == null) this.shows = new ArrayList<>();
        // Example: 12 items start with all 12 visible; 200 items start with 30.
        visibleCount = this.items.size() > 30 ? 30 : this.items.size();
        listeners = new ArrayList<>();
    }

    /**
     * The listener is handed to each ProfileCardHolder when it is created, so it reaches only card
     * holders created after this call.
     */
    public void setListener(ItemEventListener listener) {
        this.listener = listener;
    }

    /**
     * Only this reference is dropped; card holders already created keep the listener they were
     * given.
     */
    public void clear() {
        this.listener = null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if(viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_type_horizontal, parent, false);
            holder = new HorizontalListViewHolder(view, headerItems, host);
        } else if(viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_type_horizontal_secondary, parent, false);
            holder = new TravelPlanStripViewHolder(view, plans, host);
        } else if(viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_type_horizontal_secondary, parent, false);
            holder = new ShowListViewHolder(view, shows, host);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_type_normal, parent, false);
            RecyclerView list = (RecyclerView)parent;
            // Cards are square, as wide as the list minus list_margin on both sides; a 1080 px
            // wide list with a 24 px margin gives 1032 by 1032 px cards.
            int streamItemW = list.getLayoutManager().getWidth() - view.getResources().getDimensionPixelOffset(R.dimen.list_margin) * 2;
            int streamItemH = streamItemW;
            ProfileCardHolder profileCardHolder = new ProfileCardHolder(view, streamItemW, streamItemH, mode, listener, fragmentManager);
            holder = profileCardHolder;
            addListener(profileCardHolder);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            // Strip rows receive their lists when they are created, so there is nothing to bind
            // for them here.
            if(getItemViewType(position) == 1 || getItemViewType(position) == 3 || getItemViewType(position) == 4) return;
            // shift past the horizontal lists shown before the card. Example: with header items and
            // plans but no shows, adapter position 2 maps to items[0].
            ClubUser item = getPhoto(position - rowsBefore(position));
            if(item != null) ((ProfileCardHolder) holder).bind(item);
        } catch (Exception e) {
            DebugLog.logException(e);
        }

    }

    private void addListener(ItemCheckListener listener) {
        try {
            if(listeners == null) listeners = new ArrayList<>();
            Iterator<ItemCheckListener> it = listeners.iterator();
            while (it.hasNext()) {
                ItemCheckListener l = it.next();
                try {
                    if (l.equals(listener)) return;
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
            listeners.add(listener);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private void notifyListeners(int position, boolean isChecked) {
        try {
            Iterator<ItemCheckListener> it = listeners.iterator();
            while (it.hasNext()) {
                ItemCheckListener l = it.next();
                try {
                    l.onItemChecked(position, isChecked);
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    @Override
    public int getItemCount() {
        // Example: with header items, plans, shows and 100 items, rowsBefore(3) is 3 and the count
        // starts at 30 + 3 = 33.
        return visibleCount + rowsBefore(3);
    }

    /** The horizontal rows before a position; they can only sit at positions 0 to 2. */
    private int rowsBefore(int position) {
        int rows = 0;
        // The loop stops at the smaller of position and 3, so strips are only looked for in the
        // first three rows.
        for(int row = 0; row < Math.min(position, 3); row++) if(getItemViewType(row) != 2) rows++;
        return rows;
    }

    @Override
    public int getItemViewType(int position) {
        try {
            if(headerItems != null && headerItems.size() > 0) {
                if(position == 0) return 1;
                if(shows != null && shows.size() > 0 && position == 2) return 4;
                if(plans != null && plans.size() > 0 && position == 1) return 3;
                return 2;
            }
            return shows != null && shows.size() > 0 && position == 0 ? 4 : 2;
        } catch (Exception e) {
            // Any failure while working out the type falls back to a card.
            return 2;
        }
    }

    private ClubUser getPhoto(int position) {
        try {
            // grow the visible range in steps of 50 as binding nears its end
            if((position >= visibleCount - 50) && (visibleCount != items.size())) {
                int shown = visibleCount;
                visibleCount += 50;
                if(visibleCount >= items.size()) visibleCount = items.size();
                // The insert start adds the strip rows, so it is an adapter position rather than a
                // card index.
                notifyItemRangeInsertedAfterBind(shown + rowsBefore(3), visibleCount - shown);
            }
            return items.get(position);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
        // After a failure a ClubUser built from null is returned; it is non-null, so
        // onBindViewHolder still binds it.
        return new ClubUser(null);
    }

    @Override
    public void onItemStateChanged(int position, boolean isChecked) {
        // Passes the change on to every registered card holder.
        notifyListeners(position, isChecked);
    }
}
