/*
 * Wraps the inflated filter layout, whose root is a FrameLayout, in one object with direct
 * references to its buttons, exercise list, progress view and labels. Both inflate overloads end
 * in bind, and bind can also be called on a view tree inflated elsewhere. bind finds all six child
 * views before the private constructor runs, so an instance exists only once every reference is
 * non-null. If any view is absent, bind throws a NullPointerException naming the first missing id
 * instead.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class LayoutFilterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button cancelButtonRomFilter;

  @NonNull
  public final RecyclerView exerciseListRecyclerViewFilter;

  @NonNull
  public final VitruveProgressView progressBarFilter;

  @NonNull
  public final Button saveButtonFilter;

  @NonNull
  public final TextView titleTrainingFilter;

  @NonNull
  public final TextView unitTextViewFilter;

  /**
   * Only bind calls this, and only after checking each argument for null, which keeps every public
   * field non-null for the life of the binding.
   */
  private LayoutFilterBinding(@NonNull FrameLayout rootView, @NonNull Button cancelButtonRomFilter,
      @NonNull RecyclerView exerciseListRecyclerViewFilter,
      @NonNull VitruveProgressView progressBarFilter, @NonNull Button saveButtonFilter,
      @NonNull TextView titleTrainingFilter, @NonNull TextView unitTextViewFilter) {
    this.rootView = rootView;
    this.cancelButtonRomFilter = cancelButtonRomFilter;
    this.exerciseListRecyclerViewFilter = exerciseListRecyclerViewFilter;
    this.progressBarFilter = progressBarFilter;
    this.saveButtonFilter = saveButtonFilter;
    this.titleTrainingFilter = titleTrainingFilter;
    this.unitTextViewFilter = unitTextViewFilter;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated with attachToRoot false, so parent, when given, only supplies
   * layout parameters for the root. Attaching is then done by hand with addView, which means
   * attachToParent true needs a non-null parent.
   */
  @NonNull
  public static LayoutFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFilterBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id for the error below.
    int id;
    missingId: {
      // Lookups run in field order and stop at the first miss. If the cancel button is present but
      // the exercise list is not, id still holds R.id.exercise_list_recycler_view_filter when the
      // break runs, and no later lookup happens.
      id = R.id.cancel_button_rom_filter;
      Button cancelButtonRomFilter = ViewBindings.findChildViewById(rootView, id);
      if (cancelButtonRomFilter == null) {
        break missingId;
      }

      id = R.id.exercise_list_recycler_view_filter;
      RecyclerView exerciseListRecyclerViewFilter = ViewBindings.findChildViewById(rootView, id);
      if (exerciseListRecyclerViewFilter == null) {
        break missingId;
      }

      id = R.id.progress_bar_filter;
      VitruveProgressView progressBarFilter = ViewBindings.findChildViewById(rootView, id);
      if (progressBarFilter == null) {
        break missingId;
      }

      id = R.id.save_button_filter;
      Button saveButtonFilter = ViewBindings.findChildViewById(rootView, id);
      if (saveButtonFilter == null) {
        break missingId;
      }

      id = R.id.title_training_filter;
      TextView titleTrainingFilter = ViewBindings.findChildViewById(rootView, id);
      if (titleTrainingFilter == null) {
        break missingId;
      }

      id = R.id.unit_text_view_filter;
      TextView unitTextViewFilter = ViewBindings.findChildViewById(rootView, id);
      if (unitTextViewFilter == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout, so a view of another type passed to
      // bind fails here with a ClassCastException.
      return new LayoutFilterBinding((FrameLayout) rootView, cancelButtonRomFilter,
          exerciseListRecyclerViewFilter, progressBarFilter, saveButtonFilter, titleTrainingFilter,
          unitTextViewFilter);
    }
    // getResourceName turns the integer id into its package:type/entry form, for example
    // package:id/exercise_list_recycler_view_filter, so the message below names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
