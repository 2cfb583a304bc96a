/*
 * Binds the item_equation_test_percentage layout, which can only be inflated into an existing
 * parent. The parent itself becomes the binding's root. inflate adds the layout's views straight
 * into parent and then binds against parent. bind looks up seven required views, including two
 * ConstraintLayout Flow helpers, and throws a NullPointerException naming the first one missing.
 * There is no inflate overload without a parent and no attachToParent choice.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class ItemEquationTestPercentageBinding implements ViewBinding {
  /**
   * Declared as a plain View and never cast, because here it is whatever container the views were
   * inflated into.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView arrowImageViewEquationTestPercentage;

  @NonNull
  public final View bottomDividerViewEquationTestPercentage;

  /**
   * A Flow is a ConstraintLayout helper, but it is looked up by id like any other view and must be
   * present.
   */
  @NonNull
  public final Flow contentFlowEquationTestPercentage;

  @NonNull
  public final TextView liftWeightTextViewEquationTestPercentage;

  @NonNull
  public final Flow rightPartFlowEquationTestPercentage;

  @NonNull
  public final TextView testTextViewEquationTestPercentage;

  @NonNull
  public final TextView velocityTextViewEquationTestPercentage;

  private ItemEquationTestPercentageBinding(@NonNull View rootView,
      @NonNull ImageView arrowImageViewEquationTestPercentage,
      @NonNull View bottomDividerViewEquationTestPercentage,
      @NonNull Flow contentFlowEquationTestPercentage,
      @NonNull TextView liftWeightTextViewEquationTestPercentage,
      @NonNull Flow rightPartFlowEquationTestPercentage,
      @NonNull TextView testTextViewEquationTestPercentage,
      @NonNull TextView velocityTextViewEquationTestPercentage) {
    this.rootView = rootView;
    this.arrowImageViewEquationTestPercentage = arrowImageViewEquationTestPercentage;
    this.bottomDividerViewEquationTestPercentage = bottomDividerViewEquationTestPercentage;
    this.contentFlowEquationTestPercentage = contentFlowEquationTestPercentage;
    this.liftWeightTextViewEquationTestPercentage = liftWeightTextViewEquationTestPercentage;
    this.rightPartFlowEquationTestPercentage = rightPartFlowEquationTestPercentage;
    this.testTextViewEquationTestPercentage = testTextViewEquationTestPercentage;
    this.velocityTextViewEquationTestPercentage = velocityTextViewEquationTestPercentage;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * A parent is mandatory: the layout's views must be added directly to it.
   */
  @NonNull
  public static ItemEquationTestPercentageBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Checked explicitly so that a missing parent fails here with a clear message, before
    // inflation starts.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Inflating with a non-null root and no attach flag attaches the inflated content to parent.
    inflater.inflate(R.layout.item_equation_test_percentage, parent);
    // bind receives parent, not an inflated root. Its lookups therefore search all of parent's
    // children, including any that were there before this call.
    return bind(parent);
  }

  @NonNull
  public static ItemEquationTestPercentageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each lookup sets id first so that a break leaves the failing id behind for the message.
      id = R.id.arrow_image_view_equation_test_percentage;
      ImageView arrowImageViewEquationTestPercentage = ViewBindings.findChildViewById(rootView, id);
      if (arrowImageViewEquationTestPercentage == null) {
        break missingId;
      }

      id = R.id.bottom_divider_view_equation_test_percentage;
      View bottomDividerViewEquationTestPercentage = ViewBindings.findChildViewById(rootView, id);
      if (bottomDividerViewEquationTestPercentage == null) {
        break missingId;
      }

      id = R.id.content_flow_equation_test_percentage;
      Flow contentFlowEquationTestPercentage = ViewBindings.findChildViewById(rootView, id);
      if (contentFlowEquationTestPercentage == null) {
        break missingId;
      }

      id = R.id.lift_weight_text_view_equation_test_percentage;
      TextView liftWeightTextViewEquationTestPercentage = ViewBindings.findChildViewById(rootView, id);
      if (liftWeightTextViewEquationTestPercentage == null) {
        break missingId;
      }

      id = R.id.right_part_flow_equation_test_percentage;
      Flow rightPartFlowEquationTestPercentage = ViewBindings.findChildViewById(rootView, id);
      if (rightPartFlowEquationTestPercentage == null) {
        break missingId;
      }

      id = R.id.test_text_view_equation_test_percentage;
      TextView testTextViewEquationTestPercentage = ViewBindings.findChildViewById(rootView, id);
      if (testTextViewEquationTestPercentage == null) {
        break missingId;
      }

      id = R.id.velocity_text_view_equation_test_percentage;
      TextView velocityTextViewEquationTestPercentage = ViewBindings.findChildViewById(rootView, id);
      if (velocityTextViewEquationTestPercentage == null) {
        break missingId;
      }

      // No cast is applied to rootView, so any View that contains the seven ids binds without
      // error.
      return new ItemEquationTestPercentageBinding(rootView, arrowImageViewEquationTestPercentage,
          bottomDividerViewEquationTestPercentage, contentFlowEquationTestPercentage,
          liftWeightTextViewEquationTestPercentage, rightPartFlowEquationTestPercentage,
          testTextViewEquationTestPercentage, velocityTextViewEquationTestPercentage);
    }
    // Only the first missing view in lookup order is named. For example, if both the arrow and the
    // velocity text are absent, only id/arrow_image_view_equation_test_percentage is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
