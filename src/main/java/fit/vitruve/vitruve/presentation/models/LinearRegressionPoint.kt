package fit.vitruve.vitruve.presentation.models

/**
 * One point of a LinearRegression: x is the velocity, y the weight (or the percentage of the 1RM).
 */
data class LinearRegressionPoint(
    val x: Double,
    val y: Double
)
