/*
 * Inflates the exercise metric selection layout, whose root is a NestedScrollView, and binds
 * twelve descendants: nine TextViews and three RecyclerViews. Both inflate overloads lead to bind,
 * which resolves ids in a fixed order. It builds the binding through the private constructor only
 * when every lookup succeeds; otherwise it throws a NullPointerException naming the first missing
 * view. The public fields are final, so they keep referring to the same views for the binding's
 * lifetime even if those views' contents change.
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

/**
 * Stores nothing beyond the view references handed in by bind.
 */
public final class FragmentSelectExerciseMetricsBinding implements ViewBinding {
  /**
   * Typed NestedScrollView because bind casts the inflated root to that type.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView dropTextViewAvailableMetricExercise;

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

  /**
   * The parameter order must track the argument order in bind exactly. Nine of the parameters are
   * TextViews, so a swapped pair would compile and silently bind the wrong view to a field.
   */
  private FragmentSelectExerciseMetricsBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView dropTextViewAvailableMetricExercise,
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
    this.dropTextViewAvailableMetricExercise = dropTextViewAvailableMetricExercise;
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

  /**
   * Overrides ViewBinding.getRoot with a NestedScrollView return type so callers need no cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attach, so the root comes back detached and without parent-derived
   * layout params.
   */
  @NonNull
  public static FragmentSelectExerciseMetricsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Never attaches during inflation, so the inflated view is the layout root that bind expects.
   * The parent, when given, still shapes the root's layout params.
   */
  @NonNull
  public static FragmentSelectExerciseMetricsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_select_exercise_metrics, parent, false);
    // A true attachToParent with a null parent fails at addView, so callers that ask to attach
    // must pass a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires a view tree of this layout. A child found under its id but of a different class fails
   * with ClassCastException at the local assignment, before any later lookup runs.
   */
  @NonNull
  public static FragmentSelectExerciseMetricsBinding bind(@NonNull View rootView) {
    // On the first missing child, break out with its id for the error message.
    int id;
    missingId: {
      // The check order decides what is reported. If the three drop TextViews and all three
      // RecyclerViews are missing, only drop_text_view_available_metric_exercise is named, because
      // it is checked first.
      id = R.id.drop_text_view_available_metric_exercise;
      TextView dropTextViewAvailableMetricExercise = ViewBindings.findChildViewById(rootView, id);
      if (dropTextViewAvailableMetricExercise == null) {
        break missingId;
      }

      id = R.id.drop_text_view_main_metric_exercise;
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

      // Reached only after all twelve lookups succeed, so every constructor argument is non-null.
      // The cast still throws ClassCastException if the layout root is not a NestedScrollView.
      return new FragmentSelectExerciseMetricsBinding((NestedScrollView) rootView,
          dropTextViewAvailableMetricExercise, dropTextViewMainMetricExercise,
          dropTextViewSecondaryMetricExercise, explanationTextViewMainMetricExercise,
          hintMainMetricExercise, hintSecondaryMetricExercise, recyclerViewAvailableMetricsExercise,
          recyclerViewMainMetricExercise, recyclerViewSecondaryMetricExercise,
          titleTextViewAvailableMetricExercise, titleTextViewMainMetricExercise,
          titleTextViewSecondaryMetricExercise);
    }
    // id still holds the value assigned just before the failed lookup, so the resource name
    // reported is that view's, in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception message carries the resource name, which tells the caller which required view
    // was missing from the layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
