/*
 * The four load levels, ordered lightest to heaviest, matching the slots in CommonEquationTests.
 */
package fit.vitruve.vitruve.presentation.models

enum class EquationTestType {
    VERY_LIGHT,
    LIGHT,
    MEDIUM,
    HEAVY,
}
