package fit.vitruve.vitruve.presentation.views.velocityZonesSettings

import com.google.android.material.slider.RangeSlider

import kotlin.math.roundToInt

//region RangeSlider

internal fun RangeSlider.scaledInteger(index: Int): Int {
    // Rounds to the nearest integer with ties upward, so a thumb at 2.5 reads as 3.
    return values[index].roundToInt()
}

internal fun RangeSlider.setScaledIntegerValues(adjustedValues: List<Int>) {
    values = adjustedValues.map { it.toFloat() }
}
