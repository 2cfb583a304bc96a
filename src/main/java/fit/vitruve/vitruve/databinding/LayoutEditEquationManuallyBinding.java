/*
 * Gathers the views of the dialog for entering an equation by hand from
 * layout_edit_equation_manually: a weight field, a velocity field, a title, cancel and save
 * buttons, and a VitruveProgressView. inflate produces the view tree, and bind resolves the six
 * children by ID in a fixed order, throwing on the first one that is absent. The resulting object
 * only holds references and keeps no other state. getRoot returns the enclosing FrameLayout for
 * adding to a dialog or container.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class LayoutEditEquationManuallyBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView cancelTextViewEditEquationManuallyDialog;

  /**
   * Custom progress view from the app's components package. Its ID is progress_bar_filter, which
   * is not named after this dialog like the other views.
   */
  @NonNull
  public final VitruveProgressView progressBarFilter;

  @NonNull
  public final TextView saveTextViewEditEquationManuallyDialog;

  @NonNull
  public final TextView titleTextViewEditEquationManuallyDialog;

  @NonNull
  public final EditText velocityEditTextEditEquationManuallyDialog;

  @NonNull
  public final EditText weightEditTextEditEquationManuallyDialog;

  private LayoutEditEquationManuallyBinding(@NonNull FrameLayout rootView,
      @NonNull TextView cancelTextViewEditEquationManuallyDialog,
      @NonNull VitruveProgressView progressBarFilter,
      @NonNull TextView saveTextViewEditEquationManuallyDialog,
      @NonNull TextView titleTextViewEditEquationManuallyDialog,
      @NonNull EditText velocityEditTextEditEquationManuallyDialog,
      @NonNull EditText weightEditTextEditEquationManuallyDialog) {
    this.rootView = rootView;
    this.cancelTextViewEditEquationManuallyDialog = cancelTextViewEditEquationManuallyDialog;
    this.progressBarFilter = progressBarFilter;
    this.saveTextViewEditEquationManuallyDialog = saveTextViewEditEquationManuallyDialog;
    this.titleTextViewEditEquationManuallyDialog = titleTextViewEditEquationManuallyDialog;
    this.velocityEditTextEditEquationManuallyDialog = velocityEditTextEditEquationManuallyDialog;
    this.weightEditTextEditEquationManuallyDialog = weightEditTextEditEquationManuallyDialog;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutEditEquationManuallyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutEditEquationManuallyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly. When attachToParent is true the root is added afterwards,
    // and a null parent then fails at addView.
    View root = inflater.inflate(R.layout.layout_edit_equation_manually, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutEditEquationManuallyBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in declaration order, so when several views are absent, the error names the
    // first of them: cancel, then progress, save, title, velocity and weight.
    missingId: {
      id = R.id.cancel_text_view_edit_equation_manually_dialog;
      TextView cancelTextViewEditEquationManuallyDialog = ViewBindings.findChildViewById(rootView, id);
      if (cancelTextViewEditEquationManuallyDialog == null) {
        break missingId;
      }

      id = R.id.progress_bar_filter;
      VitruveProgressView progressBarFilter = ViewBindings.findChildViewById(rootView, id);
      if (progressBarFilter == null) {
        break missingId;
      }

      id = R.id.save_text_view_edit_equation_manually_dialog;
      TextView saveTextViewEditEquationManuallyDialog = ViewBindings.findChildViewById(rootView, id);
      if (saveTextViewEditEquationManuallyDialog == null) {
        break missingId;
      }

      id = R.id.title_text_view_edit_equation_manually_dialog;
      TextView titleTextViewEditEquationManuallyDialog = ViewBindings.findChildViewById(rootView, id);
      if (titleTextViewEditEquationManuallyDialog == null) {
        break missingId;
      }

      id = R.id.velocity_edit_text_edit_equation_manually_dialog;
      EditText velocityEditTextEditEquationManuallyDialog = ViewBindings.findChildViewById(rootView, id);
      if (velocityEditTextEditEquationManuallyDialog == null) {
        break missingId;
      }

      id = R.id.weight_edit_text_edit_equation_manually_dialog;
      EditText weightEditTextEditEquationManuallyDialog = ViewBindings.findChildViewById(rootView, id);
      if (weightEditTextEditEquationManuallyDialog == null) {
        break missingId;
      }

      // The constructor is reached only after all six lookups have succeeded. The root must be a
      // FrameLayout, or the cast throws.
      return new LayoutEditEquationManuallyBinding((FrameLayout) rootView,
          cancelTextViewEditEquationManuallyDialog, progressBarFilter,
          saveTextViewEditEquationManuallyDialog, titleTextViewEditEquationManuallyDialog,
          velocityEditTextEditEquationManuallyDialog, weightEditTextEditEquationManuallyDialog);
    }
    // The exception message carries the full resource name of the first ID that was not found, not
    // its raw integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
