/*
 * Base holder for chat rows that keeps the item click listener and loads two fonts from assets for
 * each holder created. Subclasses fill in the view fields from their own layouts. Any field a
 * subclass does not look up stays null.
 */
package unnamed;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ChatViewHolderBase extends RecyclerView.ViewHolder {

	protected Typeface regularTypeface;
	protected Typeface classicTypeface;
	public ImageView profileImage;
	public ImageView contentImage;
	public TextView nameView;
	public TextView timeView;
	public TextView messageView;
	public RelativeLayout jutLayout;
	public ProgressBar progressBar;
	public ItemClickListener itemClickListener;

	public ChatViewHolderBase(View itemView, ItemClickListener itemClickListener) {
		super(itemView);
		this.itemClickListener = itemClickListener;
		regularTypeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/robotoCondensedLight.ttf");
		classicTypeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/robotoClassic.ttf");
	}
}
