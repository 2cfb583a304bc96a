/*
 * Binds the views of the layout_weight_picker_content_buttons layout to typed fields: five Flow
 * helpers and eighteen Buttons under a ConstraintLayout root. Both inflate overloads end in bind,
 * which looks up every child by id, in a fixed order, and passes them all to the private
 * constructor. A binding therefore exists only when every listed view was found. When any view is
 * missing, bind throws instead of returning. Callers read the public final fields directly and get
 * the root through getRoot.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class LayoutWeightPickerContentButtonsBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is the same view object that bind received,
   * cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The Flow helpers are looked up exactly like the buttons. A layout without one of them fails
   * binding just as a layout without a button does.
   */
  @NonNull
  public final Flow addButtonsFlowWeightPicker;

  /**
   * Every view field is final and set once by the private constructor, which only bind calls. Each
   * field therefore points into the one view tree passed to bind, and none is null once the object
   * exists.
   */
  @NonNull
  public final Button addFiveButtonWeightPicker;

  @NonNull
  public final Button addTenButtonWeightPicker;

  @NonNull
  public final Button addTwentyButtonWeightPicker;

  @NonNull
  public final Button addTwentyFiveButtonWeightPicker;

  @NonNull
  public final Button addTwoPointFiveButtonWeightPicker;

  @NonNull
  public final Button clearButtonWeightPicker;

  @NonNull
  public final Button decimalButtonWeightPicker;

  @NonNull
  public final Button eightButtonWeightPicker;

  @NonNull
  public final Flow firstRowButtonsFlowWeightPicker;

  @NonNull
  public final Button fiveButtonWeightPicker;

  @NonNull
  public final Button fourButtonWeightPicker;

  @NonNull
  public final Flow fourthRowButtonsFlowWeightPicker;

  @NonNull
  public final Button nineButtonWeightPicker;

  @NonNull
  public final Button okButtonWeightPicker;

  @NonNull
  public final Button oneButtonWeightPicker;

  @NonNull
  public final Flow secondRowButtonsFlowWeightPicker;

  @NonNull
  public final Button sevenButtonWeightPicker;

  @NonNull
  public final Button sixButtonWeightPicker;

  @NonNull
  public final Flow thirdRowButtonsFlowWeightPicker;

  @NonNull
  public final Button threeButtonWeightPicker;

  @NonNull
  public final Button twoButtonWeightPicker;

  @NonNull
  public final Button zeroButtonWeightPicker;

  /**
   * Private, so the non-null promise on each parameter rests on bind's checks. Adding a view to
   * the layout needs a new parameter here, a matching lookup in bind, and the argument in the same
   * position in bind's constructor call.
   */
  private LayoutWeightPickerContentButtonsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Flow addButtonsFlowWeightPicker, @NonNull Button addFiveButtonWeightPicker,
      @NonNull Button addTenButtonWeightPicker, @NonNull Button addTwentyButtonWeightPicker,
      @NonNull Button addTwentyFiveButtonWeightPicker,
      @NonNull Button addTwoPointFiveButtonWeightPicker, @NonNull Button clearButtonWeightPicker,
      @NonNull Button decimalButtonWeightPicker, @NonNull Button eightButtonWeightPicker,
      @NonNull Flow firstRowButtonsFlowWeightPicker, @NonNull Button fiveButtonWeightPicker,
      @NonNull Button fourButtonWeightPicker, @NonNull Flow fourthRowButtonsFlowWeightPicker,
      @NonNull Button nineButtonWeightPicker, @NonNull Button okButtonWeightPicker,
      @NonNull Button oneButtonWeightPicker, @NonNull Flow secondRowButtonsFlowWeightPicker,
      @NonNull Button sevenButtonWeightPicker, @NonNull Button sixButtonWeightPicker,
      @NonNull Flow thirdRowButtonsFlowWeightPicker, @NonNull Button threeButtonWeightPicker,
      @NonNull Button twoButtonWeightPicker, @NonNull Button zeroButtonWeightPicker) {
    this.rootView = rootView;
    this.addButtonsFlowWeightPicker = addButtonsFlowWeightPicker;
    this.addFiveButtonWeightPicker = addFiveButtonWeightPicker;
    this.addTenButtonWeightPicker = addTenButtonWeightPicker;
    this.addTwentyButtonWeightPicker = addTwentyButtonWeightPicker;
    this.addTwentyFiveButtonWeightPicker = addTwentyFiveButtonWeightPicker;
    this.addTwoPointFiveButtonWeightPicker = addTwoPointFiveButtonWeightPicker;
    this.clearButtonWeightPicker = clearButtonWeightPicker;
    this.decimalButtonWeightPicker = decimalButtonWeightPicker;
    this.eightButtonWeightPicker = eightButtonWeightPicker;
    this.firstRowButtonsFlowWeightPicker = firstRowButtonsFlowWeightPicker;
    this.fiveButtonWeightPicker = fiveButtonWeightPicker;
    this.fourButtonWeightPicker = fourButtonWeightPicker;
    this.fourthRowButtonsFlowWeightPicker = fourthRowButtonsFlowWeightPicker;
    this.nineButtonWeightPicker = nineButtonWeightPicker;
    this.okButtonWeightPicker = okButtonWeightPicker;
    this.oneButtonWeightPicker = oneButtonWeightPicker;
    this.secondRowButtonsFlowWeightPicker = secondRowButtonsFlowWeightPicker;
    this.sevenButtonWeightPicker = sevenButtonWeightPicker;
    this.sixButtonWeightPicker = sixButtonWeightPicker;
    this.thirdRowButtonsFlowWeightPicker = thirdRowButtonsFlowWeightPicker;
    this.threeButtonWeightPicker = threeButtonWeightPicker;
    this.twoButtonWeightPicker = twoButtonWeightPicker;
    this.zeroButtonWeightPicker = zeroButtonWeightPicker;
  }

  /**
   * Returns the root held since construction, not a fresh inflation, so repeated calls give the
   * same instance.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attach. LayoutInflater then has no parent to build layout params
   * from, so the root's layout_ attributes take effect only once the caller adds it to a
   * container.
   */
  @NonNull
  public static LayoutWeightPickerContentButtonsBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutWeightPickerContentButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so layout params can be built from it. Attaching is always left as
    // false here because inflate with attach true returns the parent rather than the new view, and
    // bind needs the new view as its root.
    View root = inflater.inflate(R.layout.layout_weight_picker_content_buttons, parent, false);
    // A true attachToParent needs a non-null parent. With a null parent, the addView call throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so the view is already in the parent if bind then throws for
    // a missing id.
    return bind(root);
  }

  /**
   * Accepts a view inflated anywhere. It must be a ConstraintLayout holding all twenty-three ids
   * below, or it throws.
   */
  @NonNull
  public static LayoutWeightPickerContentButtonsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id before its lookup. Breaking out therefore leaves id equal to the
    // first id in this order that had no view. If both the clear and ok buttons were missing, only
    // the clear button's id would be reported.
    missingId: {
      id = R.id.add_buttons_flow_weight_picker;
      // findChildViewById searches under rootView and returns null when no view has the id. It
      // does not throw, which is why every result is checked.
      Flow addButtonsFlowWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (addButtonsFlowWeightPicker == null) {
        break missingId;
      }

      id = R.id.add_five_button_weight_picker;
      Button addFiveButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (addFiveButtonWeightPicker == null) {
        break missingId;
      }

      id = R.id.add_ten_button_weight_picker;
      Button addTenButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (addTenButtonWeightPicker == null) {
        break missingId;
      }

      id = R.id.add_twenty_button_weight_picker;
      Button addTwentyButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (addTwentyButtonWeightPicker == null) {
        break missingId;
      }

      id = R.id.add_twenty_five_button_weight_picker;
      Button addTwentyFiveButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (addTwentyFiveButtonWeightPicker == null) {
        break missingId;
      }

      id = R.id.add_two_point_five_button_weight_picker;
      Button addTwoPointFiveButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (addTwoPointFiveButtonWeightPicker == null) {
        break missingId;
      }

      id = R.id.clear_button_weight_picker;
      Button clearButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (clearButtonWeightPicker == null) {
        break missingId;
      }

      id = R.id.decimal_button_weight_picker;
      Button decimalButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (decimalButtonWeightPicker == null) {
        break missingId;
      }

      id = R.id.eight_button_weight_picker;
      Button eightButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (eightButtonWeightPicker == null) {
        break missingId;
      }

      id = R.id.first_row_buttons_flow_weight_picker;
      Flow firstRowButtonsFlowWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (firstRowButtonsFlowWeightPicker == null) {
        break missingId;
      }

      id = R.id.five_button_weight_picker;
      Button fiveButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (fiveButtonWeightPicker == null) {
        break missingId;
      }

      id = R.id.four_button_weight_picker;
      Button fourButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (fourButtonWeightPicker == null) {
        break missingId;
      }

      id = R.id.fourth_row_buttons_flow_weight_picker;
      Flow fourthRowButtonsFlowWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (fourthRowButtonsFlowWeightPicker == null) {
        break missingId;
      }

      id = R.id.nine_button_weight_picker;
      Button nineButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (nineButtonWeightPicker == null) {
        break missingId;
      }

      id = R.id.ok_button_weight_picker;
      Button okButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (okButtonWeightPicker == null) {
        break missingId;
      }

      id = R.id.one_button_weight_picker;
      Button oneButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (oneButtonWeightPicker == null) {
        break missingId;
      }

      id = R.id.second_row_buttons_flow_weight_picker;
      Flow secondRowButtonsFlowWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (secondRowButtonsFlowWeightPicker == null) {
        break missingId;
      }

      id = R.id.seven_button_weight_picker;
      Button sevenButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (sevenButtonWeightPicker == null) {
        break missingId;
      }

      id = R.id.six_button_weight_picker;
      Button sixButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (sixButtonWeightPicker == null) {
        break missingId;
      }

      id = R.id.third_row_buttons_flow_weight_picker;
      Flow thirdRowButtonsFlowWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (thirdRowButtonsFlowWeightPicker == null) {
        break missingId;
      }

      id = R.id.three_button_weight_picker;
      Button threeButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (threeButtonWeightPicker == null) {
        break missingId;
      }

      id = R.id.two_button_weight_picker;
      Button twoButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (twoButtonWeightPicker == null) {
        break missingId;
      }

      id = R.id.zero_button_weight_picker;
      Button zeroButtonWeightPicker = ViewBindings.findChildViewById(rootView, id);
      if (zeroButtonWeightPicker == null) {
        break missingId;
      }

      // The cast is done only after all lookups succeed. A root holding every child but not a
      // ConstraintLayout therefore fails with a ClassCastException rather than the missing-id
      // message.
      return new LayoutWeightPickerContentButtonsBinding((ConstraintLayout) rootView,
          addButtonsFlowWeightPicker, addFiveButtonWeightPicker, addTenButtonWeightPicker,
          addTwentyButtonWeightPicker, addTwentyFiveButtonWeightPicker,
          addTwoPointFiveButtonWeightPicker, clearButtonWeightPicker, decimalButtonWeightPicker,
          eightButtonWeightPicker, firstRowButtonsFlowWeightPicker, fiveButtonWeightPicker,
          fourButtonWeightPicker, fourthRowButtonsFlowWeightPicker, nineButtonWeightPicker,
          okButtonWeightPicker, oneButtonWeightPicker, secondRowButtonsFlowWeightPicker,
          sevenButtonWeightPicker, sixButtonWeightPicker, thirdRowButtonsFlowWeightPicker,
          threeButtonWeightPicker, twoButtonWeightPicker, zeroButtonWeightPicker);
    }
    // This line is reached only through a break, with id set to the view that was not found.
    // getResourceName turns the number into package:type/entry text, so a missing ok button gives
    // a name ending in id/ok_button_weight_picker.
    String missingId = rootView.getResources().getResourceName(id);
    // No exception is caught here, so it passes up through inflate to whoever asked for the
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
