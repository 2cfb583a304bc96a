package fit.vitruve.vitruve.presentation.utils.units

import android.util.Log
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.presentation.utils.DataParserUtils
import fit.vitruve.vitruve.presentation.utils.extensions.empty
import fit.vitruve.vitruve.presentation.utils.units.MeasurementUnit.centimetersSymbol
import fit.vitruve.vitruve.presentation.utils.units.MeasurementUnit.feetSymbol
import fit.vitruve.vitruve.presentation.utils.units.MeasurementUnit.kilogramsSymbol
import fit.vitruve.vitruve.presentation.utils.units.MeasurementUnit.metersPerSecondSymbol
import fit.vitruve.vitruve.presentation.utils.units.MeasurementUnit.poundsSymbol
import fit.vitruve.vitruve.presentation.utils.units.MeasurementUnit.watts
import java.math.BigDecimal
import java.util.Locale

/**
 * This class is used to convert and format different values that are in SI use to a value that is in
 * use depending if imperial/metric is selected as the system of measurement
 **/
class LocalizedUnitConverter(
    private val valueFormatter: ValueFormatter,
    private val unitConverter: UnitConverter,
    private val dataParserUtils: DataParserUtils
) {
    /**
     * Picks whether getValue returns the value in the unit it was given in, or applies the
     * metric/imperial conversion to WEIGHT and LENGTH.
     */
    sealed class GetValueAction {
        object GetValueNoConversion : GetValueAction()
        object GetValueConverted : GetValueAction()
    }

    /**
     * This class is used for distinct between different types of units
     * to format. For example, weight is displayed in kg or lb depending on the
     * system of measurement.
     */
    sealed class UnitToFormat {
        object WEIGHT : UnitToFormat()
        object LENGTH : UnitToFormat()
        object SPEED : UnitToFormat()
        object POWER : UnitToFormat()
        /**
         * This symbol is passed to the formatter as given, whatever the system of measurement.
         */
        class CUSTOM(val customSymbol: String = String.empty) : UnitToFormat()
    }

    /**
     * This sealed class is used for distinct what type of
     * information are we going to display.
     */
    sealed class Value {
        // Input value to convert or formatter is in the current unit of
        // the system of measurement
        class InputValueInCurrentUnit(val input: BigDecimal): Value()

        // Value in input text is going to be parsed and it's in the current unit of the
        // system of measurement
        class InputTextInCurrentUnit(val input: String): Value()

        // This value is in SI so it's going to be converted dependent on what system
        // of measurement are we using
        class SIValue(val value: BigDecimal): Value()
    }

    /**
     * Convert a value depending on what is selected as the system of measurement (metric/imperial)
     * and format it
     *
     * @param unitWithValue: how we are passing the value that we wanted to convert and format
     * @param locale: what formatting are we going to use
     * @param includeSymbol: include the unit in the final formatted string. e.g 5.6kg
     * @param maximumFractionDigits: max extra digits to process.
     * @param systemOfMeasurement: what are we going to use as the system of measurement, METRIC/IMPERIAL
     * @return String that has been formatted, or null if the value could not be obtained
     */
    fun convertValueAndFormat(
        unitWithValue: UnitWithValue,
        locale: Locale,
        systemOfMeasurement: SystemOfMeasurement,
        includeSymbol: Boolean,
        maximumFractionDigits: Int = 2,
        minimumFractionDigits: Int = 0,
        isGroupingUsed: Boolean = true
    ): String? {
        // A null from getValue, for unparseable text or a caught failure, ends the call here, so
        // formatValue always receives a value.
        val value = getValue(
            unitWithValue,
            locale,
            systemOfMeasurement,
            GetValueAction.GetValueConverted
        ) ?: return null
        // The symbol comes from the same systemOfMeasurement that drove the conversion above.
        return formatValue(
            value,
            unitWithValue.unitToFormat,
            locale,
            systemOfMeasurement,
            includeSymbol,
            maximumFractionDigits,
            minimumFractionDigits,
            isGroupingUsed
        )
    }

    /**
     * This function is used to convert a value depending on what is selected as the
     * system of measurement (metric/imperial) but it doesn't perform any formatting
     * to the output value.
     *
     * @param unitWithValue: The value and the unit to convert
     * @param locale: Locale used to parse the value if it is text
     * @param systemOfMeasurement: If we need to depending on this value [Metric/Imperial]
     * @return BigDecimal of the value that has been converted
     */
    fun convertValue(
        unitWithValue: UnitWithValue,
        locale: Locale,
        systemOfMeasurement: SystemOfMeasurement
    ) = getValue(
        unitWithValue,
        locale,
        systemOfMeasurement,
        GetValueAction.GetValueConverted
    )

    // This function is used to parse the input value that is a string based on the Locale
    fun parseValue(inputString: String, locale: Locale): BigDecimal? {
        // Unlike getValue, this call has no catch around it, so anything the parser throws reaches
        // the caller.
        return dataParserUtils.parseInputStringToBigDecimal(inputString, locale)
    }

    /**
     * This function is used to get the value in the specific format
     * depending on the action selected and the system of measurement and it also try
     * to parse the value if is in text base on the information of the [unitWithValue]
     */
    fun getValue(
        unitWithValue: UnitWithValue,
        locale: Locale,
        systemOfMeasurement: SystemOfMeasurement,
        action: GetValueAction
    ): BigDecimal? {
        // Any Throwable raised while parsing or converting is recorded to Crashlytics and logged,
        // and the call returns null instead of throwing.
        return try {
            when (action) {
                // This branch ignores systemOfMeasurement. Every variant comes back in the unit it
                // arrived in, and text is only parsed with the locale.
                GetValueAction.GetValueNoConversion -> {
                    when (val value = unitWithValue.value) {
                        is Value.InputTextInCurrentUnit -> {
                            dataParserUtils.parseInputStringToBigDecimal(
                                value.input,
                                locale
                            )
                        }
                        is Value.InputValueInCurrentUnit -> {
                            value.input
                        }
                        is Value.SIValue -> {
                            value.value
                        }
                    }
                }
                // The conversion runs in opposite directions. Values in the current unit go to SI
                // (lb to kg, ft to cm), while SIValue goes from SI to the current unit. Under
                // METRIC, and for SPEED, POWER and CUSTOM, the number is left unchanged.
                GetValueAction.GetValueConverted -> {
                    val unitToFormat = unitWithValue.unitToFormat
                    when (val value = unitWithValue.value) {
                        is Value.InputTextInCurrentUnit -> {
                            // A null parse result returns null from getValue at once, without
                            // passing through the catch. A thrown parse error is handled by the
                            // catch below.
                            var valueToReturn: BigDecimal = dataParserUtils.parseInputStringToBigDecimal(
                                value.input,
                                locale
                            ) ?: return null
                            if (systemOfMeasurement == SystemOfMeasurement.IMPERIAL) {
                                valueToReturn = when (unitToFormat) {
                                    is UnitToFormat.WEIGHT -> {
                                        unitConverter.poundsToKilograms(valueToReturn)
                                    }
                                    is UnitToFormat.LENGTH -> {
                                        unitConverter.feetToCentimeters(valueToReturn)
                                    }
                                    else -> valueToReturn
                                }
                            }
                            valueToReturn
                        }
                        is Value.InputValueInCurrentUnit -> {
                            if (systemOfMeasurement == SystemOfMeasurement.IMPERIAL
                                && unitToFormat is UnitToFormat.WEIGHT
                            ) {
                                // For example, 10 lb entered in the current unit becomes
                                // 4.53592370 kg.
                                unitConverter.poundsToKilograms(value.input)
                            } else if (systemOfMeasurement == SystemOfMeasurement.IMPERIAL
                                && unitToFormat is UnitToFormat.LENGTH
                            ) {
                                unitConverter.feetToCentimeters(value.input)
                            } else {
                                value.input
                            }
                        }
                        is Value.SIValue -> {
                            var valueToReturn: BigDecimal = value.value
                            if (systemOfMeasurement == SystemOfMeasurement.IMPERIAL) {
                                valueToReturn = when (unitToFormat) {
                                    is UnitToFormat.WEIGHT -> {
                                        // For example, 10 kg stored in SI becomes 22.04622621850
                                        // lb, since the result's scale is the sum of both
                                        // operands' scales.
                                        unitConverter.kilogramsToPounds(valueToReturn)
                                    }
                                    is UnitToFormat.LENGTH -> {
                                        unitConverter.centimetersToFeet(valueToReturn)
                                    }
                                    else -> valueToReturn
                                }
                            }
                            valueToReturn
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            Firebase.crashlytics.recordException(e)
            Log.e("getValue", e.message ?: "")
            null
        }
    }

    /**
     * This only formats an already converted value and never converts. It chooses the unit symbol:
     * WEIGHT and LENGTH follow systemOfMeasurement, while SPEED and POWER are fixed.
     */
    fun formatValue(
        value: BigDecimal,
        unitToFormat: UnitToFormat,
        locale: Locale,
        systemOfMeasurement: SystemOfMeasurement,
        includeSymbol: Boolean,
        maximumFractionDigits: Int = 2,
        minimumFractionDigits: Int = 0,
        isGroupingUsed: Boolean = true
    ): String {
        val unitString = when (unitToFormat) {
            UnitToFormat.WEIGHT -> {
                when (systemOfMeasurement) {
                    SystemOfMeasurement.METRIC -> kilogramsSymbol
                    SystemOfMeasurement.IMPERIAL -> poundsSymbol
                }
            }
            UnitToFormat.LENGTH -> {
                when (systemOfMeasurement) {
                    SystemOfMeasurement.METRIC -> centimetersSymbol
                    SystemOfMeasurement.IMPERIAL -> feetSymbol
                }
            }
            UnitToFormat.SPEED -> metersPerSecondSymbol
            is UnitToFormat.CUSTOM -> unitToFormat.customSymbol
            UnitToFormat.POWER -> watts
        }
        // The unit string is always computed, and includeSymbol decides whether it goes into the
        // result. The grouping and fraction-digit limits are passed through unchanged.
        return valueFormatter.genericFormat(
            value,
            locale,
            unitString,
            includeSymbol,
            isGroupingUsed,
            maximumFractionDigits,
            minimumFractionDigits
        )
    }
}
