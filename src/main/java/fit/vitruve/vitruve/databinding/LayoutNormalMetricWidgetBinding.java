/*
 * Binds the normal metric widget layout to typed fields that are never null. Callers either
 * inflate the layout through one of the two inflate methods, which both end in bind, or hand an
 * already inflated root to bind. bind looks up five descendants by id in a fixed order. It builds
 * a binding only when all five are found, and it reports the first missing one by its resource
 * name. The root must be a ConstraintLayout, because bind casts it.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import fit.vitruve.vitruve.R;

public final class LayoutNormalMetricWidgetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageButton hideButtonWidget;

  @NonNull
  public final TextView titleTextViewWidget;

  @NonNull
  public final TextView unitTextViewWidget;

  @NonNull
  public final TextView valueTextViewWidget;

  @NonNull
  public final MaterialCardView widgetLinearLayout;

  private LayoutNormalMetricWidgetBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageButton hideButtonWidget, @NonNull TextView titleTextViewWidget,
      @NonNull TextView unitTextViewWidget, @NonNull TextView valueTextViewWidget,
      @NonNull MaterialCardView widgetLinearLayout) {
    this.rootView = rootView;
    this.hideButtonWidget = hideButtonWidget;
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
  public static LayoutNormalMetricWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container until something
    // adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutNormalMetricWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attach false lets the inflater build the root's layout params
    // from parent without adding it. The add below happens only on request, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_normal_metric_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNormalMetricWidgetBinding bind(@NonNull View rootView) {
    // Each id is remembered before its lookup so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.hide_button_widget;
      AppCompatImageButton hideButtonWidget = ViewBindings.findChildViewById(rootView, id);
      if (hideButtonWidget == null) {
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
      MaterialCardView widgetLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (widgetLinearLayout == null) {
        break missingId;
      }

      // The cast runs only after every lookup has succeeded. A root that is not a ConstraintLayout
      // fails here with ClassCastException, not with the missing-view exception.
      return new LayoutNormalMetricWidgetBinding((ConstraintLayout) rootView, hideButtonWidget,
          titleTextViewWidget, unitTextViewWidget, valueTextViewWidget, widgetLinearLayout);
    }
    // id still holds the value whose lookup returned null. For example, if the hide button and
    // title exist but the unit view does not, the message ends with the unit view's resource name
    // in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
