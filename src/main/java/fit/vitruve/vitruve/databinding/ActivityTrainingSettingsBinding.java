/*
 * Binds the views of the training settings layout to typed fields so callers can reach them
 * without doing their own lookups. Either inflate overload inflates the layout and hands the new
 * root to bind, or a caller can call bind directly on a view tree it has already inflated. bind
 * looks up the twenty-nine child views by resource id in a fixed order. Only if every one is
 * present does it pass them, with the root, to the private constructor. The first absent id stops
 * the lookups and is reported by name in a NullPointerException, so a returned binding never holds
 * a null view.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

/**
 * Holds the root and the twenty-nine child views in final fields assigned once in the constructor,
 * so a binding keeps referring to the same view objects for its whole lifetime.
 */
public final class ActivityTrainingSettingsBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot. Its FrameLayout type comes from the cast in bind, so
   * the layout's root element must be a FrameLayout or a subclass of it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView closeImageViewTrainingSettings;

  @NonNull
  public final ImageButton fatigueMoreInfoButtonTrainingSettings;

  /**
   * The result of the lookup for this id is cast to SwitchCompat, so the layout must declare that
   * class or a subclass for it, or bind fails with ClassCastException.
   */
  @NonNull
  public final SwitchCompat fatigueSwitchTrainingSettings;

  @NonNull
  public final LinearLayout fatigueViewHolderLinearLayoutTrainingSettings;

  @NonNull
  public final LinearLayout feedbackViewHolderLinearLayoutTrainingSettings;

  /**
   * Its lookup id is loading_progress_bar_settings_update, which breaks the _training_settings
   * naming pattern of the other ids, so searching for that suffix will not find it. The view under
   * that id must be a VitruveProgressView.
   */
  @NonNull
  public final VitruveProgressView loadingProgressBarSettingsUpdate;

  @NonNull
  public final TextView mainMetricTextViewTrainingSettings;

  @NonNull
  public final ImageView metricsIconImageViewTrainingSettings;

  @NonNull
  public final TextView metricsTitleTextViewTrainingSettings;

  @NonNull
  public final RelativeLayout metricsViewHolderRelativeLayoutTrainingSettings;

  @NonNull
  public final ImageView oneRepetitionMaximumIconImageViewTrainingSettings;

  @NonNull
  public final TextView oneRepetitionMaximumInfoTextViewTrainingSettings;

  @NonNull
  public final ImageButton oneRepetitionMaximumMoreInfoButtonTrainingSettings;

  @NonNull
  public final TextView oneRepetitionMaximumTitleTextViewTrainingSettings;

  @NonNull
  public final RelativeLayout oneRepetitionMaximumViewHolderRelativeLayoutTrainingSettings;

  @NonNull
  public final ImageView rangeOfMotionIconImageViewTrainingSettings;

  @NonNull
  public final ImageButton rangeOfMotionMoreInfoButtonTrainingSettings;

  @NonNull
  public final TextView rangeOfMotionTitleTextViewTrainingSettings;

  @NonNull
  public final RelativeLayout rangeOfMotionViewHolderRelativeLayoutTrainingSettings;

  @NonNull
  public final TextView secondaryMetricsTextViewTrainingSettings;

  @NonNull
  public final TextView selectedFatigueBetweenSettingsTextViewTrainingSettings;

  @NonNull
  public final TextView selectedFatigueIntraSettingsTextViewTrainingSettings;

  @NonNull
  public final TextView selectedFeedbackOptionTextViewTrainingSettings;

  @NonNull
  public final TextView selectedVelocityZonesRangeTextViewTrainingSettings;

  @NonNull
  public final SwitchCompat showEccentricRepsSwitchTrainingSettings;

  @NonNull
  public final LinearLayout showEccentricRepsViewHolderLinearLayoutTrainingSettings;

  @NonNull
  public final SwitchCompat velocityZonesSwitchTrainingSettings;

  @NonNull
  public final LinearLayout velocityZonesViewHolderLinearLayoutTrainingSettings;

  @NonNull
  public final ImageButton warningFatigueButtonTrainingSettings;

  /**
   * Private, so bind is the only way to build an instance. Many parameters share a type, such as
   * the nine TextViews, so swapping two of them in the call from bind would still compile but
   * would wire fields to the wrong views. The argument order in bind must therefore track this
   * parameter list exactly.
   */
  private ActivityTrainingSettingsBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView closeImageViewTrainingSettings,
      @NonNull ImageButton fatigueMoreInfoButtonTrainingSettings,
      @NonNull SwitchCompat fatigueSwitchTrainingSettings,
      @NonNull LinearLayout fatigueViewHolderLinearLayoutTrainingSettings,
      @NonNull LinearLayout feedbackViewHolderLinearLayoutTrainingSettings,
      @NonNull VitruveProgressView loadingProgressBarSettingsUpdate,
      @NonNull TextView mainMetricTextViewTrainingSettings,
      @NonNull ImageView metricsIconImageViewTrainingSettings,
      @NonNull TextView metricsTitleTextViewTrainingSettings,
      @NonNull RelativeLayout metricsViewHolderRelativeLayoutTrainingSettings,
      @NonNull ImageView oneRepetitionMaximumIconImageViewTrainingSettings,
      @NonNull TextView oneRepetitionMaximumInfoTextViewTrainingSettings,
      @NonNull ImageButton oneRepetitionMaximumMoreInfoButtonTrainingSettings,
      @NonNull TextView oneRepetitionMaximumTitleTextViewTrainingSettings,
      @NonNull RelativeLayout oneRepetitionMaximumViewHolderRelativeLayoutTrainingSettings,
      @NonNull ImageView rangeOfMotionIconImageViewTrainingSettings,
      @NonNull ImageButton rangeOfMotionMoreInfoButtonTrainingSettings,
      @NonNull TextView rangeOfMotionTitleTextViewTrainingSettings,
      @NonNull RelativeLayout rangeOfMotionViewHolderRelativeLayoutTrainingSettings,
      @NonNull TextView secondaryMetricsTextViewTrainingSettings,
      @NonNull TextView selectedFatigueBetweenSettingsTextViewTrainingSettings,
      @NonNull TextView selectedFatigueIntraSettingsTextViewTrainingSettings,
      @NonNull TextView selectedFeedbackOptionTextViewTrainingSettings,
      @NonNull TextView selectedVelocityZonesRangeTextViewTrainingSettings,
      @NonNull SwitchCompat showEccentricRepsSwitchTrainingSettings,
      @NonNull LinearLayout showEccentricRepsViewHolderLinearLayoutTrainingSettings,
      @NonNull SwitchCompat velocityZonesSwitchTrainingSettings,
      @NonNull LinearLayout velocityZonesViewHolderLinearLayoutTrainingSettings,
      @NonNull ImageButton warningFatigueButtonTrainingSettings) {
    this.rootView = rootView;
    this.closeImageViewTrainingSettings = closeImageViewTrainingSettings;
    this.fatigueMoreInfoButtonTrainingSettings = fatigueMoreInfoButtonTrainingSettings;
    this.fatigueSwitchTrainingSettings = fatigueSwitchTrainingSettings;
    this.fatigueViewHolderLinearLayoutTrainingSettings = fatigueViewHolderLinearLayoutTrainingSettings;
    this.feedbackViewHolderLinearLayoutTrainingSettings = feedbackViewHolderLinearLayoutTrainingSettings;
    this.loadingProgressBarSettingsUpdate = loadingProgressBarSettingsUpdate;
    this.mainMetricTextViewTrainingSettings = mainMetricTextViewTrainingSettings;
    this.metricsIconImageViewTrainingSettings = metricsIconImageViewTrainingSettings;
    this.metricsTitleTextViewTrainingSettings = metricsTitleTextViewTrainingSettings;
    this.metricsViewHolderRelativeLayoutTrainingSettings = metricsViewHolderRelativeLayoutTrainingSettings;
    this.oneRepetitionMaximumIconImageViewTrainingSettings = oneRepetitionMaximumIconImageViewTrainingSettings;
    this.oneRepetitionMaximumInfoTextViewTrainingSettings = oneRepetitionMaximumInfoTextViewTrainingSettings;
    this.oneRepetitionMaximumMoreInfoButtonTrainingSettings = oneRepetitionMaximumMoreInfoButtonTrainingSettings;
    this.oneRepetitionMaximumTitleTextViewTrainingSettings = oneRepetitionMaximumTitleTextViewTrainingSettings;
    this.oneRepetitionMaximumViewHolderRelativeLayoutTrainingSettings = oneRepetitionMaximumViewHolderRelativeLayoutTrainingSettings;
    this.rangeOfMotionIconImageViewTrainingSettings = rangeOfMotionIconImageViewTrainingSettings;
    this.rangeOfMotionMoreInfoButtonTrainingSettings = rangeOfMotionMoreInfoButtonTrainingSettings;
    this.rangeOfMotionTitleTextViewTrainingSettings = rangeOfMotionTitleTextViewTrainingSettings;
    this.rangeOfMotionViewHolderRelativeLayoutTrainingSettings = rangeOfMotionViewHolderRelativeLayoutTrainingSettings;
    this.secondaryMetricsTextViewTrainingSettings = secondaryMetricsTextViewTrainingSettings;
    this.selectedFatigueBetweenSettingsTextViewTrainingSettings = selectedFatigueBetweenSettingsTextViewTrainingSettings;
    this.selectedFatigueIntraSettingsTextViewTrainingSettings = selectedFatigueIntraSettingsTextViewTrainingSettings;
    this.selectedFeedbackOptionTextViewTrainingSettings = selectedFeedbackOptionTextViewTrainingSettings;
    this.selectedVelocityZonesRangeTextViewTrainingSettings = selectedVelocityZonesRangeTextViewTrainingSettings;
    this.showEccentricRepsSwitchTrainingSettings = showEccentricRepsSwitchTrainingSettings;
    this.showEccentricRepsViewHolderLinearLayoutTrainingSettings = showEccentricRepsViewHolderLinearLayoutTrainingSettings;
    this.velocityZonesSwitchTrainingSettings = velocityZonesSwitchTrainingSettings;
    this.velocityZonesViewHolderLinearLayoutTrainingSettings = velocityZonesViewHolderLinearLayoutTrainingSettings;
    this.warningFatigueButtonTrainingSettings = warningFatigueButtonTrainingSettings;
  }

  /**
   * Narrows ViewBinding's View return type to FrameLayout, so callers can use FrameLayout methods
   * on the root without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching. The root therefore gets no layout params
   * derived from a parent; this is the same as inflate(inflater, null, false).
   */
  @NonNull
  public static ActivityTrainingSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because otherwise parent.addView is
   * called on it. When parent is non-null but attachToParent is false, parent is still used to
   * build the root's layout params.
   */
  @NonNull
  public static ActivityTrainingSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the root, so attaching happens only once, in
    // the branch below. A non-null parent still turns the root's layout_ attributes into matching
    // layout params here.
    View root = inflater.inflate(R.layout.activity_training_settings, parent, false);
    if (attachToParent) {
      // Appends the root as the last child of parent, using the layout params produced during
      // inflation.
      parent.addView(root);
    }
    // All lookups live in bind, so inflate and a direct bind call fail in exactly the same way
    // when a view is missing.
    return bind(root);
  }

  /**
   * rootView must be the top of a tree inflated from activity_training_settings, or of any tree
   * with the same ids and view types. Each call performs up to twenty-nine id searches, so callers
   * should keep the returned binding rather than bind repeatedly.
   */
  @NonNull
  public static ActivityTrainingSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    // Each failed lookup runs break missingId, which skips the return at the end of the block.
    // Reaching the code after the block therefore always means exactly one lookup failed.
    missingId: {
      // id is assigned before each lookup rather than after, so at a break it names the view just
      // missed. For example, if the first two views are found but the fatigue switch is absent, id
      // equals R.id.fatigue_switch_training_settings when the break runs, and that name ends up in
      // the exception.
      id = R.id.close_image_view_training_settings;
      // findChildViewById searches below rootView for the id and returns null when nothing
      // matches. The assignment casts the result to the variable's type, so a view of another
      // class under this id throws ClassCastException instead of reaching the break.
      ImageView closeImageViewTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (closeImageViewTrainingSettings == null) {
        break missingId;
      }

      // Lookups run in alphabetical order of field name. When several ids are missing, only the
      // first in this order is reported, so restoring one missing view can expose the next one on
      // the following run.
      id = R.id.fatigue_more_info_button_training_settings;
      ImageButton fatigueMoreInfoButtonTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (fatigueMoreInfoButtonTrainingSettings == null) {
        break missingId;
      }

      id = R.id.fatigue_switch_training_settings;
      SwitchCompat fatigueSwitchTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (fatigueSwitchTrainingSettings == null) {
        break missingId;
      }

      id = R.id.fatigue_view_holder_linear_layout_training_settings;
      LinearLayout fatigueViewHolderLinearLayoutTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (fatigueViewHolderLinearLayoutTrainingSettings == null) {
        break missingId;
      }

      id = R.id.feedback_view_holder_linear_layout_training_settings;
      LinearLayout feedbackViewHolderLinearLayoutTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (feedbackViewHolderLinearLayoutTrainingSettings == null) {
        break missingId;
      }

      // This is the lookup whose id lacks the _training_settings suffix. Renaming that id in the
      // layout needs the same change here and in the generated R reference.
      id = R.id.loading_progress_bar_settings_update;
      VitruveProgressView loadingProgressBarSettingsUpdate = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarSettingsUpdate == null) {
        break missingId;
      }

      id = R.id.main_metric_text_view_training_settings;
      TextView mainMetricTextViewTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (mainMetricTextViewTrainingSettings == null) {
        break missingId;
      }

      id = R.id.metrics_icon_image_view_training_settings;
      ImageView metricsIconImageViewTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (metricsIconImageViewTrainingSettings == null) {
        break missingId;
      }

      id = R.id.metrics_title_text_view_training_settings;
      TextView metricsTitleTextViewTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (metricsTitleTextViewTrainingSettings == null) {
        break missingId;
      }

      id = R.id.metrics_view_holder_relative_layout_training_settings;
      RelativeLayout metricsViewHolderRelativeLayoutTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (metricsViewHolderRelativeLayoutTrainingSettings == null) {
        break missingId;
      }

      id = R.id.one_repetition_maximum_icon_image_view_training_settings;
      ImageView oneRepetitionMaximumIconImageViewTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (oneRepetitionMaximumIconImageViewTrainingSettings == null) {
        break missingId;
      }

      id = R.id.one_repetition_maximum_info_text_view_training_settings;
      TextView oneRepetitionMaximumInfoTextViewTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (oneRepetitionMaximumInfoTextViewTrainingSettings == null) {
        break missingId;
      }

      id = R.id.one_repetition_maximum_more_info_button_training_settings;
      ImageButton oneRepetitionMaximumMoreInfoButtonTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (oneRepetitionMaximumMoreInfoButtonTrainingSettings == null) {
        break missingId;
      }

      id = R.id.one_repetition_maximum_title_text_view_training_settings;
      TextView oneRepetitionMaximumTitleTextViewTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (oneRepetitionMaximumTitleTextViewTrainingSettings == null) {
        break missingId;
      }

      // From here on the ids are long. A typo in the layout would surface as a compile error on
      // the R.id reference, not at runtime.
      id = R.id.one_repetition_maximum_view_holder_relative_layout_training_settings;
      RelativeLayout oneRepetitionMaximumViewHolderRelativeLayoutTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (oneRepetitionMaximumViewHolderRelativeLayoutTrainingSettings == null) {
        break missingId;
      }

      id = R.id.range_of_motion_icon_image_view_training_settings;
      ImageView rangeOfMotionIconImageViewTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (rangeOfMotionIconImageViewTrainingSettings == null) {
        break missingId;
      }

      id = R.id.range_of_motion_more_info_button_training_settings;
      ImageButton rangeOfMotionMoreInfoButtonTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (rangeOfMotionMoreInfoButtonTrainingSettings == null) {
        break missingId;
      }

      id = R.id.range_of_motion_title_text_view_training_settings;
      TextView rangeOfMotionTitleTextViewTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (rangeOfMotionTitleTextViewTrainingSettings == null) {
        break missingId;
      }

      id = R.id.range_of_motion_view_holder_relative_layout_training_settings;
      RelativeLayout rangeOfMotionViewHolderRelativeLayoutTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (rangeOfMotionViewHolderRelativeLayoutTrainingSettings == null) {
        break missingId;
      }

      // Five TextView lookups follow back to back. Each must stay paired with its own id, because
      // the constructor cannot tell same-typed views apart.
      id = R.id.secondary_metrics_text_view_training_settings;
      TextView secondaryMetricsTextViewTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (secondaryMetricsTextViewTrainingSettings == null) {
        break missingId;
      }

      id = R.id.selected_fatigue_between_settings_text_view_training_settings;
      TextView selectedFatigueBetweenSettingsTextViewTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (selectedFatigueBetweenSettingsTextViewTrainingSettings == null) {
        break missingId;
      }

      id = R.id.selected_fatigue_intra_settings_text_view_training_settings;
      TextView selectedFatigueIntraSettingsTextViewTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (selectedFatigueIntraSettingsTextViewTrainingSettings == null) {
        break missingId;
      }

      id = R.id.selected_feedback_option_text_view_training_settings;
      TextView selectedFeedbackOptionTextViewTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (selectedFeedbackOptionTextViewTrainingSettings == null) {
        break missingId;
      }

      id = R.id.selected_velocity_zones_range_text_view_training_settings;
      TextView selectedVelocityZonesRangeTextViewTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (selectedVelocityZonesRangeTextViewTrainingSettings == null) {
        break missingId;
      }

      // Each switch and its surrounding LinearLayout are looked up separately. A layout that keeps
      // the switch but drops the holder still fails the whole bind.
      id = R.id.show_eccentric_reps_switch_training_settings;
      SwitchCompat showEccentricRepsSwitchTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (showEccentricRepsSwitchTrainingSettings == null) {
        break missingId;
      }

      id = R.id.show_eccentric_reps_view_holder_linear_layout_training_settings;
      LinearLayout showEccentricRepsViewHolderLinearLayoutTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (showEccentricRepsViewHolderLinearLayoutTrainingSettings == null) {
        break missingId;
      }

      id = R.id.velocity_zones_switch_training_settings;
      SwitchCompat velocityZonesSwitchTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (velocityZonesSwitchTrainingSettings == null) {
        break missingId;
      }

      id = R.id.velocity_zones_view_holder_linear_layout_training_settings;
      LinearLayout velocityZonesViewHolderLinearLayoutTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (velocityZonesViewHolderLinearLayoutTrainingSettings == null) {
        break missingId;
      }

      // This is the last lookup. Once it succeeds, all twenty-nine locals are non-null and control
      // reaches the return.
      id = R.id.warning_fatigue_button_training_settings;
      ImageButton warningFatigueButtonTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (warningFatigueButtonTrainingSettings == null) {
        break missingId;
      }

      // The FrameLayout cast is checked only here, after every lookup has passed. A root of
      // another type therefore throws ClassCastException rather than the NullPointerException
      // below. The argument order must match the constructor's parameter order one for one.
      return new ActivityTrainingSettingsBinding((FrameLayout) rootView,
          closeImageViewTrainingSettings, fatigueMoreInfoButtonTrainingSettings,
          fatigueSwitchTrainingSettings, fatigueViewHolderLinearLayoutTrainingSettings,
          feedbackViewHolderLinearLayoutTrainingSettings, loadingProgressBarSettingsUpdate,
          mainMetricTextViewTrainingSettings, metricsIconImageViewTrainingSettings,
          metricsTitleTextViewTrainingSettings, metricsViewHolderRelativeLayoutTrainingSettings,
          oneRepetitionMaximumIconImageViewTrainingSettings,
          oneRepetitionMaximumInfoTextViewTrainingSettings,
          oneRepetitionMaximumMoreInfoButtonTrainingSettings,
          oneRepetitionMaximumTitleTextViewTrainingSettings,
          oneRepetitionMaximumViewHolderRelativeLayoutTrainingSettings,
          rangeOfMotionIconImageViewTrainingSettings,
          rangeOfMotionMoreInfoButtonTrainingSettings, rangeOfMotionTitleTextViewTrainingSettings,
          rangeOfMotionViewHolderRelativeLayoutTrainingSettings,
          secondaryMetricsTextViewTrainingSettings,
          selectedFatigueBetweenSettingsTextViewTrainingSettings,
          selectedFatigueIntraSettingsTextViewTrainingSettings,
          selectedFeedbackOptionTextViewTrainingSettings,
          selectedVelocityZonesRangeTextViewTrainingSettings,
          showEccentricRepsSwitchTrainingSettings,
          showEccentricRepsViewHolderLinearLayoutTrainingSettings,
          velocityZonesSwitchTrainingSettings, velocityZonesViewHolderLinearLayoutTrainingSettings,
          warningFatigueButtonTrainingSettings);
    }
    // Reached only through a break, with id holding the missed view's resource id. getResourceName
    // turns that int into a readable name of the form package:type/entry, so the message names the
    // view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // The message ends with the readable name from the line above, for example
    // package:id/fatigue_switch_training_settings when the fatigue switch is missing. No binding
    // is returned, so callers never receive a partly filled instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
