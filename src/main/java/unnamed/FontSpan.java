/*
 * Text span that measures and draws text with a typeface loaded from the app's assets, with
 * subpixel positioning switched on.
 */
package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

public class FontSpan extends MetricAffectingSpan {
    /*
    The font name is resolved relative to the "fonts/" folder of the assets,
    e.g. "robotoClassic.ttf" loads "fonts/robotoClassic.ttf".
     */

    private Typeface mTypeface;
    private LruCache<String, Typeface> cache = new LruCache(12);

    /**
     * The typeface is loaded when the span is created, so a font that cannot be loaded fails here
     * rather than during drawing.
     */
    public FontSpan(Context context, String fontPath) {
        mTypeface = cache.get(fontPath);
        if(mTypeface == null) {
            mTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), String.format("fonts/%s", fontPath));
            cache.put(fontPath, mTypeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        // Measuring and drawing apply the same typeface, so the widths computed during layout
        // match the text that is drawn.
        textPaint.setTypeface(mTypeface);

        // Subpixel positioning is added to the paint's existing flags rather than replacing them.
        textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setTypeface(mTypeface);

        textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
