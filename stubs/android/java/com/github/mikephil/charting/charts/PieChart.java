// Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting.charts): a View that draws one
// slice per entry, sized by its share of the total, in the data set's colours, with a legend of the
// entry labels and the data set's label below the pie.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private PieData data;
    private boolean drawEntryLabels = true;

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /** The stand-in draws the finished chart at once instead of animating it. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    /** No centre text is ever set, so the colour has nothing to paint in this stand-in. */
    public void setCenterTextColor(int color) {
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data set this stub leaves the view blank, while MPAndroidChart's PieChart writes
        // its no-data message instead.
        if (data == null) {
            return;
        }
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float legendTop = getHeight() - getPaddingBottom() - legend(null, 0, set);

        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float radius = Math.min(right - left, legendTop - top) / 2;
        float cx = (left + right) / 2;
        float cy = (top + legendTop) / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        float total = 0;
        for (PieEntry entry : entries) {
            total += entry.getValue();
        }
        if (radius > 0 && total > 0) {
            float start = -90;
            for (int i = 0; i < entries.size(); i++) {
                PieEntry entry = entries.get(i);
                float sweep = 360 * entry.getValue() / total;
                paint.setColor(set.getColor(i));
                // Each slice is drawn as a full wedge with no value text, and neither a centre
                // hole nor a description is drawn, although MPAndroidChart's PieChart draws all
                // three by default.
                canvas.drawArc(oval, start, sweep, true, paint);
                if (drawEntryLabels && entry.getLabel() != null && sweep > 0) {
                    double middle = Math.toRadians(start + sweep / 2);
                    float x = cx + (float) Math.cos(middle) * radius * 0.6f;
                    float y = cy + (float) Math.sin(middle) * radius * 0.6f;
                    textPaint.setColor(Color.WHITE);
                    canvas.drawText(entry.getLabel(), x - textPaint.measureText(entry.getLabel()) / 2,
                            y + textPaint.getTextSize() / 3, textPaint);
                }
                start += sweep;
            }
        }
        legend(canvas, legendTop, set);
    }

    /**
     * Lays out a colour box and label per entry, then the data set's label, wrapping lines; draws
     * them when canvas is not null. Returns the legend's height.
     */
    private float legend(Canvas canvas, float top, PieDataSet set) {
        List<PieEntry> entries = set.getEntries();
        float line = textPaint.getFontSpacing();
        float box = textPaint.getTextSize() * 0.8f;
        float gap = box / 2;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float x = left;
        float y = top;
        for (int i = 0; i <= entries.size(); i++) {
            boolean setLabel = i == entries.size();
            String text = setLabel ? set.getLabel() : entries.get(i).getLabel();
            if (text == null) {
                text = "";
            }
            float boxWidth = setLabel ? 0 : box + gap;
            float width = boxWidth + textPaint.measureText(text) + 2 * gap;
            if (x > left && x + width > right) {
                x = left;
                y += line;
            }
            if (canvas != null) {
                float baseline = y + line - textPaint.descent();
                if (!setLabel) {
                    paint.setColor(set.getColor(i));
                    canvas.drawRect(x, baseline - box, x + box, baseline, paint);
                }
                textPaint.setColor(Color.DKGRAY);
                canvas.drawText(text, x + boxWidth, baseline, textPaint);
            }
            x += width;
        }
        return y + line - top;
    }
}
