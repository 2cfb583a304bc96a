// Stand-in for MPAndroidChart's AxisBase (not served here): what an axis draws (labels, grid lines,
// its line, limit lines) and its range, given by the caller or else worked out from the data.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    private boolean drawLabels = true;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private int labelCount = 6;
    private ValueFormatter valueFormatter = new ValueFormatter() { };
    private final List<LimitLine> limitLines = new ArrayList<>();
    private boolean customAxisMinimum;
    private boolean customAxisMaximum;
    private float axisMinimum;
    private float axisMaximum;

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    /** The number of labels; fewer than 2 still labels both ends. Labels are always evenly spaced. */
    public void setLabelCount(int count, boolean force) {
        labelCount = count;
    }

    public int getLabelCount() {
        return Math.max(labelCount, 2);
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void addLimitLine(LimitLine limitLine) {
        limitLines.add(limitLine);
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    /** The minimum given by setAxisMinimum, else the one last worked out from the data. */
    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float minimum) {
        customAxisMinimum = true;
        axisMinimum = minimum;
    }

    public void resetAxisMinimum() {
        customAxisMinimum = false;
    }

    /** The maximum given by setAxisMaximum, else the one last worked out from the data. */
    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMaximum(float maximum) {
        customAxisMaximum = true;
        axisMaximum = maximum;
    }

    public void resetAxisMaximum() {
        customAxisMaximum = false;
    }

    /** Takes the data's range for the ends the caller has not given, keeping the range non-empty. */
    public void calculate(float dataMinimum, float dataMaximum) {
        if (!customAxisMinimum) {
            axisMinimum = dataMinimum;
        }
        if (!customAxisMaximum) {
            axisMaximum = dataMaximum;
        }
        if (axisMaximum <= axisMinimum) {
            if (!customAxisMaximum) {
                axisMaximum = axisMinimum + 1f;
            } else if (!customAxisMinimum) {
                axisMinimum = axisMaximum - 1f;
            }
        }
    }
}
