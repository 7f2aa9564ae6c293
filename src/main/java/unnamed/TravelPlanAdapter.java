/*
 * Lists travel plans as cards, each showing the traveller's face, name, a number taken from their
 * level, the place and the dates. The cards sit between a header cell and, when there are more
 * than two plans, a footer cell. The header is at position 0, plan i at position i + 1, and the
 * footer comes after the last plan. Each card wraps the plan's user in a ClubUser to read the
 * profile fields, and all cells size themselves from AppSettings.screenWidth minus twice
 * view_pager_margin.
 */
package unnamed;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privemex.modelclub.parse.parseclasses.ParseTravelPlan;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TravelPlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Not null after construction; a null argument becomes an empty list.
     */
    private List<ParseTravelPlan> plans;

    public TravelPlanAdapter(List<ParseTravelPlan> plans) {
        this.plans = plans;
        if(this.plans == null) this.plans = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0) return 1;
        else if(plans.size() > 1 && position == plans.size() + 1) return 3;
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 1:
                holder = new PlanHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_travel_plan_header, parent, false));
                break;
            case 3:
                holder = new PlanFooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_travel_plan_item_list_footer, parent, false));
                break;
            default:
                holder = new PlanViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_travel_plan_item, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 1:
                ((PlanHeaderViewHolder) holder).bind();
                break;
            case 3:
                break;
            default:
                try {
                    ((PlanViewHolder) holder).bind(position - 1);
                } catch (Exception e) {
                     e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Example: 4 plans give 6 cells; 2 plans give 3, with no footer slot counted.
        return plans.size() > 2 ? plans.size() + 2 : plans.size() + 1;
    }

    public class PlanViewHolder extends RecyclerView.ViewHolder  {

        private TextView name, dates, place, count;
        private ImageView image, overlay;
        /**
         * Corner radius for the face image, fixed in the constructor as half the image side.
         */
        private int padding = 0;

        PlanViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imgFace);
            overlay = itemView.findViewById(R.id.imgOverlay);
            name = itemView.findViewById(R.id.txtUsername);
            count = itemView.findViewById(R.id.txtCount);
            dates = itemView.findViewById(R.id.txtDates);
            place = itemView.findViewById(R.id.txtCity);
            name.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
            count.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
            place.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
            dates.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
            // The overlay image is tinted with the oxford_blue colour.
            overlay.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.oxford_blue));
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // Width is 4/10 of the usable width, in integer arithmetic; a 1080 px screen with a 20
            // px margin leaves 1040 px, giving 416 px wide and about 288 px high.
            params.width = (AppSettings.screenWidth - itemView.getResources().getDimensionPixelOffset(R.dimen.view_pager_margin) * 2) * 4 / 10;
            params.height = (int) ((AppSettings.screenWidth - itemView.getResources().getDimensionPixelOffset(R.dimen.view_pager_margin) * 2.0f) * 5.0f / 18.0f);
            itemView.setLayoutParams(params);
            ViewGroup.LayoutParams imgParams = image.getLayoutParams();
            // The face image is square, with sides 4/11 of the cell height; 283 px gives 102 px.
            // padding is half that side, 51, and is passed to RoundedBitmapDisplayer.
            imgParams.width = imgParams.height = params.height * 4 / 11;
            image.setLayoutParams(imgParams);
            padding = imgParams.width / 2;
        }

        public void bind(int position) throws Exception {
            String url = "";
            String username = "";
            String dates = "";
            String place = "";
            // When the plan is null, count stays -1 and every string stays empty, so the card
            // shows "-1" with blank text and an empty image URL.
            int count = -1;
            ParseTravelPlan plan = plans.get(position);
            if(plan != null) {
                // The plan's user is wrapped in a ClubUser to read the club name, level and
                // profile image URL.
                ClubUser profile = new ClubUser(plan.getUser());
                username = profile.getClubName();
                count = profile.getLevel();
                url = profile.getProfileImageUrl();
                Date fromDate = plan.getFromDate();
                Date toDate = plan.getToDate();
                String city = plan.getCity();
                String country = plan.getCountry();
                // A missing city or country is replaced by "...", so a plan with no city reads
                // "..., " followed by the country.
                if(city != null && !city.isEmpty()) place = city + ", ";
                else place = "..., ";
                if(country != null && !country.isEmpty()) place += country;
                else place += "...";
                // Each date is formatted as a two-digit day, a dot and a two-digit month, and the
                // start and end are joined by a hyphen; a missing start or end is shown as "...".
                if(fromDate != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM", Locale.US);
                    dates = sdf.format(fromDate) + "-";
                } else dates = "...-";
                if(toDate != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM", Locale.US);
                    dates += sdf.format(toDate);
                } else dates += "...";
            }
            name.setText(username);
            // With Locale.US the number is always written in ASCII digits, whatever the device
            // locale.
            this.count.setText(String.format(Locale.US, "%d", count));
            this.place.setText(place);
            this.dates.setText(dates);
            // The face image loads through the rounded displayer, using the padding worked out in
            // the constructor.
            new ImageDisplay(image, url, R.drawable.ic_image_empty_placeholder, R.drawable.ic_image_empty_placeholder, R.drawable.ic_image_empty_placeholder, false, true, true, true, null, new RoundedBitmapDisplayer(padding)).load();
        }

    }

    class PlanHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private int headerCount = 0;

        PlanHeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txtTitle);
            title.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
            // The title is set once here, and bind leaves it unchanged.
            title.setText(R.string.info_travel_plans);
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = (int) ((AppSettings.screenWidth - itemView.getResources().getDimensionPixelOffset(R.dimen.view_pager_margin) * 2.0f) * 5.0f / 18.0f);
            params.height = (int) ((AppSettings.screenWidth - itemView.getResources().getDimensionPixelOffset(R.dimen.view_pager_margin) * 2.0f) * 5.0f / 18.0f);
            itemView.setLayoutParams(params);
        }

        public void bind() {

        }
    }

    class PlanFooterViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        PlanFooterViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.txtMore);
            label.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // The footer is square, each side 5/18 of the usable width, the same as the height of
            // a plan card.
            params.width = (int) ((AppSettings.screenWidth - itemView.getResources().getDimensionPixelOffset(R.dimen.view_pager_margin) * 2.0f) * 5.0f / 18.0f);
            params.height = (int) ((AppSettings.screenWidth - itemView.getResources().getDimensionPixelOffset(R.dimen.view_pager_margin) * 2.0f) * 5.0f / 18.0f);
            itemView.setLayoutParams(params);
        }

    }

}
