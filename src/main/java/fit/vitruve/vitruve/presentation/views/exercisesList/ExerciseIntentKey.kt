/*
 * The name of each constant is used as an Intent extra key.
 */
package fit.vitruve.vitruve.presentation.views.exercisesList

enum class ExerciseIntentKey {
	SHOULD_SHOW_INVALID_EXERCISES,
	SHOULD_RETURN_EXERCISE,
	ONLY_EXERCISE_WITH_TRAININGS
}
