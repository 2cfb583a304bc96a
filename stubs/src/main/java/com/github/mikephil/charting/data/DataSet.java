// Stand-in for MPAndroidChart's DataSet (not served here): the entries of one set, its colours (one
// per entry, repeated when there are fewer) and whether its values are shown. No legend is drawn,
// so the label is not kept.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DataSet<E extends Entry> {
    private static final int DEFAULT_COLOR = 0xFF4A90C8;

    private final List<E> entries;
    private List<Integer> colors = Collections.singletonList(DEFAULT_COLOR);
    private boolean drawValues = true;
    private boolean highlightEnabled = true;

    public DataSet(List<E> entries, String label) {
        this.entries = new ArrayList<>(entries);
    }

    public List<E> getEntries() {
        return entries;
    }

    public int getEntryCount() {
        return entries.size();
    }

    @SuppressWarnings("unchecked")
    public void addEntry(Entry entry) {
        entries.add((E) entry);
    }

    public boolean removeEntry(Entry entry) {
        return entries.remove(entry);
    }

    public void clear() {
        entries.clear();
    }

    /** The entry whose x is nearest to xValue (of those, the one nearest to closestToY unless NaN). */
    public E getEntryForXValue(float xValue, float closestToY) {
        E nearest = null;
        for (E entry : entries) {
            if (nearest == null) {
                nearest = entry;
                continue;
            }
            float distance = Math.abs(entry.getX() - xValue);
            float nearestDistance = Math.abs(nearest.getX() - xValue);
            if (distance < nearestDistance || (distance == nearestDistance && !Float.isNaN(closestToY)
                    && Math.abs(entry.getY() - closestToY) < Math.abs(nearest.getY() - closestToY))) {
                nearest = entry;
            }
        }
        return nearest;
    }

    public List<Integer> getColors() {
        return colors;
    }

    public void setColors(List<Integer> colors) {
        this.colors = new ArrayList<>(colors);
    }

    /** The colour of the entry at index, the list repeating when it is shorter than the entries. */
    public int getColor(int index) {
        return colors.isEmpty() ? DEFAULT_COLOR : colors.get(index % colors.size());
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }
}
