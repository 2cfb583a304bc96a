/*
 * Converts between pounds and kilograms, and between feet and centimeters, by multiplying the
 * input by a fixed factor; no rounding is applied here.
 */
package fit.vitruve.vitruve.presentation.utils.units

import java.math.BigDecimal

/**
 * This class is used for conversion between Imperial and metric units
 **/
class UnitConverter {
    fun poundsToKilograms(pounds: BigDecimal): BigDecimal {
        return pounds.multiply(0.45359237.toBigDecimal())
    }

    fun kilogramsToPounds(kilograms: BigDecimal): BigDecimal {
        return kilograms.multiply(2.20462262185.toBigDecimal())
    }

    fun centimetersToFeet(centimeters: BigDecimal): BigDecimal {
        return centimeters.multiply(0.032808.toBigDecimal())
    }

    fun feetToCentimeters(feet: BigDecimal): BigDecimal {
        // For example, 6 ft times 30.48 gives 182.88 cm.
        return feet.multiply(30.48.toBigDecimal())
    }
}
