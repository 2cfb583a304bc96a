/*
 * Plots a strength test's five load–velocity pairs on an MPAndroidChart LineChart, either as raw
 * weights (converted to pounds for imperial) or as percentages of the one-repetition-maximum
 * weight, drawn beside a curve computed from the formula's a, b and c coefficients.
 * setUpVitruveEquationStyle applies the fixed look: no touch, no scaling, no legend, and themed
 * axis text. setUpVitruveEquationStyleData builds the data sets for the chosen mode and replaces
 * the chart's data. Both call setUpVitruveEquationStyleLineChartMode, so the left axis minimum
 * follows whichever mode was applied last. Missing formula or test values become zero coordinates
 * rather than being skipped.
 */
package fit.vitruve.vitruve.presentation.utils.extensions

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import fit.vitruve.vitruve.R
import fit.vitruve.vitruve.data.models.user.SystemOfMeasurement
import fit.vitruve.vitruve.domain.models.exercise.ExerciseFormula
import fit.vitruve.vitruve.presentation.models.ExerciseLineChartMode
import fit.vitruve.vitruve.presentation.utils.ResourcesCompat
import fit.vitruve.vitruve.presentation.utils.units.UnitConverter
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Decimal places the lifted weight is rounded to in getWeightPercentage; divide with only a
 * rounding mode keeps the dividend's scale, so the quotient also has two decimals.
 */
private const val PRECISION_SCALE = 2

/**
 * This function is required to setup LineChart object for Vitruve Equation styled data.
 * @param exerciseLineChartMode defines the axes geometry
 */
fun LineChart.setUpVitruveEquationStyle(exerciseLineChartMode: ExerciseLineChartMode) {
    // The chart is display-only: touch is off here and scaling is off below.
    setTouchEnabled(false)

    val rightAxis = getAxis(YAxis.AxisDependency.RIGHT)
    val leftAxis = getAxis(YAxis.AxisDependency.LEFT)
    // Only the left y axis carries value labels.
    rightAxis.setDrawLabels(false)
    xAxis.setDrawLabels(true)
    xAxis.setDrawGridLines(false)

    leftAxis.textColor = ResourcesCompat(context).getColorFromAttr(R.attr.primaryTextColor)
    leftAxis.setDrawGridLines(false)

    xAxis.textColor = ResourcesCompat(context).getColorFromAttr(R.attr.primaryTextColor)

    description.isEnabled = false
    description.textColor = ResourcesCompat(context).getColorFromAttr(R.attr.primaryTextColor)

    // Sets the mode-dependent left axis minimum; setUpVitruveEquationStyleData repeats this call
    // so a later mode change updates the axis without redoing the rest of the styling.
    setUpVitruveEquationStyleLineChartMode(exerciseLineChartMode)

    xAxis.position = XAxis.XAxisPosition.BOTTOM

    legend.isEnabled = false

    setScaleEnabled(false)

    // At most 10 x units are visible at once; the x values are test velocities.
    setVisibleXRangeMaximum(10f)

    invalidate()
}

fun LineChart.setUpVitruveEquationStyleLineChartMode(exerciseLineChartMode: ExerciseLineChartMode) {
    // DATA clears any fixed minimum so the library fits the axis to the weights; PERCENTAGE pins
    // it at 0, and that pin persists until DATA resets it.
    when (exerciseLineChartMode) {
        ExerciseLineChartMode.DATA -> {
            val leftAxis = getAxis(YAxis.AxisDependency.LEFT)
            leftAxis.resetAxisMinimum()
        }
        ExerciseLineChartMode.PERCENTAGE -> {
            val leftAxis = getAxis(YAxis.AxisDependency.LEFT)
            leftAxis.axisMinimum = 0f
        }
    }
}

/**
 * This function is responsible of providing data structure to represent points on the plane.
 * Points are calculated by exercise's formula object.
 * @param formula exercise object
 * @param measurement value that defines the systems of measurement
 *
 * @return LineDataSet object that represents data to show
 */
private fun getLineDataSetForDataRepresentation(
    formula: ExerciseFormula?,
    measurement: SystemOfMeasurement
): LineDataSet {
    // A null formula makes formulaTest null, so all five points fall back to (0, 0).
    val formulaTest = formula?.formulaTest

    val dataEntries = mutableListOf<Entry>()
    // Five points in fixed order (1RM, heavy, medium, light, very light); x is the recorded
    // velocity and y the weight in the user's unit.
    dataEntries.add(
        Entry(
            (formulaTest?.oneRepetitionMaximum1RMVelocity).getVelocity(),
            (formulaTest?.oneRepetitionMaximumWeight).getWeight(
                measurement
            )
        )
    )
    dataEntries.add(
        Entry(
            (formulaTest?.heavyVelocity).getVelocity(),
            (formulaTest?.heavyWeight).getWeight(measurement)
        )
    )
    dataEntries.add(
        Entry(
            (formulaTest?.mediumVelocity).getVelocity(),
            (formulaTest?.mediumWeight).getWeight(measurement)
        )
    )
    dataEntries.add(
        Entry(
            (formulaTest?.lightVelocity).getVelocity(),
            (formulaTest?.lightWeight).getWeight(measurement)
        )
    )
    dataEntries.add(
        Entry(
            (formulaTest?.veryLightVelocity).getVelocity(),
            (formulaTest?.veryLightWeight).getWeight(measurement)
        )
    )

    return LineDataSet(dataEntries, "Data representation")
}

/**
 * A null velocity becomes 0.
 */
private fun BigDecimal?.getVelocity(): Float {
    return this?.toFloat() ?: 0.00f
}

/**
 * Treats the stored weight as kilograms, so only IMPERIAL needs conversion; a null weight becomes
 * zero.
 */
private fun BigDecimal?.getWeight(measurement: SystemOfMeasurement): Float {
    val weight = this ?: BigDecimal.ZERO

    val convertedWeight = when (measurement) {
        SystemOfMeasurement.METRIC -> weight
        SystemOfMeasurement.IMPERIAL -> UnitConverter().kilogramsToPounds(weight)
    }

    return convertedWeight.toFloat()
}

/**
 * This function is responsible of providing data structure to represent points on the plane.
 * Points are calculated by exercise's formula object.
 * Y-axis coordinate represents percentage of exercise's 'One Repetition Maximum Weight'
 * X-axis coordinate represents exercise's velocity from test object
 * @param formula exercise object
 *
 * @return list of LineDataSet which includes points to show and linear representation
 */
private fun getLineDataSetsForPercentagesWithLinearRegression(
    formula: ExerciseFormula?
): List<LineDataSet> {

    val formulaTest = formula?.formulaTest

    val points = mutableListOf<Entry>()
    // The 1RM point divides the 1RM weight by itself, so it sits at y = 100 whenever that weight
    // is present and non-zero.
    points.add(
        Entry(
            (formulaTest?.oneRepetitionMaximum1RMVelocity).getVelocityForPercentages(),
            (formulaTest?.oneRepetitionMaximumWeight).getWeightPercentage(formulaTest?.oneRepetitionMaximumWeight)
        )
    )
    points.add(
        Entry(
            (formulaTest?.heavyVelocity).getVelocityForPercentages(),
            (formulaTest?.heavyWeight).getWeightPercentage(formulaTest?.oneRepetitionMaximumWeight)
        )
    )
    points.add(
        Entry(
            (formulaTest?.mediumVelocity).getVelocityForPercentages(),
            (formulaTest?.mediumWeight).getWeightPercentage(formulaTest?.oneRepetitionMaximumWeight)
        )
    )
    points.add(
        Entry(
            (formulaTest?.lightVelocity).getVelocityForPercentages(),
            (formulaTest?.lightWeight).getWeightPercentage(formulaTest?.oneRepetitionMaximumWeight)
        )
    )
    points.add(
        Entry(
            (formulaTest?.veryLightVelocity).getVelocityForPercentages(),
            (formulaTest?.veryLightWeight).getWeightPercentage(formulaTest?.oneRepetitionMaximumWeight)
        )
    )
    val entriesDataSet = LineDataSet(points, "Velocity with weight percentage")

    // The second set evaluates the formula at the same five velocities, so the curve is drawn as
    // straight segments between those x positions only.
    val rectPoints = mutableListOf<Entry>()
    rectPoints.add(
        Entry(
            (formulaTest?.oneRepetitionMaximum1RMVelocity).getVelocityForPercentages(),
            getYValueForRect(formula, formulaTest?.oneRepetitionMaximum1RMVelocity)
        )
    )
    rectPoints.add(
        Entry(
            (formulaTest?.heavyVelocity).getVelocityForPercentages(),
            getYValueForRect(formula, formulaTest?.heavyVelocity)
        )
    )
    rectPoints.add(
        Entry(
            (formulaTest?.mediumVelocity).getVelocityForPercentages(),
            getYValueForRect(formula, formulaTest?.mediumVelocity)
        )
    )
    rectPoints.add(
        Entry(
            (formulaTest?.lightVelocity).getVelocityForPercentages(),
            getYValueForRect(formula, formulaTest?.lightVelocity)
        )
    )
    rectPoints.add(
        Entry(
            (formulaTest?.veryLightVelocity).getVelocityForPercentages(),
            getYValueForRect(formula, formulaTest?.veryLightVelocity)
        )
    )
    val rectDataSet = LineDataSet(rectPoints, "Applied formula")

    // setUpVitruveEquationStyleData relies on this order: index 0 holds the measured points and
    // index 1 holds the formula curve.
    return listOf(
        entriesDataSet,
        rectDataSet
    )
}

private fun BigDecimal?.getVelocityForPercentages(): Float {
    return this?.toFloat() ?: 0.00f
}

/**
 * Returns 0 when either weight is null. Example: 80 of a 100 max gives 80.00 / 100 = 0.80, then
 * 80.0000, then 80f. Because the quotient keeps two decimals, results are whole percentages: 50 of
 * 150 gives 0.33, then 33f. A zero 1RM weight makes divide throw ArithmeticException.
 */
private fun BigDecimal?.getWeightPercentage(oneRepetitionMaximumWeight: BigDecimal?): Float {
    val liftWeight = this ?: return 0.00f

    var weightPercentage: BigDecimal? = null

    oneRepetitionMaximumWeight?.let {
        weightPercentage = liftWeight
            .setScale(PRECISION_SCALE, RoundingMode.HALF_UP)
            .divide(oneRepetitionMaximumWeight, RoundingMode.HALF_EVEN)
            .multiply(BigDecimal("100.00"))
    }

    return weightPercentage?.toFloat() ?: 0.00f
}

/**
 * Evaluates a·x² + b·x + c in BigDecimal before narrowing; a null formula or velocity gives 0.
 * Example: a = −50, b = −20, c = 110, x = 0.5 gives −12.5 − 10 + 110 = 87.5.
 */
private fun getYValueForRect(formula: ExerciseFormula?, x: BigDecimal?): Float {
    return if (formula != null && x != null) {
        ((formula.a.multiply(x)).multiply(x) + formula.b.multiply(x) + formula.c).toFloat()
    } else 0.0f
}

/**
 * This function is responsible of drawing geometry that represents data on the plane
 * @param exerciseLineChartMode defines the axes geometry
 * @param currentSystemOfMeasurement value that defines the systems of measurement
 * @param exerciseFormula exercise object
 */
fun LineChart.setUpVitruveEquationStyleData(
    exerciseLineChartMode: ExerciseLineChartMode,
    currentSystemOfMeasurement: SystemOfMeasurement,
    exerciseFormula: ExerciseFormula?
) {
    // Reapplies the axis minimum before new data is attached, so the axis matches the mode being
    // drawn.
    setUpVitruveEquationStyleLineChartMode(exerciseLineChartMode)

    val theme = ResourcesCompat(context)

    when (exerciseLineChartMode) {
        ExerciseLineChartMode.DATA -> {
            // DATA mode shows a single set with value labels left on and ringed circles at each
            // point.
            val dataSet =
                getLineDataSetForDataRepresentation(exerciseFormula, currentSystemOfMeasurement)
            dataSet.setCircleColor(theme.getColorFromAttr(R.attr.secondaryTextColor))
            dataSet.circleHoleColor = theme.getColorFromAttr(R.attr.lightDarkColor)
            dataSet.circleRadius = 5f
            dataSet.circleHoleRadius = 2.5f
            dataSet.colors = listOf(theme.getColorFromAttr(R.attr.colorPrimary))

            val data = LineData(dataSet).apply {
                setValueTextColor(theme.getColorFromAttr(R.attr.primaryTextColor))
            }

            // Assigning data replaces any previous sets; invalidate then redraws.
            this.data = data

            invalidate()
        }
        ExerciseLineChartMode.PERCENTAGE -> {
            val dataSets =
                getLineDataSetsForPercentagesWithLinearRegression(exerciseFormula)

            // Both sets share the primary line color.
            dataSets.forEach {
                it.colors = listOf(theme.getColorFromAttr(R.attr.colorPrimary))
            }

            // Measured points: zero-length dashes with unit gaps keep the joining segments from
            // being visibly drawn, so the ringed circles stand out.
            dataSets[0].apply {
                setDrawValues(false)
                setDrawCircles(true)
                isHighlightEnabled = false
                enableDashedLine(0f, 1f, 0f)
                setCircleColor(theme.getColorFromAttr(R.attr.secondaryTextColor))
                circleRadius = 5f
                circleHoleRadius = 2.5f
                circleHoleColor = theme.getColorFromAttr(R.attr.lightDarkColor)
            }
            // The formula curve is drawn as a plain line with no circles or values.
            dataSets[1].apply {
                setDrawValues(false)
                setDrawCircles(false)
            }

            val data = LineData(dataSets).apply {
                setValueTextColor(theme.getColorFromAttr(R.attr.primaryTextColor))
            }

            this.data = data

            invalidate()
        }
    }
}
