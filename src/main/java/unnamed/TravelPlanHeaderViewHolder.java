/*
 * A RecyclerView row holder for the header cell. It styles the add label and icon once, at
 * construction, and turns a tap on the header layout into an ADD action that carries no plan and
 * the holder's current adapter position.
 */
package unnamed;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privemex.modelclub.R;

/**
 * The "add travel plan" row in front of the travel plans. A tap reports ADD with no plan to the
 * listener.
 */
public class TravelPlanHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * May be null; onClick then does nothing.
     */
    private TravelPlanListener listener;

    public TravelPlanHeaderViewHolder(View itemView, TravelPlanListener callback) {
        super(itemView);

        listener = callback;

        RelativeLayout headerLayout = itemView.findViewById(R.id.ly_tp_header_layout);
        ImageView iconView = itemView.findViewById(R.id.iv_tp_header_icon);
        TextView addView = itemView.findViewById(R.id.tv_tp_header_add);

        addView.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        // Tints the icon with the orange colour, resolved against the row's context.
        iconView.setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.techOrange));

        headerLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_tp_header_layout:
                if (listener != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the row is no
                    // longer bound when the tap lands.
                    listener.onTravelPlanAction(null, getAdapterPosition(), TravelPlanListener.TravelPlanAction.ADD);
                }
                break;
        }
    }
}
