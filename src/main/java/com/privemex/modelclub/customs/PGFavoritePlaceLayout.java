/*
 * Shows one saved place as a row with a title, a delete icon and an add area, and reports taps to
 * a PlaceActionListener. initViews inflates the layout and wires clicks to onClick, which
 * dispatches by view id. The delete icon sends DELETE with the spot given to setSpot, and the add
 * area sends ADD_NEW with a null spot. The add area becomes clickable only after
 * setHighlighted(true), which also hides the delete icon, so a row acts either as a deletable
 * place or as an add button. setListener and setSpot should be called before the user can tap.
 */
package com.privemex.modelclub.customs;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privemex.modelclub.parse.parseclasses.ParseUserSpot;

import unnamed.AppSettings;
import unnamed.R;

public class PGFavoritePlaceLayout extends RelativeLayout implements View.OnClickListener {

    private TextView titleView;
    private PlaceActionListener listener;
    private ParseUserSpot spot;
    private ImageView deleteIcon;
    private RelativeLayout addLayout;
    private boolean highlighted = false;
    private boolean deleteVisible = true;

    public PGFavoritePlaceLayout(Context c){
        super(c);
        initViews();
    }

    public PGFavoritePlaceLayout(Context c, AttributeSet a){
        super(c, a);
        initViews();
    }

    public PGFavoritePlaceLayout(Context c, AttributeSet a, int s){
        super(c, a, s);
        initViews();
    }

    private void initViews(){
        // Inflation must come first, since every findViewById below searches the layout inflated
        // into this view.
        inflate(getContext(), R.layout.layout_pg_favorite_place, this);
        titleView = findViewById(R.id.tv_pg_favorite_title);
        deleteIcon = findViewById(R.id.iv_pg_favorite_delete);
        ImageView addIcon = findViewById(R.id.iv_pg_favorite_add);
        addLayout = findViewById(R.id.ly_pg_favorite_add);

        titleView.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        deleteIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.color_theme_accent_21));
        addIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.color_white));

        deleteIcon.setOnClickListener(this);
        findViewById(R.id.ly_pg_favorite_title_container).setOnClickListener(this);
        findViewById(R.id.ly_pg_favorite_title_container).setSoundEffectsEnabled(false);
    }

    @Override
    public void onClick(View v){
        // Only the delete icon and the add area are matched; any other view registered here, such
        // as the title container, falls through with no action.
        if(v.getId() == R.id.iv_pg_favorite_delete){
            onDeleteClicked();
        }else if(v.getId() == R.id.ly_pg_favorite_add){
            onAddClicked();
        }
    }

    public void setSpot(ParseUserSpot spot){
        this.spot = spot;
    }

    public void setListener(PlaceActionListener listener){
        this.listener = listener;
    }

    public void setTitle(String title){
        titleView.setText(title);

        // limit the title width so that the view does not overflow, leaving room for
        // the icons and margins next to the title

        titleView.measure(0, 0);
        // Space reserved beside the title: action bar height, icon size, button height, four base
        // margins, one base padding and 10 extra pixels.
        int reducedWidth = getResources().getDimensionPixelSize(R.dimen.height_fixed_action_bar)
                + getResources().getDimensionPixelSize(R.dimen.height_fixed_action_bar_icon)
                + getResources().getDimensionPixelSize(R.dimen.height_fixed_button)
                + (4 * getResources().getDimensionPixelSize(R.dimen.base_margin))
                + getResources().getDimensionPixelSize(R.dimen.base_padding) + 10;
        // The title keeps its natural width unless it exceeds AppSettings.screenWidth minus the
        // reserved space. For example, with 1080 and a 400 px reservation, a 900 px title becomes
        // 680 px.
        int titleWidth = titleView.getMeasuredWidth() > (AppSettings.screenWidth - reducedWidth) ?
                AppSettings.screenWidth - reducedWidth : titleView.getMeasuredWidth();
        ViewGroup.LayoutParams params = titleView.getLayoutParams();
        params.width = titleWidth;
        titleView.setLayoutParams(params);
    }

    /**
     * Only true changes the views; passing false records the flag but leaves the delete icon and
     * add area as they were.
     */
    public void setHighlighted(boolean highlighted){
        this.highlighted = highlighted;
        if(this.highlighted){
            deleteIcon.setVisibility(GONE);
            addLayout.setOnClickListener(this);
            addLayout.setBackgroundResource(R.drawable.button_grey_large);
        }
    }

    public void setDeleteVisible(boolean flag){
        deleteVisible = flag;
        // GONE rather than INVISIBLE, so the hidden icon frees its space in the layout.
        deleteIcon.setVisibility(flag ? VISIBLE : GONE);
    }

    private void onDeleteClicked(){
        // Taps before setListener are ignored; if setSpot was never called, the listener receives
        // a null spot.
        if(listener != null){
            listener.onPlaceAction(this, PlaceAction.DELETE, spot);
        }
    }

    private void onAddClicked(){
        if(listener != null){
            listener.onPlaceAction(this, PlaceAction.ADD_NEW, null);
        }
    }

    /**
     * Receives the row itself, so one listener can serve many rows and tell them apart.
     */
    public interface PlaceActionListener{
        void onPlaceAction(PGFavoritePlaceLayout fpl, PlaceAction action, ParseUserSpot spot);
    }

    public enum PlaceAction{
        DELETE, ADD_NEW
    }
}
