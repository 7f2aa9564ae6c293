/*
 * Shows a media item as a still image with a play icon, and plays its video in place through the
 * shared VideoPlayerManager. bind resets the row to the still-image state, picks the image and
 * video addresses, and starts the image load. A tap on the image toggles playback. The player
 * reports back through onStateChanged, which switches the progress bar, surface and container as
 * the state moves through preparing, playing and stopping. onScroll stops playback by pausing and
 * then loading an empty address with no listener, and resizeVideo sizes the surface only when
 * playback reaches PLAYING.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.privemex.modelclub.R;
import com.privemex.modelclub.parse.parseclasses.ParseImageObject;
import com.parse.ParseFile;

public class VideoViewHolder extends RecyclerView.ViewHolder implements ScrollListener, PlaybackListener {

    private ProgressBar progressBar;
    private ImageView imageView;
    private ImageView playIcon;
    private SurfaceView surfaceView;
    private RelativeLayout videoContainer;
    /**
     * Empty when the bound item has no video. The click handler and the image-load callbacks test
     * it to decide whether the row acts as a video row.
     */
    private String videoUrl = "";
    /**
     * Flipped on each tap and reset to false in bind; it decides whether the manager is resumed or
     * paused.
     */
    private boolean videoPlaying = false;
    private boolean videoLoaded = false;

    public VideoViewHolder(View itemView) {
        super(itemView);

        progressBar = itemView.findViewById(R.id.progressBarVideo);
        imageView = itemView.findViewById(R.id.imageViewVideoImage);
        playIcon = itemView.findViewById(R.id.imageViewVideoPlayIcon);
        surfaceView = itemView.findViewById(R.id.surfaceViewVideo);
        videoContainer = itemView.findViewById(R.id.relativeLayoutVideoContainer);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (videoUrl != null && !videoUrl.isEmpty()) {
                        // A tap on an item without a video does nothing. Otherwise it toggles the
                        // flag and shows the play icon only while paused.
                        videoPlaying = !videoPlaying;
                        playIcon.setVisibility(videoPlaying ? View.INVISIBLE : View.VISIBLE);

                        // While videoLoaded is false, each tap pauses any current video and asks
                        // the manager to play this address with this holder as listener, before
                        // resume or pause is applied.
                        if (!videoLoaded) {
                            VideoPlayerManager.getInstance().pause();
                            DebugLog.error("VideoURL: " + videoUrl);
                            VideoPlayerManager.getInstance().play(v.getContext(), videoUrl,
                                    VideoViewHolder.this);
                        }

                        if (videoPlaying) {
                            VideoPlayerManager.getInstance().resume();
                        } else {
                            VideoPlayerManager.getInstance().pause();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }
        });
    }

    public void bind(ClubUser user, ParseImageObject item) {
        String imageUrl = "";

        try {
            // Reset first because holders are reused: a row that was playing comes back with the
            // play icon shown and the surface and container hidden.
            videoPlaying = false;
            playIcon.setVisibility(View.VISIBLE);
            surfaceView.setVisibility(View.INVISIBLE);
            videoContainer.setVisibility(View.INVISIBLE);

            // Test accounts show the user's profile image, and other users show the item's first
            // photo. The address stays "" if either source is missing.
            if (user != null && user.isTestAccount()) {
                imageUrl = user.getProfileImageUrl();
            } else {
                if (item != null) {
                    ParseFile imageParseFile = item.getFirstPhoto();
                    if (imageParseFile != null) {
                        imageUrl = imageParseFile.getUrl();
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        try {
            videoUrl = "";
            if (item != null) {
                ParseFile movieParseFile = item.getVideo();
                if (movieParseFile != null) {
                    videoUrl = movieParseFile.getUrl();
                    // Binding a row that has a video pauses whatever the shared player is playing.
                    VideoPlayerManager.getInstance().pause();
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }

        // The spinner appears only for images not in the cache. For a video row it is hidden again
        // just below, and the player's states drive it from then on.
        if (!ImageDisplay.isCached(imageUrl)) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (videoUrl == null || videoUrl.isEmpty()) {
            playIcon.setVisibility(View.INVISIBLE);
        } else {
            playIcon.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }

        ImageDisplay imageDisplay = new ImageDisplay(imageView, imageUrl,
                R.drawable.default_photo_back, R.drawable.default_photo_back, R.drawable.default_photo_back,
                false, true, false, false, null, new FadeAnimation(200, 0.5f, 1f));
        imageDisplay.loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>() {
            @Override
            public void onFinished(View view) {
                try {
                    if (videoUrl == null || videoUrl.isEmpty()) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
            }

            @Override
            public void onResult(String imageUri, View view, Bitmap loadedImage) {
                // Hides the spinner when the load had no address or produced a bitmap, and only
                // for rows without a video.
                if (imageUri == null || imageUri.isEmpty() || loadedImage != null) {
                    try {
                        if (videoUrl == null || videoUrl.isEmpty()) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        DebugLog.logException(e);
                    }
                }
            }
        });
    }

    @Override
    public void onScroll(int firstVisibileItem, int currentItemVisible, boolean lastItem) {
        // A negative visible index, or an index equal to this row's adapter position, stops
        // playback; any other index leaves the player untouched.
        if (currentItemVisible < 0) {
            try {
                VideoPlayerManager.getInstance().pause();
                VideoPlayerManager.getInstance().play(itemView.getContext(), "", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (currentItemVisible == getAdapterPosition()) {
            try {
                VideoPlayerManager.getInstance().pause();
                VideoPlayerManager.getInstance().play(itemView.getContext(), "", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStateChanged(PlayerState state, Exception exception) {
        DebugLog.error("onPlayerState: " + state);
        switch (state) {
            // Each stopped, released, failed or unknown state hides the surface; the container's
            // visibility is left as it is.
            case STOPPED:
            case RELEASED:
            case NETWORK_ERROR:
            case ERROR:
            case UNKNOWN:
                try {
                    if (surfaceView != null) {
                        surfaceView.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
                break;
            // The surface is fitted to the video before it is handed to the manager and made
            // visible along with its container.
            case PLAYING:
                try {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    if (surfaceView != null) {
                        resizeVideo();
                        VideoPlayerManager.getInstance().setSurfaceView(surfaceView);
                        surfaceView.setVisibility(View.VISIBLE);
                        videoContainer.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
                break;
            case PREPARING:
            case BUFFERING:
                try {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
                break;
            case PREPARED:
                try {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    // Sound is switched on once the player is prepared.
                    VideoPlayerManager.getInstance().setMuted(false);
                } catch (Exception e) {
                    DebugLog.logException(e);
                }
                break;
        }
    }

    /**
     * Fits the video inside the item view and centres it. Sizes are computed as floats and cut to
     * whole pixels only for the layout params.
     */
    private void resizeVideo() {
        try {
            float videoProportion = 0;
            // Size of the item view
            float screenWidth = itemView.getWidth();
            float screenHeight = itemView.getHeight();
            float realWidth = MediaPlayerManager.getInstance().getVideoWidth();
            float realHeight = MediaPlayerManager.getInstance().getVideoHeight();

            DebugLog.error(realWidth + " x " + realHeight);

            float newWidth = 0;
            float newHeight = 0;

            // Portrait example: a 720x1280 video in a 1080x600 item compares 1.8 against 0.5625,
            // so the height limits it. The ratio is 600/1280 = 0.46875 and the size is 337.5x600,
            // laid out as 337x600.
            if (realWidth < realHeight) {
                float screenToVideoProportion = screenWidth / screenHeight;
                videoProportion = realWidth / realHeight;
                // Portrait video: scale by the side of the item view that limits it.
                if (screenToVideoProportion < videoProportion) {
                    float ratio = screenWidth / realWidth;
                    newWidth = realWidth * ratio;
                    newHeight = realHeight * ratio;
                } else {
                    float ratio = screenHeight / realHeight;
                    newHeight = realHeight * ratio;
                    newWidth = realWidth * ratio;
                }
            } else {
                // Landscape or square videos always fill the item width: 1920x1080 in a 1080-wide
                // item gives ratio 0.5625 and 1080x607.5, laid out as 1080x607. The result is not
                // checked against the item's height.
                float ratio = screenWidth / realWidth;
                newWidth = realWidth * ratio;
                newHeight = realHeight * ratio;
            }

            // Set the new size for the video.
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) newWidth, (int) newHeight);
            param.addRule(RelativeLayout.CENTER_IN_PARENT);
            DebugLog.error(itemView.getWidth() + " x " + itemView.getHeight());
            DebugLog.error(newWidth + " x " + newHeight);
            surfaceView.setLayoutParams(param);

        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }
}
