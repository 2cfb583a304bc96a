/*
 * Binds the feedback settings dialog layout: a LinearLayout container, a done button and a
 * SwitchCompat, under a custom scroll-view root. Both inflate overloads end in bind, which only
 * constructs the binding once all three ids resolve, so each public field is non-null.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveScrollView;

public final class LayoutTrainingSettingsFeedbackDialogBinding implements ViewBinding {
  @NonNull
  private final VitruveScrollView rootView;

  /**
   * A LinearLayout bound as a container, so callers can add or hide child rows through it without
   * another lookup.
   */
  @NonNull
  public final LinearLayout containerLinearLayoutFeedbackDialog;

  @NonNull
  public final Button doneButtonFeedbackDialog;

  /**
   * SwitchCompat from AppCompat rather than the platform Switch, so its checked state and listener
   * use the AppCompat class.
   */
  @NonNull
  public final SwitchCompat mainSwitchFeedbackSetting;

  private LayoutTrainingSettingsFeedbackDialogBinding(@NonNull VitruveScrollView rootView,
      @NonNull LinearLayout containerLinearLayoutFeedbackDialog,
      @NonNull Button doneButtonFeedbackDialog,
      @NonNull SwitchCompat mainSwitchFeedbackSetting) {
    this.rootView = rootView;
    this.containerLinearLayoutFeedbackDialog = containerLinearLayoutFeedbackDialog;
    this.doneButtonFeedbackDialog = doneButtonFeedbackDialog;
    this.mainSwitchFeedbackSetting = mainSwitchFeedbackSetting;
  }

  @Override
  @NonNull
  public VitruveScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTrainingSettingsFeedbackDialogBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attachment is done by hand after inflating with false, so the returned root is the dialog, not
   * parent. attachToParent true requires a non-null parent.
   */
  @NonNull
  public static LayoutTrainingSettingsFeedbackDialogBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_training_settings_feedback_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTrainingSettingsFeedbackDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Checks the three ids in order. At a break, id still names the first missing view, e.g. the
    // done button id when only that view is absent.
    missingId: {
      id = R.id.container_linear_layout_feedback_dialog;
      LinearLayout containerLinearLayoutFeedbackDialog = ViewBindings.findChildViewById(rootView, id);
      if (containerLinearLayoutFeedbackDialog == null) {
        break missingId;
      }

      id = R.id.done_button_feedback_dialog;
      Button doneButtonFeedbackDialog = ViewBindings.findChildViewById(rootView, id);
      if (doneButtonFeedbackDialog == null) {
        break missingId;
      }

      id = R.id.main_switch_feedback_setting;
      SwitchCompat mainSwitchFeedbackSetting = ViewBindings.findChildViewById(rootView, id);
      if (mainSwitchFeedbackSetting == null) {
        break missingId;
      }

      // The root cast runs only after every lookup has succeeded, so a wrong root type shows up as
      // a ClassCastException, not as a missing view.
      return new LayoutTrainingSettingsFeedbackDialogBinding((VitruveScrollView) rootView,
          containerLinearLayoutFeedbackDialog, doneButtonFeedbackDialog, mainSwitchFeedbackSetting);
    }
    // Reports the missing id by its full resource name in an unchecked NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
