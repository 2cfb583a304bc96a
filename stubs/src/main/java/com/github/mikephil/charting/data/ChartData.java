// Stand-in for MPAndroidChart's ChartData (not served here): the data sets of a chart, how their
// values are written, and their extent.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
    private final List<T> dataSets;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 9f;
    private ValueFormatter valueFormatter = new ValueFormatter() { };

    protected ChartData(List<T> dataSets) {
        this.dataSets = new ArrayList<>(dataSets);
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public void addEntry(Entry entry, int dataSetIndex) {
        dataSets.get(dataSetIndex).addEntry(entry);
    }

    public boolean removeEntry(Entry entry, int dataSetIndex) {
        return entry != null && dataSets.get(dataSetIndex).removeEntry(entry);
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    /** The extent is worked out on each draw from the entries, so there is nothing to recompute. */
    public void notifyDataChanged() {
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    /** In dp. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /** {min x, max x, min y, max y} of all entries; zeros when there are none. */
    public float[] getExtent() {
        float[] extent = null;
        for (T set : dataSets) {
            for (Entry entry : set.getEntries()) {
                if (extent == null) {
                    extent = new float[]{entry.getX(), entry.getX(), entry.getY(), entry.getY()};
                }
                extent[0] = Math.min(extent[0], entry.getX());
                extent[1] = Math.max(extent[1], entry.getX());
                extent[2] = Math.min(extent[2], entry.getY());
                extent[3] = Math.max(extent[3], entry.getY());
            }
        }
        return extent == null ? new float[4] : extent;
    }
}
