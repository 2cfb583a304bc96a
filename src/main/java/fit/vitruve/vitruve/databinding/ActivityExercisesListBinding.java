/*
 * Binds the activity_exercises_list layout and exposes its empty-state text, recycler, progress
 * view and swipe-refresh container as final typed fields. It can inflate the layout or take an
 * existing root view, and finds those four children by id. inflate always routes through bind, and
 * bind throws a NullPointerException naming the first id it cannot find, so a returned instance
 * holds all four views.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class ActivityExercisesListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView emptyStateTextViewExercisesList;

  @NonNull
  public final RecyclerView exercisesRecyclerViewExercisesList;

  @NonNull
  public final VitruveProgressView loadingProgressBarExercisesList;

  /**
   * Looked up among the root's descendants like the other views, so the swipe-refresh container is
   * a child of the ConstraintLayout root, not the root itself.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefreshExercisesList;

  private ActivityExercisesListBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView emptyStateTextViewExercisesList,
      @NonNull RecyclerView exercisesRecyclerViewExercisesList,
      @NonNull VitruveProgressView loadingProgressBarExercisesList,
      @NonNull SwipeRefreshLayout swipeRefreshExercisesList) {
    this.rootView = rootView;
    this.emptyStateTextViewExercisesList = emptyStateTextViewExercisesList;
    this.exercisesRecyclerViewExercisesList = exercisesRecyclerViewExercisesList;
    this.loadingProgressBarExercisesList = loadingProgressBarExercisesList;
    this.swipeRefreshExercisesList = swipeRefreshExercisesList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExercisesListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExercisesListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the returned view is the layout root. If attachToParent
    // is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.activity_exercises_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExercisesListBinding bind(@NonNull View rootView) {
    // The first lookup that fails breaks out with the id of the missing view.
    int id;
    missingId: {
      // Lookups run in declaration order, so if two ids are missing the exception names the
      // earlier one; here the empty-state text is checked before the recycler.
      id = R.id.empty_state_text_view_exercises_list;
      TextView emptyStateTextViewExercisesList = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateTextViewExercisesList == null) {
        break missingId;
      }

      id = R.id.exercises_recycler_view_exercises_list;
      RecyclerView exercisesRecyclerViewExercisesList = ViewBindings.findChildViewById(rootView, id);
      if (exercisesRecyclerViewExercisesList == null) {
        break missingId;
      }

      id = R.id.loading_progress_bar_exercises_list;
      VitruveProgressView loadingProgressBarExercisesList = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarExercisesList == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_exercises_list;
      SwipeRefreshLayout swipeRefreshExercisesList = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshExercisesList == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout. Any other root type throws a
      // ClassCastException here, even after all lookups passed.
      return new ActivityExercisesListBinding((ConstraintLayout) rootView,
          emptyStateTextViewExercisesList, exercisesRecyclerViewExercisesList,
          loadingProgressBarExercisesList, swipeRefreshExercisesList);
    }
    // Converts the numeric id to its package-qualified resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
