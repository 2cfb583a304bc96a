/*
 * Wraps the exercise_tag_layout layout, whose root is itself a Material Chip with no bound
 * children, so binding is only a cast of the root view. inflate builds the view and hands it to
 * bind. bind throws NullPointerException for a null view and ClassCastException if the root is not
 * a Chip.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.chip.Chip;

import fit.vitruve.vitruve.R;

public final class ExerciseTagLayoutBinding implements ViewBinding {
  @NonNull
  private final Chip rootView;

  private ExerciseTagLayoutBinding(@NonNull Chip rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Chip getRoot() {
    return rootView;
  }

  @NonNull
  public static ExerciseTagLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExerciseTagLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters here, but the view is attached only when asked below.
    View root = inflater.inflate(R.layout.exercise_tag_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExerciseTagLayoutBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ExerciseTagLayoutBinding((Chip) rootView);
  }
}
