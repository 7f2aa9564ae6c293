/*
 * Turns a list of travel plans into rows: view type 0 is the optional header at position 0, and
 * view type 1 is a plan row. The position arithmetic in getTravelPlan and getItemCount shifts
 * every plan down by one when the header is on. Both kinds of holder receive the same listener.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.privemex.modelclub.parse.parseclasses.ParseTravelPlan;

import java.util.List;

/**
 * Lists travel plans, optionally behind a header row at position 0. A null list gives no rows at
 * all, header included.
 */
public class TravelPlanListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private List<ParseTravelPlan> travelPlans;
	/**
	 * Handed unchanged to every holder the adapter creates.
	 */
	private TravelPlanListener listener;
	private boolean hasHeader = false;

	public TravelPlanListAdapter(List<ParseTravelPlan> travelPlans, boolean hasHeader, TravelPlanListener listener)
	{
		this.listener = listener;
		this.travelPlans = travelPlans;
		this.hasHeader = hasHeader;
	}

	@Override
	public int getItemViewType(int position)
	{
		if (hasHeader && position == 0)
			return 0;
		else
			return 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if (viewType == 0)
			return new TravelPlanHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.travel_plan_list_header, parent, false), listener);
		else
			return new TravelPlanViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.travel_plan_list_item, parent, false), listener);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		try
		{
			// Header rows are skipped here because the header holder binds nothing; a plan row
			// gets its plan and the header flag.
			if (getItemViewType(position) == 1)
				((TravelPlanViewHolder) holder).bind(getTravelPlan(position), hasHeader);
		} catch (Exception e)
		{
			// A failure while binding one row is logged and swallowed, so the list keeps laying
			// out.
			DebugLog.logException(e);
		}
	}

	/**
	 * Maps an adapter position to a plan index, skipping the header; with a header, position 3 is
	 * plan 2. An out-of-range index or a null list gives null.
	 */
	private ParseTravelPlan getTravelPlan(int position)
	{
		int index = position - (hasHeader ? 1 : 0);

		if (travelPlans == null)
			return null;

		return index >= 0 && index < travelPlans.size() ? travelPlans.get(index) : null;
	}

	@Override
	public int getItemCount()
	{
		if (travelPlans == null)
			return 0;

		// With a header and 2 plans this gives 3.
		return (hasHeader ? 1 : 0) + travelPlans.size();
	}
}
