/*
 * Pages through one user's photos. The constructor copies the user's photo list, so later changes
 * to that list do not reach this adapter. Each bound holder is also registered as a scroll
 * listener, once. updateRange passes the visible range and scroll direction on to every registered
 * holder.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.privemex.modelclub.parse.parseclasses.ParseImageObject;

import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter extends PagedAdapter
{
	private ClubUser user;
	private List<ParseImageObject> images;
	private List<ScrollListener> listeners;

	public PhotoAdapter(ClubUser user)
	{
		this.user = user;
		// Starts empty so a null user or null photo list gives zero pages.
		images = new ArrayList<>();

		if (user != null && user.getUserPhotos() != null)
			images.addAll(user.getUserPhotos());

		listeners = new ArrayList<>();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		try
		{
			ParseImageObject image = getImage(position);
			// Holders must implement ScrollListener; if the cast fails, the exception is logged
			// and bind is skipped.
			addListener((ScrollListener) holder);
			((VideoViewHolder) holder).bind(user, image);
		} catch (Exception e)
		{
			DebugLog.logException(e);
		}
	}

	private ParseImageObject getImage(int position)
	{
		if (images == null)
			return null;

		return images.get(position);
	}

	@Override
	public int getItemCount()
	{
		return images != null ? images.size() : 0;
	}

	@Override
	public void updateRange(int lastVisibleItem, int firstVisibleItem, boolean scrolledDown)
	{
		notifyListeners(lastVisibleItem, firstVisibleItem, scrolledDown);
	}

	private void addListener(ScrollListener listener)
	{
		if (listeners == null)
			listeners = new ArrayList<>();

		// Holders are matched with equals, so a holder bound again is not added a second time.
		for (ScrollListener other : listeners)
		{
			if (other.equals(listener))
				return;
		}

		listeners.add(listener);
	}

	private void notifyListeners(int lastVisibleItem, int firstVisibleItem, boolean scrolledDown)
	{
		try
		{
			// A listener that throws is logged, and the rest are still called.
			for (ScrollListener listener : listeners)
			{
				try
				{
					listener.onScroll(lastVisibleItem, firstVisibleItem, scrolledDown);
				} catch (Exception e)
				{
					DebugLog.logException(e);
				}
			}
		} catch (Exception e)
		{
			DebugLog.logException(e);
		}
	}
}
