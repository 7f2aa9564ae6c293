/*
 * Shows one travel plan row: the city as the title, the date range as "dd.MM-dd.MM", a badge while
 * the plan's promotion has not ended, and an overlay when the row is selected. bind stores the
 * plan, so that a later click on the delete icon or the overlay can hand it to the
 * TravelPlanListener along with the current adapter position. Colours and fonts that never change
 * are applied once in the constructor. Per-row state is reset in bind because the holder is reused
 * for other rows.
 */
package unnamed;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privemex.modelclub.R;
import com.privemex.modelclub.parse.parseclasses.ParseTravelPlan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TravelPlanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView titleView;
    private TextView dateView;
    private ImageView iconView;
    private ImageView deleteButton;
    private RelativeLayout overlayLayout;
    private ImageView badgeView;
    /**
     * Kept from the last bind, so onClick reports the plan shown at click time; it stays null
     * until bind runs.
     */
    private ParseTravelPlan travelPlan = null;
    private TravelPlanListener listener;

    public TravelPlanViewHolder(View itemView, TravelPlanListener callback) {
        super(itemView);

        listener = callback;

        titleView = itemView.findViewById(R.id.textViewTravelPlanTitle);
        dateView = itemView.findViewById(R.id.textViewTravelPlanDate);
        iconView = itemView.findViewById(R.id.imageViewTravelPlanIcon);
        deleteButton = itemView.findViewById(R.id.imageViewTravelPlanDelete);

        TextView headerView = itemView.findViewById(R.id.textViewTravelPlanListHeader);

        overlayLayout = itemView.findViewById(R.id.relativeLayoutTravelPlanOverlay);

        badgeView = itemView.findViewById(R.id.imageBadgeCheckedTP);

        titleView.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        dateView.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        headerView.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        titleView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.techOrange));
        badgeView.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.bubbleFont));
        deleteButton.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.bubbleFont));

        deleteButton.setOnClickListener(this);
        overlayLayout.setOnClickListener(this);
    }

    public void bind(ParseTravelPlan item, boolean selected) {
        travelPlan = item;

        // The selected flag controls only the overlay; the delete icon is INVISIBLE in both cases.
        if (selected) {
            deleteButton.setVisibility(View.INVISIBLE);
            overlayLayout.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.INVISIBLE);
            overlayLayout.setVisibility(View.GONE);
        }

        badgeView.setVisibility(isFuture(item) ? View.VISIBLE : View.INVISIBLE);

        titleView.setVisibility(View.VISIBLE);
        iconView.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.techOrange));
        dateView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.travelPlanDate));

        Date fromDate = null;
        Date toDate = null;
        String city = "";

        if (travelPlan != null) {
            fromDate = travelPlan.getFromDate();
            toDate = travelPlan.getToDate();
            city = travelPlan.getCity();
        }

        // A null plan, or a plan with no city, shows "..." as the title.
        if (city == null || city.isEmpty()) {
            city = "...";
        }

        // Each missing end is replaced by "...": 5 March to 12 March gives "05.03-12.03", and a
        // plan without a start date gives "...-12.03".
        String dateString = "";
        if (fromDate != null) {
            dateString = new SimpleDateFormat("dd.MM", Locale.US).format(fromDate) + "-";
        } else {
            dateString = "...-";
        }

        if (toDate != null) {
            dateString += new SimpleDateFormat("dd.MM", Locale.US).format(toDate);
        } else {
            dateString += "...";
        }

        titleView.setText(city);
        dateView.setText(dateString);
    }

    @Override
    public void onClick(View v) {
        // Both the delete icon and the overlay report the DELETE action for the stored plan.
        switch (v.getId()) {
            case R.id.imageViewTravelPlanDelete:
                if (listener != null) {
                    listener.onTravelPlanAction(travelPlan, getAdapterPosition(), TravelPlanListener.TravelPlanAction.DELETE);
                }
                break;
            case R.id.relativeLayoutTravelPlanOverlay:
                if (listener != null) {
                    listener.onTravelPlanAction(travelPlan, getAdapterPosition(), TravelPlanListener.TravelPlanAction.DELETE);
                }
                break;
        }
    }

    /**
     * True only when the plan has a promotion end date strictly later than the server clock's
     * current date. A null plan, a missing date or any exception gives false, so the badge stays
     * hidden.
     */
    private boolean isFuture(ParseTravelPlan plan) {

        if (plan == null) {
            return false;
        }

        try {
            Date date = plan.getPromotionEndDate();
            return date != null ? (date.getTime() - ServerClock.getInstance().getServerDate().getTime()) > 0 : false;
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        return false;
    }
}
