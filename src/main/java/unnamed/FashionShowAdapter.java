/*
 * Shows ParseFashionShows in a RecyclerView, using a list row layout in FEED mode and a grid cell
 * layout otherwise; FashionShowViewHolder binds each row from the show at its position, the column
 * count and the stored context.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privemex.modelclub.R;
import com.privemex.modelclub.parse.parseclasses.ParseFashionShows;

import java.util.List;

public class FashionShowAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is kept by reference, so the caller's later changes appear after the adapter is
     * notified.
     */
    private List<ParseFashionShows> shows;
    private FashionShowDisplayMode mode;
    private int columns;
    public Context context;

    public FashionShowAdapter(List<ParseFashionShows> shows, FashionShowDisplayMode mode, int columns, Context context) {
        this.shows = shows;
        this.mode = mode;
        this.columns = columns;
        this.context = context;
    }

    @Override
    public @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Mode is fixed at construction and read only here, so the layout choice applies to every
        // holder this adapter inflates.
        if (this.mode == FashionShowDisplayMode.FEED) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fashion_show_list_item, parent, false);
            return new FashionShowViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fashion_show_grid_item, parent, false);
            return new FashionShowViewHolder(view);
        }
    }

    /**
     * Every holder comes from onCreateViewHolder as a FashionShowViewHolder, so the cast while
     * binding holds for holders made here.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((FashionShowViewHolder) holder).bind(this.shows.get(position), this.columns, this.context);
    }

    @Override
    public int getItemCount() {
        return this.shows.size();
    }

    public enum FashionShowDisplayMode {
        FEED, SEARCH
    }
}
