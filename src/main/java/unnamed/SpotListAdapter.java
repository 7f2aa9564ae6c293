/*
 * Shows either a list of venues or, while any pending place predictions exist, only those
 * predictions as title rows. The two lists are never mixed, because getItemViewType and
 * getItemCount both switch on whether the pending list is empty. The adapter also listens to its
 * action holders' clicks: a click on a venue not yet among the cached user's spots adds it, unless
 * the configured maximum has been reached, in which case a dialog explains the limit. A click on a
 * saved venue removes it.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.privemex.modelclub.parse.parseclasses.ParseSettings;
import com.privemex.modelclub.parse.parseclasses.ParseUserSpot;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpotListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ActionViewHolder.ActionListener {
    private Fragment fragment;
    private List<Venue> spots;
    private List<PlaceAutocompleteAdapter.PlacePrediction> pending;
    /**
     * Passed to every ActionViewHolder when it is created, so a change after construction reaches
     * only holders created later.
     */
    private boolean showActions = true;

    public SpotListAdapter(Fragment fragment, List<Venue> spots, List<PlaceAutocompleteAdapter.PlacePrediction> pendingSpots, boolean showActions) {
        this.fragment = fragment;
        // Both lists are copies of the caller's lists, so later changes to the originals do not
        // reach the adapter. Null arguments leave them empty.
        this.spots = new ArrayList<>();
        this.pending = new ArrayList<>();
        if (spots != null) {
            this.spots.addAll(spots);
        }
        if (pendingSpots != null) {
            this.pending.addAll(pendingSpots);
        }

        this.showActions = showActions;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        switch (type) {
            case 0: // spot item view
                return new ActionViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.spot_item, viewGroup, false), this, showActions);
            case 1: // used while the pending list has items
                return new TitleViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.title_item, viewGroup, false));
            // No other view type is produced by getItemViewType, so this null is never handed back
            // for rows this adapter reports.
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder != null) {
            try {
                switch (getItemViewType(i)) {
                    case 0:
                        ((ActionViewHolder) holder).bind(getSpot(i));
                        break;
                    case 1:
                        ((TitleViewHolder) holder).bind(getPending(i));
                        break;
                }
            } catch (Exception ex) {
                DebugLog.logException(ex);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // One non-empty pending list turns every row into a title row.
        if (pending != null && pending.size() > 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        // For example, 2 pending predictions and 10 spots give 2 rows, all titles. With no pending
        // items the same adapter gives 10 venue rows.
        if (pending != null && pending.size() > 0) {
            return pending.size();
        }
        if (spots != null) {
            return spots.size();
        } else
            return 0;
    }

    /**
     * Returns null for a position at or past the end. Negative positions are not checked.
     */
    public PlaceAutocompleteAdapter.PlacePrediction getPending(int pos) {
        if (pending != null && pending.size() > pos) {
            return pending.get(pos);
        } else
            return null;
    }

    public Venue getSpot(int pos) {
        if (spots != null && spots.size() > pos) {
            return spots.get(pos);
        } else
            return null;
    }

    /**
     * Returns true only when an add was started, and false when the limit dialog is shown or a
     * removal was started. The add and the remove finish asynchronously, and their callbacks only
     * log the outcome.
     */
    @Override
    public boolean onActionClick(Context context, int position) {
        // findUserSpot is given the venue at this position, and a null result means the venue is
        // not yet a saved spot.
        ParseUserSpot spotObject = UserRepository.getInstance().getCachedUser().findUserSpot(getSpot(position));
        if (spotObject == null) {
            ParseSettings settings = UserRepository.getInstance().getSettings();
            ClubUser user = UserRepository.getInstance().getCachedUser();
            DebugLog.error(settings.getMaxCountOfFavoriteSpot() + ", " + user.getVenueCount());
            // Reaching the maximum blocks the add. For example, with a limit of 5 and 5 saved
            // spots, the dialog is shown and nothing is added.
            if (user.getVenueCount() >= settings.getMaxCountOfFavoriteSpot()) {
                FragmentManager fm = fragment.getFragmentManager();
                ConfirmSupportDialog confirmDialog = new ConfirmSupportDialog();

                confirmDialog.setMessage(context.getString(R.string.spot_max_item_message));
                // Locale.UK makes the limit number in the title format the same way on every
                // device locale.
                confirmDialog.setTitle(String.format(Locale.UK, context.getString(R.string.spot_max_item_title), settings.getMaxCountOfFavoriteSpot()));
                confirmDialog.setNegativeText(context.getString(R.string.common_btn_try_again));

                // Only the try-again button is shown, and the dialog can be dismissed, so it acts
                // as a notice with no confirm action.
                confirmDialog.setPositiveVisible(false);
                confirmDialog.setNegativeVisible(true);
                confirmDialog.setCancelable(true);

                confirmDialog.show(fm, "");
                return false;
            }
            // Returns before the save completes. A failed save is only logged and is not reported
            // back to the caller or the holder.
            UserRepository.getInstance().getCachedUser().addUserSpot(getSpot(position), new TypedOperationCallback<Boolean>() {
                @Override
                public void onComplete(String s, MediaOperation info, Boolean aBoolean, ParseException ex) {
                    if (ex == null)
                        DebugLog.error("Spot Added..");
                    else
                        DebugLog.logException(ex);
                }
            });
            return true;
        } else {
            // The stored spot object found above is removed, not the venue itself.
            UserRepository.getInstance().getCachedUser().removeUserSpot(spotObject, new TypedOperationCallback<Boolean>() {
                @Override
                public void onComplete(String s, MediaOperation info, Boolean aBoolean, ParseException ex) {
                    if (ex == null)
                        DebugLog.error("Spot Removed..");
                    else
                        DebugLog.logException(ex);
                }
            });
            return false;
        }
    }
}
