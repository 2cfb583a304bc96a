/*
 * Builds the navigation requests that leave the exercise-creation screen for three destinations:
 * icon selection, muscle selection and metric selection. The icon route carries only an action id.
 * The muscle and metric routes each return an object that keeps its two required values in a
 * string-keyed map. Those values are checked for null on entry and can be replaced through chained
 * setters. When navigation asks for getArguments, the map becomes a Bundle under the same key
 * names the destination reads back; for example, SelectExerciseMetricsFragmentArgs.fromBundle
 * expects "selectedMainMetric" and "selectedSecondaryMetrics".
 */
package fit.vitruve.vitruve.presentation.views.createExercise.createExercise;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.data.models.training.TrainingMetric;
import fit.vitruve.vitruve.presentation.models.ExerciseMuscleInfo;
import fit.vitruve.vitruve.presentation.models.MuscleWorkGroupInfo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Suppresses every warning in the class, including the unchecked ones from the raw HashMap maps
 * and the casts made when reading them.
 */
@SuppressWarnings("ALL")
public class CreateNewExerciseFragmentDirections {

    /**
     * Private so the class is used only through its static factory methods.
     */
    private CreateNewExerciseFragmentDirections() {
    }

    /**
     * Wraps just the action id, so no values are passed to the icon screen.
     */
    @NonNull
    public static NavDirections actionCreateNewExerciseFragmentToSelectExerciseIconFragment() {
        return new ActionOnlyNavDirections(R.id.action_create_new_exercise_fragment_to_selectExerciseIconFragment);
    }

    /**
     * Both values are required: a null for either makes the constructor throw
     * IllegalArgumentException, so a bad call fails here rather than when the destination opens.
     */
    @NonNull
    public static CreateNewExerciseFragmentDirections.ActionCreateNewExerciseFragmentToSelectExerciseMusclesFragment actionCreateNewExerciseFragmentToSelectExerciseMusclesFragment(@NonNull MuscleWorkGroupInfo selectedMusclePredominant, @NonNull ExerciseMuscleInfo[] selectedMuscles) {
        return new CreateNewExerciseFragmentDirections.ActionCreateNewExerciseFragmentToSelectExerciseMusclesFragment(selectedMusclePredominant, selectedMuscles);
    }

    /**
     * Both parameters are arrays of metrics; neither may be null, but an empty array passes the
     * checks.
     */
    @NonNull
    public static CreateNewExerciseFragmentDirections.ActionCreateNewExerciseFragmentToSelectExerciseMetricsFragment actionCreateNewExerciseFragmentToSelectExerciseMetricsFragment(@NonNull TrainingMetric[] selectedMainMetric, @NonNull TrainingMetric[] selectedSecondaryMetrics) {
        return new CreateNewExerciseFragmentDirections.ActionCreateNewExerciseFragmentToSelectExerciseMetricsFragment(selectedMainMetric, selectedSecondaryMetrics);
    }
    /**
     * Holds the values for the muscle-selection route and exposes them to navigation through
     * getArguments and getActionId.
     */
    public static class ActionCreateNewExerciseFragmentToSelectExerciseMusclesFragment implements NavDirections {
        /**
         * Keys must match the argument names the destination reads. The raw map stores values as
         * Object, so each getter casts them back to their declared type.
         */
        private final HashMap arguments = new HashMap();

        /**
         * Checks the predominant group first and then the muscle array. If either is null the
         * exception aborts construction, so no instance with a missing value is ever returned.
         */
        private ActionCreateNewExerciseFragmentToSelectExerciseMusclesFragment(@NonNull MuscleWorkGroupInfo selectedMusclePredominant, @NonNull ExerciseMuscleInfo[] selectedMuscles) {
            if (selectedMusclePredominant == null) {
                throw new IllegalArgumentException("Argument \"selectedMusclePredominant\" is marked as non-null but was passed a null value.");
            } else {
                this.arguments.put("selectedMusclePredominant", selectedMusclePredominant);
                if (selectedMuscles == null) {
                    throw new IllegalArgumentException("Argument \"selectedMuscles\" is marked as non-null but was passed a null value.");
                } else {
                    this.arguments.put("selectedMuscles", selectedMuscles);
                }
            }
        }

        /**
         * Replaces the stored group and returns this for chaining. Rejecting null keeps the map
         * free of null values, which getArguments relies on when it picks a Bundle method.
         */
        @NonNull
        public ActionCreateNewExerciseFragmentToSelectExerciseMusclesFragment setSelectedMusclePredominant(@NonNull MuscleWorkGroupInfo selectedMusclePredominant) {
            if (selectedMusclePredominant == null) {
                throw new IllegalArgumentException("Argument \"selectedMusclePredominant\" is marked as non-null but was passed a null value.");
            } else {
                this.arguments.put("selectedMusclePredominant", selectedMusclePredominant);
                return this;
            }
        }

        /**
         * Replaces the stored array; an empty array is accepted and is passed on as an empty
         * parcelable array.
         */
        @NonNull
        public ActionCreateNewExerciseFragmentToSelectExerciseMusclesFragment setSelectedMuscles(@NonNull ExerciseMuscleInfo[] selectedMuscles) {
            if (selectedMuscles == null) {
                throw new IllegalArgumentException("Argument \"selectedMuscles\" is marked as non-null but was passed a null value.");
            } else {
                this.arguments.put("selectedMuscles", selectedMuscles);
                return this;
            }
        }

        /**
         * Builds a new Bundle on every call from the current map contents. Each key is written
         * only if present, and the constructor always fills both keys.
         */
        @NonNull
        public Bundle getArguments() {
            Bundle __outBundle = new Bundle();
            if (this.arguments.containsKey("selectedMusclePredominant")) {
                MuscleWorkGroupInfo selectedMusclePredominant = (MuscleWorkGroupInfo)this.arguments.get("selectedMusclePredominant");
                // Uses putParcelable when the group's class implements Parcelable; a null value
                // also takes this path because Class.cast accepts null. Otherwise the value must
                // be Serializable, or an UnsupportedOperationException is thrown when the
                // arguments are requested.
                if (Parcelable.class.isAssignableFrom(MuscleWorkGroupInfo.class) || selectedMusclePredominant == null) {
                    __outBundle.putParcelable("selectedMusclePredominant", (Parcelable)Parcelable.class.cast(selectedMusclePredominant));
                } else {
                    if (!Serializable.class.isAssignableFrom(MuscleWorkGroupInfo.class)) {
                        throw new UnsupportedOperationException(MuscleWorkGroupInfo.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
                    }

                    __outBundle.putSerializable("selectedMusclePredominant", (Serializable)Serializable.class.cast(selectedMusclePredominant));
                }
            }

            if (this.arguments.containsKey("selectedMuscles")) {
                ExerciseMuscleInfo[] selectedMuscles = (ExerciseMuscleInfo[])this.arguments.get("selectedMuscles");
                // Stored as a parcelable array, so a receiver gets back a Parcelable[] and must
                // copy it into a typed array, as SelectExerciseMetricsFragmentArgs.fromBundle does
                // for metrics.
                __outBundle.putParcelableArray("selectedMuscles", selectedMuscles);
            }

            return __outBundle;
        }

        @NonNull
        public MuscleWorkGroupInfo getSelectedMusclePredominant() {
            return (MuscleWorkGroupInfo)this.arguments.get("selectedMusclePredominant");
        }

        @NonNull
        public ExerciseMuscleInfo[] getSelectedMuscles() {
            return (ExerciseMuscleInfo[])this.arguments.get("selectedMuscles");
        }

        /**
         * Two instances are equal only if they have the same concrete class, the same key presence
         * and matching values for both keys, checked in order, plus the same action id. A null on
         * only one side makes them unequal.
         */
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                ActionCreateNewExerciseFragmentToSelectExerciseMusclesFragment that = (ActionCreateNewExerciseFragmentToSelectExerciseMusclesFragment)object;
                if (this.arguments.containsKey("selectedMusclePredominant") != that.arguments.containsKey("selectedMusclePredominant")) {
                    return false;
                } else {
                    if (this.getSelectedMusclePredominant() != null) {
                        if (!this.getSelectedMusclePredominant().equals(that.getSelectedMusclePredominant())) {
                            return false;
                        }
                    } else if (that.getSelectedMusclePredominant() != null) {
                        return false;
                    }

                    if (this.arguments.containsKey("selectedMuscles") != that.arguments.containsKey("selectedMuscles")) {
                        return false;
                    } else if (this.getSelectedMuscles() != null) {
                        if (!this.getSelectedMuscles().equals(that.getSelectedMuscles())) {
                            return false;
                        }
                    } else if (that.getSelectedMuscles() != null) {
                        return false;
                    }

                    return this.getActionId() == that.getActionId();
                }
            } else {
                return false;
            }
        }

        /**
         * Combines the field hashes with multiplier 31. Arrays.hashCode hashes the array elements
         * and gives 0 for null. For example, a group hash of 2, an array hash of 3 and an action
         * id of 5 give 31+2=33, then 33*31+3=1026, then 1026*31+5=31811.
         */
        public int hashCode() {
            int result = 1;
            result = 31 * result + (this.getSelectedMusclePredominant() != null ? this.getSelectedMusclePredominant().hashCode() : 0);
            result = 31 * result + Arrays.hashCode(this.getSelectedMuscles());
            result = 31 * result + this.getActionId();
            return result;
        }

        /**
         * The array appears in the default array form of type and hash rather than as its
         * elements.
         */
        public String toString() {
            return "ActionCreateNewExerciseFragmentToSelectExerciseMusclesFragment(actionId=" + this.getActionId() + "){selectedMusclePredominant=" + this.getSelectedMusclePredominant() + ", selectedMuscles=" + this.getSelectedMuscles() + "}";
        }

        /**
         * Constant for this route. It is also part of equals and hashCode, so two directions with
         * the same values but different actions differ.
         */
        @Override
        public int getActionId() {
            return R.id.action_create_new_exercise_fragment_to_selectExerciseMusclesFragment;
        }
    }
    /**
     * Holds the two metric arrays for the metric-selection route.
     * SelectExerciseMetricsFragmentArgs reads them on the other side under the same keys.
     */
    public static class ActionCreateNewExerciseFragmentToSelectExerciseMetricsFragment implements NavDirections {
        private final HashMap arguments = new HashMap();

        /**
         * The same null-checking order as the muscle route: the main metric array first, then the
         * secondary one.
         */
        private ActionCreateNewExerciseFragmentToSelectExerciseMetricsFragment(@NonNull TrainingMetric[] selectedMainMetric, @NonNull TrainingMetric[] selectedSecondaryMetrics) {
            if (selectedMainMetric == null) {
                throw new IllegalArgumentException("Argument \"selectedMainMetric\" is marked as non-null but was passed a null value.");
            } else {
                this.arguments.put("selectedMainMetric", selectedMainMetric);
                if (selectedSecondaryMetrics == null) {
                    throw new IllegalArgumentException("Argument \"selectedSecondaryMetrics\" is marked as non-null but was passed a null value.");
                } else {
                    this.arguments.put("selectedSecondaryMetrics", selectedSecondaryMetrics);
                }
            }
        }

        /**
         * Swaps in a new main-metric array and returns this for chaining; null is rejected so the
         * key never maps to null.
         */
        @NonNull
        public CreateNewExerciseFragmentDirections.ActionCreateNewExerciseFragmentToSelectExerciseMetricsFragment setSelectedMainMetric(@NonNull TrainingMetric[] selectedMainMetric) {
            if (selectedMainMetric == null) {
                throw new IllegalArgumentException("Argument \"selectedMainMetric\" is marked as non-null but was passed a null value.");
            } else {
                this.arguments.put("selectedMainMetric", selectedMainMetric);
                return this;
            }
        }

        @NonNull
        public CreateNewExerciseFragmentDirections.ActionCreateNewExerciseFragmentToSelectExerciseMetricsFragment setSelectedSecondaryMetrics(@NonNull TrainingMetric[] selectedSecondaryMetrics) {
            if (selectedSecondaryMetrics == null) {
                throw new IllegalArgumentException("Argument \"selectedSecondaryMetrics\" is marked as non-null but was passed a null value.");
            } else {
                this.arguments.put("selectedSecondaryMetrics", selectedSecondaryMetrics);
                return this;
            }
        }

        /**
         * Both arrays are written with putParcelableArray, matching the getParcelableArray reads
         * in SelectExerciseMetricsFragmentArgs.fromBundle; renaming a key here without renaming it
         * there makes fromBundle throw for a missing argument.
         */
        @NonNull
        public Bundle getArguments() {
            Bundle __outBundle = new Bundle();
            if (this.arguments.containsKey("selectedMainMetric")) {
                TrainingMetric[] selectedMainMetric = (TrainingMetric[])this.arguments.get("selectedMainMetric");
                __outBundle.putParcelableArray("selectedMainMetric", selectedMainMetric);
            }

            if (this.arguments.containsKey("selectedSecondaryMetrics")) {
                TrainingMetric[] selectedSecondaryMetrics = (TrainingMetric[])this.arguments.get("selectedSecondaryMetrics");
                __outBundle.putParcelableArray("selectedSecondaryMetrics", selectedSecondaryMetrics);
            }

            return __outBundle;
        }

        @NonNull
        public TrainingMetric[] getSelectedMainMetric() {
            return (TrainingMetric[])this.arguments.get("selectedMainMetric");
        }

        @NonNull
        public TrainingMetric[] getSelectedSecondaryMetrics() {
            return (TrainingMetric[])this.arguments.get("selectedSecondaryMetrics");
        }

        /**
         * Checks the main array, then the secondary array, then the action id. Any difference in
         * key presence or a null on only one side returns false.
         */
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            } else if (object != null && this.getClass() == object.getClass()) {
                CreateNewExerciseFragmentDirections.ActionCreateNewExerciseFragmentToSelectExerciseMetricsFragment that = (CreateNewExerciseFragmentDirections.ActionCreateNewExerciseFragmentToSelectExerciseMetricsFragment)object;
                if (this.arguments.containsKey("selectedMainMetric") != that.arguments.containsKey("selectedMainMetric")) {
                    return false;
                } else {
                    if (this.getSelectedMainMetric() != null) {
                        if (!this.getSelectedMainMetric().equals(that.getSelectedMainMetric())) {
                            return false;
                        }
                    } else if (that.getSelectedMainMetric() != null) {
                        return false;
                    }

                    if (this.arguments.containsKey("selectedSecondaryMetrics") != that.arguments.containsKey("selectedSecondaryMetrics")) {
                        return false;
                    } else if (this.getSelectedSecondaryMetrics() != null) {
                        if (!this.getSelectedSecondaryMetrics().equals(that.getSelectedSecondaryMetrics())) {
                            return false;
                        }
                    } else if (that.getSelectedSecondaryMetrics() != null) {
                        return false;
                    }

                    return this.getActionId() == that.getActionId();
                }
            } else {
                return false;
            }
        }

        /**
         * Example: with a main array hash of 4, a secondary hash of 6 and an action id of 9, the
         * result goes 35, then 35*31+6=1091, then 1091*31+9=33830.
         */
        public int hashCode() {
            int result = 1;
            result = 31 * result + Arrays.hashCode(this.getSelectedMainMetric());
            result = 31 * result + Arrays.hashCode(this.getSelectedSecondaryMetrics());
            result = 31 * result + this.getActionId();
            return result;
        }

        public String toString() {
            return "ActionCreateNewExerciseFragmentToSelectExerciseMetricsFragment(actionId=" + this.getActionId() + "){selectedMainMetric=" + this.getSelectedMainMetric() + ", selectedSecondaryMetrics=" + this.getSelectedSecondaryMetrics() + "}";
        }

        @Override
        public int getActionId() {
            return fit.vitruve.vitruve.R.id.action_create_new_exercise_fragment_to_selectExerciseMetricsFragment;
        }
    }
}
