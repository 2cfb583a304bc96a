// Stand-in for MPAndroidChart's YAxis (not served here): a vertical axis, on the left or the right,
// and whether its top and bottom labels are written. The field names mDrawBottomYLabelEntry and
// mDrawTopYLabelEntry are kept: a caller sets the bottom one by reflection.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    protected boolean mDrawBottomYLabelEntry = true;
    protected boolean mDrawTopYLabelEntry = true;

    public void setDrawTopYLabelEntry(boolean enabled) {
        mDrawTopYLabelEntry = enabled;
    }

    public boolean isDrawTopYLabelEntryEnabled() {
        return mDrawTopYLabelEntry;
    }

    public boolean isDrawBottomYLabelEntryEnabled() {
        return mDrawBottomYLabelEntry;
    }
}
