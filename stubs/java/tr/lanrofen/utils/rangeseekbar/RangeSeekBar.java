// Stand-in for tr.lanrofen.utils.rangeseekbar.RangeSeekBar, the vendored range seek bar (a fork of the
// well-known two-thumb RangeSeekBar) that the app's jar shipped and this build does not have. Written here
// from its callers (Filter, VideoPreview) with the members they use, under the same short names:
//   a(boolean) notify while dragging · a(T,T) range values · a(listener) · a(T)/b(T) set selected min/max ·
//   a()/b() selected min/max; listener b<T>: a(...) = values changed (thumb released), b(...) = changing (drag).
package tr.lanrofen.utils.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar with a minimum and a maximum thumb over the range [absoluteMin, absoluteMax].
 * Values are kept normalized (0..1) and given back in the type of the range values. A bar made from
 * XML starts with the Integer range 0..100.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * a: the selection was changed (sent when a thumb is released).
     * b: the selection is changing (sent during a drag when notify-while-dragging is on).
     */
    public interface b<T> {
        void a(RangeSeekBar<?> bar, T minValue, T maxValue);

        void b(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    private T absoluteMin;
    private T absoluteMax;
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    private boolean notifyWhileDragging = false;
    private b<T> listener;
    private int pressedThumb = THUMB_NONE;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float thumbRadius;
    private float lineHeight;

    public RangeSeekBar(Context context) {
        super(context);
        init();
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressWarnings("unchecked")
    private void init() {
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        lineHeight = 2 * density;
        linePaint.setColor(Color.GRAY);
        rangePaint.setColor(0xFF33B5E5);
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setShadowLayer(2 * density, 0, 0, Color.DKGRAY);
        absoluteMin = (T) Integer.valueOf(0);
        absoluteMax = (T) Integer.valueOf(100);
        setFocusable(true);
    }

    /** setNotifyWhileDragging */
    public void a(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    /** setRangeValues: the selection becomes the whole new range. */
    public void a(T minValue, T maxValue) {
        this.absoluteMin = minValue;
        this.absoluteMax = maxValue;
        normalizedMin = 0d;
        normalizedMax = 1d;
        invalidate();
    }

    /** setOnRangeSeekBarChangeListener */
    public void a(b<T> listener) {
        this.listener = listener;
    }

    /** setSelectedMinValue; clamped to the range and to the max thumb. */
    public void a(T value) {
        normalizedMin = Math.max(0d, Math.min(normalize(value), normalizedMax));
        invalidate();
    }

    /** setSelectedMaxValue; clamped to the range and to the min thumb. */
    public void b(T value) {
        normalizedMax = Math.min(1d, Math.max(normalize(value), normalizedMin));
        invalidate();
    }

    /** getSelectedMinValue */
    public T a() {
        return denormalize(normalizedMin);
    }

    /** getSelectedMaxValue */
    public T b() {
        return denormalize(normalizedMax);
    }

    private double normalize(T value) {
        double min = absoluteMin.doubleValue();
        double max = absoluteMax.doubleValue();
        if (max == min) {
            return 0d;
        }
        return (value.doubleValue() - min) / (max - min);
    }

    /** Maps 0..1 back to a value of the range's number type (whole types are rounded). */
    @SuppressWarnings("unchecked")
    private T denormalize(double normalized) {
        double min = absoluteMin.doubleValue();
        double max = absoluteMax.doubleValue();
        double v = min + normalized * (max - min);
        if (absoluteMin instanceof Integer) return (T) Integer.valueOf((int) Math.round(v));
        if (absoluteMin instanceof Long) return (T) Long.valueOf(Math.round(v));
        if (absoluteMin instanceof Short) return (T) Short.valueOf((short) Math.round(v));
        if (absoluteMin instanceof Byte) return (T) Byte.valueOf((byte) Math.round(v));
        if (absoluteMin instanceof Float) return (T) Float.valueOf((float) v);
        return (T) Double.valueOf(v);
    }

    private float padding() {
        return thumbRadius + getPaddingLeft();
    }

    private float toScreen(double normalized) {
        float left = padding();
        float width = getWidth() - left - thumbRadius - getPaddingRight();
        return (float) (left + normalized * width);
    }

    private double toNormalized(float x) {
        float left = padding();
        float width = getWidth() - left - thumbRadius - getPaddingRight();
        if (width <= 0) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (x - left) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = (int) (thumbRadius * 2 + getPaddingTop() + getPaddingBottom());
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                height = MeasureSpec.getSize(heightMeasureSpec);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        canvas.drawRect(padding(), cy - lineHeight / 2, getWidth() - thumbRadius - getPaddingRight(), cy + lineHeight / 2, linePaint);
        float minX = toScreen(normalizedMin);
        float maxX = toScreen(normalizedMax);
        canvas.drawRect(minX, cy - lineHeight / 2, maxX, cy + lineHeight / 2, rangePaint);
        canvas.drawCircle(minX, cy, thumbRadius, thumbPaint);
        canvas.drawCircle(maxX, cy, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = closestThumb(x);
                if (pressedThumb == THUMB_NONE) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != THUMB_NONE) {
                    moveThumb(x);
                    if (notifyWhileDragging && listener != null) {
                        listener.b(this, a(), b());
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != THUMB_NONE) {
                    moveThumb(x);
                    pressedThumb = THUMB_NONE;
                    setPressed(false);
                    invalidate();
                    if (listener != null) {
                        listener.a(this, a(), b());
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = THUMB_NONE;
                setPressed(false);
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** The thumb within reach of x; when both are (they overlap), the one that can still move that way. */
    private int closestThumb(float x) {
        float minX = toScreen(normalizedMin);
        float maxX = toScreen(normalizedMax);
        float reach = thumbRadius * 2;
        boolean nearMin = Math.abs(x - minX) <= reach;
        boolean nearMax = Math.abs(x - maxX) <= reach;
        if (nearMin && nearMax) {
            return x < minX ? THUMB_MIN : (x > maxX ? THUMB_MAX : (normalizedMax < 1d ? THUMB_MAX : THUMB_MIN));
        }
        if (nearMin) return THUMB_MIN;
        if (nearMax) return THUMB_MAX;
        return THUMB_NONE;
    }

    private void moveThumb(float x) {
        double value = toNormalized(x);
        if (pressedThumb == THUMB_MIN) {
            normalizedMin = Math.min(value, normalizedMax);
        } else if (pressedThumb == THUMB_MAX) {
            normalizedMax = Math.max(value, normalizedMin);
        }
        invalidate();
    }
}
