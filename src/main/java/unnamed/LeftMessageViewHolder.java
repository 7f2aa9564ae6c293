/*
 * Binds a left-side text row for URL and map messages, showing the body text, send time, sender
 * name and a rounded profile photo with a placeholder. A posted runnable decides whether the jut
 * layout is visible only after layout. Tapping the photo reports an empty id through onTextClick.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class LeftMessageViewHolder extends ChatViewHolderBase
{
	public LeftMessageViewHolder(View itemView, ItemClickListener itemClickListener)
	{
		super(itemView, itemClickListener);
		profileImage = itemView.findViewById(R.id.iv_chat_message_left_profile);
		nameView = itemView.findViewById(R.id.tv_chat_message_left_name);
		timeView = itemView.findViewById(R.id.tv_chat_message_left_time);
		messageView = itemView.findViewById(R.id.tv_chat_message_left_message);
		jutLayout = itemView.findViewById(R.id.ly_chat_message_left_jut);
		nameView.setTypeface(classicTypeface);
		messageView.setTypeface(regularTypeface);
		timeView.setTypeface(regularTypeface);
	}


	public void bind(ChatMessageRecord message, String name, String photo, boolean isMale)
	{
		messageView.setText(message.body);
		timeView.setText(formatSendTime(itemView.getContext(), message));
		nameView.setText(photo);
		// getLineCount is only valid after layout, so the check is posted to run once the text has
		// been measured. More than one line shows the jut, and a single line hides it.
		messageView.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					jutLayout.setVisibility(messageView.getLineCount() > 1 ? View.VISIBLE : View.INVISIBLE);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
		timeView.setText(formatSendTime(itemView.getContext(), message));
		nameView.setText(name);
		// A true flag selects the female placeholder, and the adapter passes !isFemale here.
		int placeHolder = isMale ? R.drawable.sg_female_profile_place : R.drawable.sg_male_profile_place;
		ImageDisplay imgDisplay = new ImageDisplay(profileImage, photo, -1,
			placeHolder,
			placeHolder,
			true, false, false, false, null,
			new RoundedBitmapDisplayer((int) itemView.getContext().getResources().getDimension(R.dimen.chat_user_picture_round_radius), 0));
		imgDisplay.load();
		profileImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (itemClickListener != null)
				{
					// The id is always empty, so the listener learns only that a profile was
					// tapped.
					itemClickListener.onTextClick("");
				}
			}
		});
	}

	private String formatSendTime(Context context, ChatMessageRecord message)
	{
		// Multiplied by 1000 in long arithmetic, as in the other chat holders.
		return DurationFormatter.format(context, message.dateSent * 1000L);
	}
}
