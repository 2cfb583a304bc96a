/*
 * Base ViewModel giving screens the same unit conversion, formatting and parsing helpers as the
 * adapter base, all delegating to LocalizedUnitConverter. Session data and locale are resolved
 * from dependency injection on every access. The system of measurement is read from the session
 * user's preference on every call, so a changed preference takes effect on the next call with no
 * setup step. convertAndFormatMetricValue alone ignores that preference and always passes METRIC.
 */
package fit.vitruve.vitruve.presentation.utils

import androidx.lifecycle.ViewModel
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.presentation.models.SessionData
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.empty
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter.UnitToFormat
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import java.math.BigDecimal
import java.util.Locale

open class VitruveViewModel(
    private val localizedUnitConverter: LocalizedUnitConverter,
) : ViewModel() {
    /**
     * Resolved from the injector on each read, never stored in the ViewModel.
     */
    val sessionData: SessionData
        get() = getInjected()

    protected val locale: Locale
        get() = getInjected()

    /**
     * Unlike the adapter base, nothing needs to be assigned here. Every read follows sessionData
     * to the current user's preference.
     */
    protected val systemOfMeasurement: SystemOfMeasurement
        get() = sessionData.user.preferredSystemOfMeasurement

    /**
     * Converts into the user's preferred system, then formats. The defaults allow at most 2
     * fraction digits, require none, and use grouping.
     */
    fun convertAndFormat(
        unitWithValue: UnitWithValue,
        includeSymbol: Boolean,
        maximumFractionDigits: Int = 2,
        minimumFractionDigits: Int = 0,
        isGroupingUsed: Boolean = true,
    ) = localizedUnitConverter.convertValueAndFormat(
        unitWithValue = unitWithValue,
        locale = locale,
        systemOfMeasurement = systemOfMeasurement,
        includeSymbol = includeSymbol,
        maximumFractionDigits = maximumFractionDigits,
        minimumFractionDigits = minimumFractionDigits,
        isGroupingUsed = isGroupingUsed
    )

    fun convertValue(unitWithValue: UnitWithValue) =
        localizedUnitConverter.convertValue(unitWithValue, locale, systemOfMeasurement)

    /**
     * Parsing depends on the locale only, not on the system of measurement.
     */
    fun parseValue(inputString: String) = localizedUnitConverter.parseValue(inputString, locale)

    /**
     * The symbol is included only when customSymbol is non-empty. The preferred system is still
     * passed along with the CUSTOM unit.
     */
    fun formatGenericValue(
        value: BigDecimal,
        customSymbol: String = String.empty,
        maximumFractionDigits: Int = 2,
        minimumFractionDigits: Int = 0,
        isGroupingUsed: Boolean = true,
    ) = localizedUnitConverter.formatValue(
        value = value,
        unitToFormat = UnitToFormat.CUSTOM(customSymbol),
        locale = locale,
        systemOfMeasurement = systemOfMeasurement,
        includeSymbol = customSymbol.isNotEmpty(),
        maximumFractionDigits = maximumFractionDigits,
        minimumFractionDigits = minimumFractionDigits,
        isGroupingUsed = isGroupingUsed
    )


    /**
     * Returns the formatted value of the [unitWithValue] in a metric unit.
     */
    fun convertAndFormatMetricValue(
        unitWithValue: UnitWithValue,
        includeSymbol: Boolean,
        maximumFractionDigits: Int = 2,
        minimumFractionDigits: Int = 0,
        isGroupingUsed: Boolean = true,
    ) = localizedUnitConverter.convertValueAndFormat(
        unitWithValue = unitWithValue,
        locale = locale,
        systemOfMeasurement = SystemOfMeasurement.METRIC,
        includeSymbol = includeSymbol,
        maximumFractionDigits = maximumFractionDigits,
        minimumFractionDigits = minimumFractionDigits,
        isGroupingUsed = isGroupingUsed
    )
}
