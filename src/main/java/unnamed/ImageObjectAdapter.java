/*
 * Lists a ClubUser's photos, taken from getUserPhotos, as rounded thumbnails. An optional header
 * slot at position 0 shows a gender silhouette. getItemViewType decides whether position 0 gets a
 * HeaderViewHolder, and getItemAt shifts every later position down by one whenever hasHeader is
 * set. ItemViewHolder labels each photo as approved or waiting, though only for the logged-in
 * user's own profile. It marks videos with their duration and shows a spinner until the image
 * loader's callbacks report a result. imageSize is used only as the corner radius of the rounded
 * displayers.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class ImageObjectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ParseImageObject> items;
    /**
     * Passed to RoundedBitmapDisplayer as the corner radius in pixels for both the item and header
     * images, not as a bitmap size.
     */
    private int imageSize;
    private ClubUser user;
    private boolean hasHeader = false;

    public ImageObjectAdapter(ClubUser user, int imageSize, boolean hasHeader) {
        this.user = user;
        if (user != null) {
            // The list is the user's own photo list and is used without copying. A null user or a
            // null list leaves an empty list instead.
            this.items = user.getUserPhotos();
        }
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.imageSize = imageSize;
        this.hasHeader = hasHeader;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Type 1 comes from getItemViewType only for the header slot. Every other type inflates a
        // photo item.
        if (i == 1) {
            return new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.header, viewGroup, false));
        } else {
            return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item, viewGroup, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A test account never gets the header view, even with hasHeader set. Its position 0 is
        // then an item whose getItemAt result is null, so bindItem leaves that row untouched.
        if (hasHeader && user != null && !user.isTestAccount() && position == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        try {
            if (getItemViewType(i) == 1) {
                HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
                holder.loadPlaceholder();
            } else {
                ItemViewHolder holder = (ItemViewHolder) viewHolder;
                holder.bindItem(user, getItemAt(i));
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * With a header, position i maps to photo i - 1. For example, with 4 photos, position 0 is the
     * header, positions 1 to 4 map to photos 0 to 3, and position 5 returns null. Without a
     * header, position i maps to photo i.
     */
    private ParseImageObject getItemAt(int i) {
        Object obj = null;
        if (hasHeader) {
            // Position 0 is the header slot even where no header view is shown (a test account).
            if (i == 0) {
                return null;
            } else if (items != null && i <= items.size()) {
                obj = items.get(i - 1);
            }
        } else if (items != null && i < items.size()) {
            obj = items.get(i);
        }
        return (ParseImageObject) obj;
    }

    @Override
    public int getItemCount() {
        if (items == null)
            return hasHeader ? 1 : 0;
        // For example, 4 photos with a header give 5 rows, and without a header 4 rows.
        return items.size() + (hasHeader ? 1 : 0);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout overlay;
        ImageView thumbnail;
        RelativeLayout badgeFrame;
        TextView statusText;

        RelativeLayout countFrame;
        TextView countText;

        ProgressBar spinner;

        ItemViewHolder(View itemView) {
            super(itemView);
            overlay = itemView.findViewById(R.id.overlay);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            spinner = itemView.findViewById(R.id.spinner);
            badgeFrame = itemView.findViewById(R.id.badgeFrame);
            statusText = itemView.findViewById(R.id.badgeText);
            countFrame = itemView.findViewById(R.id.countFrame);
            countText = itemView.findViewById(R.id.textView4);
            countText.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        }

        /**
         * Does nothing for a null item. Otherwise it sets the status label, the email badge, the
         * video duration and the thumbnail load in that order.
         */
        public void bindItem(ClubUser user, ParseImageObject item) {
            if (item != null) {
                DebugLog.debug("ddd - " + item.getObjectId() + " - " + item.getApproved());
                try {
                    if (item.getApproved()) {
                        statusText.setText("Approved");
                        statusText.setBackgroundColor(itemView.getResources().getColor(R.color.green));
                        // The alpha of 128 out of 255 makes the green or orange label background
                        // about half transparent. Errors reading the approval flag are ignored,
                        // and the label keeps its previous text.
                        statusText.getBackground().setAlpha(128);
                    } else {
                        statusText.setText("Waiting");
                        statusText.setBackgroundColor(itemView.getResources().getColor(R.color.orange));
                        statusText.getBackground().setAlpha(128);
                    }
                } catch (Exception e) {
                }
                // The status label is hidden when the listed user's object id differs,
                // case-insensitively, from the current Parse user's. Only the profile owner sees
                // whether each photo is approved.
                if (!user.getObjectId().equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId())) {
                    statusText.setVisibility(View.GONE);
                }
                // The badge depends on a repository-wide flag, not on the photo, so every item in
                // the list shows or hides it together.
                if (UserRepository.getInstance().needsEmail()) {
                    badgeFrame.setVisibility(View.VISIBLE);
                } else {
                    badgeFrame.setVisibility(View.INVISIBLE);
                }

                String thumbUrl = "";
                try {
                    // A test account shows its profile image URL for every photo. Any other user
                    // shows each photo's second image, and the URL stays empty if that lookup
                    // throws.
                    if (user != null && user.isTestAccount()) {
                        thumbUrl = user.getProfileImageUrl();
                    } else {
                        thumbUrl = item.getSecondPhoto().getUrl();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                boolean isVideo = false;
                try {
                    isVideo = item.getVideo() != null;
                } catch (Exception ex) {
                    DebugLog.logException(ex);
                }
                // the duration overlay is only shown for videos
                countFrame.setVisibility(isVideo ? View.VISIBLE : View.INVISIBLE);
                // The duration text is cleared before deciding on a new one, so a recycled row
                // never keeps a previous video's duration. A video with a duration of 0 or less
                // shows an empty label.
                countText.setText("");
                if (isVideo) {
                    try {
                        if (item.getDuration() > 0) {
                            countText.setText(PlaybackTimeFormatter.formatDuration(item.getDuration()));
                        }
                    } catch (Exception ex) {
                        DebugLog.logException(ex);
                    }

                }

                // The spinner is shown before the request starts and hidden only by the callbacks
                // below.
                spinner.setVisibility(View.VISIBLE);
                ImageDisplay request;
                // The target size comes from the max_listitem_width and max_listitem_height
                // dimensions in pixels, with rounded corners of imageSize.
                request = new ImageDisplay(thumbnail, thumbUrl,
                        R.drawable.placeholder,
                        R.drawable.placeholder,
                        R.drawable.placeholder,
                        false, true,
                        true, false,
                        new ImageSize(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.max_listitem_width),
                                itemView.getContext().getResources().getDimensionPixelSize(R.dimen.max_listitem_height)),
                        new RoundedBitmapDisplayer(imageSize));

                request.loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>() {
                    @Override
                    public void onResult(String s, View view, Bitmap bitmap) {
                        // Hides the spinner when there was no URL or a bitmap arrived. For any
                        // other result the spinner waits for onFinished.
                        try {
                            if (s == null || s.isEmpty())
                                spinner.setVisibility(View.INVISIBLE);
                            else if (bitmap != null)
                                spinner.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }

                    @Override
                    public void onFinished(View view) {
                        try {
                            // The spinner is hidden here however the load ended.
                            spinner.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            DebugLog.logException(e);
                        }
                    }
                });
            }
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageView photo;
        TextView caption;

        HeaderViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.header);
            photo = itemView.findViewById(R.id.photo);
            caption = itemView.findViewById(R.id.caption);
            caption.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        }

        public void loadPlaceholder() {
            // The silhouette follows the cached user from UserRepository, not the adapter's user, and
            // is loaded from a bundled drawable.
            boolean isMale = !UserRepository.getInstance().getCachedUser().isFemale();
            ImageDisplay request;
            request = new ImageDisplay(photo, "drawable://" + (isMale ? R.drawable.profilephoto_male : R.drawable.profilephoto_female),
                    R.drawable.placeholder,
                    R.drawable.placeholder, R.drawable.placeholder,
                    false, true,
                    true, false,
                    new ImageSize(itemView.getContext().getResources().getDimensionPixelSize(R.dimen.max_listitem_width), itemView.getContext().getResources().getDimensionPixelSize(R.dimen.max_listitem_height)),
                    new RoundedBitmapDisplayer(imageSize, 1));
            // Loaded without a callback because the header has no spinner to hide.
            request.load();
        }
    }
}
