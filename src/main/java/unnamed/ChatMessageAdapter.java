/*
 * Feeds a RecyclerView with chat messages, choosing a row layout and holder from each message's
 * type and whether it is outgoing. getItemViewType encodes that choice as a ViewType ordinal, and
 * onCreateViewHolder and onBindViewHolder decode it with fromIndex. Both switches must agree on
 * which holder class each type gets, or the bind cast fails and is only logged. Text, picture and
 * GIF rows use ChatContentViewHolder, while URL and map rows use the left or right text holders,
 * which also show a sender name. The message list is the caller's own list, reversed in place when
 * the adapter is built.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * The _R variants are used for outgoing messages and the _L variants for the rest. NONE covers
	 * unknown types and lookup errors.
	 */
	public enum ViewType
	{
		TEXT_L,
		TEXT_R,
		IMAGE_L,
		IMAGE_R,
		GIF_L,
		GIF_R,
		URL_L,
		URL_R,
		MAP_L,
		MAP_R,
		NONE;

		/**
		 * This is the inverse of ordinal(). Each case must match the declaration order above, so
		 * adding or moving a constant means updating this switch. Any other index, including
		 * NONE's 10, returns NONE.
		 */
		public static ViewType fromIndex(int index)
		{
			switch (index)
			{
				case 0:
					return TEXT_L;
				case 1:
					return TEXT_R;
				case 2:
					return IMAGE_L;
				case 3:
					return IMAGE_R;
				case 4:
					return GIF_L;
				case 5:
					return GIF_R;
				case 6:
					return URL_L;
				case 7:
					return URL_R;
				case 8:
					return MAP_L;
				case 9:
					return MAP_R;
				default:
					return NONE;
			}
		}
	}

	private List<ChatMessageRecord> messages;
	private String ownerPhoto;
	private String opponentPhoto;
	private ChatSource chatSource;
	private boolean isFemale;
	private int contentWidth = 0;
	private ItemClickListener itemClickListener;
	private String ownerName;
	private String opponentName;

	public ChatMessageAdapter(Context context, List<ChatMessageRecord> messages, String ownerName, String opponentName, String ownerPhoto, String opponentPhoto, ChatSource chatSource, boolean isFemale, int contentWidth, ItemClickListener clickListener)
	{
		this.messages = messages;
		if (this.messages == null)
		{
			this.messages = new ArrayList<>();
		}
		this.ownerName = ownerName;
		this.opponentName = opponentName;
		this.ownerPhoto = ownerPhoto;
		this.opponentPhoto = opponentPhoto;
		this.chatSource = chatSource;
		this.isFemale = isFemale;
		this.contentWidth = contentWidth;
		// Collections.reverse changes the list the caller passed in, because messages holds that
		// same reference. A null argument is replaced by an empty list first.
		Collections.reverse(this.messages);
		this.itemClickListener = clickListener;
	}

	/**
	 * Returns null instead of throwing for a negative or past-the-end index, such as index 5 on a
	 * list of 5.
	 */
	public ChatMessageRecord getMessage(int index)
	{
		if (index >= 0 && index < messages.size())
		{
			return messages.get(index);
		}
		else
		{
			return null;
		}
	}

	public void addMessage(ChatMessageRecord message)
	{
		// Appends to the end of the already reversed list and rebinds every row, not just the new
		// one.
		messages.add(message);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position)
	{
		// This read is outside the try, so a bad position throws IndexOutOfBoundsException to
		// RecyclerView rather than becoming NONE.
		ChatMessageRecord message = messages.get(position);
		ViewType type = ViewType.NONE;

		// Any exception from the type lookup, such as one caused by a null element, falls back to
		// NONE.
		try
		{
			switch (message.getMessageType())
			{
				case TEXT:
					type = message.outgoing ? ViewType.TEXT_R : ViewType.TEXT_L;
					break;
				case PICTURE:
					type = message.outgoing ? ViewType.IMAGE_R : ViewType.IMAGE_L;
					break;
				case MAP:
					type = message.outgoing ? ViewType.MAP_R : ViewType.MAP_L;
					break;
				case URL:
					type = message.outgoing ? ViewType.URL_R : ViewType.URL_L;
					break;
				case GIF:
					type = message.outgoing ? ViewType.GIF_R : ViewType.GIF_L;
					break;
				default:
					type = ViewType.NONE;
					break;
			}
		}
		catch (Exception ex)
		{
			type = ViewType.NONE;
		}
		// RecyclerView keeps this ordinal as the view type and passes it back to
		// onCreateViewHolder.
		return type.ordinal();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type)
	{
		RecyclerView.ViewHolder holder = null;
		ViewType viewType = ViewType.fromIndex(type);

		switch (viewType)
		{
			case TEXT_L:
				holder = new ChatContentViewHolder(
					LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.chat_adapter_content_left_mc, viewGroup, false),
						contentWidth,
					itemClickListener);
				break;
			case TEXT_R:
				holder = new ChatContentViewHolder(
					LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.chat_adapter_content_right_mc, viewGroup, false),
						contentWidth,
						itemClickListener);
				break;
			case GIF_R:
			case IMAGE_R:
				holder = new ChatContentViewHolder(
					LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.chat_adapter_content_right_mc, viewGroup, false),
						contentWidth,
						itemClickListener);
				break;
			case GIF_L:
			// NONE still gets a left content holder so the row exists. onBindViewHolder has no
			// NONE case, so such a row is never bound.
			case NONE:
			case IMAGE_L:
				holder = new ChatContentViewHolder(
					LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.chat_adapter_content_left_mc, viewGroup, false),
						contentWidth,
						itemClickListener);
				break;
			// URL and map rows use the text layouts and the holders that also show a name.
			case URL_R:
			case MAP_R:
				holder = new RightMessageViewHolder(
					LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.chat_adapter_content_right_text, viewGroup, false),
						itemClickListener);
				break;
			case URL_L:
			case MAP_L:
				holder = new LeftMessageViewHolder(
					LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.chat_adapter_content_left_text, viewGroup, false),
						itemClickListener);
				break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		try
		{
			// The type is recomputed from the current message, so it must match the one used when
			// this holder was created.
			ViewType viewType = ViewType.fromIndex(getItemViewType(position));
			ChatMessageRecord message = messages.get(position);

			if (holder != null && message != null)
			{
				switch (viewType)
				{
					// Left-side rows get ownerPhoto and right-side rows get opponentPhoto, and
					// every pair below follows the same split.
					case TEXT_L:
						((ChatContentViewHolder) holder).bind(message, ownerPhoto);
						break;
					case TEXT_R:
						((ChatContentViewHolder) holder).bind(message, opponentPhoto);
						break;
					case GIF_R:
					case IMAGE_R:
						((ChatContentViewHolder) holder).bind(message, opponentPhoto);
						break;
					case GIF_L:
					case IMAGE_L:
						((ChatContentViewHolder) holder).bind(message, ownerPhoto);
						break;
					case URL_R:
					case MAP_R:
						((RightMessageViewHolder) holder).bind(message, opponentName, opponentPhoto, isFemale);
						break;
					case URL_L:
					case MAP_L:
						((LeftMessageViewHolder) holder).bind(message, ownerName, ownerPhoto, !isFemale);
						break;
				}
			}
		}
		catch (Exception ex)
		{
			// Cast failures and bind errors are logged under the tag RC, and the row keeps its
			// previous content.
			DebugLog.logExceptionTagged("RC", ex);
		}
	}

	@Override
	public int getItemCount()
	{
		return messages.size();
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids shift when messages are inserted before existing
		// ones.
		return position;
	}
}
