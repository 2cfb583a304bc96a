/*
 * Three edit-origin constants whose rawValue strings match their own names.
 */
package fit.vitruve.vitruve.domain.models.exercise

enum class EditFrom(val rawValue: String) {
    TEMPLATE("TEMPLATE"),
    NEW("NEW"),
    GENERIC("GENERIC");
}
