/*
 * Binds the fragment_main_menu_training_history layout to seven typed view fields, among them a
 * bar chart, a RecyclerView, a SwipeRefreshLayout and a VitruveProgressView. inflate turns the
 * layout into a view tree and hands its root to bind. bind resolves each child by id in a fixed
 * order and constructs the binding only when every one is found; otherwise it throws a
 * NullPointerException naming the first missing id. The root is cast to ConstraintLayout and
 * returned through getRoot.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.BarChart;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.ExercisePickerRowView;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class FragmentMainMenuTrainingHistoryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A Guideline has no size of its own but is still a View with an id, so bind requires it like
   * the visible views.
   */
  @NonNull
  public final Guideline barCharGuidelineTrainingHistory;

  /**
   * Custom progress view that bind treats like any other required view, so a layout without it
   * fails binding.
   */
  @NonNull
  public final VitruveProgressView loadingProgressBarTrainingHistory;

  /**
   * Chart view from the imported charting library, resolved by id like the Android widgets.
   */
  @NonNull
  public final BarChart oneRepMaximumBarCharTrainingHistory;

  @NonNull
  public final SwipeRefreshLayout refreshSwipeRefreshTrainingHistory;

  @NonNull
  public final ExercisePickerRowView selectExerciseExercisePickerRowTrainingHistory;

  @NonNull
  public final CoordinatorLayout snackBarCoordinatorLayoutTrainingHistory;

  /**
   * Only the view is bound; this class sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView trainingInfoRecyclerViewTrainingHistory;

  /**
   * Only bind calls this, passing the root and then the seven views in field order.
   */
  private FragmentMainMenuTrainingHistoryBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline barCharGuidelineTrainingHistory,
      @NonNull VitruveProgressView loadingProgressBarTrainingHistory,
      @NonNull BarChart oneRepMaximumBarCharTrainingHistory,
      @NonNull SwipeRefreshLayout refreshSwipeRefreshTrainingHistory,
      @NonNull ExercisePickerRowView selectExerciseExercisePickerRowTrainingHistory,
      @NonNull CoordinatorLayout snackBarCoordinatorLayoutTrainingHistory,
      @NonNull RecyclerView trainingInfoRecyclerViewTrainingHistory) {
    this.rootView = rootView;
    this.barCharGuidelineTrainingHistory = barCharGuidelineTrainingHistory;
    this.loadingProgressBarTrainingHistory = loadingProgressBarTrainingHistory;
    this.oneRepMaximumBarCharTrainingHistory = oneRepMaximumBarCharTrainingHistory;
    this.refreshSwipeRefreshTrainingHistory = refreshSwipeRefreshTrainingHistory;
    this.selectExerciseExercisePickerRowTrainingHistory = selectExerciseExercisePickerRowTrainingHistory;
    this.snackBarCoordinatorLayoutTrainingHistory = snackBarCoordinatorLayoutTrainingHistory;
    this.trainingInfoRecyclerViewTrainingHistory = trainingInfoRecyclerViewTrainingHistory;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainMenuTrainingHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent, since parent.addView is called on it. The
   * layout is always inflated with attachToRoot false, so bind receives the layout's own root and
   * not the parent.
   */
  @NonNull
  public static FragmentMainMenuTrainingHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_main_menu_training_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainMenuTrainingHistoryBinding bind(@NonNull View rootView) {
    // Keeps the id of the current lookup, so the error path can name the view that stopped
    // binding.
    int id;
    // A break from any failed lookup jumps past the return to the throw below; later lookups are
    // skipped.
    missingId: {
      id = R.id.bar_char_guideline_training_history;
      Guideline barCharGuidelineTrainingHistory = ViewBindings.findChildViewById(rootView, id);
      if (barCharGuidelineTrainingHistory == null) {
        break missingId;
      }

      id = R.id.loading_progress_bar_training_history;
      VitruveProgressView loadingProgressBarTrainingHistory = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarTrainingHistory == null) {
        break missingId;
      }

      // The declared BarChart type is applied through an unchecked generic cast, so an id that
      // points at another view class fails with a ClassCastException on this assignment.
      id = R.id.one_rep_maximum_bar_char_training_history;
      BarChart oneRepMaximumBarCharTrainingHistory = ViewBindings.findChildViewById(rootView, id);
      if (oneRepMaximumBarCharTrainingHistory == null) {
        break missingId;
      }

      id = R.id.refresh_swipe_refresh_training_history;
      SwipeRefreshLayout refreshSwipeRefreshTrainingHistory = ViewBindings.findChildViewById(rootView, id);
      if (refreshSwipeRefreshTrainingHistory == null) {
        break missingId;
      }

      id = R.id.select_exercise_exercise_picker_row_training_history;
      ExercisePickerRowView selectExerciseExercisePickerRowTrainingHistory = ViewBindings.findChildViewById(rootView, id);
      if (selectExerciseExercisePickerRowTrainingHistory == null) {
        break missingId;
      }

      id = R.id.snack_bar_coordinator_layout_training_history;
      CoordinatorLayout snackBarCoordinatorLayoutTrainingHistory = ViewBindings.findChildViewById(rootView, id);
      if (snackBarCoordinatorLayoutTrainingHistory == null) {
        break missingId;
      }

      id = R.id.training_info_recycler_view_training_history;
      RecyclerView trainingInfoRecyclerViewTrainingHistory = ViewBindings.findChildViewById(rootView, id);
      if (trainingInfoRecyclerViewTrainingHistory == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned non-null; the root cast can still fail if the
      // layout's top view is not a ConstraintLayout.
      return new FragmentMainMenuTrainingHistoryBinding((ConstraintLayout) rootView,
          barCharGuidelineTrainingHistory, loadingProgressBarTrainingHistory,
          oneRepMaximumBarCharTrainingHistory, refreshSwipeRefreshTrainingHistory,
          selectExerciseExercisePickerRowTrainingHistory, snackBarCoordinatorLayoutTrainingHistory,
          trainingInfoRecyclerViewTrainingHistory);
    }
    // Example: with loading_progress_bar_training_history as the first missing id, the message
    // ends in fit.vitruve.vitruve:id/loading_progress_bar_training_history.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
