// Stand-in for MPAndroidChart's BarChart (not served here): keeps its data and draws each entry
// plainly as a bar from 0 to its value in its set's colour, its value written above it and a
// selected bar shaded.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends Chart<BarData> {
    /** In x units; bars one unit apart leave a gap. */
    private static final float BAR_WIDTH = 0.85f;
    private static final int SELECTED_SHADE = 0x55000000;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float xPadding() {
        return 0.5f;
    }

    @Override
    protected boolean includesZero() {
        return true;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float zero = yPixel(Math.max(getAxisLeft().getAxisMinimum(), Math.min(0f, getAxisLeft().getAxisMaximum())));
        List<BarDataSet> sets = getData().getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntries().get(i);
                RectF bar = new RectF(xPixel(entry.getX() - BAR_WIDTH / 2f), yPixel(entry.getY()),
                        xPixel(entry.getX() + BAR_WIDTH / 2f), zero);
                bar.sort();
                if (!bar.intersect(content)) {
                    continue;
                }
                paint.setColor(set.getColor(i));
                canvas.drawRect(bar, paint);
                if (isHighlighted(entry, s)) {
                    paint.setColor(SELECTED_SHADE);
                    canvas.drawRect(bar, paint);
                }
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, entry.getY(), bar.centerX(), bar.top - 2f * density);
                }
            }
        }
    }
}
