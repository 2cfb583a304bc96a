/*
 * Ties the training summary screen's layout to typed, non-null references to fifteen of its child
 * views plus the root, so callers reach them as fields instead of repeated lookups. Instances come
 * only from bind, and both inflate overloads end in it. bind checks each required id in a fixed
 * order and builds the object only after all of them are found. Three of the entries are copies of
 * one item layout, each wrapped in its own LayoutTrainingSummaryItemBinding. A missing view fails
 * the whole binding with a NullPointerException naming the first absent id, and nothing partial is
 * returned.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.slider.Slider;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class ActivityTrainingSummaryBinding implements ViewBinding {
  /**
   * The root itself, kept private and exposed only through getRoot; its static type comes from the
   * cast done when bind constructs the binding.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Flow bottomTrainingControlsFlowTrainingSummary;

  @NonNull
  public final TextView endButtonTrainingSummary;

  @NonNull
  public final View footerBgViewTrainingSummary;

  @NonNull
  public final LinearLayout headerLinerLayoutTrainingSummary;

  /**
   * This field and the next two share one binding type because the same item layout is included
   * three times; the include id found in bind decides which copy lands in which field.
   */
  @NonNull
  public final LayoutTrainingSummaryItemBinding layoutCurrentLoadTrainingSummaryItem;

  @NonNull
  public final LayoutTrainingSummaryItemBinding layoutOneRmTrainingSummaryItem;

  @NonNull
  public final LayoutTrainingSummaryItemBinding layoutRestTrainingSummaryItem;

  @NonNull
  public final VitruveProgressView loadingProgressBarTrainingSummary;

  @NonNull
  public final RecyclerView repetitionsRecyclerViewTrainingSummary;

  @NonNull
  public final ImageView settingsButtonTrainingSummary;

  @NonNull
  public final LinearLayout sliderItemLinearLayoutTrainingSummary;

  @NonNull
  public final MaterialCardView startButtonTrainingSummary;

  /**
   * The edit text, slider and text view that follow are three independent views, and this class
   * does nothing to keep their values in step.
   */
  @NonNull
  public final EditText weightToLiftEditTextTrainingSummary;

  @NonNull
  public final Slider weightToLiftSliderTrainingSummary;

  @NonNull
  public final TextView weightToLiftTextViewTrainingSummary;

  /**
   * Private, so every instance has passed the null checks in bind, and each final field is
   * non-null for the binding's whole life.
   */
  private ActivityTrainingSummaryBinding(@NonNull ConstraintLayout rootView,
      @NonNull Flow bottomTrainingControlsFlowTrainingSummary,
      @NonNull TextView endButtonTrainingSummary, @NonNull View footerBgViewTrainingSummary,
      @NonNull LinearLayout headerLinerLayoutTrainingSummary,
      @NonNull LayoutTrainingSummaryItemBinding layoutCurrentLoadTrainingSummaryItem,
      @NonNull LayoutTrainingSummaryItemBinding layoutOneRmTrainingSummaryItem,
      @NonNull LayoutTrainingSummaryItemBinding layoutRestTrainingSummaryItem,
      @NonNull VitruveProgressView loadingProgressBarTrainingSummary,
      @NonNull RecyclerView repetitionsRecyclerViewTrainingSummary,
      @NonNull ImageView settingsButtonTrainingSummary,
      @NonNull LinearLayout sliderItemLinearLayoutTrainingSummary,
      @NonNull MaterialCardView startButtonTrainingSummary,
      @NonNull EditText weightToLiftEditTextTrainingSummary,
      @NonNull Slider weightToLiftSliderTrainingSummary,
      @NonNull TextView weightToLiftTextViewTrainingSummary) {
    this.rootView = rootView;
    this.bottomTrainingControlsFlowTrainingSummary = bottomTrainingControlsFlowTrainingSummary;
    this.endButtonTrainingSummary = endButtonTrainingSummary;
    this.footerBgViewTrainingSummary = footerBgViewTrainingSummary;
    this.headerLinerLayoutTrainingSummary = headerLinerLayoutTrainingSummary;
    this.layoutCurrentLoadTrainingSummaryItem = layoutCurrentLoadTrainingSummaryItem;
    this.layoutOneRmTrainingSummaryItem = layoutOneRmTrainingSummaryItem;
    this.layoutRestTrainingSummaryItem = layoutRestTrainingSummaryItem;
    this.loadingProgressBarTrainingSummary = loadingProgressBarTrainingSummary;
    this.repetitionsRecyclerViewTrainingSummary = repetitionsRecyclerViewTrainingSummary;
    this.settingsButtonTrainingSummary = settingsButtonTrainingSummary;
    this.sliderItemLinearLayoutTrainingSummary = sliderItemLinearLayoutTrainingSummary;
    this.startButtonTrainingSummary = startButtonTrainingSummary;
    this.weightToLiftEditTextTrainingSummary = weightToLiftEditTextTrainingSummary;
    this.weightToLiftSliderTrainingSummary = weightToLiftSliderTrainingSummary;
    this.weightToLiftTextViewTrainingSummary = weightToLiftTextViewTrainingSummary;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the very object bind received as rootView, so it is the same view that inflate
    // produced.
    return rootView;
  }

  @NonNull
  public static ActivityTrainingSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container until it is
    // added somewhere.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because it is dereferenced to add the
   * root; with false, a null parent is accepted.
   */
  @NonNull
  public static ActivityTrainingSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false and attaches separately below, so the parent only supplies
    // layout params and bind always receives this layout's own root rather than the parent it
    // would otherwise return.
    View root = inflater.inflate(R.layout.activity_training_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so if a view is missing, the root has already been added to
    // the parent when the exception is thrown.
    return bind(root);
  }

  /**
   * Accepts any view built from a layout using these ids; the root must be a ConstraintLayout, or
   * the cast at construction throws ClassCastException even when every lookup succeeds.
   */
  @NonNull
  public static ActivityTrainingSummaryBinding bind(@NonNull View rootView) {
    // Each lookup breaks out of the block on a missing view, leaving its id for the error.
    int id;
    // The labeled block gives every failed lookup one shared exit; leaving it by break is the only
    // way to reach the throw below, since a full pass returns from inside.
    missingId: {
      id = R.id.bottom_training_controls_flow_training_summary;
      Flow bottomTrainingControlsFlowTrainingSummary = ViewBindings.findChildViewById(rootView, id);
      if (bottomTrainingControlsFlowTrainingSummary == null) {
        break missingId;
      }

      id = R.id.end_button_training_summary;
      TextView endButtonTrainingSummary = ViewBindings.findChildViewById(rootView, id);
      if (endButtonTrainingSummary == null) {
        break missingId;
      }

      id = R.id.footer_bg_view_training_summary;
      View footerBgViewTrainingSummary = ViewBindings.findChildViewById(rootView, id);
      if (footerBgViewTrainingSummary == null) {
        break missingId;
      }

      id = R.id.header_liner_layout_training_summary;
      LinearLayout headerLinerLayoutTrainingSummary = ViewBindings.findChildViewById(rootView, id);
      if (headerLinerLayoutTrainingSummary == null) {
        break missingId;
      }

      id = R.id.layout_current_load_training_summary_item;
      View layoutCurrentLoadTrainingSummaryItem = ViewBindings.findChildViewById(rootView, id);
      if (layoutCurrentLoadTrainingSummaryItem == null) {
        break missingId;
      }
      // The nested item binding is built as soon as its include root is found, before the later
      // lookups, so it may be created and then dropped if a later id turns out to be missing.
      LayoutTrainingSummaryItemBinding binding_layoutCurrentLoadTrainingSummaryItem = LayoutTrainingSummaryItemBinding.bind(layoutCurrentLoadTrainingSummaryItem);

      id = R.id.layout_one_rm_training_summary_item;
      View layoutOneRmTrainingSummaryItem = ViewBindings.findChildViewById(rootView, id);
      if (layoutOneRmTrainingSummaryItem == null) {
        break missingId;
      }
      LayoutTrainingSummaryItemBinding binding_layoutOneRmTrainingSummaryItem = LayoutTrainingSummaryItemBinding.bind(layoutOneRmTrainingSummaryItem);

      id = R.id.layout_rest_training_summary_item;
      View layoutRestTrainingSummaryItem = ViewBindings.findChildViewById(rootView, id);
      if (layoutRestTrainingSummaryItem == null) {
        break missingId;
      }
      LayoutTrainingSummaryItemBinding binding_layoutRestTrainingSummaryItem = LayoutTrainingSummaryItemBinding.bind(layoutRestTrainingSummaryItem);

      id = R.id.loading_progress_bar_training_summary;
      VitruveProgressView loadingProgressBarTrainingSummary = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarTrainingSummary == null) {
        break missingId;
      }

      id = R.id.repetitions_recycler_view_training_summary;
      RecyclerView repetitionsRecyclerViewTrainingSummary = ViewBindings.findChildViewById(rootView, id);
      if (repetitionsRecyclerViewTrainingSummary == null) {
        break missingId;
      }

      id = R.id.settings_button_training_summary;
      ImageView settingsButtonTrainingSummary = ViewBindings.findChildViewById(rootView, id);
      if (settingsButtonTrainingSummary == null) {
        break missingId;
      }

      id = R.id.slider_item_linear_layout_training_summary;
      LinearLayout sliderItemLinearLayoutTrainingSummary = ViewBindings.findChildViewById(rootView, id);
      if (sliderItemLinearLayoutTrainingSummary == null) {
        break missingId;
      }

      id = R.id.start_button_training_summary;
      MaterialCardView startButtonTrainingSummary = ViewBindings.findChildViewById(rootView, id);
      if (startButtonTrainingSummary == null) {
        break missingId;
      }

      id = R.id.weight_to_lift_edit_text_training_summary;
      EditText weightToLiftEditTextTrainingSummary = ViewBindings.findChildViewById(rootView, id);
      if (weightToLiftEditTextTrainingSummary == null) {
        break missingId;
      }

      id = R.id.weight_to_lift_slider_training_summary;
      Slider weightToLiftSliderTrainingSummary = ViewBindings.findChildViewById(rootView, id);
      if (weightToLiftSliderTrainingSummary == null) {
        break missingId;
      }

      id = R.id.weight_to_lift_text_view_training_summary;
      TextView weightToLiftTextViewTrainingSummary = ViewBindings.findChildViewById(rootView, id);
      if (weightToLiftTextViewTrainingSummary == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded. The argument order must match the
      // constructor's parameter order, which the compiler checks only by type, and several
      // arguments share a type (three item bindings, two TextViews, two LinearLayouts).
      return new ActivityTrainingSummaryBinding((ConstraintLayout) rootView,
          bottomTrainingControlsFlowTrainingSummary, endButtonTrainingSummary,
          footerBgViewTrainingSummary, headerLinerLayoutTrainingSummary,
          binding_layoutCurrentLoadTrainingSummaryItem, binding_layoutOneRmTrainingSummaryItem,
          binding_layoutRestTrainingSummaryItem, loadingProgressBarTrainingSummary,
          repetitionsRecyclerViewTrainingSummary, settingsButtonTrainingSummary,
          sliderItemLinearLayoutTrainingSummary, startButtonTrainingSummary,
          weightToLiftEditTextTrainingSummary, weightToLiftSliderTrainingSummary,
          weightToLiftTextViewTrainingSummary);
    }
    // id still holds the lookup that failed. For example, if the header layout is absent, the
    // first three lookups pass, id ends as R.id.header_liner_layout_training_summary, and
    // getResourceName turns it into its full package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers need not declare it, and a layout that lacks a required
    // view fails right at bind time.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
