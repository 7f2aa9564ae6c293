/*
 * Binds a right-side text row for URL and map messages, showing the body, send time, sender name
 * and a rounded profile photo. The jut layout's visibility is decided after layout from the line
 * count. Unlike the left holder, the photo gets no click handler.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class RightMessageViewHolder extends ChatViewHolderBase {

	public RightMessageViewHolder(View itemView, ItemClickListener itemClickListener) {
		super(itemView, itemClickListener);
		profileImage = itemView.findViewById(R.id.iv_chat_message_right_profile);
		nameView = itemView.findViewById(R.id.tv_chat_message_right_name);
		timeView = itemView.findViewById(R.id.tv_chat_message_right_time);
		messageView = itemView.findViewById(R.id.tv_chat_message_right_message);
		jutLayout = itemView.findViewById(R.id.ly_chat_message_right_jut);
		nameView.setTypeface(classicTypeface);
		messageView.setTypeface(regularTypeface);
		timeView.setTypeface(regularTypeface);
	}

	public void bind(ChatMessageRecord message, String name, String photo, boolean isMale) {
		messageView.setText(message.body);
		// Posted because getLineCount returns 0 until the TextView is laid out. More than one line
		// shows the jut.
		messageView.post(new Runnable() {
			@Override
			public void run() {
				try {
					jutLayout.setVisibility(messageView.getLineCount() > 1 ? View.VISIBLE : View.INVISIBLE);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		timeView.setText(formatSendTime(itemView.getContext(), message));
		nameView.setText(name);
		// The adapter passes isFemale unchanged, so a true value shows the female placeholder.
		int placeHolder = isMale ? R.drawable.sg_female_profile_place : R.drawable.sg_male_profile_place;
		ImageDisplay imgDisplay = new ImageDisplay(profileImage, photo, -1,
				placeHolder,
				placeHolder,
				true, false, false, false, null,
				new RoundedBitmapDisplayer((int) itemView.getContext().getResources().getDimension(R.dimen.chat_user_picture_round_radius), 0));
		imgDisplay.load();
	}

	private String formatSendTime(Context context, ChatMessageRecord message) {
		// The long literal keeps the product with 1000 in long arithmetic.
		return DurationFormatter.format(context, message.dateSent * 1000L);
	}
}
