package fit.vitruve.vitruve.presentation.utils

import fit.vitruve.vitruve.presentation.models.LinearRegressionPoint
import fit.vitruve.vitruve.presentation.models.QuadraticFormula

import kotlin.math.absoluteValue
import kotlin.math.pow
import kotlin.math.sqrt

class LinearRegression(private val values: List<LinearRegressionPoint>) {
    val xSum: Double by lazy { values.sumOf { it.x } } // Σ(x)
    val ySum: Double by lazy { values.sumOf { it.y } } // Σ(y)
    val sumXY: Double by lazy { values.sumOf { it.x * it.y } } // Σ( xy )
    val sumXX: Double by lazy { values.sumOf { it.x * it.x } } // Σ(x²)
    val sumYY: Double by lazy { values.sumOf { it.y * it.y } } // Σ(y²)

    /**
     * For example, the points (0,1), (1,3) and (2,5) give (39-27)/(15-9) = 2. An empty list, or
     * all x equal, makes the denominator 0, giving NaN or infinity.
     */
    val slope: Double by lazy {
        // Slope m = (nΣ( xy ) - (Σx Σy )) / ( nΣ(x²) - (Σx )²)
        (values.size * sumXY - xSum * ySum) / (values.size * sumXX - xSum.pow(2))
    }

    /**
     * With the same points, b = (9-2*3)/3 = 1.
     */
    fun constantCoefficient(): Double {
        // b = (Σ(y)-(m*Σ(x)))/n
        return (ySum - (slope * xSum)) / values.size
    }

    fun correlationCoefficient(): Double {
        // r2 = {[n Σ(xy) - Σx Σy]/sqrt([n Σ(x2) - (Σ(x) )2][n Σ(y2) - (Σ(y) )2])}2
        return ((values.size * sumXY - xSum * ySum) / sqrt(
            ((values.size * sumXX - xSum.pow(2)) * (values.size * sumYY - ySum.pow(2)))
        )).pow(2)
    }

    /**
     * A straight line is expressed as a quadratic with a = 0. r2 holds r².
     */
    fun toFormula() = QuadraticFormula(
        a = 0.0,
        b = slope,
        c = constantCoefficient(),
        r2 = correlationCoefficient().absoluteValue
    )
}
