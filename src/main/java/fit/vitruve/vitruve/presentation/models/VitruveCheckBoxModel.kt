package fit.vitruve.vitruve.presentation.models

/**
 * Checkbox entry with a label, resource id, category and mutable checked state.
 */
data class VitruveCheckBoxModel(
    val checkBoxItem: String,
    val checkBoxResourceId: Int,
    val checkBoxCategory: String,
    var isChecked: Boolean = false
)
