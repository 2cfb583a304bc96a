/*
 * Gives typed access to the views of the fragment_select_exercise_muscles layout. inflate builds
 * the view tree and passes its root to bind. bind looks up ten required child views by id and
 * hands them, with the root scroll view, to the private constructor. Every public field is set
 * once and never reassigned. If any child view is missing, binding stops with a
 * NullPointerException naming that view's id, so a partly filled binding is never returned.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class FragmentSelectExerciseMusclesBinding implements ViewBinding {
  /**
   * The layout root, exposed only through getRoot with its NestedScrollView type so callers can
   * use scroll-view methods without casting.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * None of the view fields can be null: the constructor is reached only after bind has found
   * every one of them.
   */
  @NonNull
  public final MaterialButton buttonViewBothMuscleExercise;

  @NonNull
  public final MaterialButton buttonViewLowerMuscleExercise;

  @NonNull
  public final MaterialButton buttonViewUpperMuscleExercise;

  @NonNull
  public final VitruveProgressView loadingProgressBarExerciseDetail;

  @NonNull
  public final RecyclerView recyclerViewLowerMuscleExercise;

  @NonNull
  public final RecyclerView recyclerViewUpperMuscleExercise;

  @NonNull
  public final TextView textViewLowerMuscleTitleExercise;

  @NonNull
  public final TextView textViewMuscleGroupTitleExercise;

  @NonNull
  public final TextView textViewUpperMuscleTitleExercise;

  @NonNull
  public final MaterialButtonToggleGroup toggleGroupViewMuscleExercise;

  /**
   * Private so that bind is the only way to build an instance, which guarantees all lookups
   * succeeded first.
   */
  private FragmentSelectExerciseMusclesBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton buttonViewBothMuscleExercise,
      @NonNull MaterialButton buttonViewLowerMuscleExercise,
      @NonNull MaterialButton buttonViewUpperMuscleExercise,
      @NonNull VitruveProgressView loadingProgressBarExerciseDetail,
      @NonNull RecyclerView recyclerViewLowerMuscleExercise,
      @NonNull RecyclerView recyclerViewUpperMuscleExercise,
      @NonNull TextView textViewLowerMuscleTitleExercise,
      @NonNull TextView textViewMuscleGroupTitleExercise,
      @NonNull TextView textViewUpperMuscleTitleExercise,
      @NonNull MaterialButtonToggleGroup toggleGroupViewMuscleExercise) {
    this.rootView = rootView;
    this.buttonViewBothMuscleExercise = buttonViewBothMuscleExercise;
    this.buttonViewLowerMuscleExercise = buttonViewLowerMuscleExercise;
    this.buttonViewUpperMuscleExercise = buttonViewUpperMuscleExercise;
    this.loadingProgressBarExerciseDetail = loadingProgressBarExerciseDetail;
    this.recyclerViewLowerMuscleExercise = recyclerViewLowerMuscleExercise;
    this.recyclerViewUpperMuscleExercise = recyclerViewUpperMuscleExercise;
    this.textViewLowerMuscleTitleExercise = textViewLowerMuscleTitleExercise;
    this.textViewMuscleGroupTitleExercise = textViewMuscleGroupTitleExercise;
    this.textViewUpperMuscleTitleExercise = textViewUpperMuscleTitleExercise;
    this.toggleGroupViewMuscleExercise = toggleGroupViewMuscleExercise;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Without a parent, the inflater has no container to build layout params from, so the root's
   * layout attributes do not take effect until some container adds it.
   */
  @NonNull
  public static FragmentSelectExerciseMusclesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelectExerciseMusclesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false still lets parent supply the root's layout params, but leaves attaching to
    // addView below, so bind always receives the layout's own root rather than parent.
    View root = inflater.inflate(R.layout.fragment_select_exercise_muscles, parent, false);
    // attachToParent true needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSelectExerciseMusclesBinding bind(@NonNull View rootView) {
    // Declared outside the block so that, after a break, it still holds the id of the lookup that
    // failed.
    int id;
    // Each lookup sets id first and breaks out on null. The return at the end of the block is
    // reached only when all ten lookups succeed; any break falls through to the throw below.
    missingId: {
      id = R.id.button_view_both_muscle_exercise;
      // findChildViewById searches below rootView and returns null when no descendant has the id.
      MaterialButton buttonViewBothMuscleExercise = ViewBindings.findChildViewById(rootView, id);
      if (buttonViewBothMuscleExercise == null) {
        break missingId;
      }

      id = R.id.button_view_lower_muscle_exercise;
      MaterialButton buttonViewLowerMuscleExercise = ViewBindings.findChildViewById(rootView, id);
      if (buttonViewLowerMuscleExercise == null) {
        break missingId;
      }

      id = R.id.button_view_upper_muscle_exercise;
      MaterialButton buttonViewUpperMuscleExercise = ViewBindings.findChildViewById(rootView, id);
      if (buttonViewUpperMuscleExercise == null) {
        break missingId;
      }

      // The progress view is required like the rest, so a layout without it fails here.
      id = R.id.loading_progress_bar_exercise_detail;
      VitruveProgressView loadingProgressBarExerciseDetail = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarExerciseDetail == null) {
        break missingId;
      }

      id = R.id.recycler_view_lower_muscle_exercise;
      RecyclerView recyclerViewLowerMuscleExercise = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewLowerMuscleExercise == null) {
        break missingId;
      }

      id = R.id.recycler_view_upper_muscle_exercise;
      RecyclerView recyclerViewUpperMuscleExercise = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewUpperMuscleExercise == null) {
        break missingId;
      }

      id = R.id.text_view_lower_muscle_title_exercise;
      TextView textViewLowerMuscleTitleExercise = ViewBindings.findChildViewById(rootView, id);
      if (textViewLowerMuscleTitleExercise == null) {
        break missingId;
      }

      id = R.id.text_view_muscle_group_title_exercise;
      TextView textViewMuscleGroupTitleExercise = ViewBindings.findChildViewById(rootView, id);
      if (textViewMuscleGroupTitleExercise == null) {
        break missingId;
      }

      id = R.id.text_view_upper_muscle_title_exercise;
      TextView textViewUpperMuscleTitleExercise = ViewBindings.findChildViewById(rootView, id);
      if (textViewUpperMuscleTitleExercise == null) {
        break missingId;
      }

      id = R.id.toggle_group_view_muscle_exercise;
      MaterialButtonToggleGroup toggleGroupViewMuscleExercise = ViewBindings.findChildViewById(rootView, id);
      if (toggleGroupViewMuscleExercise == null) {
        break missingId;
      }

      // The root must really be a NestedScrollView; any other root type fails this cast with a
      // ClassCastException, not the missing-view error.
      return new FragmentSelectExerciseMusclesBinding((NestedScrollView) rootView,
          buttonViewBothMuscleExercise, buttonViewLowerMuscleExercise,
          buttonViewUpperMuscleExercise, loadingProgressBarExerciseDetail,
          recyclerViewLowerMuscleExercise, recyclerViewUpperMuscleExercise,
          textViewLowerMuscleTitleExercise, textViewMuscleGroupTitleExercise,
          textViewUpperMuscleTitleExercise, toggleGroupViewMuscleExercise);
    }
    // getResourceName turns the number into its full name. For example, a missing toggle group
    // gives a message ending in id/toggle_group_view_muscle_exercise. Only the first missing view
    // in lookup order is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
