/*
 * Subclass that adds nothing, giving ExercisesListActivity a distinct class for
 * NewTrainingExercisesListActivityIntent to launch.
 */
package fit.vitruve.vitruve.presentation.views.exercisesList

class NewTrainingExercisesListActivity : ExercisesListActivity() {

}
