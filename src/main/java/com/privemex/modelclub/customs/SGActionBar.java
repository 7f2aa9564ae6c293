/*
 * Builds a custom top bar from an inflated layout and exposes setters for its title, subtitle,
 * icons, text labels, two numeric badges and five clickable slots. initViews looks up every child
 * and sets the badge fonts. It routes clicks from the menu container, title container, action icon
 * and all five slots to this view's onClick. It also hides all slots by default, so callers switch
 * on only what a screen needs. onClick forwards the tapped child to the single listener stored by
 * setOnClickListener, so the caller tells the parts apart by view id. The setters dereference the
 * views found in initViews.
 */
package com.privemex.modelclub.customs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import unnamed.AppSettings;
import unnamed.DebugLog;
import unnamed.R;

public class SGActionBar extends RelativeLayout implements View.OnClickListener {
    /**
     * Slots are the clickable containers; labels, icons and badges are set separately, and only
     * the containers wired in initViews and the action icon get click listeners.
     */
    private RelativeLayout rootLayout, firstSlot, secondSlot, thirdSlot, fourthSlot, fifthSlot, titleContainer, subtitleContainer;
    private LinearLayout menuContainer;
    private TextView firstLabel, secondLabel, thirdLabel, firstBadge, secondBadge, titleView, subtitleView;
    private ImageView leftIcon, secondIcon, thirdIcon, fourthIcon, rightIcon, actionIcon, extraIcon;
    /**
     * Stored rather than registered on the bar; it is set through the overridden
     * setOnClickListener and called from onClick.
     */
    private View.OnClickListener clickListener;

    public SGActionBar(Context c){
        super(c);
    }

    public SGActionBar(Context c, AttributeSet attrs){
        super(c, attrs);
        initViews();
    }

    public SGActionBar(Context c, AttributeSet attrs, int style){
        super(c, attrs, style);
        initViews();
    }

    private void initViews(){
        // Must run before any lookup; the rest of the class dereferences these fields without null
        // checks.
        inflate(getContext(), R.layout.layout_sg_action_bar, this);
        rootLayout = findViewById(R.id.ly_abb_root);
        firstSlot = findViewById(R.id.ly_abb_first_slot);
        secondSlot = findViewById(R.id.ly_abb_second_slot);
        titleContainer = findViewById(R.id.ly_abb_title_container);
        menuContainer = findViewById(R.id.ly_abb_menu_layout);

        // set our icons and titles and such
        extraIcon = findViewById(R.id.iv_abb_extra_icon);
        leftIcon = findViewById(R.id.iv_abb_left_icon);
        secondIcon = findViewById(R.id.iv_abb_second_icon);
        thirdIcon = findViewById(R.id.iv_abb_third_icon);
        titleView = findViewById(R.id.tv_abb_title);
        subtitleView = findViewById(R.id.tv_abb_subtitle);
        subtitleContainer = findViewById(R.id.ly_abb_subtitle_container);
        rightIcon = findViewById(R.id.iv_abb_right_icon);
        actionIcon = findViewById(R.id.iv_abb_action_icon);

        thirdSlot = findViewById(R.id.ly_abb_third_slot);
        firstLabel = findViewById(R.id.tv_abb_first_label);

        fourthSlot = findViewById(R.id.ly_abb_fourth_slot);
        secondLabel = findViewById(R.id.tv_abb_second_label);
        thirdLabel = findViewById(R.id.tv_abb_third_label);

        fifthSlot = findViewById(R.id.ly_abb_fifth_slot);
        fourthIcon = findViewById(R.id.iv_abb_fourth_icon);
        firstBadge = findViewById(R.id.tv_abb_first_badge);
        secondBadge = findViewById(R.id.tv_abb_second_badge);

        // set our fonts
        firstBadge.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());
        secondBadge.setTypeface(AppSettings.getInstance().getRobotoCondensedLightFont());

        // set our listeners
        menuContainer.setOnClickListener(this);
        firstSlot.setOnClickListener(this);
        secondSlot.setOnClickListener(this);
        titleContainer.setOnClickListener(this);
        actionIcon.setOnClickListener(this);
        thirdSlot.setOnClickListener(this);
        fourthSlot.setOnClickListener(this);
        fifthSlot.setOnClickListener(this);

        // set default bar component visibilities here
        setFirstSlotVisibility(GONE);
        setSecondSlotVisibility(GONE);
        setThirdSlotVisibility(GONE);
        setFourthSlotVisibility(GONE);
        setFifthSlotVisibility(GONE);
    }

    public void setRootBackgroundRes(int bgRes){
        rootLayout.setBackgroundResource(bgRes);
    }

    public void setRootBackgroundColor(int bgColor){
        rootLayout.setBackgroundColor(bgColor);
    }

    public void setContainerVisibility(int visibility){
        menuContainer.setVisibility(visibility);
    }

    public void setLeftIconRes(int iconRes){
        leftIcon.setImageResource(iconRes);
    }

    public void setLeftIconTint(int colorRes){
        // Takes a color resource id and resolves it through ContextCompat, unlike setTitleColor
        // and the label color setters, which take an already resolved color value.
        leftIcon.setColorFilter(ContextCompat.getColor(getContext(), colorRes));
    }

    public void ignoreSpacing(int spacing){
    }

    public void setContainerEnabled(boolean flag){
        menuContainer.setEnabled(flag);
    }

    public void setTitleRes(int titleRes){
        titleView.setText(titleRes);
    }

    public void setTitle(String title){
        titleView.setText(title);
    }

    public void setStyledTitle(Spannable title){
        titleView.setText(title);
    }

    public void setTitleTypeface(Typeface typeface){
        titleView.setTypeface(typeface);
    }

    public void setTitleColor(int color){         // set the title color
        titleView.setTextColor(color);
    }

    public void setTitleGravity(int gravity){
        titleView.setGravity(gravity);
    }

    public void setTitleTextSize(float size){
        // TextView.setTextSize(float) reads the value in scaled pixels (sp).
        titleView.setTextSize(size);
    }

    public void setTitleContainerVisibility(int visibility){
        titleContainer.setVisibility(visibility);
    }

    public void setSubtitleRes(int subRes){
        subtitleView.setText(subRes);
    }

    public void setSubtitle(String subtitle){
        subtitleView.setText(subtitle);
    }

    public void setSubtitleTypeface(Typeface typeface){
        subtitleView.setTypeface(typeface);
    }

    public void setSubtitleTextSize(float size){
        subtitleView.setTextSize(size);
    }

    public void setSubtitleColor(int color){
        subtitleView.setTextColor(color);
    }

    public void setSubtitleGravity(int gravity){
        // Gravity goes to the subtitle's container, not to the text view, so it positions the text
        // view inside that container.
        subtitleContainer.setGravity(gravity);
    }

    public void setSubtitleVisibility(int visibility){
        // Only the text view's visibility changes; subtitleContainer is left as it is.
        subtitleView.setVisibility(visibility);
    }

    public void setRightIconRes(int iconRes){
        rightIcon.setImageResource(iconRes);
    }

    public void hideRightIcon(int visibility){      // the argument is ignored, the icon is always hidden
        rightIcon.setVisibility(GONE);
    }

    public void setActionIconVisibility(int visibility){
        actionIcon.setVisibility(visibility);
    }

    public void setActionIconRes(int iconRes){
        actionIcon.setImageResource(iconRes);
    }

    /**
     * Returns the live view. Setting a click listener on it replaces the one from initViews, so
     * its taps would no longer reach clickListener.
     */
    public ImageView getActionIcon() {
        return actionIcon;
    }

    public void setActionIconBackgroundColor(int color){
        actionIcon.setBackgroundColor(color);
    }

    public void setActionIconSize(int width, int height){
        // The values go straight into the layout params, so they are pixels or a LayoutParams
        // constant such as WRAP_CONTENT.
        ViewGroup.LayoutParams params = actionIcon.getLayoutParams();
        params.width = width; params.height = height;
        actionIcon.setLayoutParams(params);
    }

    public ImageView getExtraIcon(){
        return extraIcon;
    }

    public void setExtraIconVisibility(int visibility){
        extraIcon.setVisibility(visibility);
    }

    public void setSecondIconRes(int iconRes){
        secondIcon.setImageResource(iconRes);
    }

    public void setThirdIconRes(int iconRes){
        thirdIcon.setImageResource(iconRes);
    }

    public void setFourthIconRes(int iconRes){
        fourthIcon.setImageResource(iconRes);
    }

    public void setFirstSlotVisibility(int visibility) {
        firstSlot.setVisibility(visibility);
    }

    public void setSecondSlotVisibility(int visibility){
        secondSlot.setVisibility(visibility);
    }

    public void setThirdSlotVisibility(int visibility){
        thirdSlot.setVisibility(visibility);
    }

    public void setFourthSlotVisibility(int visibility){
        fourthSlot.setVisibility(visibility);
    }

    public void setFifthSlotVisibility(int visibility){
        fifthSlot.setVisibility(visibility);
    }

    public void setFirstSlotEnabled(boolean flag){
        firstSlot.setEnabled(flag);
    }

    public void setSecondSlotEnabled(boolean flag){
        secondSlot.setEnabled(flag);
    }

    public void setThirdSlotEnabled(boolean flag){
        thirdSlot.setEnabled(flag);
    }

    public void setFifthSlotEnabled(boolean flag){
        fifthSlot.setEnabled(flag);
    }

    /**
     * Returns the live slot container, so callers can change its contents or listener directly.
     */
    public RelativeLayout getSecondSlot(){
        return secondSlot;
    }

    public void setFirstLabelTypeface(Typeface typeface){
        firstLabel.setTypeface(typeface);
    }

    public void setFirstLabelRes(int labelRes){
        firstLabel.setText(labelRes);
    }
    
    public void setFirstLabelColor(int color){
        firstLabel.setTextColor(color);
    }

    public void setSecondLabelTypeface(Typeface typeface){
        secondLabel.setTypeface(typeface);
    }

    public void setSecondLabelRes(int labelRes){
        secondLabel.setText(labelRes);
    }

    public void setSecondLabelColor(int color){
        secondLabel.setTextColor(color);
    }

    public void setThirdLabelTypeface(Typeface typeface){
        thirdLabel.setTypeface(typeface);
    }

    public void setThirdLabelRes(int labelRes){
        thirdLabel.setText(labelRes);
    }

    public void setThirdLabelColor(int color){
        thirdLabel.setTextColor(color);
    }

    public void setFirstBadgeCount(int count){
        // Zero or below makes the badge INVISIBLE, which keeps its space so the bar does not
        // shift. Counts from 1 to 99 show as digits, e.g. 42 shows "42". Counts of 100 or more
        // show the more_pending_messages string instead.
        if(count <= 0){
            firstBadge.setVisibility(INVISIBLE);
        } else if(count < 100) {
            firstBadge.setVisibility(VISIBLE);
            // Locale.UK fixes the digit format, so the count is written with Western digits
            // whatever the device locale.
            firstBadge.setText(String.format(Locale.UK, "%d", count));
        } else {
            firstBadge.setVisibility(VISIBLE);
            firstBadge.setText(String.format(Locale.UK, "%s", firstBadge.getContext().getString(R.string.more_pending_messages)));
        }
    }

    public void setSecondBadgeCount(int count){
        // Same thresholds and formatting as setFirstBadgeCount, applied to the second badge.
        if(count <= 0){
            secondBadge.setVisibility(INVISIBLE);
        } else if(count < 100) {
            secondBadge.setVisibility(VISIBLE);
            secondBadge.setText(String.format(Locale.UK, "%d", count) );
        } else {
            secondBadge.setVisibility(VISIBLE);
            secondBadge.setText(String.format(Locale.UK, "%s", secondBadge.getContext().getString(R.string.more_pending_messages)));
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener){
        // super is not called, so the listener is not attached to the bar itself; only taps on the
        // children wired in initViews reach it.
        this.clickListener = listener;
    }

    public void clearClickListener(){
        // After this, taps on the bar's children still reach onClick but are dropped.
        clickListener = null;
    }

    @Override
    public void onClick(View v) {
        // forward the click to the registered listener
        try {
            // Exceptions thrown by the listener are caught and logged, so a failing handler does
            // not propagate out of the click dispatch.
            if (clickListener != null)
                clickListener.onClick(v);
        }catch(Exception e){
            DebugLog.logException(e);
        }
    }
}
