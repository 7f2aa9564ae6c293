/*
 * Holds one media grid cell. The thumbnail size is applied once in the constructor, so every
 * holder built with the same width and height keeps that size across recycling. bind only swaps
 * the image and shows or hides the video badge.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.privemex.modelclub.R;

/**
 * One cell of the ChooseMedia grid (layout grid_item): the media thumbnail sized to width x
 * height, and for a video (a cached MediaItem) the video badge with its duration.
 */
public class GridItemViewHolder extends RecyclerView.ViewHolder {

    private ImageView imageView;
    private View videoLayout;
    private TextView durationText;

    public GridItemViewHolder(View itemView, int width, int height) {
        super(itemView);

        imageView = itemView.findViewById(R.id.iv_choose_media_content_image);
        videoLayout = itemView.findViewById(R.id.ly_choose_media_content_bottom_video_layout);
        durationText = itemView.findViewById(R.id.tv_choose_media_content_duration);

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = width;
        params.height = height;
        imageView.setLayoutParams(params);
    }

    /**
     * For a video, ChooseMedia stores the duration in ms as the start time.
     */
    public void bind(MediaItem item) {
        // A null item leaves whatever the cell showed before, including an older image and badge.
        if (item == null) {
            return;
        }

        // The image loads through the shared ImageLoader singleton, which has to be initialized
        // before the first bind.
        ImageLoader.getInstance().displayImage(item.toUri().toString(), imageView);

        if (item.isCached()) {
            videoLayout.setVisibility(View.VISIBLE);
            durationText.setText(PlaybackTimeFormatter.formatDuration(item.getStartTime()));
        } else {
            // Hiding the badge here matters for recycled cells that last showed a video.
            videoLayout.setVisibility(View.GONE);
        }
    }
}
