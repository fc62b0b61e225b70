// Stand-in for MPAndroidChart's BarChart (com.github.mikephil.charting.charts): a View that draws one
// bar per entry at its x with its y as height, in the data set's colour, the values above (or inside)
// the bars when enabled, and the data set's label as a legend below.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private boolean drawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
        init();
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        textPaint.setColor(Color.DKGRAY);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /** The stand-in draws a still chart, so touch, drag and scale have nothing to switch. */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    /** The stand-in draws the finished chart at once instead of animating it. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
        invalidate();
    }

    /**
     * Draws no axes, grid lines or description text, all of which MPAndroidChart's BarChart shows
     * by default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        BarDataSet set = data.getDataSet();
        List<BarEntry> entries = set.getEntries();
        float line = textPaint.getFontSpacing();
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop() + line;
        float bottom = getHeight() - getPaddingBottom() - line;

        if (!entries.isEmpty() && bottom > top) {
            float minX = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float minY = 0;
            float maxY = 0;
            for (BarEntry entry : entries) {
                minX = Math.min(minX, entry.getX());
                maxX = Math.max(maxX, entry.getX());
                minY = Math.min(minY, entry.getY());
                maxY = Math.max(maxY, entry.getY());
            }
            // One x unit holds one bar of 0.85 units' width.
            float unit = (right - left) / (maxX - minX + 1);
            float range = maxY - minY == 0 ? 1 : maxY - minY;
            float zeroY = bottom + minY / range * (bottom - top);

            paint.setColor(Color.LTGRAY);
            canvas.drawLine(left, zeroY, right, zeroY, paint);
            paint.setColor(set.getColor());
            for (BarEntry entry : entries) {
                float cx = left + (entry.getX() - minX + 0.5f) * unit;
                float y = bottom - (entry.getY() - minY) / range * (bottom - top);
                float barTop = Math.min(y, zeroY);
                canvas.drawRect(cx - 0.425f * unit, barTop, cx + 0.425f * unit, Math.max(y, zeroY), paint);
                if (data.isDrawValuesEnabled()) {
                    String value = entry.getY() == Math.round(entry.getY())
                            ? String.valueOf(Math.round(entry.getY())) : String.valueOf(entry.getY());
                    float baseline = drawValueAboveBar ? barTop - textPaint.descent() : barTop + line;
                    canvas.drawText(value, cx - textPaint.measureText(value) / 2, baseline, textPaint);
                }
            }
        }

        // Legend: the data set's colour and label.
        String label = set.getLabel() == null ? "" : set.getLabel();
        float box = textPaint.getTextSize() * 0.8f;
        float baseline = getHeight() - getPaddingBottom() - textPaint.descent();
        paint.setColor(set.getColor());
        canvas.drawRect(left, baseline - box, left + box, baseline, paint);
        canvas.drawText(label, left + box * 1.5f, baseline, textPaint);
    }
}
