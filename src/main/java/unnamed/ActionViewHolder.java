/*
 * Shows one venue row in a list: the venue's id as the title, its category names as a tag line,
 * and an optional follow toggle button. The constructor decides once whether the button exists.
 * bind fills the texts and colours the button from the cached user's saved spots. onClick asks the
 * ActionListener to toggle the row at the current adapter position, then recolours the button from
 * the boolean it returns. Both paths use the same mapping: following gives the green background,
 * green text and the remove label, and not following gives the white background, light orange text
 * and the follow label.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.privemex.modelclub.R;

import java.util.List;

public class ActionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Set only in the constructor. When false the button is GONE and never gets a click listener,
     * and neither bind nor onClick touches its styling.
     */
    private boolean showFollowButton = true;
    private TextView nameView;
    private TextView tagsView;
    private Button followButton;
    private ActionListener listener;

    public ActionViewHolder(View itemView, ActionListener callback, boolean showButton) {
        super(itemView);

        listener = callback;
        showFollowButton = showButton;

        nameView = itemView.findViewById(R.id.textViewPlaceName);
        tagsView = itemView.findViewById(R.id.textViewCategories);
        followButton = itemView.findViewById(R.id.buttonFollowPlace);

        nameView.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont(), Typeface.BOLD);
        tagsView.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont(), Typeface.ITALIC);
        followButton.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        if (showFollowButton) {
            followButton.setOnClickListener(this);
        } else {
            followButton.setVisibility(View.GONE);
        }
    }

    public void bind(Venue item) {
        if (item != null) {
            try {
                DebugLog.error(item.getId());
                nameView.setText(item.getId());

                // Each name is appended with a trailing space, so ["Bar", "Club"] becomes "Bar
                // Club ". A null category holder, a null list or an empty list leaves it "", and
                // the tag line is then hidden.
                String category = "";
                if (item.getCategories() != null && item.getCategories().getNames() != null) {
                    List<String> categories = item.getCategories().getNames();
                    for (String tag : categories) {
                        category += tag + " ";
                    }
                }

                if (category.isEmpty()) {
                    tagsView.setVisibility(View.GONE);
                } else {
                    tagsView.setVisibility(View.VISIBLE);
                    tagsView.setText(category);
                }

                if (showFollowButton) {
                    // The cached user must be present here. If it is null, the call throws and the
                    // catch below logs it, leaving the button styled as it was for its previous
                    // row.
                    ClubUser cachedUser = UserRepository.getInstance().getCachedUser();
                    boolean following = cachedUser.hasUserSpot(item);
                    followButton.setBackgroundResource(following ? R.drawable.btn_green : R.drawable.btn_white);
                    followButton.setTextColor(ContextCompat.getColor(itemView.getContext(), following ? R.color.techGreen : R.color.techOrangeLight));
                    followButton.setText(following ? R.string.RemoveText : R.string.FollowText);
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonFollowPlace:
                if (listener != null && showFollowButton) {
                    // The listener's return value is taken as the new follow state; the button is
                    // not restyled from the cached user here.
                    boolean following = listener.onActionClick(v.getContext(), getAdapterPosition());
                    followButton.setBackgroundResource(following ? R.drawable.btn_green : R.drawable.btn_white);
                    followButton.setTextColor(ContextCompat.getColor(itemView.getContext(), following ? R.color.techGreen : R.color.techOrangeLight));
                    followButton.setText(following ? R.string.RemoveText : R.string.FollowText);
                }
                break;
        }
    }

    public interface ActionListener {
        boolean onActionClick(Context context, int position);
    }
}
