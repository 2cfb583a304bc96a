/*
 * Gives typed access to the six required views of the fatigue settings dialog layout: a done
 * button, three TextInputEditText fields, one TextInputLayout and a TextView. inflate builds the
 * view tree and hands it to bind, which checks each id in order and throws on the first one
 * missing, so every field of an instance is non-null. The root is a custom scroll-view class
 * rather than a platform layout, and getRoot returns it with that type.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveScrollView;

public final class LayoutTrainingSettingsFatigueDialogBinding implements ViewBinding {
  @NonNull
  private final VitruveScrollView rootView;

  @NonNull
  public final Button doneButtonFatigueDialog;

  /**
   * Bound as a TextInputEditText even though its name lacks the EditText part that the other two
   * input fields carry.
   */
  @NonNull
  public final TextInputEditText fatigueBetweenPercentageFatigueDialog;

  @NonNull
  public final TextInputEditText fatigueBetweenVelocityEditTextFatigueDialog;

  /**
   * The only TextInputLayout field. The other inputs are bound only as TextInputEditText, so
   * reaching their enclosing layouts needs a separate lookup.
   */
  @NonNull
  public final TextInputLayout fatigueBetweenVelocityTextInputLayoutFatigueDialog;

  @NonNull
  public final TextInputEditText fatigueIntraEditTextFatigueDialog;

  @NonNull
  public final TextView textViewStopVelocity;

  private LayoutTrainingSettingsFatigueDialogBinding(@NonNull VitruveScrollView rootView,
      @NonNull Button doneButtonFatigueDialog,
      @NonNull TextInputEditText fatigueBetweenPercentageFatigueDialog,
      @NonNull TextInputEditText fatigueBetweenVelocityEditTextFatigueDialog,
      @NonNull TextInputLayout fatigueBetweenVelocityTextInputLayoutFatigueDialog,
      @NonNull TextInputEditText fatigueIntraEditTextFatigueDialog,
      @NonNull TextView textViewStopVelocity) {
    this.rootView = rootView;
    this.doneButtonFatigueDialog = doneButtonFatigueDialog;
    this.fatigueBetweenPercentageFatigueDialog = fatigueBetweenPercentageFatigueDialog;
    this.fatigueBetweenVelocityEditTextFatigueDialog = fatigueBetweenVelocityEditTextFatigueDialog;
    this.fatigueBetweenVelocityTextInputLayoutFatigueDialog = fatigueBetweenVelocityTextInputLayoutFatigueDialog;
    this.fatigueIntraEditTextFatigueDialog = fatigueIntraEditTextFatigueDialog;
    this.textViewStopVelocity = textViewStopVelocity;
  }

  @Override
  @NonNull
  public VitruveScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTrainingSettingsFatigueDialogBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachment off and adds the root by hand, so bind receives the dialog root and
   * not parent. attachToParent true requires a non-null parent, since addView is called on it.
   */
  @NonNull
  public static LayoutTrainingSettingsFatigueDialogBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_training_settings_fatigue_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTrainingSettingsFatigueDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is reassigned before each lookup, so at a break it holds the first missing id in this
    // order, e.g. R.id.fatigue_intra_edit_text_fatigue_dialog if only that view is absent.
    missingId: {
      id = R.id.done_button_fatigue_dialog;
      Button doneButtonFatigueDialog = ViewBindings.findChildViewById(rootView, id);
      if (doneButtonFatigueDialog == null) {
        break missingId;
      }

      id = R.id.fatigue_between_percentage_fatigue_dialog;
      TextInputEditText fatigueBetweenPercentageFatigueDialog = ViewBindings.findChildViewById(rootView, id);
      if (fatigueBetweenPercentageFatigueDialog == null) {
        break missingId;
      }

      id = R.id.fatigue_between_velocity_edit_text_fatigue_dialog;
      TextInputEditText fatigueBetweenVelocityEditTextFatigueDialog = ViewBindings.findChildViewById(rootView, id);
      if (fatigueBetweenVelocityEditTextFatigueDialog == null) {
        break missingId;
      }

      id = R.id.fatigue_between_velocity_text_input_layout_fatigue_dialog;
      TextInputLayout fatigueBetweenVelocityTextInputLayoutFatigueDialog = ViewBindings.findChildViewById(rootView, id);
      if (fatigueBetweenVelocityTextInputLayoutFatigueDialog == null) {
        break missingId;
      }

      id = R.id.fatigue_intra_edit_text_fatigue_dialog;
      TextInputEditText fatigueIntraEditTextFatigueDialog = ViewBindings.findChildViewById(rootView, id);
      if (fatigueIntraEditTextFatigueDialog == null) {
        break missingId;
      }

      id = R.id.text_view_stop_velocity;
      TextView textViewStopVelocity = ViewBindings.findChildViewById(rootView, id);
      if (textViewStopVelocity == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed. A root of another class throws
      // ClassCastException here rather than the missing-view exception.
      return new LayoutTrainingSettingsFatigueDialogBinding((VitruveScrollView) rootView,
          doneButtonFatigueDialog, fatigueBetweenPercentageFatigueDialog,
          fatigueBetweenVelocityEditTextFatigueDialog, fatigueBetweenVelocityTextInputLayoutFatigueDialog,
          fatigueIntraEditTextFatigueDialog, textViewStopVelocity);
    }
    // Converts the numeric id to its package:type/entry resource name for the unchecked exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
