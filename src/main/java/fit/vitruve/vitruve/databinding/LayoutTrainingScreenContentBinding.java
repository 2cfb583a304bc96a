/*
 * Holds typed references to every view in the training-screen content layout, whose root is a
 * ConstraintLayout. Callers get an instance by inflating the layout through one of the two inflate
 * overloads, both of which end in bind, or by calling bind directly on a view tree inflated
 * elsewhere. bind looks up each required child id in a fixed order and calls the private
 * constructor only after all twenty-nine lookups have succeeded, so every public field of a
 * returned instance is non-null. The fields are final and assigned once, so a binding stays tied
 * to the single view tree it was built from.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.BarChart;

import fit.vitruve.vitruve.R;

public final class LayoutTrainingScreenContentBinding implements ViewBinding {
  /**
   * Root of the inflated layout; kept private and exposed only through getRoot, which returns it
   * with its ConstraintLayout type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A Guideline only positions other views inside the ConstraintLayout and draws nothing itself,
   * yet it is still a required lookup in bind.
   */
  @NonNull
  public final Guideline barCharGuidelineTrainingScreen;

  @NonNull
  public final TextView batteryPercentTextViewTrainingScreen;

  /**
   * Typed as a TextView even though its id says button, so only TextView methods are available on
   * it without a cast.
   */
  @NonNull
  public final TextView connectionStateButtonTrainingScreen;

  /**
   * Connection, fatigue and repetition info each get a LinearLayout container field alongside
   * their TextViews, so a whole group can be shown or hidden through its container.
   */
  @NonNull
  public final LinearLayout connectionStateLinearLayoutTrainingScreen;

  @NonNull
  public final TextView exerciseNameTextViewTrainingScreen;

  @NonNull
  public final TextView fatigueBetweenSpeedTextViewTrainingScreen;

  @NonNull
  public final TextView fatigueIntraPercentageTextViewTrainingScreen;

  @NonNull
  public final LinearLayout fatigueLinearLayoutTrainingScreen;

  @NonNull
  public final Button finishButtonTrainingScreen;

  /**
   * First of three metric groups with the same shape: a LinearLayout container plus label, metric
   * and unit TextViews. The second and third groups repeat these four fields with the same
   * suffixes.
   */
  @NonNull
  public final LinearLayout firstMetricLayoutTraining;

  @NonNull
  public final TextView firstMetricTextViewLabelTraining;

  @NonNull
  public final TextView firstMetricTextViewMetricTraining;

  @NonNull
  public final TextView firstMetricTextViewUnitTraining;

  @NonNull
  public final TextView liftWeightTextViewTrainingScreen;

  /**
   * The main metric is bound as three TextViews with no container field of its own, unlike the
   * numbered metric groups.
   */
  @NonNull
  public final TextView mainMetricTextViewTrainingScreen;

  @NonNull
  public final TextView mainMetricUnitTextViewTrainingScreen;

  @NonNull
  public final TextView mainMetricValueTextViewTrainingScreen;

  @NonNull
  public final LinearLayout repetitionInfoLinearLayoutTrainingScreen;

  @NonNull
  public final TextView repetitionNumberTextViewTrainingScreen;

  /**
   * Chart view from the MPAndroidChart library; bind finds it by id like any other child, so the
   * layout must declare a BarChart under this id.
   */
  @NonNull
  public final BarChart repetitionsBarCharTrainingScreen;

  @NonNull
  public final LinearLayout secondMetricLayoutTraining;

  @NonNull
  public final TextView secondMetricTextViewLabelTraining;

  @NonNull
  public final TextView secondMetricTextViewMetricTraining;

  @NonNull
  public final TextView secondMetricTextViewUnitTraining;

  @NonNull
  public final LinearLayout thirdMetricLayoutTraining;

  @NonNull
  public final TextView thirdMetricTextViewLabelTraining;

  @NonNull
  public final TextView thirdMetricTextViewMetricTraining;

  @NonNull
  public final TextView thirdMetricTextViewUnitTraining;

  /**
   * An ImageButton rather than a Button, so it displays an image instead of text.
   */
  @NonNull
  public final ImageButton vbtLiveButtonTrainingScreen;

  /**
   * Private so that bind is the only way to build a binding, which means each argument has already
   * been null-checked. The constructor itself only stores references.
   */
  private LayoutTrainingScreenContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline barCharGuidelineTrainingScreen,
      @NonNull TextView batteryPercentTextViewTrainingScreen,
      @NonNull TextView connectionStateButtonTrainingScreen,
      @NonNull LinearLayout connectionStateLinearLayoutTrainingScreen,
      @NonNull TextView exerciseNameTextViewTrainingScreen,
      @NonNull TextView fatigueBetweenSpeedTextViewTrainingScreen,
      @NonNull TextView fatigueIntraPercentageTextViewTrainingScreen,
      @NonNull LinearLayout fatigueLinearLayoutTrainingScreen,
      @NonNull Button finishButtonTrainingScreen, @NonNull LinearLayout firstMetricLayoutTraining,
      @NonNull TextView firstMetricTextViewLabelTraining,
      @NonNull TextView firstMetricTextViewMetricTraining,
      @NonNull TextView firstMetricTextViewUnitTraining,
      @NonNull TextView liftWeightTextViewTrainingScreen,
      @NonNull TextView mainMetricTextViewTrainingScreen,
      @NonNull TextView mainMetricUnitTextViewTrainingScreen,
      @NonNull TextView mainMetricValueTextViewTrainingScreen,
      @NonNull LinearLayout repetitionInfoLinearLayoutTrainingScreen,
      @NonNull TextView repetitionNumberTextViewTrainingScreen,
      @NonNull BarChart repetitionsBarCharTrainingScreen,
      @NonNull LinearLayout secondMetricLayoutTraining,
      @NonNull TextView secondMetricTextViewLabelTraining,
      @NonNull TextView secondMetricTextViewMetricTraining,
      @NonNull TextView secondMetricTextViewUnitTraining,
      @NonNull LinearLayout thirdMetricLayoutTraining,
      @NonNull TextView thirdMetricTextViewLabelTraining,
      @NonNull TextView thirdMetricTextViewMetricTraining,
      @NonNull TextView thirdMetricTextViewUnitTraining,
      @NonNull ImageButton vbtLiveButtonTrainingScreen) {
    // Each field aliases a view in the live hierarchy; nothing is copied, so changes made through
    // a field show on screen directly.
    this.rootView = rootView;
    this.barCharGuidelineTrainingScreen = barCharGuidelineTrainingScreen;
    this.batteryPercentTextViewTrainingScreen = batteryPercentTextViewTrainingScreen;
    this.connectionStateButtonTrainingScreen = connectionStateButtonTrainingScreen;
    this.connectionStateLinearLayoutTrainingScreen = connectionStateLinearLayoutTrainingScreen;
    this.exerciseNameTextViewTrainingScreen = exerciseNameTextViewTrainingScreen;
    this.fatigueBetweenSpeedTextViewTrainingScreen = fatigueBetweenSpeedTextViewTrainingScreen;
    this.fatigueIntraPercentageTextViewTrainingScreen = fatigueIntraPercentageTextViewTrainingScreen;
    this.fatigueLinearLayoutTrainingScreen = fatigueLinearLayoutTrainingScreen;
    this.finishButtonTrainingScreen = finishButtonTrainingScreen;
    this.firstMetricLayoutTraining = firstMetricLayoutTraining;
    this.firstMetricTextViewLabelTraining = firstMetricTextViewLabelTraining;
    this.firstMetricTextViewMetricTraining = firstMetricTextViewMetricTraining;
    this.firstMetricTextViewUnitTraining = firstMetricTextViewUnitTraining;
    this.liftWeightTextViewTrainingScreen = liftWeightTextViewTrainingScreen;
    this.mainMetricTextViewTrainingScreen = mainMetricTextViewTrainingScreen;
    this.mainMetricUnitTextViewTrainingScreen = mainMetricUnitTextViewTrainingScreen;
    this.mainMetricValueTextViewTrainingScreen = mainMetricValueTextViewTrainingScreen;
    this.repetitionInfoLinearLayoutTrainingScreen = repetitionInfoLinearLayoutTrainingScreen;
    this.repetitionNumberTextViewTrainingScreen = repetitionNumberTextViewTrainingScreen;
    this.repetitionsBarCharTrainingScreen = repetitionsBarCharTrainingScreen;
    this.secondMetricLayoutTraining = secondMetricLayoutTraining;
    this.secondMetricTextViewLabelTraining = secondMetricTextViewLabelTraining;
    this.secondMetricTextViewMetricTraining = secondMetricTextViewMetricTraining;
    this.secondMetricTextViewUnitTraining = secondMetricTextViewUnitTraining;
    this.thirdMetricLayoutTraining = thirdMetricLayoutTraining;
    this.thirdMetricTextViewLabelTraining = thirdMetricTextViewLabelTraining;
    this.thirdMetricTextViewMetricTraining = thirdMetricTextViewMetricTraining;
    this.thirdMetricTextViewUnitTraining = thirdMetricTextViewUnitTraining;
    this.vbtLiveButtonTrainingScreen = vbtLiveButtonTrainingScreen;
  }

  /**
   * Required by ViewBinding; the narrowed return type lets callers use ConstraintLayout methods on
   * the root without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent and no attachment. With no parent, LayoutInflater does not turn the root's
   * layout_ attributes into layout params, so whoever later adds the root to a container must
   * supply params.
   */
  @NonNull
  public static LayoutTrainingScreenContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing a non-null parent with attachToParent false still lets the inflater build layout
   * params that match the parent's type.
   */
  @NonNull
  public static LayoutTrainingScreenContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here and attaches by hand afterwards, so the inflater returns the new
    // root instead of the parent. bind must receive that root.
    View root = inflater.inflate(R.layout.layout_training_screen_content, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after addView, so if bind throws for a missing view, the root has already been added to
    // parent.
    return bind(root);
  }

  /**
   * Each findChildViewById call searches the descendants of rootView for one id. Its result type
   * is generic, so a view of a different class under a required id fails with a ClassCastException
   * at the assignment rather than returning null. The lookups stop at the first miss, so when
   * several views are absent only the earliest one in this order is reported.
   */
  @NonNull
  public static LayoutTrainingScreenContentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Every successful path returns from inside the labeled block, so reaching the code after it
    // always means a break.
    missingId: {
      // id is overwritten just before each lookup, which is why it still names the failed view
      // when a break jumps out.
      id = R.id.bar_char_guideline_training_screen;
      Guideline barCharGuidelineTrainingScreen = ViewBindings.findChildViewById(rootView, id);
      if (barCharGuidelineTrainingScreen == null) {
        break missingId;
      }

      id = R.id.battery_percent_text_view_training_screen;
      TextView batteryPercentTextViewTrainingScreen = ViewBindings.findChildViewById(rootView, id);
      if (batteryPercentTextViewTrainingScreen == null) {
        break missingId;
      }

      id = R.id.connection_state_button_training_screen;
      TextView connectionStateButtonTrainingScreen = ViewBindings.findChildViewById(rootView, id);
      if (connectionStateButtonTrainingScreen == null) {
        break missingId;
      }

      id = R.id.connection_state_linear_layout_training_screen;
      LinearLayout connectionStateLinearLayoutTrainingScreen = ViewBindings.findChildViewById(rootView, id);
      if (connectionStateLinearLayoutTrainingScreen == null) {
        break missingId;
      }

      id = R.id.exercise_name_text_view_training_screen;
      TextView exerciseNameTextViewTrainingScreen = ViewBindings.findChildViewById(rootView, id);
      if (exerciseNameTextViewTrainingScreen == null) {
        break missingId;
      }

      // Example: if every view up to the exercise name is found but this one is absent, id equals
      // R.id.fatigue_between_speed_text_view_training_screen at the break, and the exception
      // message names that entry.
      id = R.id.fatigue_between_speed_text_view_training_screen;
      TextView fatigueBetweenSpeedTextViewTrainingScreen = ViewBindings.findChildViewById(rootView, id);
      if (fatigueBetweenSpeedTextViewTrainingScreen == null) {
        break missingId;
      }

      id = R.id.fatigue_intra_percentage_text_view_training_screen;
      TextView fatigueIntraPercentageTextViewTrainingScreen = ViewBindings.findChildViewById(rootView, id);
      if (fatigueIntraPercentageTextViewTrainingScreen == null) {
        break missingId;
      }

      id = R.id.fatigue_linear_layout_training_screen;
      LinearLayout fatigueLinearLayoutTrainingScreen = ViewBindings.findChildViewById(rootView, id);
      if (fatigueLinearLayoutTrainingScreen == null) {
        break missingId;
      }

      id = R.id.finish_button_training_screen;
      Button finishButtonTrainingScreen = ViewBindings.findChildViewById(rootView, id);
      if (finishButtonTrainingScreen == null) {
        break missingId;
      }

      id = R.id.first_metric_layout_training;
      LinearLayout firstMetricLayoutTraining = ViewBindings.findChildViewById(rootView, id);
      if (firstMetricLayoutTraining == null) {
        break missingId;
      }

      id = R.id.first_metric_text_view_label_training;
      TextView firstMetricTextViewLabelTraining = ViewBindings.findChildViewById(rootView, id);
      if (firstMetricTextViewLabelTraining == null) {
        break missingId;
      }

      id = R.id.first_metric_text_view_metric_training;
      TextView firstMetricTextViewMetricTraining = ViewBindings.findChildViewById(rootView, id);
      if (firstMetricTextViewMetricTraining == null) {
        break missingId;
      }

      id = R.id.first_metric_text_view_unit_training;
      TextView firstMetricTextViewUnitTraining = ViewBindings.findChildViewById(rootView, id);
      if (firstMetricTextViewUnitTraining == null) {
        break missingId;
      }

      id = R.id.lift_weight_text_view_training_screen;
      TextView liftWeightTextViewTrainingScreen = ViewBindings.findChildViewById(rootView, id);
      if (liftWeightTextViewTrainingScreen == null) {
        break missingId;
      }

      id = R.id.main_metric_text_view_training_screen;
      TextView mainMetricTextViewTrainingScreen = ViewBindings.findChildViewById(rootView, id);
      if (mainMetricTextViewTrainingScreen == null) {
        break missingId;
      }

      id = R.id.main_metric_unit_text_view_training_screen;
      TextView mainMetricUnitTextViewTrainingScreen = ViewBindings.findChildViewById(rootView, id);
      if (mainMetricUnitTextViewTrainingScreen == null) {
        break missingId;
      }

      id = R.id.main_metric_value_text_view_training_screen;
      TextView mainMetricValueTextViewTrainingScreen = ViewBindings.findChildViewById(rootView, id);
      if (mainMetricValueTextViewTrainingScreen == null) {
        break missingId;
      }

      id = R.id.repetition_info_linear_layout_training_screen;
      LinearLayout repetitionInfoLinearLayoutTrainingScreen = ViewBindings.findChildViewById(rootView, id);
      if (repetitionInfoLinearLayoutTrainingScreen == null) {
        break missingId;
      }

      id = R.id.repetition_number_text_view_training_screen;
      TextView repetitionNumberTextViewTrainingScreen = ViewBindings.findChildViewById(rootView, id);
      if (repetitionNumberTextViewTrainingScreen == null) {
        break missingId;
      }

      // The chart is found by id like any other child, and the same null check applies to it.
      id = R.id.repetitions_bar_char_training_screen;
      BarChart repetitionsBarCharTrainingScreen = ViewBindings.findChildViewById(rootView, id);
      if (repetitionsBarCharTrainingScreen == null) {
        break missingId;
      }

      id = R.id.second_metric_layout_training;
      LinearLayout secondMetricLayoutTraining = ViewBindings.findChildViewById(rootView, id);
      if (secondMetricLayoutTraining == null) {
        break missingId;
      }

      id = R.id.second_metric_text_view_label_training;
      TextView secondMetricTextViewLabelTraining = ViewBindings.findChildViewById(rootView, id);
      if (secondMetricTextViewLabelTraining == null) {
        break missingId;
      }

      id = R.id.second_metric_text_view_metric_training;
      TextView secondMetricTextViewMetricTraining = ViewBindings.findChildViewById(rootView, id);
      if (secondMetricTextViewMetricTraining == null) {
        break missingId;
      }

      id = R.id.second_metric_text_view_unit_training;
      TextView secondMetricTextViewUnitTraining = ViewBindings.findChildViewById(rootView, id);
      if (secondMetricTextViewUnitTraining == null) {
        break missingId;
      }

      id = R.id.third_metric_layout_training;
      LinearLayout thirdMetricLayoutTraining = ViewBindings.findChildViewById(rootView, id);
      if (thirdMetricLayoutTraining == null) {
        break missingId;
      }

      id = R.id.third_metric_text_view_label_training;
      TextView thirdMetricTextViewLabelTraining = ViewBindings.findChildViewById(rootView, id);
      if (thirdMetricTextViewLabelTraining == null) {
        break missingId;
      }

      id = R.id.third_metric_text_view_metric_training;
      TextView thirdMetricTextViewMetricTraining = ViewBindings.findChildViewById(rootView, id);
      if (thirdMetricTextViewMetricTraining == null) {
        break missingId;
      }

      id = R.id.third_metric_text_view_unit_training;
      TextView thirdMetricTextViewUnitTraining = ViewBindings.findChildViewById(rootView, id);
      if (thirdMetricTextViewUnitTraining == null) {
        break missingId;
      }

      // Last lookup; only when this also succeeds does control reach the constructor call.
      id = R.id.vbt_live_button_training_screen;
      ImageButton vbtLiveButtonTrainingScreen = ViewBindings.findChildViewById(rootView, id);
      if (vbtLiveButtonTrainingScreen == null) {
        break missingId;
      }

      // The cast is reached only after every lookup succeeds. A root that is not a
      // ConstraintLayout fails here with a ClassCastException instead of the missing-view
      // exception.
      return new LayoutTrainingScreenContentBinding((ConstraintLayout) rootView,
          barCharGuidelineTrainingScreen, batteryPercentTextViewTrainingScreen,
          connectionStateButtonTrainingScreen, connectionStateLinearLayoutTrainingScreen,
          exerciseNameTextViewTrainingScreen, fatigueBetweenSpeedTextViewTrainingScreen,
          fatigueIntraPercentageTextViewTrainingScreen, fatigueLinearLayoutTrainingScreen,
          finishButtonTrainingScreen, firstMetricLayoutTraining, firstMetricTextViewLabelTraining,
          firstMetricTextViewMetricTraining, firstMetricTextViewUnitTraining,
          liftWeightTextViewTrainingScreen, mainMetricTextViewTrainingScreen,
          mainMetricUnitTextViewTrainingScreen, mainMetricValueTextViewTrainingScreen,
          repetitionInfoLinearLayoutTrainingScreen, repetitionNumberTextViewTrainingScreen,
          repetitionsBarCharTrainingScreen, secondMetricLayoutTraining,
          secondMetricTextViewLabelTraining, secondMetricTextViewMetricTraining,
          secondMetricTextViewUnitTraining, thirdMetricLayoutTraining,
          thirdMetricTextViewLabelTraining, thirdMetricTextViewMetricTraining,
          thirdMetricTextViewUnitTraining, vbtLiveButtonTrainingScreen);
    }
    // getResourceName turns the numeric id into the full package:type/entry form, e.g.
    // fit.vitruve.vitruve:id/finish_button_training_screen when the finish button is the first
    // view missing.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so bind and both inflate overloads declare nothing. The
    // message is the fixed prefix followed by that resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
