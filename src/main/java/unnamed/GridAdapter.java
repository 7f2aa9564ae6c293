/*
 * Lays out a grid of ClubUser thumbnails between a fixed header row and a footer row.
 * getItemViewType maps each position to one of three view types: 1 is the placeholder header, 2 is
 * a thumbnail and 3 is the footer. onCreateViewHolder and onBindViewHolder switch on those same
 * numbers. Each thumbnail loads the user's second profile photo as a rounded image with a
 * gender-specific placeholder, and a ProgressBar stays visible until the load callbacks hide it. A
 * badge is shown for users whose account was updated within the last twenty minutes.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privemex.modelclub.parse.parseclasses.ParseImageObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Never null after construction, because a null list is replaced with an empty one. That lets
     * getItemCount and getItemViewType call size() without a check.
     */
    private List<ClubUser> entries;

    public GridAdapter(List<ClubUser> entries) {
        this.entries = entries;
        if (this.entries == null)
            this.entries = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // the first position is a header, the one after the last entry a footer
        if (position == 0)
            return 1;
        else if (entries.size() > 0 && position == entries.size() + 1)
            return 3;
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The cases must use the same numbers that getItemViewType returns. Unknown types fall
        // through to a thumbnail holder.
        switch (i) {
            case 1:
                return new PlaceholderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_placeholder, viewGroup, false));
            case 3:
                return new FooterViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_footer, viewGroup, false));
            case 2:
            default:
                return new ThumbViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_thumb, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // -1 since the first position is the header
        switch (getItemViewType(i)) {
            case 1:
                PlaceholderViewHolder placeholderViewHolder = (PlaceholderViewHolder) viewHolder;
                // clear() has an empty body, so binding a header changes nothing in its views.
                placeholderViewHolder.clear();
                break;
            case 3:
                // The footer has nothing to bind per position, because its font is set once in the
                // constructor.
                break;
            case 2:
            default:
                ThumbViewHolder thumbViewHolder = (ThumbViewHolder) viewHolder;
                thumbViewHolder.bindEntry(i - 1);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Two extra rows hold the header and the footer. For example, 3 entries give 5 rows:
        // position 0 is the header, positions 1 to 3 show entries 0 to 2, and position 4 is the
        // footer.
        return entries.size() + 2;
    }

    class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;

        PlaceholderViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.imageView3);
            this.label = itemView.findViewById(R.id.textView5);
            label.setTypeface(AppSettings.getInstance().getRobotoClassicFont());
            // The header label starts hidden and nothing in this adapter makes it visible again.
            label.setVisibility(View.GONE);
        }

        public void clear() {
        }
    }

    public class ThumbViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        ImageView badge;
        ProgressBar progress;

        ThumbViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.imageView16);
            badge = itemView.findViewById(R.id.imageView15);
            progress = itemView.findViewById(R.id.progressBar2);
        }

        /**
         * The position is already an index into entries, offset by the caller. Any exception,
         * including a bad index, is caught by the outer try and logged.
         */
        public void bindEntry(int position) {
            try {
                ClubUser entry = entries.get(position);
                if (entry != null) {
                    // The URL stays empty when the user has no profile image or reading the photo
                    // URL throws. The empty-URL branch in onResult then hides the spinner.
                    String thumbUrl = "";
                    try {
                        ParseImageObject obj = entry.getProfileImage();
                        if (obj != null) {
                            thumbUrl = obj.getSecondPhoto().getUrl();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int placeholder = entry.isFemale() ? R.drawable.profilephoto_female : R.drawable.profilephoto_male;
                    progress.setVisibility(View.VISIBLE);
                    // The ProgressBar is stored as the avatar's tag so the load callbacks, which
                    // only receive the view, can find and hide it.
                    avatar.setTag(progress);

                    // The thumbnail is requested at 100 by 100 and drawn with rounded corners. The
                    // corner radius comes from the grid_thumb_radius dimension, with a margin of
                    // 0.
                    ImageSize sizeC = new ImageSize(100, 100);
                    ImageDisplay request = new ImageDisplay(
                            avatar,
                            thumbUrl,
                            R.drawable.circle_gray,
                            placeholder,
                            placeholder,
                            false,
                            true,
                            true,
                            true,
                            sizeC,
                            new RoundedBitmapDisplayer((int) itemView.getResources().getDimension(R.dimen.grid_thumb_radius), 0));

                    request.loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>() {
                        @Override
                        public void onResult(String s, View view, Bitmap bitmap) {
                            try {
                                // The spinner is hidden when there was no URL to load or when a
                                // bitmap arrived. It stays up for a non-empty URL that produced no
                                // bitmap until onFinished runs.
                                if (s == null || s.isEmpty())
                                    ((ProgressBar) view.getTag()).setVisibility(View.INVISIBLE);
                                else if (bitmap != null)
                                    ((ProgressBar) view.getTag()).setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                DebugLog.logException(e);
                            }
                        }

                        @Override
                        public void onFinished(View view) {
                            // onFinished hides the spinner unconditionally. A failed cast or a
                            // missing tag is logged instead of thrown.
                            try {
                                ((ProgressBar) view.getTag()).setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                DebugLog.logException(e);
                            }
                        }
                    });



                    try {
                        //only if user was online recently, show the badge

                        Date expirationDate = new Date();
                        // The cutoff is twenty minutes before now. For example, at 12:00 the
                        // cutoff is 11:40, so an updatedAt of 11:50 is after it and the badge
                        // shows, while 11:30 hides it.
                        expirationDate.setTime(expirationDate.getTime() - TimeUnit.MINUTES.toMillis(20));

                        if (expirationDate.before(entry.getUser().getUpdatedAt())) {
                            this.badge.setVisibility(View.VISIBLE);
                        } else
                            this.badge.setVisibility(View.INVISIBLE);
                    } catch (Exception ex) {
                        // If the user or its update time cannot be read, the badge is hidden
                        // rather than left in its recycled state.
                        this.badge.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        FooterViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.textView36);
            title.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        }
    }
}
