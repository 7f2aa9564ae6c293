/*
 * Shows a vertical list of profile photos with a header cell and, when there is at least one
 * photo, a footer cell. getItemViewType puts the header at position 0 and the footer after the
 * last photo, and onCreateViewHolder picks the layout from that type. onBindViewHolder shifts
 * positions down by one, so cell 1 binds photo 0. Each photo cell loads a rounded profile image,
 * keeps a progress indicator visible while loading, and shows a status badge for recently active
 * users.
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

import java.util.ArrayList;
import java.util.List;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class PhotoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Not null after construction; a null argument becomes an empty list, which gives a single
     * header cell.
     */
    private List<ClubUser> photos;

    public PhotoListAdapter(List<ClubUser> photos) {
        this.photos = photos;
        if(this.photos == null) this.photos = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0) return 1;
        else if(photos.size() > 0 && position == photos.size() + 1) return 3;
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 1:
                holder = new PhotoHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_photo_header, parent, false));
                break;
            case 3:
                holder = new PhotoFooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_list_footer, parent, false));
                break;
            default:
                holder = new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_photo_item, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 1:
                ((PhotoHeaderViewHolder) holder).bind();
                break;
            case 3:
                // The footer has no per-item content to bind.
                break;
            default:
                ((PhotoViewHolder) holder).bind(position - 1);
                break;
        }

    }

    @Override
    public int getItemCount() {
        // The header slot is always counted, the footer slot only when there is a photo. For example,
        // 4 photos give 6 cells, with the footer at position 5.
        return photos.size() > 0 ? photos.size() + 2 : 1;
    }

    class PhotoHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private ImageView icon;

        PhotoHeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txtPhotoTitle);
            icon = itemView.findViewById(R.id.imgIcon);
            title.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        }

        public void bind() {

        }
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder  {

        private ImageView photo;
        private ImageView badge;
        private ProgressBar progress;

        PhotoViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.imgPhoto);
            badge = itemView.findViewById(R.id.imgStatusBadge);
            progress = itemView.findViewById(R.id.progress);
        }

        public void bind(int position) {
            try {
                ClubUser user = photos.get(position);
                if(user != null) {
                    String url = user.getProfileImageUrl();
                    user.isFemale();
                    // The indicator is shown again on every bind because a reused holder may have
                    // hidden it during an earlier load.
                    progress.setVisibility(View.VISIBLE);
                    // The corner radius of the rounded display is the image_badge_size_small
                    // dimension.
                    new ImageDisplay(photo, url, R.drawable.ic_image_empty_placeholder, R.drawable.ic_image_empty_placeholder, R.drawable.ic_image_empty_placeholder, false, true, true, true, null, new RoundedBitmapDisplayer(itemView.getResources().getDimensionPixelSize(R.dimen.image_badge_size_small), 0)).loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>() {
                        @Override
                        public void onFinished(View target) {
                            try {
                                progress.setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                DebugLog.logException(e);
                            }
                        }

                        @Override
                        public void onResult(String url, View target, Bitmap loadedImage) {
                            try {
                                // A result with no URL or with a loaded bitmap ends the wait; a
                                // null bitmap for a real URL leaves hiding the indicator to
                                // onFinished.
                                if(url == null || url.isEmpty() || loadedImage != null) progress.setVisibility(View.INVISIBLE);
                            } catch (Exception e) {
                                DebugLog.logException(e);
                            }
                        }
                    });
                    try {
                        // Visibility is set in both branches on every bind, so a reused holder
                        // does not keep the previous user's badge; if the check throws, the badge
                        // is hidden.
                        if(user.isRecentlyActive()) badge.setVisibility(View.VISIBLE);
                        else badge.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        badge.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                // A null user skips all of the updates above, so the reused views keep their
                // earlier content.
                DebugLog.logException(e);
            }
        }

    }

    class PhotoFooterViewHolder extends RecyclerView.ViewHolder {

        private TextView label;

        PhotoFooterViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.txtPhotoMore);
            // Only the font is set; the adapter binds nothing to the footer cell.
            label.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        }
    }

}
