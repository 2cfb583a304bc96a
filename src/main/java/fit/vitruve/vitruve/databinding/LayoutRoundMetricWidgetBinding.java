/*
 * Binds the round metric widget layout, which has an arrow image and a progress bar, to typed
 * fields that are never null. Both inflate methods end in bind, and bind can also be called
 * directly on an inflated root. bind looks up seven descendants in order, starting with the arrow
 * image. It returns a binding only if all seven are present, and otherwise it throws, naming the
 * first id it failed to find. The root must be a ConstraintLayout.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

/**
 * Holds views found under one root. Instances come only from bind, after every lookup has returned
 * a view.
 */
public final class LayoutRoundMetricWidgetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView arrowImageView;

  @NonNull
  public final AppCompatImageButton hideButtonWidget;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView titleTextViewWidget;

  @NonNull
  public final TextView unitTextViewWidget;

  @NonNull
  public final TextView valueTextViewWidget;

  /**
   * This field shares its id name with the card view of the normal widget but is typed
   * LinearLayout here. findChildViewById takes its type from the variable it is assigned to, so a
   * view of an unrelated class under this id fails in bind with ClassCastException.
   */
  @NonNull
  public final LinearLayout widgetLinearLayout;

  private LayoutRoundMetricWidgetBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView arrowImageView, @NonNull AppCompatImageButton hideButtonWidget,
      @NonNull ProgressBar progressBar, @NonNull TextView titleTextViewWidget,
      @NonNull TextView unitTextViewWidget, @NonNull TextView valueTextViewWidget,
      @NonNull LinearLayout widgetLinearLayout) {
    this.rootView = rootView;
    this.arrowImageView = arrowImageView;
    this.hideButtonWidget = hideButtonWidget;
    this.progressBar = progressBar;
    this.titleTextViewWidget = titleTextViewWidget;
    this.unitTextViewWidget = unitTextViewWidget;
    this.valueTextViewWidget = valueTextViewWidget;
    this.widgetLinearLayout = widgetLinearLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRoundMetricWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so no container supplies layout params until the root is added
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRoundMetricWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params from parent. The
    // explicit addView then attaches it only when asked, which requires a non-null parent in that
    // case.
    View root = inflater.inflate(R.layout.layout_round_metric_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRoundMetricWidgetBinding bind(@NonNull View rootView) {
    // Each id is remembered before its lookup so a missing view can be named in the exception.
    int id;
    missingId: {
      // Lookups stop at the first null. If both the arrow and the progress bar are missing, only
      // the arrow's id is reported.
      id = R.id.arrow_image_view;
      ImageView arrowImageView = ViewBindings.findChildViewById(rootView, id);
      if (arrowImageView == null) {
        break missingId;
      }

      id = R.id.hide_button_widget;
      AppCompatImageButton hideButtonWidget = ViewBindings.findChildViewById(rootView, id);
      if (hideButtonWidget == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.title_text_view_widget;
      TextView titleTextViewWidget = ViewBindings.findChildViewById(rootView, id);
      if (titleTextViewWidget == null) {
        break missingId;
      }

      id = R.id.unit_text_view_widget;
      TextView unitTextViewWidget = ViewBindings.findChildViewById(rootView, id);
      if (unitTextViewWidget == null) {
        break missingId;
      }

      id = R.id.value_text_view_widget;
      TextView valueTextViewWidget = ViewBindings.findChildViewById(rootView, id);
      if (valueTextViewWidget == null) {
        break missingId;
      }

      id = R.id.widget_linear_layout;
      LinearLayout widgetLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (widgetLinearLayout == null) {
        break missingId;
      }

      // The root cast happens only after all seven views have been found. A root of another class
      // raises ClassCastException here.
      return new LayoutRoundMetricWidgetBinding((ConstraintLayout) rootView, arrowImageView,
          hideButtonWidget, progressBar, titleTextViewWidget, unitTextViewWidget,
          valueTextViewWidget, widgetLinearLayout);
    }
    // Converts the id left in id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
