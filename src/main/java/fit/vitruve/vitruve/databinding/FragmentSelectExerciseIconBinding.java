/*
 * Inflates the exercise icon selection layout and binds its ConstraintLayout root to a progress
 * view and a RecyclerView, both looked up by id. Either inflate overload leads to bind, which
 * finds both children and throws a NullPointerException naming the first one that is absent.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class FragmentSelectExerciseIconBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final VitruveProgressView loadingProgressBarTrainingHistory;

  @NonNull
  public final RecyclerView selectExerciseIconRecyclerView;

  private FragmentSelectExerciseIconBinding(@NonNull ConstraintLayout rootView,
      @NonNull VitruveProgressView loadingProgressBarTrainingHistory,
      @NonNull RecyclerView selectExerciseIconRecyclerView) {
    this.rootView = rootView;
    this.loadingProgressBarTrainingHistory = loadingProgressBarTrainingHistory;
    this.selectExerciseIconRecyclerView = selectExerciseIconRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSelectExerciseIconBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelectExerciseIconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so the returned view is the layout root. A true
    // attachToParent then requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.fragment_select_exercise_icon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSelectExerciseIconBinding bind(@NonNull View rootView) {
    // On the first missing child, break out with its id for the error message.
    int id;
    // The progress view is looked up first, so if both views are missing the message names
    // loading_progress_bar_training_history.
    missingId: {
      id = R.id.loading_progress_bar_training_history;
      VitruveProgressView loadingProgressBarTrainingHistory = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarTrainingHistory == null) {
        break missingId;
      }

      id = R.id.select_exercise_icon_recycler_view;
      RecyclerView selectExerciseIconRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (selectExerciseIconRecyclerView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException even after
      // both lookups succeed.
      return new FragmentSelectExerciseIconBinding((ConstraintLayout) rootView,
          loadingProgressBarTrainingHistory, selectExerciseIconRecyclerView);
    }
    // id still holds the value set before the failed lookup, so the name reported belongs to the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
