/*
 * Binds one chat row that shows either a text bubble or a picture, along with the sender's rounded
 * profile photo and a formatted send time. The constructor looks up the views and, when the width
 * is positive, narrows the bubble layout to three quarters of it. bind then chooses a path by
 * message type. Picture rows show a progress bar that the image loader's callbacks hide again, and
 * tapping the picture opens a full-screen viewer with the URL stored in the image's tag. Holders
 * are reused, so bind hides the progress bar before either path runs.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import tr.lanrofen.chat.ui.activities.FullScreenImageViewer;

public class ChatContentViewHolder extends ChatViewHolderBase {

	/**
	 * Available width in pixels, passed in by the adapter. A value of zero or less leaves the
	 * layout sizes from XML unchanged.
	 */
	private int contentWidth = 0;

	public ChatContentViewHolder(View itemView, int width, ItemClickListener itemClickListener) {
		super(itemView, itemClickListener);
		contentWidth = width;
		profileImage = itemView.findViewById(R.id.iv_chat_profile_photo_mc);
		timeView = itemView.findViewById(R.id.tv_chat_content_send_time_mc);
		messageView = itemView.findViewById(R.id.tv_chat_content_text_mc);
		progressBar = itemView.findViewById(R.id.pb_chat_content_loading_mc);
		contentImage = itemView.findViewById(R.id.iv_chat_content_image_mc);
		RelativeLayout contentLayout = itemView.findViewById(R.id.ly_chat_content_layout_mc);
		// Example: a width of 1080 gives a bubble 810 pixels wide. Integer division rounds down,
		// so a width of 1001 gives 750.
		if (width > 0) {
			ViewGroup.LayoutParams rLayout = contentLayout.getLayoutParams();
			rLayout.width = (width * 3) / 4;
			contentLayout.setLayoutParams(rLayout);
		}
		messageView.setTypeface(regularTypeface);
		timeView.setTypeface(regularTypeface);
	}

	/**
	 * Only PICTURE takes the image path. MAP, GIF and URL are shown as the plain text of their
	 * body. Any other type leaves the views as the last bind set them, apart from the hidden
	 * progress bar.
	 */
	public void bind(ChatMessageRecord message, String ownerPhoto) {
		// Resets recycled holders, because an earlier picture bind may have left the bar visible.
		progressBar.setVisibility(View.GONE);

		switch (message.getMessageType()) {
			case TEXT:
			case MAP:
			case GIF:
			case URL:
				bindTextMessage(message, ownerPhoto);
				break;
			case PICTURE:
				bindImageMessage(message, ownerPhoto);
				break;
			default:
				break;
		}
	}

	private void bindTextMessage(ChatMessageRecord message, String ownerPhoto) {
		String tmpMsg = message.body;
		// A null body makes replace throw. The exception is logged and the null reaches setText,
		// which TextView shows as empty text.
		try
		{
			// Every occurrence of each of the two fixed brand strings is replaced with the
			// configured app name.
			tmpMsg = tmpMsg.replace("SupportGirls", AppConfig.appName);
			tmpMsg = tmpMsg.replace("ModelClub", AppConfig.appName);
		} catch (Exception ex)
		{
			DebugLog.logException(ex);
		}
		messageView.setText(tmpMsg);
		timeView.setText(formatSendTime(itemView.getContext(), message));
		// Loads ownerPhoto into the profile view, with corners rounded by the profile corner
		// dimension.
		ImageDisplay imgDisplay = new ImageDisplay(profileImage, ownerPhoto, -1,
				R.drawable.mc_chat_profile_photo_background,
				R.drawable.mc_chat_profile_photo_background,
				true, false, false, false, null,
				new RoundedBitmapDisplayer(itemView.getResources().getDimensionPixelSize(R.dimen.mc_chat_profile_photo_corner_round)));
		imgDisplay.load();
	}

	private void bindImageMessage(ChatMessageRecord message, String ownerPhoto) {
		// The bar is shown before loading starts, and the callbacks below hide it.
		progressBar.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams rLayout = contentImage.getLayoutParams();
		// The picture is forced square, three quarters of the available width on each side. For
		// example, 1080 gives 810 by 810.
		if (contentWidth > 0) {
			rLayout.width = (contentWidth * 3) / 4;
			rLayout.height = (contentWidth * 3) / 4;
			contentImage.setLayoutParams(rLayout);
		}
		ImageDisplay imgDisplay1 = new ImageDisplay(profileImage, ownerPhoto, -1,
				R.drawable.mc_chat_profile_photo_background,
				R.drawable.mc_chat_profile_photo_background,
				true, false, false, false, null,
				new RoundedBitmapDisplayer(itemView.getResources().getDimensionPixelSize(R.dimen.mc_chat_profile_photo_corner_round)));
		imgDisplay1.load();
		// The picture URL comes from param2. Its corners are rounded by the content layout radius
		// rather than the profile radius.
		ImageDisplay imgDisplay = new ImageDisplay(contentImage, message.param2, -1,
				R.drawable.mc_chat_profile_photo_background,
				R.drawable.mc_chat_profile_photo_background,
				true, false, false, true, null,
				new RoundedBitmapDisplayer(itemView.getResources().getDimensionPixelSize(R.dimen.mc_chat_content_layout_corner_round)));
		imgDisplay.loadWithCallback(new ImageDisplay.LoadCallback<Bitmap>() {
			@Override
			public void onResult(String uri, View view, Bitmap loadedImage) {
				// Hides the bar when there was no URL to load or a bitmap arrived. A null bitmap
				// for a real URL leaves the bar to onFinished.
				if (uri == null || uri.isEmpty() || loadedImage != null) {
					try {
						progressBar.setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFinished(View view) {
				// Hides the bar whenever the loader reports that it has finished.
				try {
					progressBar.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The tag carries param1, which the click handler below sends as the full-screen image
		// URL. It is set on every bind, so a recycled view opens the current message's picture.
		contentImage.setTag(message.param1);
		contentImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id check ignores clicks from any other view that might share this listener.
				if (v.getId() == R.id.iv_chat_content_image_mc) {
					try {
						Intent intent = new Intent(itemView.getContext(), FullScreenImageViewer.class);
						// FLAG_ACTIVITY_NEW_TASK lets the viewer start even when the item view's
						// context is not an Activity. A failure to start is logged, not thrown.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("full_screen_image_url", (String) v.getTag());
						itemView.getContext().startActivity(intent);
					} catch (Exception ex) {
						DebugLog.logException(ex);
					}
				}
			}
		});
	}

	private String formatSendTime(Context context, ChatMessageRecord message) {
		// The long literal keeps the product in long arithmetic, so a stored value of
		// 1,500,000,000 becomes 1,500,000,000,000 without int overflow.
		return DurationFormatter.format(context, message.dateSent * 1000L);
	}
}
