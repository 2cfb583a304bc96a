/*
 * Binds the eleven views of R.layout.activity_setting_metrics, three RecyclerViews and eight
 * TextViews, under a NestedScrollView root. inflate builds the hierarchy and passes its root to
 * bind. bind finds every id in alphabetical order and throws a NullPointerException naming the
 * first absent one; otherwise it returns an instance whose fields are all non-null. The binding
 * itself sets no adapter or layout manager on the RecyclerViews.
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

import fit.vitruve.vitruve.R;

public final class ActivitySettingMetricsBinding implements ViewBinding {
  /**
   * getRoot returns this field with its NestedScrollView type, so callers need no cast to reach
   * scroll-specific methods.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView dropTextViewMainMetricExercise;

  @NonNull
  public final TextView dropTextViewSecondaryMetricExercise;

  @NonNull
  public final TextView explanationTextViewMainMetricExercise;

  @NonNull
  public final TextView hintMainMetricExercise;

  @NonNull
  public final TextView hintSecondaryMetricExercise;

  /**
   * The three RecyclerView fields are bound bare. Adapters and layout managers, if any, come from
   * the inflated hierarchy or from the code using this binding.
   */
  @NonNull
  public final RecyclerView recyclerViewAvailableMetricsExercise;

  @NonNull
  public final RecyclerView recyclerViewMainMetricExercise;

  @NonNull
  public final RecyclerView recyclerViewSecondaryMetricExercise;

  @NonNull
  public final TextView titleTextViewAvailableMetricExercise;

  @NonNull
  public final TextView titleTextViewMainMetricExercise;

  @NonNull
  public final TextView titleTextViewSecondaryMetricExercise;

  private ActivitySettingMetricsBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView dropTextViewMainMetricExercise,
      @NonNull TextView dropTextViewSecondaryMetricExercise,
      @NonNull TextView explanationTextViewMainMetricExercise,
      @NonNull TextView hintMainMetricExercise, @NonNull TextView hintSecondaryMetricExercise,
      @NonNull RecyclerView recyclerViewAvailableMetricsExercise,
      @NonNull RecyclerView recyclerViewMainMetricExercise,
      @NonNull RecyclerView recyclerViewSecondaryMetricExercise,
      @NonNull TextView titleTextViewAvailableMetricExercise,
      @NonNull TextView titleTextViewMainMetricExercise,
      @NonNull TextView titleTextViewSecondaryMetricExercise) {
    this.rootView = rootView;
    this.dropTextViewMainMetricExercise = dropTextViewMainMetricExercise;
    this.dropTextViewSecondaryMetricExercise = dropTextViewSecondaryMetricExercise;
    this.explanationTextViewMainMetricExercise = explanationTextViewMainMetricExercise;
    this.hintMainMetricExercise = hintMainMetricExercise;
    this.hintSecondaryMetricExercise = hintSecondaryMetricExercise;
    this.recyclerViewAvailableMetricsExercise = recyclerViewAvailableMetricsExercise;
    this.recyclerViewMainMetricExercise = recyclerViewMainMetricExercise;
    this.recyclerViewSecondaryMetricExercise = recyclerViewSecondaryMetricExercise;
    this.titleTextViewAvailableMetricExercise = titleTextViewAvailableMetricExercise;
    this.titleTextViewMainMetricExercise = titleTextViewMainMetricExercise;
    this.titleTextViewSecondaryMetricExercise = titleTextViewSecondaryMetricExercise;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingMetricsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingMetricsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the parent only supplies layout params. The explicit addView
    // below attaches the root when requested and throws if the parent is null.
    View root = inflater.inflate(R.layout.activity_setting_metrics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingMetricsBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block acts as a single exit for every failed lookup. Breaking out skips the
    // constructor call and falls through to the exception, with id left on the id that failed.
    missingId: {
      id = R.id.drop_text_view_main_metric_exercise;
      // The declared TextView type forces a cast on this line, so a view of another class under
      // this id throws ClassCastException rather than breaking to the missing-id path.
      TextView dropTextViewMainMetricExercise = ViewBindings.findChildViewById(rootView, id);
      if (dropTextViewMainMetricExercise == null) {
        break missingId;
      }

      id = R.id.drop_text_view_secondary_metric_exercise;
      TextView dropTextViewSecondaryMetricExercise = ViewBindings.findChildViewById(rootView, id);
      if (dropTextViewSecondaryMetricExercise == null) {
        break missingId;
      }

      id = R.id.explanation_text_view_main_metric_exercise;
      TextView explanationTextViewMainMetricExercise = ViewBindings.findChildViewById(rootView, id);
      if (explanationTextViewMainMetricExercise == null) {
        break missingId;
      }

      id = R.id.hint_main_metric_exercise;
      TextView hintMainMetricExercise = ViewBindings.findChildViewById(rootView, id);
      if (hintMainMetricExercise == null) {
        break missingId;
      }

      id = R.id.hint_secondary_metric_exercise;
      TextView hintSecondaryMetricExercise = ViewBindings.findChildViewById(rootView, id);
      if (hintSecondaryMetricExercise == null) {
        break missingId;
      }

      id = R.id.recycler_view_available_metrics_exercise;
      // The RecyclerView lookups come between the hint and title lookups only because of
      // alphabetical order. Reordering them changes which id is reported when several are missing,
      // not whether bind succeeds.
      RecyclerView recyclerViewAvailableMetricsExercise = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewAvailableMetricsExercise == null) {
        break missingId;
      }

      id = R.id.recycler_view_main_metric_exercise;
      RecyclerView recyclerViewMainMetricExercise = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewMainMetricExercise == null) {
        break missingId;
      }

      id = R.id.recycler_view_secondary_metric_exercise;
      RecyclerView recyclerViewSecondaryMetricExercise = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewSecondaryMetricExercise == null) {
        break missingId;
      }

      id = R.id.title_text_view_available_metric_exercise;
      TextView titleTextViewAvailableMetricExercise = ViewBindings.findChildViewById(rootView, id);
      if (titleTextViewAvailableMetricExercise == null) {
        break missingId;
      }

      id = R.id.title_text_view_main_metric_exercise;
      TextView titleTextViewMainMetricExercise = ViewBindings.findChildViewById(rootView, id);
      if (titleTextViewMainMetricExercise == null) {
        break missingId;
      }

      id = R.id.title_text_view_secondary_metric_exercise;
      TextView titleTextViewSecondaryMetricExercise = ViewBindings.findChildViewById(rootView, id);
      if (titleTextViewSecondaryMetricExercise == null) {
        break missingId;
      }

      // The root is cast, not looked up, because findChildViewById searches only descendants; a
      // root that is not a NestedScrollView throws ClassCastException.
      return new ActivitySettingMetricsBinding((NestedScrollView) rootView,
          dropTextViewMainMetricExercise, dropTextViewSecondaryMetricExercise,
          explanationTextViewMainMetricExercise, hintMainMetricExercise,
          hintSecondaryMetricExercise, recyclerViewAvailableMetricsExercise,
          recyclerViewMainMetricExercise, recyclerViewSecondaryMetricExercise,
          titleTextViewAvailableMetricExercise, titleTextViewMainMetricExercise,
          titleTextViewSecondaryMetricExercise);
    }
    // For example, if hint_main_metric_exercise were the first missing view, the message would end
    // with id/hint_main_metric_exercise, the entry part of the resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
