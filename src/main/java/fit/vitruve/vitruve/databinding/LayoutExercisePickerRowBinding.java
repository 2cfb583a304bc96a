/*
 * Binds the exercise picker row, made of a current-exercise label, a dropdown arrow and a
 * ConstraintLayout Flow helper, from layout_exercise_picker_row. Unlike the dialog bindings,
 * inflate puts the layout's contents directly into a required parent and then binds against that
 * parent. The parent therefore becomes the binding's root. A missing child ID ends bind with an
 * exception naming the resource.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class LayoutExercisePickerRowBinding implements ViewBinding {
  /**
   * Typed as a plain View because the root is whatever parent the caller supplied, not a view
   * taken from this layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView currentExerciseTextViewExercisePicker;

  @NonNull
  public final ImageView dropdownImageViewExercisePicker;

  @NonNull
  public final Flow selectExerciseFlowExercisePicker;

  private LayoutExercisePickerRowBinding(@NonNull View rootView,
      @NonNull TextView currentExerciseTextViewExercisePicker,
      @NonNull ImageView dropdownImageViewExercisePicker,
      @NonNull Flow selectExerciseFlowExercisePicker) {
    this.rootView = rootView;
    this.currentExerciseTextViewExercisePicker = currentExerciseTextViewExercisePicker;
    this.dropdownImageViewExercisePicker = dropdownImageViewExercisePicker;
    this.selectExerciseFlowExercisePicker = selectExerciseFlowExercisePicker;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutExercisePickerRowBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Checked at runtime despite the @NonNull annotation, because the inflated content has nowhere
    // to go without a parent.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Passing a non-null root with no attach flag makes LayoutInflater attach the inflated content
    // to parent.
    inflater.inflate(R.layout.layout_exercise_picker_row, parent);
    // Binds against the parent itself, so the child lookups search the parent's subtree, and
    // getRoot later returns that same parent.
    return bind(parent);
  }

  @NonNull
  public static LayoutExercisePickerRowBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block stops at the first absent view and keeps its ID in id for the error
    // message.
    missingId: {
      id = R.id.current_exercise_text_view_exercise_picker;
      TextView currentExerciseTextViewExercisePicker = ViewBindings.findChildViewById(rootView, id);
      if (currentExerciseTextViewExercisePicker == null) {
        break missingId;
      }

      id = R.id.dropdown_image_view_exercise_picker;
      ImageView dropdownImageViewExercisePicker = ViewBindings.findChildViewById(rootView, id);
      if (dropdownImageViewExercisePicker == null) {
        break missingId;
      }

      id = R.id.select_exercise_flow_exercise_picker;
      Flow selectExerciseFlowExercisePicker = ViewBindings.findChildViewById(rootView, id);
      if (selectExerciseFlowExercisePicker == null) {
        break missingId;
      }

      return new LayoutExercisePickerRowBinding(rootView, currentExerciseTextViewExercisePicker,
          dropdownImageViewExercisePicker, selectExerciseFlowExercisePicker);
    }
    // Resolves the resource name through the root's resources so that the exception identifies
    // which child is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
