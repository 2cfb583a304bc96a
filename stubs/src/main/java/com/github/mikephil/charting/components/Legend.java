// Stand-in for MPAndroidChart's Legend (not served here): keeps whether it is shown and its text
// colour; no legend is drawn.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
