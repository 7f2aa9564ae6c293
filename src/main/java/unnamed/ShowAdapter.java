/*
 * Lists fashion shows in cells sized from the screen width, with a header cell first and, for
 * larger lists, a footer cell after the shows. getItemViewType and getItemCount set the position
 * layout. onBindViewHolder shifts each show cell down by one to skip the header, and
 * ShowViewHolder.bind fills the caption and starts a rounded image load. Every holder sizes itself
 * from AppSettings.screenWidth minus view_pager_margin on both sides.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privemex.modelclub.parse.parseclasses.ParseFashionShows;

import java.util.ArrayList;
import java.util.List;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ShowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Not null after construction; a null argument becomes an empty list.
     */
    private List<ParseFashionShows> shows;

    public ShowAdapter(List<ParseFashionShows> shows) {
        this.shows = shows;
        if(this.shows == null) this.shows = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0) return 1;
        else if(shows.size() > 1 && position == shows.size() + 1) return 3;
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 1:
                holder = new ShowHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_travel_plan_header, parent, false));
                break;
            case 3:
                holder = new ShowFooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_travel_plan_item_list_footer, parent, false));
                break;
            default:
                holder = new ShowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_show_item, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 1:
                ((ShowHeaderViewHolder) holder).bind();
                break;
            case 3:
                break;
            default:
                try {
                    ((ShowViewHolder) holder).bind(position - 1);
                } catch (Exception e) {
                     // A failed bind is only printed, leaving the cell with the content it had
                     // before.
                     e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // With more than two shows, one cell per show plus header and footer: 5 shows give 7
        // cells, with the footer at 6. With two or fewer, only the header and show cells are
        // counted: 2 shows give 3 cells.
        return shows.size() > 2 ? shows.size() + 2 : shows.size() + 1;
    }

    public class ShowViewHolder extends RecyclerView.ViewHolder  {

        private ImageView image;
        private TextView caption;

        ShowViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imgShow);
            caption = itemView.findViewById(R.id.txtCaption);
            caption.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // Show cells are 5/12 of the usable width wide and 5/18 of it high; a 1080 px screen
            // with a 20 px margin leaves 1040 px, giving about 433 by 288 px.
            params.width = (int) ((AppSettings.screenWidth - itemView.getResources().getDimensionPixelOffset(R.dimen.view_pager_margin) * 2.0f) * 5.0f / 12.0f);
            params.height = (int) ((AppSettings.screenWidth - itemView.getResources().getDimensionPixelOffset(R.dimen.view_pager_margin) * 2.0f) * 5.0f / 18.0f);
            itemView.setLayoutParams(params);
        }

        public void bind(int position) throws Exception {
            // These empty defaults stay in place when the show at this index is null, so the
            // caption is cleared and the image load gets an empty URL.
            String name = "";
            String url = "";
            ParseFashionShows show = shows.get(position);
            if(show != null) {
                name = show.getName();
                // Any exception here ends bind before the caption or image is set;
                // onBindViewHolder catches it.
                url = show.getImage().getUrl();
            }
            caption.setText(name);
            // The image is drawn with rounded corners of radius 30.
            new ImageDisplay(image, url, R.drawable.ic_image_empty, R.drawable.ic_image_empty_placeholder, R.drawable.ic_image_empty_placeholder, true, true, false, false, null, new RoundedBitmapDisplayer(30)).load();
        }

    }

    class ShowHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView title;

        ShowHeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txtTitle);
            title.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // Header cells are square, each side 5/18 of the usable width, the same as the height
            // of a show cell.
            params.width = (int) ((AppSettings.screenWidth - itemView.getResources().getDimensionPixelOffset(R.dimen.view_pager_margin) * 2.0f) * 5.0f / 18.0f);
            params.height = (int) ((AppSettings.screenWidth - itemView.getResources().getDimensionPixelOffset(R.dimen.view_pager_margin) * 2.0f) * 5.0f / 18.0f);
            itemView.setLayoutParams(params);
        }

        public void bind() {

        }
    }

    class ShowFooterViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        ShowFooterViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.txtMore);
            label.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // The footer uses the same square size as the header.
            params.width = (int) ((AppSettings.screenWidth - itemView.getResources().getDimensionPixelOffset(R.dimen.view_pager_margin) * 2.0f) * 5.0f / 18.0f);
            params.height = (int) ((AppSettings.screenWidth - itemView.getResources().getDimensionPixelOffset(R.dimen.view_pager_margin) * 2.0f) * 5.0f / 18.0f);
            itemView.setLayoutParams(params);
        }

    }

}
