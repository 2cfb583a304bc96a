/*
 * Base class for adapters that show measured values. Each helper forwards to
 * LocalizedUnitConverter with a Locale, which is fetched from dependency injection on every read,
 * and with the systemOfMeasurement that a subclass must assign. parseValue needs only the locale;
 * the other three also read the system.
 */
package fit.vitruve.vitruve.presentation.utils

import androidx.recyclerview.widget.RecyclerView
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.presentation.utils.dependencyInjection.getInjected
import fit.vitruve.vitruve.presentation.utils.extensions.empty
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter
import fit.vitruve.vitruve.presentation.utils.units.LocalizedUnitConverter.UnitToFormat
import fit.vitruve.vitruve.presentation.utils.units.UnitWithValue
import java.math.BigDecimal
import java.util.Locale

abstract class VitruveRecyclerAdapter<VH : RecyclerView.ViewHolder>(
    private val localizedUnitConverter: LocalizedUnitConverter,
) : RecyclerView.Adapter<VH>() {

    /**
     * Nothing is cached; each access asks the injector again, so a locale change applies to the
     * next call.
     */
    protected val locale: Locale
        get() = getInjected()

    /**
     * Until a subclass assigns this, convertAndFormat, convertValue and formatGenericValue throw
     * UninitializedPropertyAccessException. parseValue never reads it.
     */
    protected lateinit var systemOfMeasurement: SystemOfMeasurement

    /**
     * By default the output has at most 2 fraction digits, no required ones, and grouping on.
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

    fun parseValue(inputString: String) = localizedUnitConverter.parseValue(inputString, locale)

    /**
     * Formats a bare number with customSymbol as its unit. The symbol is included only when
     * non-empty, so the default call returns just the localized number.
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
}
