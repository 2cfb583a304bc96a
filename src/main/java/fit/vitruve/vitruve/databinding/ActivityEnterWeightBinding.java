/*
 * Wraps the inflated enter-weight layout, whose LinearLayout root holds one EditText, one Button
 * and three TextViews, in an object holding direct references to those views. Both inflate methods
 * end in bind, which looks up the five ids in order and builds the binding only when all are
 * present; otherwise it throws a NullPointerException naming the first missing one.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class ActivityEnterWeightBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editTextEnterWeight;

  @NonNull
  public final TextView percentageOfRmTextViewEnterWeight;

  @NonNull
  public final Button startButtonEnterWeight;

  @NonNull
  public final TextView testTypeTextViewEnterWeight;

  @NonNull
  public final TextView unitTextViewEnterWeight;

  /**
   * Private so that only bind constructs it, after every view has been checked for null.
   */
  private ActivityEnterWeightBinding(@NonNull LinearLayout rootView,
      @NonNull EditText editTextEnterWeight, @NonNull TextView percentageOfRmTextViewEnterWeight,
      @NonNull Button startButtonEnterWeight, @NonNull TextView testTypeTextViewEnterWeight,
      @NonNull TextView unitTextViewEnterWeight) {
    this.rootView = rootView;
    this.editTextEnterWeight = editTextEnterWeight;
    this.percentageOfRmTextViewEnterWeight = percentageOfRmTextViewEnterWeight;
    this.startButtonEnterWeight = startButtonEnterWeight;
    this.testTypeTextViewEnterWeight = testTypeTextViewEnterWeight;
    this.unitTextViewEnterWeight = unitTextViewEnterWeight;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEnterWeightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent is required when attachToParent is true; inflating with attachToRoot false
   * keeps the returned view the layout root, which bind casts to LinearLayout.
   */
  @NonNull
  public static ActivityEnterWeightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_enter_weight, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEnterWeightBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it names the view that was not found; for
    // example, if the EditText and percentage view exist but the start button does not, id holds
    // start_button_enter_weight and the two later lookups never run.
    missingId: {
      id = R.id.edit_text_enter_weight;
      EditText editTextEnterWeight = ViewBindings.findChildViewById(rootView, id);
      if (editTextEnterWeight == null) {
        break missingId;
      }

      id = R.id.percentage_of_rm_text_view_enter_weight;
      TextView percentageOfRmTextViewEnterWeight = ViewBindings.findChildViewById(rootView, id);
      if (percentageOfRmTextViewEnterWeight == null) {
        break missingId;
      }

      id = R.id.start_button_enter_weight;
      Button startButtonEnterWeight = ViewBindings.findChildViewById(rootView, id);
      if (startButtonEnterWeight == null) {
        break missingId;
      }

      id = R.id.test_type_text_view_enter_weight;
      TextView testTypeTextViewEnterWeight = ViewBindings.findChildViewById(rootView, id);
      if (testTypeTextViewEnterWeight == null) {
        break missingId;
      }

      id = R.id.unit_text_view_enter_weight;
      TextView unitTextViewEnterWeight = ViewBindings.findChildViewById(rootView, id);
      if (unitTextViewEnterWeight == null) {
        break missingId;
      }

      return new ActivityEnterWeightBinding((LinearLayout) rootView, editTextEnterWeight,
          percentageOfRmTextViewEnterWeight, startButtonEnterWeight, testTypeTextViewEnterWeight,
          unitTextViewEnterWeight);
    }
    // The resource name rather than the raw integer goes into the message, and this code runs only
    // when the block was left by a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
