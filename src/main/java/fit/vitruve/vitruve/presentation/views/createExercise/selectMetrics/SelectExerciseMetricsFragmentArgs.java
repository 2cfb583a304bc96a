/*
 * Reads and writes the two metric arrays handed to the metric-selection screen. fromBundle and
 * fromSavedStateHandle are the entry points. Each requires both keys to be present with non-null
 * values, throws IllegalArgumentException otherwise, and stores the values in a string-keyed map
 * that the getters cast back. toBundle and toSavedStateHandle write the same keys out again.
 * Builder constructs or adjusts an instance, starting from either two arrays or an existing
 * instance.
 */
package fit.vitruve.vitruve.presentation.views.createExercise.selectMetrics;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import fit.vitruve.vitruve.data.models.training.TrainingMetric;

import java.util.Arrays;
import java.util.HashMap;

@SuppressWarnings("ALL")
public class SelectExerciseMetricsFragmentArgs implements NavArgs {
    private final HashMap arguments = new HashMap();

    /**
     * Empty instance that fromBundle and fromSavedStateHandle fill key by key before returning it.
     */
    private SelectExerciseMetricsFragmentArgs() {
    }

    /**
     * Copies the builder's map, so later builder setters do not change an instance already built;
     * the arrays themselves are shared, not copied.
     */
    private SelectExerciseMetricsFragmentArgs(HashMap argumentsMap) {
        this.arguments.putAll(argumentsMap);
    }

    /**
     * Missing keys and null values raise different messages, so the exception tells whether the
     * caller omitted an argument or passed null.
     */
    @NonNull
    public static SelectExerciseMetricsFragmentArgs fromBundle(@NonNull Bundle bundle) {
        SelectExerciseMetricsFragmentArgs __result = new SelectExerciseMetricsFragmentArgs();
        // Points the Bundle at this app's class loader so the TrainingMetric elements can be
        // unparcelled when the array is read.
        bundle.setClassLoader(SelectExerciseMetricsFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("selectedMainMetric")) {
            Parcelable[] __array = bundle.getParcelableArray("selectedMainMetric");
            TrainingMetric[] selectedMainMetric;
            if (__array != null) {
                // A Parcelable[] cannot be cast to TrainingMetric[], so the elements are copied
                // into a new typed array. For example, a 3-element Parcelable[] becomes a
                // TrainingMetric[3] holding the same references; an element of another type makes
                // System.arraycopy throw ArrayStoreException.
                selectedMainMetric = new TrainingMetric[__array.length];
                System.arraycopy(__array, 0, selectedMainMetric, 0, __array.length);
            } else {
                selectedMainMetric = null;
            }

            // A key that is present but holds null is rejected just like a missing one, only with
            // a different message.
            if (selectedMainMetric == null) {
                throw new IllegalArgumentException("Argument \"selectedMainMetric\" is marked as non-null but was passed a null value.");
            }

            __result.arguments.put("selectedMainMetric", selectedMainMetric);
        } else {
            throw new IllegalArgumentException("Required argument \"selectedMainMetric\" is missing and does not have an android:defaultValue");
        }

        if (bundle.containsKey("selectedSecondaryMetrics")) {
            Parcelable[] __array = bundle.getParcelableArray("selectedSecondaryMetrics");
            TrainingMetric[] selectedSecondaryMetrics;
            if (__array != null) {
                selectedSecondaryMetrics = new TrainingMetric[__array.length];
                System.arraycopy(__array, 0, selectedSecondaryMetrics, 0, __array.length);
            } else {
                selectedSecondaryMetrics = null;
            }

            if (selectedSecondaryMetrics == null) {
                throw new IllegalArgumentException("Argument \"selectedSecondaryMetrics\" is marked as non-null but was passed a null value.");
            }

            __result.arguments.put("selectedSecondaryMetrics", selectedSecondaryMetrics);
        } else {
            throw new IllegalArgumentException("Required argument \"selectedSecondaryMetrics\" is missing and does not have an android:defaultValue");
        }

        return __result;
    }

    /**
     * SavedStateHandle returns the stored object through a generic get, so no element copy is done
     * here. The value must already be a TrainingMetric[], as toSavedStateHandle writes it.
     */
    @NonNull
    public static SelectExerciseMetricsFragmentArgs fromSavedStateHandle(@NonNull SavedStateHandle savedStateHandle) {
        SelectExerciseMetricsFragmentArgs __result = new SelectExerciseMetricsFragmentArgs();
        if (savedStateHandle.contains("selectedMainMetric")) {
            TrainingMetric[] selectedMainMetric;
            selectedMainMetric = savedStateHandle.get("selectedMainMetric");
            if (selectedMainMetric == null) {
                throw new IllegalArgumentException("Argument \"selectedMainMetric\" is marked as non-null but was passed a null value.");
            }

            __result.arguments.put("selectedMainMetric", selectedMainMetric);
        } else {
            throw new IllegalArgumentException("Required argument \"selectedMainMetric\" is missing and does not have an android:defaultValue");
        }

        if (savedStateHandle.contains("selectedSecondaryMetrics")) {
            TrainingMetric[] selectedSecondaryMetrics;
            selectedSecondaryMetrics = savedStateHandle.get("selectedSecondaryMetrics");
            if (selectedSecondaryMetrics == null) {
                throw new IllegalArgumentException("Argument \"selectedSecondaryMetrics\" is marked as non-null but was passed a null value.");
            }

            __result.arguments.put("selectedSecondaryMetrics", selectedSecondaryMetrics);
        } else {
            throw new IllegalArgumentException("Required argument \"selectedSecondaryMetrics\" is missing and does not have an android:defaultValue");
        }

        return __result;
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
     * Builds a fresh Bundle whose keys and value types mirror what fromBundle expects, so the
     * output can be parsed by fromBundle.
     */
    @NonNull
    public Bundle toBundle() {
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

    /**
     * Each call creates a new SavedStateHandle, so changes made to the returned handle do not
     * reach this instance.
     */
    @NonNull
    public SavedStateHandle toSavedStateHandle() {
        SavedStateHandle __outSavedStateHandle = new SavedStateHandle();
        if (this.arguments.containsKey("selectedMainMetric")) {
            TrainingMetric[] selectedMainMetric = (TrainingMetric[])this.arguments.get("selectedMainMetric");
            __outSavedStateHandle.set("selectedMainMetric", selectedMainMetric);
        }

        if (this.arguments.containsKey("selectedSecondaryMetrics")) {
            TrainingMetric[] selectedSecondaryMetrics = (TrainingMetric[])this.arguments.get("selectedSecondaryMetrics");
            __outSavedStateHandle.set("selectedSecondaryMetrics", selectedSecondaryMetrics);
        }

        return __outSavedStateHandle;
    }

    /**
     * Unlike the direction classes there is no action id, so only key presence and the two array
     * values decide equality, checked main first.
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object != null && this.getClass() == object.getClass()) {
            SelectExerciseMetricsFragmentArgs that = (SelectExerciseMetricsFragmentArgs)object;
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
                    return this.getSelectedSecondaryMetrics().equals(that.getSelectedSecondaryMetrics());
                } else {
                    return that.getSelectedSecondaryMetrics() == null;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Uses the element-based Arrays.hashCode for both arrays. For example, hashes of 4 and 6 give
     * 31+4=35, then 35*31+6=1091.
     */
    public int hashCode() {
        int result = 1;
        result = 31 * result + Arrays.hashCode(this.getSelectedMainMetric());
        result = 31 * result + Arrays.hashCode(this.getSelectedSecondaryMetrics());
        return result;
    }

    public String toString() {
        return "SelectExerciseMetricsFragmentArgs{selectedMainMetric=" + this.getSelectedMainMetric() + ", selectedSecondaryMetrics=" + this.getSelectedSecondaryMetrics() + "}";
    }

    /**
     * Mutable helper for making or changing arguments before build; it keeps the same non-null
     * rule as the other entry points.
     */
    public static final class Builder {
        private final HashMap arguments;

        /**
         * Copies the original's map into a new one, so setters on the builder leave the original
         * instance unchanged.
         */
        public Builder(@NonNull SelectExerciseMetricsFragmentArgs original) {
            this.arguments = new HashMap();
            this.arguments.putAll(original.arguments);
        }

        /**
         * Rejects a null for either array, checking the main array first, so build never produces
         * an instance with a missing key.
         */
        public Builder(@NonNull TrainingMetric[] selectedMainMetric, @NonNull TrainingMetric[] selectedSecondaryMetrics) {
            this.arguments = new HashMap();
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
         * The constructor copies the map, so the builder can keep being changed and reused after
         * each build.
         */
        @NonNull
        public SelectExerciseMetricsFragmentArgs build() {
            SelectExerciseMetricsFragmentArgs result = new SelectExerciseMetricsFragmentArgs(this.arguments);
            return result;
        }

        /**
         * Replaces the main-metric array and returns the builder for chaining; null throws and
         * leaves the previous value in place.
         */
        @NonNull
        public Builder setSelectedMainMetric(@NonNull TrainingMetric[] selectedMainMetric) {
            if (selectedMainMetric == null) {
                throw new IllegalArgumentException("Argument \"selectedMainMetric\" is marked as non-null but was passed a null value.");
            } else {
                this.arguments.put("selectedMainMetric", selectedMainMetric);
                return this;
            }
        }

        @NonNull
        public Builder setSelectedSecondaryMetrics(@NonNull TrainingMetric[] selectedSecondaryMetrics) {
            if (selectedSecondaryMetrics == null) {
                throw new IllegalArgumentException("Argument \"selectedSecondaryMetrics\" is marked as non-null but was passed a null value.");
            } else {
                this.arguments.put("selectedSecondaryMetrics", selectedSecondaryMetrics);
                return this;
            }
        }

        @NonNull
        public TrainingMetric[] getSelectedMainMetric() {
            return (TrainingMetric[])this.arguments.get("selectedMainMetric");
        }

        @NonNull
        public TrainingMetric[] getSelectedSecondaryMetrics() {
            return (TrainingMetric[])this.arguments.get("selectedSecondaryMetrics");
        }
    }
}
