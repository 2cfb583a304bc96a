/*
 * Pairs a number or raw input text with the kind of quantity it measures, so that both travel
 * together as one value. Each subclass fixes two choices. The first is the form of the value: raw
 * text typed in the user's current unit, a parsed number in the current unit, or an SI number. The
 * second is the quantity to format: weight, length, speed, power or custom. Callers choose a
 * subclass according to where their number came from, and the two public properties expose that
 * choice to whoever reads them.
 */
package fit.vitruve.vitruve.presentation.utils.units

import fit.vitruve.vitruve.presentation.utils.extensions.empty
import java.math.BigDecimal

/**
 * Every subclass is declared here, so a `when` over UnitWithValue can list them all without
 * needing an else branch.
 */
sealed class UnitWithValue(
    val value: LocalizedUnitConverter.Value,
    val unitToFormat: LocalizedUnitConverter.UnitToFormat
) {
    /**
     * Text is wrapped as entered, with no parsing, so input that is not numeric still builds an
     * instance.
     */
    class InputWeight(
        value: String
    ) : UnitWithValue(
        value = LocalizedUnitConverter.Value.InputTextInCurrentUnit(value),
        unitToFormat = LocalizedUnitConverter.UnitToFormat.WEIGHT
    )

    /**
     * Use this when the input has already been parsed to a BigDecimal and is still in the user's
     * current unit rather than SI.
     */
    class InputWeightValue(
        value: BigDecimal
    ) : UnitWithValue(
        value = LocalizedUnitConverter.Value.InputValueInCurrentUnit(value),
        unitToFormat = LocalizedUnitConverter.UnitToFormat.WEIGHT
    )

    /**
     * Use this for stored or computed values that are already in SI units.
     */
    class SIWeight(
        value: BigDecimal
    ) : UnitWithValue(
        value = LocalizedUnitConverter.Value.SIValue(value),
        unitToFormat = LocalizedUnitConverter.UnitToFormat.WEIGHT
    )

    class InputLength(
        value: String
    ) : UnitWithValue(
        value = LocalizedUnitConverter.Value.InputTextInCurrentUnit(value),
        unitToFormat = LocalizedUnitConverter.UnitToFormat.LENGTH
    )

    class InputLengthValue(
        value: BigDecimal
    ) : UnitWithValue(
        value = LocalizedUnitConverter.Value.InputValueInCurrentUnit(value),
        unitToFormat = LocalizedUnitConverter.UnitToFormat.LENGTH
    )

    class SILength(
        value: BigDecimal
    ) : UnitWithValue(
        value = LocalizedUnitConverter.Value.SIValue(value),
        unitToFormat = LocalizedUnitConverter.UnitToFormat.LENGTH
    )

    class InputSpeed(
        value: String
    ) : UnitWithValue(
        value = LocalizedUnitConverter.Value.InputTextInCurrentUnit(value),
        unitToFormat = LocalizedUnitConverter.UnitToFormat.SPEED
    )

    class InputSpeedValue(
        value: BigDecimal
    ) : UnitWithValue(
        value = LocalizedUnitConverter.Value.InputValueInCurrentUnit(value),
        unitToFormat = LocalizedUnitConverter.UnitToFormat.SPEED
    )

    class SISpeed(
        value: BigDecimal
    ) : UnitWithValue(
        value = LocalizedUnitConverter.Value.SIValue(value),
        unitToFormat = LocalizedUnitConverter.UnitToFormat.SPEED
    )

    class InputPower(
        value: String
    ) : UnitWithValue(
        value = LocalizedUnitConverter.Value.InputTextInCurrentUnit(value),
        unitToFormat = LocalizedUnitConverter.UnitToFormat.POWER
    )

    class InputPowerValue(
        value: BigDecimal
    ) : UnitWithValue(
        value = LocalizedUnitConverter.Value.InputValueInCurrentUnit(value),
        unitToFormat = LocalizedUnitConverter.UnitToFormat.POWER
    )

    class SIPower(
        value: BigDecimal
    ) : UnitWithValue(
        value = LocalizedUnitConverter.Value.SIValue(value),
        unitToFormat = LocalizedUnitConverter.UnitToFormat.POWER
    )

    /**
     * The symbol is carried inside CUSTOM itself, so two custom instances can format with
     * different symbols.
     */
    class InputCustom(
        value: String,
        customSymbol: String = String.empty
    ) : UnitWithValue(
        value = LocalizedUnitConverter.Value.InputTextInCurrentUnit(value),
        unitToFormat = LocalizedUnitConverter.UnitToFormat.CUSTOM(customSymbol)
    )

    /**
     * Custom has no current-unit number form: a BigDecimal custom value is wrapped as SIValue, the
     * same way the SI* classes wrap theirs.
     */
    class Custom(
        value: BigDecimal,
        customSymbol: String = String.empty
    ) : UnitWithValue(
        value = LocalizedUnitConverter.Value.SIValue(value),
        unitToFormat = LocalizedUnitConverter.UnitToFormat.CUSTOM(customSymbol)
    )
}
