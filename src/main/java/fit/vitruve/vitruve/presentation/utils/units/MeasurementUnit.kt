/*
 * Holds unit symbols as compile-time string constants; the converter picks one by unit type and
 * system of measurement and passes it to the value formatter.
 */
package fit.vitruve.vitruve.presentation.utils.units

internal object MeasurementUnit {
    /**
     * Measures symbols
     */
    const val kilogramsSymbol: String = "kg"
    const val centimetersSymbol: String = "cm"
    const val feetSymbol: String = "ft"
    const val metersPerSecondSymbol: String = "m/s"
    const val newton: String = "N"
    const val watts: String = "W"
    const val poundsSymbol: String = "lb"

    const val percentage: String = "%"
}
