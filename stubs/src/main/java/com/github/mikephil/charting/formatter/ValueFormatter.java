// Stand-in for MPAndroidChart's ValueFormatter (not served here): turns a value into the text that
// the chart writes for it; callers override getFormattedValue, else two decimals at most are shown.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return new DecimalFormat("0.##").format(value);
    }
}
