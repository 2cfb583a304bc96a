/*
 * Labels an exercise's origin; each rawValue equals its constant's name.
 */
package fit.vitruve.vitruve.domain.models.exercise

enum class CreateFrom(val rawValue: String) {
    TEMPLATE("TEMPLATE"),
    NEW(("NEW"))
}
