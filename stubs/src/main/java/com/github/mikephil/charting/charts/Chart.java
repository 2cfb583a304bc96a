// Stand-in for MPAndroidChart's Chart (not served here): the chart view. It keeps its data, axes,
// description and legend, and draws them plainly with android.graphics: the left axis' labels, grid
// lines and limit lines, the axis lines, the data (LineChart and BarChart draw their sets) and the
// description. A tap selects the entry of the first set nearest to it. No renderer, zoom, scrolling
// or animation is rebuilt: the whole data range is always shown.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    /** getPaint's key for the paint of the text shown when there is no data. */
    public static final int PAINT_INFO = 7;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Where the data is drawn, inside the labels. */
    protected final RectF content = new RectF();
    protected final float density;
    private T data;
    private String noDataText = "No chart data available.";
    private boolean touchEnabled = true;
    private Highlight highlight;
    private OnChartValueSelectedListener listener;
    private float xMinimum;
    private float xMaximum = 1f;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        infoPaint.setTextAlign(Paint.Align.CENTER);
        infoPaint.setTextSize(12f * density);
        infoPaint.setColor(Color.DKGRAY);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1.5f * density);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        highlight = null;
        notifyDataSetChanged();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public Paint getPaint(int which) {
        return which == PAINT_INFO ? infoPaint : null;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        infoPaint.setColor(color);
    }

    /** With touch off, taps select nothing. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** Zooming is not rebuilt: the whole data range is always shown. */
    public void setScaleEnabled(boolean enabled) {
    }

    /** The whole data range is always shown, so there is no visible range to limit. */
    public void setVisibleXRangeMaximum(float maxXRange) {
    }

    /** The whole data range is always shown, so the view has nowhere to move: it is redrawn. */
    public void moveViewToAnimated(float xValue, float yValue, YAxis.AxisDependency axis, long duration) {
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void highlightValue(float x, int dataSetIndex) {
        highlightValue(x, dataSetIndex, -1);
    }

    /**
     * Selects the entry nearest to x in the given set and tells the listener; a set index out of
     * range clears the selection. Bars are not stacked here, so stackIndex is not used.
     */
    public void highlightValue(float x, int dataSetIndex, int stackIndex) {
        Entry entry = null;
        if (data != null && dataSetIndex >= 0 && dataSetIndex < data.getDataSets().size()) {
            entry = data.getDataSets().get(dataSetIndex).getEntryForXValue(x, Float.NaN);
        }
        select(entry, dataSetIndex);
    }

    private void select(Entry entry, int dataSetIndex) {
        highlight = entry == null ? null : new Highlight(entry.getX(), entry.getY(), dataSetIndex);
        invalidate();
        if (listener == null) {
            return;
        }
        if (highlight == null) {
            listener.onNothingSelected();
        } else {
            listener.onValueSelected(entry, highlight);
        }
    }

    protected boolean isHighlighted(Entry entry, int dataSetIndex) {
        return highlight != null && highlight.getDataSetIndex() == dataSetIndex && highlight.getX() == entry.getX();
    }

    /** Works out the axes' ranges from the data again, and redraws. */
    public void notifyDataSetChanged() {
        calculateRanges();
        invalidate();
    }

    /** The room kept at each end of the x range, in x units. */
    protected abstract float xPadding();

    /** Whether the y range always holds 0, as bars rise from it. */
    protected boolean includesZero() {
        return false;
    }

    protected abstract void drawData(Canvas canvas);

    private void calculateRanges() {
        float[] extent = data == null ? new float[4] : data.getExtent();
        xMinimum = extent[0] - xPadding();
        xMaximum = Math.max(extent[1] + xPadding(), xMinimum + 1f);
        float yMinimum = includesZero() ? Math.min(extent[2], 0f) : extent[2];
        float yMaximum = includesZero() ? Math.max(extent[3], 0f) : extent[3];
        axisLeft.calculate(yMinimum, yMaximum);
        axisRight.calculate(yMinimum, yMaximum);
    }

    private void calculateContent() {
        float margin = 8f * density;
        content.set(margin, margin, getWidth() - margin, getHeight() - margin);
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
            paint.setTextSize(axisLeft.getTextSize() * density);
            content.left += Math.max(paint.measureText(yLabel(axisLeft.getAxisMinimum())),
                    paint.measureText(yLabel(axisLeft.getAxisMaximum()))) + 4f * density;
        }
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            float labelHeight = (xAxis.getTextSize() + 4f) * density;
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                content.bottom -= labelHeight;
            } else {
                content.top += labelHeight;
            }
        }
        if (isDescriptionShown()) {
            content.bottom -= (description.getTextSize() + 4f) * density;
        }
    }

    private boolean isDescriptionShown() {
        return description.isEnabled() && description.getText() != null && !description.getText().isEmpty();
    }

    private String yLabel(float value) {
        return axisLeft.getValueFormatter().getFormattedValue(value);
    }

    protected float xPixel(float x) {
        return content.left + (x - xMinimum) / (xMaximum - xMinimum) * content.width();
    }

    protected float yPixel(float y) {
        float minimum = axisLeft.getAxisMinimum();
        float range = axisLeft.getAxisMaximum() - minimum;
        return content.bottom - (y - minimum) / (range > 0f ? range : 1f) * content.height();
    }

    /** Writes a data value, formatted as the data says, centred above (x, y). */
    protected void drawValue(Canvas canvas, float value, float x, float y) {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(data.getValueTextColor());
        paint.setTextSize(data.getValueTextSize() * density);
        canvas.drawText(data.getValueFormatter().getFormattedValue(value), x, y, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, infoPaint);
            return;
        }
        calculateRanges();
        calculateContent();
        linePaint.setPathEffect(null);
        linePaint.setColor(Color.LTGRAY);

        // The left axis: grid lines and labels, evenly spaced from its minimum to its maximum.
        float minimum = axisLeft.getAxisMinimum();
        float maximum = axisLeft.getAxisMaximum();
        int count = axisLeft.getLabelCount();
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(axisLeft.getTextSize() * density);
        paint.setColor(axisLeft.getTextColor());
        for (int i = 0; i < count; i++) {
            float value = minimum + (maximum - minimum) * i / (count - 1);
            float y = yPixel(value);
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, linePaint);
            }
            boolean shown = (i > 0 || axisLeft.isDrawBottomYLabelEntryEnabled())
                    && (i < count - 1 || axisLeft.isDrawTopYLabelEntryEnabled());
            if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled() && shown) {
                canvas.drawText(yLabel(value), content.left - 4f * density, y + paint.getTextSize() / 3f, paint);
            }
        }

        // The x axis' labels, evenly spaced over the data range.
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(xAxis.getTextSize() * density);
            paint.setColor(xAxis.getTextColor());
            float y = bottom ? content.bottom + (xAxis.getTextSize() + 2f) * density : content.top - 4f * density;
            int xCount = xAxis.getLabelCount();
            for (int i = 0; i < xCount; i++) {
                float value = xMinimum + (xMaximum - xMinimum) * i / (xCount - 1);
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(value), xPixel(value), y, paint);
            }
        }

        linePaint.setColor(Color.GRAY);
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            float y = bottom ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, linePaint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, linePaint);
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, linePaint);
        }

        // Limit lines: a red line across, its label above its right end.
        paint.setTextAlign(Paint.Align.RIGHT);
        linePaint.setColor(Color.RED);
        for (LimitLine limitLine : axisLeft.getLimitLines()) {
            float y = yPixel(limitLine.getLimit());
            canvas.drawLine(content.left, y, content.right, y, linePaint);
            if (limitLine.getLabel() != null) {
                paint.setColor(limitLine.getTextColor());
                paint.setTextSize(limitLine.getTextSize() * density);
                canvas.drawText(limitLine.getLabel(), content.right, y - 2f * density, paint);
            }
        }

        drawData(canvas);

        if (isDescriptionShown()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(description.getTextColor());
            paint.setTextSize(description.getTextSize() * density);
            canvas.drawText(description.getText(), getWidth() - 8f * density, getHeight() - 8f * density, paint);
        }
    }

    /** A tap selects the entry of the first set nearest to it; a tap on the selected entry clears it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null || data.getDataSets().isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            calculateRanges();
            calculateContent();
            float x = xMinimum + (event.getX() - content.left) / Math.max(content.width(), 1f) * (xMaximum - xMinimum);
            DataSet<? extends Entry> set = data.getDataSets().get(0);
            Entry entry = set.isHighlightEnabled() ? set.getEntryForXValue(x, Float.NaN) : null;
            if (entry != null && isHighlighted(entry, 0)) {
                entry = null;
            }
            select(entry, 0);
        }
        return true;
    }
}
