// Stand-in for MPAndroidChart's LineChart (not served here): keeps its data and draws it plainly:
// the points of each set joined by lines in the set's colour (dashed when the set says so), its
// circles and its values.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends Chart<LineData> {
    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float xPadding() {
        return 0f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (LineDataSet set : getData().getDataSets()) {
            Path path = new Path();
            // Points are always joined by straight segments in this stub; MPAndroidChart's
            // LineChart can also draw cubic or stepped lines, as the set's mode says.
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry entry = set.getEntries().get(i);
                if (i == 0) {
                    path.moveTo(xPixel(entry.getX()), yPixel(entry.getY()));
                } else {
                    path.lineTo(xPixel(entry.getX()), yPixel(entry.getY()));
                }
            }
            linePaint.setColor(set.getColor(0));
            linePaint.setPathEffect(set.getDashPathEffect());
            canvas.drawPath(path, linePaint);
            linePaint.setPathEffect(null);

            for (Entry entry : set.getEntries()) {
                float x = xPixel(entry.getX());
                float y = yPixel(entry.getY());
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(x, y, set.getCircleRadius() * density, paint);
                    paint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(x, y, set.getCircleHoleRadius() * density, paint);
                }
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, entry.getY(), x, y - (set.getCircleRadius() + 2f) * density);
                }
            }
        }
    }
}
