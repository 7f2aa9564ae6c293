/*
 * Vertical LinearLayout that shows a TextView and an ImageButton, measures the full text, and when
 * it runs past maxCollapsedLines clamps it to that limit and shows the button. A click on either
 * child flips the collapsed flag and runs an ExpandAnimation that moves the layout height between
 * the collapsed measured height and the full text height. Touch events are intercepted while that
 * animation runs. A text change clears any pinned height, flags a fresh measure and hides the
 * whole view when the text is empty. onFinishInflate must bind both children by id before any
 * click or measure reaches them.
 */
package com.ms.square.android.expandabletextview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.R;

/**
 * A TextView that expand and collapse.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
	private static final String TAG = "ExpandableTextView";

	protected TextView contentText;
	protected ImageButton toggleButton;

	/**
	 * Optional per-position record of collapsed state; onClick writes into it only when it is
	 * non-null.
	 */
	private SparseBooleanArray collapsedStates;
	private int position;

	/**
	 * Starts true, so the first measure that finds long text clamps it and shows the expand
	 * drawable.
	 */
	private boolean collapsed = true;

	/**
	 * The height of the TextView
	 */
	private int fullTextHeight;

	/**
	 * Line limit read in readAttributes, 8 unless the attribute sets it; text with this many lines
	 * or fewer never gets a toggle.
	 */
	private int maxCollapsedLines;
	private int animDuration;
	private float animAlphaStart;

	private Drawable expandDrawable;
	private Drawable collapseDrawable;

	private OnExpandStateChangeListener stateListener;

	/**
	 * True from onClick until onAnimationEnd; onInterceptTouchEvent returns it so children get no
	 * touches mid-animation.
	 */
	private boolean animating;
	/**
	 * Starts true and is set again by afterTextChanged; onMeasure clears it, so the costly
	 * two-pass measure runs once per text change.
	 */
	private boolean pendingMeasure = true;

	/**
	 * Holds the whole view's measured height taken while collapsed, and is the target height when
	 * collapsing.
	 */
	private int expandedHeight;
	/**
	 * Vertical space in this view outside contentText (view height minus text height); subtracted
	 * from the animated height to get the text's max height.
	 */
	private int textBottomOffset;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(attrs);
	}

	@Override
	public void setOrientation(int orientation) {
		if (LinearLayout.HORIZONTAL == orientation) {
			throw new IllegalArgumentException("ExpandableTextView only supports Vertical Orientation.");
		}
		super.setOrientation(orientation);
	}

	@Override
	public void onClick(View v) {
		// The button is only VISIBLE when the text overflowed the line limit, so taps on short
		// text do nothing.
		if (toggleButton.getVisibility() != View.VISIBLE) {
			return;
		}

		collapsed = !collapsed;
		toggleButton.setImageDrawable(collapsed ? expandDrawable : collapseDrawable);

		if (collapsedStates != null) {
			collapsedStates.put(position, collapsed);
		}

		animating = true;

		Animation animation;
		if (collapsed) {
			// Collapsing: animate from the current height back to the height measured while
			// collapsed.
			animation = new ExpandAnimation(this, getHeight(), expandedHeight);
		} else {
			// Expanding: grow by the hidden text height; e.g. view 300, text 240, full text 600
			// gives 300 + 600 - 240 = 660.
			animation = new ExpandAnimation(this, getHeight(),
					getHeight() + fullTextHeight - contentText.getHeight());
		}
		// Keeps the final frame after the animation ends, until onAnimationEnd clears it.
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				applyAlphaAnimation(contentText, animAlphaStart);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The listener gets !collapsed, so it receives true once the text is expanded.
				clearAnimation();
				animating = false;
				if (stateListener != null) {
					stateListener.onExpandStateChanged(contentText, !collapsed);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// Detaches any animation still attached before starting the new one.
		clearAnimation();
		startAnimation(animation);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return animating;
	}

	@Override
	protected void onFinishInflate() {
		bindViews();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// only re-measure the text when a relayout is pending and the view is shown
		if (!pendingMeasure || getVisibility() == GONE) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		pendingMeasure = false;

		// Hide the button and lift the line limit so the first measure reports the full line
		// count.
		toggleButton.setVisibility(GONE);
		contentText.setMaxLines(Integer.MAX_VALUE);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Short text returns here with the button GONE and the dimensions from the unclamped
		// measure.
		if (contentText.getLineCount() <= maxCollapsedLines) {
			return;
		}
		fullTextHeight = calculateTextHeight(contentText);

		if (collapsed) {
			contentText.setMaxLines(maxCollapsedLines);
		}

		toggleButton.setVisibility(VISIBLE);
		// Second pass, because the max lines and the button visibility changed after the first
		// one.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// get collapsed height after layout
		if (collapsed) {
			// View heights are only known after layout, so the offset is read in a posted
			// runnable.
			contentText.post(new Runnable() {
				@Override
				public void run() {
					textBottomOffset = getHeight() - contentText.getHeight();
				}
			});
			expandedHeight = getMeasuredHeight();
		}
	}

	private void readAttributes(AttributeSet attrs) {
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
		// Defaults are 8 lines, 300 ms and a starting alpha of 0.7.
		maxCollapsedLines = a.getInt(R.styleable.ExpandableTextView_maxCollapsedLines, 8);
		animDuration = a.getInt(R.styleable.ExpandableTextView_animDuration, 300);
		animAlphaStart = a.getFloat(R.styleable.ExpandableTextView_animAlphaStart, 0.7f);
		expandDrawable = a.getDrawable(R.styleable.ExpandableTextView_expandDrawable);
		collapseDrawable = a.getDrawable(R.styleable.ExpandableTextView_collapseDrawable);
		// Built-in arrow drawables stand in when the layout gives none.
		if (expandDrawable == null) {
			expandDrawable = getCompatDrawable(getContext(), R.drawable.ic_expand_more_black_12dp);
		}
		if (collapseDrawable == null) {
			collapseDrawable = getCompatDrawable(getContext(), R.drawable.ic_expand_less_black_12dp);
		}
		a.recycle();

		setOrientation(LinearLayout.VERTICAL);
		// Starts hidden; afterTextChanged shows it once the text is non-empty.
		setVisibility(GONE);
	}

	private void bindViews() {
		contentText = findViewById(R.id.expandable_text);
		// Text clicks and button clicks both reach onClick.
		contentText.setOnClickListener(this);
		contentText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				pendingMeasure = true;
				setVisibility(s.length() == 0 ? GONE : VISIBLE);
				// an earlier toggle pinned the height; let the new text measure freely
				clearAnimation();
				// ExpandAnimation writes a fixed height into the layout params; WRAP_CONTENT lets
				// the new text size the view again.
				if (getLayoutParams() != null) {
					getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				}
				requestLayout();
			}
		});
		toggleButton = findViewById(R.id.expand_collapse);
		toggleButton.setImageDrawable(collapsed ? expandDrawable : collapseDrawable);
		toggleButton.setOnClickListener(this);
	}

	/**
	 * Animates the host view's layout height from startHeight to endHeight over animDuration,
	 * capping contentText's max height and fading it in each frame.
	 */
	class ExpandAnimation extends Animation {
		private final int startHeight;
		private final int endHeight;
		private final View targetView;

		public ExpandAnimation(View view, int startHeight, int endHeight) {
			this.targetView = view;
			this.startHeight = startHeight;
			this.endHeight = endHeight;
			setDuration(animDuration);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear step; e.g. start 300, end 660, interpolatedTime 0.5 gives 300 + 360 * 0.5 =
			// 480.
			final int newHeight = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);
			contentText.setMaxHeight(newHeight - textBottomOffset);
			// Alpha ramps from animAlphaStart to 1; with 0.7 at time 0.5 it is 0.85. Skipped when
			// the start is already 1.
			if (Float.compare(animAlphaStart, 1.0f) != 0) {
				applyAlphaAnimation(contentText, animAlphaStart + interpolatedTime * (1.0f - animAlphaStart));
			}
			targetView.getLayoutParams().height = newHeight;
			targetView.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

	public interface OnExpandStateChangeListener {
		/**
		 * Called when the expand/collapse animation has been finished
		 *
		 * @param textView   - TextView being expanded/collapsed
		 * @param isExpanded - true if the TextView has been expanded
		 */
		void onExpandStateChanged(TextView textView, boolean isExpanded);
	}


	private static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	private static boolean hasLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void applyAlphaAnimation(View view, float alpha) {
		// Before Honeycomb there is no setAlpha, so a zero-duration fill-after AlphaAnimation
		// holds the value.
		if (hasHoneycomb()) {
			view.setAlpha(alpha);
		} else {
			AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
			alphaAnimation.setDuration(0);
			alphaAnimation.setFillAfter(true);
			view.startAnimation(alphaAnimation);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static Drawable getCompatDrawable(@NonNull Context context, @DrawableRes int id) {
		final Resources res = context.getResources();
		// From Lollipop the drawable is resolved against the context's theme.
		if (hasLollipop()) {
			return res.getDrawable(id, context.getTheme());
		}
		return res.getDrawable(id);
	}

	private static int calculateTextHeight(@NonNull TextView textView) {
		// The top of line index lineCount is the bottom of the last line, plus compound padding;
		// e.g. 10 lines of 20 px with 8 px top and bottom gives 216. It needs a non-null layout,
		// so it is only called after measuring.
		return textView.getLayout().getLineTop(textView.getLineCount()) +
				(textView.getCompoundPaddingTop() + textView.getCompoundPaddingBottom());
	}
}
