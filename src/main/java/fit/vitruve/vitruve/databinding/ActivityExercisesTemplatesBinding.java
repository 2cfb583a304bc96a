/*
 * Binds the activity_exercises_templates layout and gives typed access to its create button,
 * empty-state text, recycler list, progress view and a CoordinatorLayout child. bind looks up
 * these five children of the given root by id in declaration order, then casts the root to
 * ConstraintLayout and stores everything in final fields. inflate expands the layout and delegates
 * to bind. Any absent id ends bind with a NullPointerException carrying that id's resource name.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class ActivityExercisesTemplatesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as the Material Components MaterialButton, so the layout element for this id must be
   * that class or a subclass.
   */
  @NonNull
  public final MaterialButton createExerciseButtonViewExercisesTemplates;

  @NonNull
  public final TextView emptyStateTextViewExercisesTemplatesList;

  @NonNull
  public final RecyclerView exercisesTemplatesRecyclerViewList;

  @NonNull
  public final VitruveProgressView loadingProgressBarExercisesTemplates;

  /**
   * A CoordinatorLayout nested inside the ConstraintLayout root. The root itself is not a
   * CoordinatorLayout, so code that needs one must use this field, not getRoot().
   */
  @NonNull
  public final CoordinatorLayout snackBarCoordinatorLayoutExercisesTemplates;

  private ActivityExercisesTemplatesBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton createExerciseButtonViewExercisesTemplates,
      @NonNull TextView emptyStateTextViewExercisesTemplatesList,
      @NonNull RecyclerView exercisesTemplatesRecyclerViewList,
      @NonNull VitruveProgressView loadingProgressBarExercisesTemplates,
      @NonNull CoordinatorLayout snackBarCoordinatorLayoutExercisesTemplates) {
    this.rootView = rootView;
    this.createExerciseButtonViewExercisesTemplates = createExerciseButtonViewExercisesTemplates;
    this.emptyStateTextViewExercisesTemplatesList = emptyStateTextViewExercisesTemplatesList;
    this.exercisesTemplatesRecyclerViewList = exercisesTemplatesRecyclerViewList;
    this.loadingProgressBarExercisesTemplates = loadingProgressBarExercisesTemplates;
    this.snackBarCoordinatorLayoutExercisesTemplates = snackBarCoordinatorLayoutExercisesTemplates;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExercisesTemplatesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExercisesTemplatesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the layout root rather than the parent is returned and passed to
    // bind; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_exercises_templates, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExercisesTemplatesBinding bind(@NonNull View rootView) {
    // The first lookup that fails breaks out with the id of the missing view.
    int id;
    missingId: {
      // The button is looked up first, so a layout missing it fails on this id before any other
      // view is checked.
      id = R.id.create_exercise_button_view_exercises_templates;
      MaterialButton createExerciseButtonViewExercisesTemplates = ViewBindings.findChildViewById(rootView, id);
      if (createExerciseButtonViewExercisesTemplates == null) {
        break missingId;
      }

      id = R.id.empty_state_text_view_exercises_templates_list;
      TextView emptyStateTextViewExercisesTemplatesList = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateTextViewExercisesTemplatesList == null) {
        break missingId;
      }

      id = R.id.exercises_templates_recycler_view_list;
      RecyclerView exercisesTemplatesRecyclerViewList = ViewBindings.findChildViewById(rootView, id);
      if (exercisesTemplatesRecyclerViewList == null) {
        break missingId;
      }

      id = R.id.loading_progress_bar_exercises_templates;
      VitruveProgressView loadingProgressBarExercisesTemplates = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarExercisesTemplates == null) {
        break missingId;
      }

      id = R.id.snack_bar_coordinator_layout_exercises_templates;
      CoordinatorLayout snackBarCoordinatorLayoutExercisesTemplates = ViewBindings.findChildViewById(rootView, id);
      if (snackBarCoordinatorLayoutExercisesTemplates == null) {
        break missingId;
      }

      // Reached only when all five lookups returned views.
      return new ActivityExercisesTemplatesBinding((ConstraintLayout) rootView,
          createExerciseButtonViewExercisesTemplates, emptyStateTextViewExercisesTemplatesList,
          exercisesTemplatesRecyclerViewList, loadingProgressBarExercisesTemplates,
          snackBarCoordinatorLayoutExercisesTemplates);
    }
    // For example, a missing recycler leaves id at R.id.exercises_templates_recycler_view_list,
    // and the message ends with id/exercises_templates_recycler_view_list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
