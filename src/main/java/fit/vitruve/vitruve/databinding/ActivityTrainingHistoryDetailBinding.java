/*
 * Wraps the training history detail screen so callers get typed, final references to its ten
 * required children, including the nested training header binding. Both inflate overloads create
 * the view tree from the layout resource and hand the root to bind. bind searches for each child
 * by id in a fixed order and stops at the first absent one. It returns a populated instance only
 * when every lookup succeeds, so no field of a constructed binding is ever null.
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
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class ActivityTrainingHistoryDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout buttonContainerFrameLayoutTrainingHistoryDetail;

  @NonNull
  public final ConstraintLayout dateHeaderConstraintLayoutTrainingHistoryDetail;

  @NonNull
  public final Flow dateHeaderFlowTrainingHistoryDetail;

  @NonNull
  public final TextView dateTextViewTrainingHistoryDetail;

  @NonNull
  public final VitruveProgressView loadingProgressBarTrainingHistoryDetail;

  @NonNull
  public final RecyclerView repetitionsRecyclerViewTrainingHistoryDetail;

  @NonNull
  public final Button saveChangesButtonTrainingHistoryDetail;

  @NonNull
  public final Button saveDayButtonTrainingHistoryDetail;

  @NonNull
  public final TextView setsCountTextViewTrainingHistoryDetail;

  @NonNull
  public final LayoutTrainingHeaderBinding trainingHeaderLayoutHistoryDetail;

  /**
   * Private so instances come only from bind, after every argument has passed its null check.
   */
  private ActivityTrainingHistoryDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout buttonContainerFrameLayoutTrainingHistoryDetail,
      @NonNull ConstraintLayout dateHeaderConstraintLayoutTrainingHistoryDetail,
      @NonNull Flow dateHeaderFlowTrainingHistoryDetail,
      @NonNull TextView dateTextViewTrainingHistoryDetail,
      @NonNull VitruveProgressView loadingProgressBarTrainingHistoryDetail,
      @NonNull RecyclerView repetitionsRecyclerViewTrainingHistoryDetail,
      @NonNull Button saveChangesButtonTrainingHistoryDetail,
      @NonNull Button saveDayButtonTrainingHistoryDetail,
      @NonNull TextView setsCountTextViewTrainingHistoryDetail,
      @NonNull LayoutTrainingHeaderBinding trainingHeaderLayoutHistoryDetail) {
    this.rootView = rootView;
    this.buttonContainerFrameLayoutTrainingHistoryDetail = buttonContainerFrameLayoutTrainingHistoryDetail;
    this.dateHeaderConstraintLayoutTrainingHistoryDetail = dateHeaderConstraintLayoutTrainingHistoryDetail;
    this.dateHeaderFlowTrainingHistoryDetail = dateHeaderFlowTrainingHistoryDetail;
    this.dateTextViewTrainingHistoryDetail = dateTextViewTrainingHistoryDetail;
    this.loadingProgressBarTrainingHistoryDetail = loadingProgressBarTrainingHistoryDetail;
    this.repetitionsRecyclerViewTrainingHistoryDetail = repetitionsRecyclerViewTrainingHistoryDetail;
    this.saveChangesButtonTrainingHistoryDetail = saveChangesButtonTrainingHistoryDetail;
    this.saveDayButtonTrainingHistoryDetail = saveDayButtonTrainingHistoryDetail;
    this.setsCountTextViewTrainingHistoryDetail = setsCountTextViewTrainingHistoryDetail;
    this.trainingHeaderLayoutHistoryDetail = trainingHeaderLayoutHistoryDetail;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTrainingHistoryDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTrainingHistoryDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only shapes layout params here; attaching is done separately so the
    // returned root is always the inflated view, and attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_training_history_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTrainingHistoryDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Each break exits with id still set to the lookup that failed, skipping the return and
    // reaching the error path below.
    missingId: {
      // Lookups run in field order, so when several views are absent only the first is reported;
      // if both save buttons are absent, the message names the save changes id, not the save day
      // id.
      id = R.id.button_container_frame_layout_training_history_detail;
      FrameLayout buttonContainerFrameLayoutTrainingHistoryDetail = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainerFrameLayoutTrainingHistoryDetail == null) {
        break missingId;
      }

      // The date header container, its Flow helper and the date text are each required separately;
      // a layout holding only some of them still fails.
      id = R.id.date_header_constraint_layout_training_history_detail;
      ConstraintLayout dateHeaderConstraintLayoutTrainingHistoryDetail = ViewBindings.findChildViewById(rootView, id);
      if (dateHeaderConstraintLayoutTrainingHistoryDetail == null) {
        break missingId;
      }

      id = R.id.date_header_flow_training_history_detail;
      Flow dateHeaderFlowTrainingHistoryDetail = ViewBindings.findChildViewById(rootView, id);
      if (dateHeaderFlowTrainingHistoryDetail == null) {
        break missingId;
      }

      id = R.id.date_text_view_training_history_detail;
      TextView dateTextViewTrainingHistoryDetail = ViewBindings.findChildViewById(rootView, id);
      if (dateTextViewTrainingHistoryDetail == null) {
        break missingId;
      }

      id = R.id.loading_progress_bar_training_history_detail;
      VitruveProgressView loadingProgressBarTrainingHistoryDetail = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarTrainingHistoryDetail == null) {
        break missingId;
      }

      // The list is only looked up and stored here; adapter and layout manager setup are left to
      // the caller.
      id = R.id.repetitions_recycler_view_training_history_detail;
      RecyclerView repetitionsRecyclerViewTrainingHistoryDetail = ViewBindings.findChildViewById(rootView, id);
      if (repetitionsRecyclerViewTrainingHistoryDetail == null) {
        break missingId;
      }

      id = R.id.save_changes_button_training_history_detail;
      Button saveChangesButtonTrainingHistoryDetail = ViewBindings.findChildViewById(rootView, id);
      if (saveChangesButtonTrainingHistoryDetail == null) {
        break missingId;
      }

      id = R.id.save_day_button_training_history_detail;
      Button saveDayButtonTrainingHistoryDetail = ViewBindings.findChildViewById(rootView, id);
      if (saveDayButtonTrainingHistoryDetail == null) {
        break missingId;
      }

      id = R.id.sets_count_text_view_training_history_detail;
      TextView setsCountTextViewTrainingHistoryDetail = ViewBindings.findChildViewById(rootView, id);
      if (setsCountTextViewTrainingHistoryDetail == null) {
        break missingId;
      }

      // The header is found as a plain View because the typed wrapper comes from
      // LayoutTrainingHeaderBinding.bind, whose own checks run only after every earlier lookup has
      // passed.
      id = R.id.training_header_layout_history_detail;
      View trainingHeaderLayoutHistoryDetail = ViewBindings.findChildViewById(rootView, id);
      if (trainingHeaderLayoutHistoryDetail == null) {
        break missingId;
      }
      LayoutTrainingHeaderBinding binding_trainingHeaderLayoutHistoryDetail = LayoutTrainingHeaderBinding.bind(trainingHeaderLayoutHistoryDetail);

      // The cast requires the layout's root to be a ConstraintLayout; binding any other view type
      // throws ClassCastException.
      return new ActivityTrainingHistoryDetailBinding((ConstraintLayout) rootView,
          buttonContainerFrameLayoutTrainingHistoryDetail,
          dateHeaderConstraintLayoutTrainingHistoryDetail, dateHeaderFlowTrainingHistoryDetail,
          dateTextViewTrainingHistoryDetail, loadingProgressBarTrainingHistoryDetail,
          repetitionsRecyclerViewTrainingHistoryDetail, saveChangesButtonTrainingHistoryDetail,
          saveDayButtonTrainingHistoryDetail, setsCountTextViewTrainingHistoryDetail,
          binding_trainingHeaderLayoutHistoryDetail);
    }
    // Resolves the failed id to its full resource name so the exception states which required view
    // was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
