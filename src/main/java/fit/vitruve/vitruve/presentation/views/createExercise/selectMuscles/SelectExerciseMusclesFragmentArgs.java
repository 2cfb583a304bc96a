/*
 * Carries two required arguments for the muscle-selection screen: a predominant muscle work group
 * and an array of exercise muscles. They are kept in a private map keyed by their string names.
 * fromBundle and fromSavedStateHandle read both keys and throw IllegalArgumentException if either
 * key is absent or its value is null. toBundle and toSavedStateHandle write the values back under
 * the same keys, so each read can parse what the matching write produced. Builder keeps its own
 * map with the same null checks, and build copies that map into a new instance, so later setter
 * calls do not change an instance already built.
 */
package fit.vitruve.vitruve.presentation.views.createExercise.selectMuscles;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import fit.vitruve.vitruve.presentation.models.ExerciseMuscleInfo;
import fit.vitruve.vitruve.presentation.models.MuscleWorkGroupInfo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

public class SelectExerciseMusclesFragmentArgs implements NavArgs {
  /**
   * Values are looked up by key and cast in the getters, so a value stored under a key must have
   * that key's type or the getter throws ClassCastException.
   */
  private final HashMap arguments = new HashMap();

  private SelectExerciseMusclesFragmentArgs() {
  }

  /**
   * Copies the entries rather than keeping the given map, so the Builder that passes its map can
   * go on changing it without affecting this instance.
   */
  @SuppressWarnings("unchecked")
  private SelectExerciseMusclesFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @SuppressWarnings("unchecked")
  public static SelectExerciseMusclesFragmentArgs fromBundle(Bundle bundle) {
    SelectExerciseMusclesFragmentArgs __result = new SelectExerciseMusclesFragmentArgs();
    // Setting the class loader lets the Bundle unparcel the app's own classes when the values
    // below are read.
    bundle.setClassLoader(SelectExerciseMusclesFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("selectedMusclePredominant")) {
      // The test depends only on the declared class, not on the value, so it fails fast with
      // UnsupportedOperationException for a type a Bundle cannot carry, even before the value is
      // read.
      if (!Parcelable.class.isAssignableFrom(MuscleWorkGroupInfo.class) && !Serializable.class.isAssignableFrom(MuscleWorkGroupInfo.class)) {
        throw new UnsupportedOperationException(MuscleWorkGroupInfo.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      // Bundle.get returns the stored object whatever way it was written, so this one cast covers
      // both a Parcelable and a Serializable value.
      MuscleWorkGroupInfo selectedMusclePredominant = (MuscleWorkGroupInfo) bundle.get("selectedMusclePredominant");
      if (selectedMusclePredominant == null) {
        throw new IllegalArgumentException("Argument \"selectedMusclePredominant\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("selectedMusclePredominant", selectedMusclePredominant);
    } else {
      throw new IllegalArgumentException("Required argument \"selectedMusclePredominant\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("selectedMuscles")) {
      // A restored Bundle can hand back a plain Parcelable[], which cannot be cast to
      // ExerciseMuscleInfo[]; copying element by element into a new typed array avoids that, and
      // arraycopy throws ArrayStoreException if any element is of another type. An empty array
      // passes as a valid value of length 0.
      Parcelable[] __array = bundle.getParcelableArray("selectedMuscles");
      ExerciseMuscleInfo[] selectedMuscles;
      if (__array != null) {
        selectedMuscles = new ExerciseMuscleInfo[__array.length];
        System.arraycopy(__array, 0, selectedMuscles, 0, __array.length);
      } else {
        selectedMuscles = null;
      }
      if (selectedMuscles == null) {
        throw new IllegalArgumentException("Argument \"selectedMuscles\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("selectedMuscles", selectedMuscles);
    } else {
      throw new IllegalArgumentException("Required argument \"selectedMuscles\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static SelectExerciseMusclesFragmentArgs fromSavedStateHandle(SavedStateHandle savedStateHandle) {
    SelectExerciseMusclesFragmentArgs __result = new SelectExerciseMusclesFragmentArgs();
    // Unlike fromBundle there is no Parcelable or Serializable check; the generic get is assigned
    // straight to a typed local, so a stored value of the wrong type shows up as
    // ClassCastException here rather than as an argument error.
    if (savedStateHandle.contains("selectedMusclePredominant")) {
      MuscleWorkGroupInfo selectedMusclePredominant = savedStateHandle.get("selectedMusclePredominant");
      if (selectedMusclePredominant == null) {
        throw new IllegalArgumentException("Argument \"selectedMusclePredominant\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("selectedMusclePredominant", selectedMusclePredominant);
    } else {
      throw new IllegalArgumentException("Required argument \"selectedMusclePredominant\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("selectedMuscles")) {
      ExerciseMuscleInfo[] selectedMuscles = savedStateHandle.get("selectedMuscles");
      if (selectedMuscles == null) {
        throw new IllegalArgumentException("Argument \"selectedMuscles\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("selectedMuscles", selectedMuscles);
    } else {
      throw new IllegalArgumentException("Required argument \"selectedMuscles\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public MuscleWorkGroupInfo getSelectedMusclePredominant() {
    return (MuscleWorkGroupInfo) arguments.get("selectedMusclePredominant");
  }

  @SuppressWarnings("unchecked")
  public ExerciseMuscleInfo[] getSelectedMuscles() {
    return (ExerciseMuscleInfo[]) arguments.get("selectedMuscles");
  }

  @SuppressWarnings("unchecked")
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("selectedMusclePredominant")) {
      MuscleWorkGroupInfo selectedMusclePredominant = (MuscleWorkGroupInfo) arguments.get("selectedMusclePredominant");
      // Because the class test comes first, a Parcelable type takes this branch for every value; a
      // null value also lands here, and Parcelable.class.cast(null) returns null, so a null entry
      // is stored.
      if (Parcelable.class.isAssignableFrom(MuscleWorkGroupInfo.class) || selectedMusclePredominant == null) {
        __result.putParcelable("selectedMusclePredominant", Parcelable.class.cast(selectedMusclePredominant));
      } else if (Serializable.class.isAssignableFrom(MuscleWorkGroupInfo.class)) {
        __result.putSerializable("selectedMusclePredominant", Serializable.class.cast(selectedMusclePredominant));
      } else {
        throw new UnsupportedOperationException(MuscleWorkGroupInfo.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    if (arguments.containsKey("selectedMuscles")) {
      ExerciseMuscleInfo[] selectedMuscles = (ExerciseMuscleInfo[]) arguments.get("selectedMuscles");
      // The array is stored as it is; reading it back through fromBundle copies it into a new
      // ExerciseMuscleInfo[].
      __result.putParcelableArray("selectedMuscles", selectedMuscles);
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public SavedStateHandle toSavedStateHandle() {
    // Follows toBundle key by key, so fromSavedStateHandle on the result reads back the same two
    // values.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("selectedMusclePredominant")) {
      MuscleWorkGroupInfo selectedMusclePredominant = (MuscleWorkGroupInfo) arguments.get("selectedMusclePredominant");
      if (Parcelable.class.isAssignableFrom(MuscleWorkGroupInfo.class) || selectedMusclePredominant == null) {
        __result.set("selectedMusclePredominant", Parcelable.class.cast(selectedMusclePredominant));
      } else if (Serializable.class.isAssignableFrom(MuscleWorkGroupInfo.class)) {
        __result.set("selectedMusclePredominant", Serializable.class.cast(selectedMusclePredominant));
      } else {
        throw new UnsupportedOperationException(MuscleWorkGroupInfo.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    if (arguments.containsKey("selectedMuscles")) {
      ExerciseMuscleInfo[] selectedMuscles = (ExerciseMuscleInfo[]) arguments.get("selectedMuscles");
      __result.set("selectedMuscles", selectedMuscles);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    SelectExerciseMusclesFragmentArgs that = (SelectExerciseMusclesFragmentArgs) object;
    // A key present in one instance and absent in the other makes them unequal before any values
    // are compared.
    if (arguments.containsKey("selectedMusclePredominant") != that.arguments.containsKey("selectedMusclePredominant")) {
      return false;
    }
    if (getSelectedMusclePredominant() != null ? !getSelectedMusclePredominant().equals(that.getSelectedMusclePredominant()) : that.getSelectedMusclePredominant() != null) {
      return false;
    }
    if (arguments.containsKey("selectedMuscles") != that.arguments.containsKey("selectedMuscles")) {
      return false;
    }
    if (getSelectedMuscles() != null ? !getSelectedMuscles().equals(that.getSelectedMuscles()) : that.getSelectedMuscles() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Mixes the two values with the usual multiplier of 31, and Arrays.hashCode gives 0 for a null
    // array; for example, a null work group and a null array give 31 * (31 * 1 + 0) + 0 = 961.
    int result = 1;
    result = 31 * result + (getSelectedMusclePredominant() != null ? getSelectedMusclePredominant().hashCode() : 0);
    result = 31 * result + Arrays.hashCode(getSelectedMuscles());
    return result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public String toString() {
    return "SelectExerciseMusclesFragmentArgs{"
        + "selectedMusclePredominant=" + getSelectedMusclePredominant()
        + ", selectedMuscles=" + getSelectedMuscles()
        + "}";
  }

  /**
   * Both constructors leave the map holding both keys, since the first one checks each value and
   * the second copies an instance that already has both, so every built instance carries both
   * arguments.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(MuscleWorkGroupInfo selectedMusclePredominant, ExerciseMuscleInfo[] selectedMuscles) {
      if (selectedMusclePredominant == null) {
        throw new IllegalArgumentException("Argument \"selectedMusclePredominant\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("selectedMusclePredominant", selectedMusclePredominant);
      if (selectedMuscles == null) {
        throw new IllegalArgumentException("Argument \"selectedMuscles\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("selectedMuscles", selectedMuscles);
    }

    /**
     * Copies the original's entries, so setters on this Builder leave the original unchanged; the
     * stored objects themselves, including the array, are shared between the two.
     */
    public Builder(SelectExerciseMusclesFragmentArgs original) {
      this.arguments.putAll(original.arguments);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public SelectExerciseMusclesFragmentArgs build() {
      // Each call makes a fresh instance from a copy of the current map, so one Builder can
      // produce several instances with different settings.
      SelectExerciseMusclesFragmentArgs result = new SelectExerciseMusclesFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setSelectedMusclePredominant(MuscleWorkGroupInfo selectedMusclePredominant) {
      if (selectedMusclePredominant == null) {
        throw new IllegalArgumentException("Argument \"selectedMusclePredominant\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("selectedMusclePredominant", selectedMusclePredominant);
      return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setSelectedMuscles(ExerciseMuscleInfo[] selectedMuscles) {
      // An empty array is accepted here; only null is rejected.
      if (selectedMuscles == null) {
        throw new IllegalArgumentException("Argument \"selectedMuscles\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("selectedMuscles", selectedMuscles);
      return this;
    }

    @SuppressWarnings("unchecked")
    public MuscleWorkGroupInfo getSelectedMusclePredominant() {
      return (MuscleWorkGroupInfo) arguments.get("selectedMusclePredominant");
    }

    @SuppressWarnings("unchecked")
    public ExerciseMuscleInfo[] getSelectedMuscles() {
      return (ExerciseMuscleInfo[]) arguments.get("selectedMuscles");
    }
  }
}
