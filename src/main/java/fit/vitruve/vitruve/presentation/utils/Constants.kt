/*
 * Holds shared string keys, a dd-MM-yyyy date pattern and the characters accepted in email input.
 */
package fit.vitruve.vitruve.presentation.utils

object Constants {
    const val SELECT_ICON_EXERCISE_KEY = "SELECT_ICON_EXERCISE_KEY"
    const val SELECTED_MAIN_METRIC_EXERCISE_KEY = "SELECTED_MAIN_METRIC_EXERCISE_KEY"
    const val SELECTED_SECONDARY_METRIC_EXERCISE_KEY = "SELECTED_SECONDARY_METRIC_EXERCISE_KEY"
    const val SELECTED_EXERCISE_MUSCLES_KEY = "SELECTED_EXERCISE_MUSCLES_KEY"
    const val SELECTED_PREDOMINANT_MUSCLE_EXERCISE_KEY = "SELECTED_PREDOMINANT_MUSCLE_EXERCISE_KEY"

    /**
     * Unlike the keys above, its value is not the constant's own name, so a search for the name
     * won't find the raw string.
     */
    const val DISMISS_SCREEN_KEY = "shouldDismissPreviousScreens"

    // Date pattern.

    const val datePattern = "dd-MM-yyyy"

    // Validation data

    const val allowedEmailCharacters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!#$%&'*+-/=?^_`{|}~(),.:;<>@[\\]-[]"
}
