/*
 * Binds the training header layout to typed fields that are never null: five column TextViews and
 * a ConstraintLayout Flow helper that arranges them. Both inflate methods end in bind, and bind
 * can also be handed a root inflated elsewhere. bind looks up the six views in order and builds
 * the binding only if all are found. Otherwise it throws, naming the first missing id. The root
 * must be a ConstraintLayout.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

/**
 * The private constructor means every instance comes from bind, with all six views already found
 * under one root.
 */
public final class LayoutTrainingHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView peakVelocityTextViewHistoryDetail;

  @NonNull
  public final TextView powerTextViewHistoryDetail;

  @NonNull
  public final TextView repTextViewHistoryDetail;

  /**
   * A Flow is a view-based helper that lays out the views it references inside the parent
   * ConstraintLayout. It is looked up and null-checked like the TextViews.
   */
  @NonNull
  public final Flow repetitionsHeaderLinearLayoutTrainingHistoryDetail;

  @NonNull
  public final TextView romTextViewHistoryDetail;

  @NonNull
  public final TextView velocityTextViewHistoryDetail;

  /**
   * Parameters arrive in the order bind collects them. That order is alphabetical by field name,
   * not the order on screen.
   */
  private LayoutTrainingHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView peakVelocityTextViewHistoryDetail,
      @NonNull TextView powerTextViewHistoryDetail, @NonNull TextView repTextViewHistoryDetail,
      @NonNull Flow repetitionsHeaderLinearLayoutTrainingHistoryDetail,
      @NonNull TextView romTextViewHistoryDetail,
      @NonNull TextView velocityTextViewHistoryDetail) {
    this.rootView = rootView;
    this.peakVelocityTextViewHistoryDetail = peakVelocityTextViewHistoryDetail;
    this.powerTextViewHistoryDetail = powerTextViewHistoryDetail;
    this.repTextViewHistoryDetail = repTextViewHistoryDetail;
    this.repetitionsHeaderLinearLayoutTrainingHistoryDetail = repetitionsHeaderLinearLayoutTrainingHistoryDetail;
    this.romTextViewHistoryDetail = romTextViewHistoryDetail;
    this.velocityTextViewHistoryDetail = velocityTextViewHistoryDetail;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTrainingHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root has no container-derived layout params until it is
    // added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTrainingHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater create layout params from parent, then
    // attaches the root only on request. That step requires a non-null parent when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.layout_training_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTrainingHeaderBinding bind(@NonNull View rootView) {
    // Each id is remembered before its lookup so a missing view can be named in the exception.
    int id;
    missingId: {
      // The search stops at the first null. A missing peak-velocity view is reported even if later
      // views are missing too.
      id = R.id.peak_velocity_text_view_history_detail;
      TextView peakVelocityTextViewHistoryDetail = ViewBindings.findChildViewById(rootView, id);
      if (peakVelocityTextViewHistoryDetail == null) {
        break missingId;
      }

      id = R.id.power_text_view_history_detail;
      TextView powerTextViewHistoryDetail = ViewBindings.findChildViewById(rootView, id);
      if (powerTextViewHistoryDetail == null) {
        break missingId;
      }

      id = R.id.rep_text_view_history_detail;
      TextView repTextViewHistoryDetail = ViewBindings.findChildViewById(rootView, id);
      if (repTextViewHistoryDetail == null) {
        break missingId;
      }

      // This id ends in a linear-layout style name but is read as a Flow. A view of another class
      // under this id fails with ClassCastException during the assignment.
      id = R.id.repetitions_header_linear_layout_training_history_detail;
      Flow repetitionsHeaderLinearLayoutTrainingHistoryDetail = ViewBindings.findChildViewById(rootView, id);
      if (repetitionsHeaderLinearLayoutTrainingHistoryDetail == null) {
        break missingId;
      }

      id = R.id.rom_text_view_history_detail;
      TextView romTextViewHistoryDetail = ViewBindings.findChildViewById(rootView, id);
      if (romTextViewHistoryDetail == null) {
        break missingId;
      }

      id = R.id.velocity_text_view_history_detail;
      TextView velocityTextViewHistoryDetail = ViewBindings.findChildViewById(rootView, id);
      if (velocityTextViewHistoryDetail == null) {
        break missingId;
      }

      // Runs only once all six lookups have returned views. A root that is not a ConstraintLayout
      // raises ClassCastException here.
      return new LayoutTrainingHeaderBinding((ConstraintLayout) rootView,
          peakVelocityTextViewHistoryDetail, powerTextViewHistoryDetail, repTextViewHistoryDetail,
          repetitionsHeaderLinearLayoutTrainingHistoryDetail, romTextViewHistoryDetail,
          velocityTextViewHistoryDetail);
    }
    // id is the one whose lookup failed. For example, if the rep view is absent, the message names
    // rep_text_view_history_detail in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
