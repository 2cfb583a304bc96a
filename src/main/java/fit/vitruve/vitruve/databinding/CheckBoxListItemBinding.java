/*
 * Binds the check_box_list_item layout. inflate inflates it and passes the root to bind, which
 * finds the check box and the divider view under the root. bind throws a NullPointerException
 * naming the first missing id; otherwise it builds the binding with the root cast to
 * ConstraintLayout.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class CheckBoxListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox checkBoxMuscleExercise;

  /**
   * Typed as plain View, so any view class at this id satisfies bind.
   */
  @NonNull
  public final View viewDividerMuscleExercise;

  private CheckBoxListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox checkBoxMuscleExercise, @NonNull View viewDividerMuscleExercise) {
    this.rootView = rootView;
    this.checkBoxMuscleExercise = checkBoxMuscleExercise;
    this.viewDividerMuscleExercise = viewDividerMuscleExercise;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckBoxListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CheckBoxListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so bind receives the item root and not parent. parent only shapes the
    // root's LayoutParams.
    View root = inflater.inflate(R.layout.check_box_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CheckBoxListItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    missingId: {
      id = R.id.check_box_muscle_exercise;
      CheckBox checkBoxMuscleExercise = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxMuscleExercise == null) {
        break missingId;
      }

      id = R.id.view_divider_muscle_exercise;
      View viewDividerMuscleExercise = ViewBindings.findChildViewById(rootView, id);
      if (viewDividerMuscleExercise == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs only after both lookups succeed. A root of another type
      // throws ClassCastException here.
      return new CheckBoxListItemBinding((ConstraintLayout) rootView, checkBoxMuscleExercise,
          viewDividerMuscleExercise);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
