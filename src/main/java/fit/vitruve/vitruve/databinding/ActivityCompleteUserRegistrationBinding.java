/*
 * Holds typed references to the views of the complete-user-registration layout, so callers reach
 * them without doing their own id lookups. A caller either inflates the layout through one of the
 * two inflate overloads, which both end in bind, or passes an already inflated view straight to
 * bind. bind resolves eighteen child views by resource id in a fixed order. It stops at the first
 * view it cannot find and throws; otherwise it passes them all, with the root cast to FrameLayout,
 * to the private constructor. After that every field is final and non-null, so the binding never
 * changes.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class ActivityCompleteUserRegistrationBinding implements ViewBinding {
  /**
   * Root of the inflated layout. It is kept private and exposed only through getRoot, which
   * narrows the ViewBinding return type to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field is a reference to one child view, filled once in the constructor by bind.
   * The edit fields and their TextInputLayout containers are separate views, so each pair is held
   * as two separate references.
   */
  @NonNull
  public final TextInputEditText bodyWeightTextFieldRegistration;

  @NonNull
  public final TextInputLayout bodyWeightTextInputLayoutRegistration;

  @NonNull
  public final Button completeRegistrationButtonRegistration;

  @NonNull
  public final LinearLayout formLinearLayoutRegistration;

  /**
   * Gender, profile type, sport and system of measurement are typed as AutoCompleteTextView rather
   * than TextInputEditText. Callers can therefore give these four a suggestion adapter instead of
   * using them only for plain editing.
   */
  @NonNull
  public final AutoCompleteTextView genderTextFieldRegistration;

  @NonNull
  public final TextInputLayout genderTextInputLayoutRegistration;

  @NonNull
  public final LinearLayout heightBodyWeightLinearLayoutRegistration;

  @NonNull
  public final TextInputEditText heightTextFieldRegistration;

  @NonNull
  public final TextInputLayout heightTextInputLayoutRegistration;

  @NonNull
  public final VitruveProgressView loadingProgressBarRegistration;

  @NonNull
  public final TextInputEditText nameTextFieldRegistration;

  @NonNull
  public final TextInputLayout nameTextInputLayoutRegistration;

  @NonNull
  public final AutoCompleteTextView profileTypeTextFieldRegistration;

  @NonNull
  public final TextInputLayout profileTypeTextInputLayoutRegistration;

  @NonNull
  public final AutoCompleteTextView sportTextFieldRegistration;

  @NonNull
  public final TextInputLayout sportTextInputLayoutRegistration;

  @NonNull
  public final AutoCompleteTextView systemOfMeasurementTextFieldRegistration;

  @NonNull
  public final TextInputLayout systemOfMeasurementTextInputLayoutRegistration;

  /**
   * The constructor is private, so instances come only from bind, which has already checked that
   * every argument was found. The constructor itself does no checks and only stores each
   * reference.
   */
  private ActivityCompleteUserRegistrationBinding(@NonNull FrameLayout rootView,
      @NonNull TextInputEditText bodyWeightTextFieldRegistration,
      @NonNull TextInputLayout bodyWeightTextInputLayoutRegistration,
      @NonNull Button completeRegistrationButtonRegistration,
      @NonNull LinearLayout formLinearLayoutRegistration,
      @NonNull AutoCompleteTextView genderTextFieldRegistration,
      @NonNull TextInputLayout genderTextInputLayoutRegistration,
      @NonNull LinearLayout heightBodyWeightLinearLayoutRegistration,
      @NonNull TextInputEditText heightTextFieldRegistration,
      @NonNull TextInputLayout heightTextInputLayoutRegistration,
      @NonNull VitruveProgressView loadingProgressBarRegistration,
      @NonNull TextInputEditText nameTextFieldRegistration,
      @NonNull TextInputLayout nameTextInputLayoutRegistration,
      @NonNull AutoCompleteTextView profileTypeTextFieldRegistration,
      @NonNull TextInputLayout profileTypeTextInputLayoutRegistration,
      @NonNull AutoCompleteTextView sportTextFieldRegistration,
      @NonNull TextInputLayout sportTextInputLayoutRegistration,
      @NonNull AutoCompleteTextView systemOfMeasurementTextFieldRegistration,
      @NonNull TextInputLayout systemOfMeasurementTextInputLayoutRegistration) {
    this.rootView = rootView;
    this.bodyWeightTextFieldRegistration = bodyWeightTextFieldRegistration;
    this.bodyWeightTextInputLayoutRegistration = bodyWeightTextInputLayoutRegistration;
    this.completeRegistrationButtonRegistration = completeRegistrationButtonRegistration;
    this.formLinearLayoutRegistration = formLinearLayoutRegistration;
    this.genderTextFieldRegistration = genderTextFieldRegistration;
    this.genderTextInputLayoutRegistration = genderTextInputLayoutRegistration;
    this.heightBodyWeightLinearLayoutRegistration = heightBodyWeightLinearLayoutRegistration;
    this.heightTextFieldRegistration = heightTextFieldRegistration;
    this.heightTextInputLayoutRegistration = heightTextInputLayoutRegistration;
    this.loadingProgressBarRegistration = loadingProgressBarRegistration;
    this.nameTextFieldRegistration = nameTextFieldRegistration;
    this.nameTextInputLayoutRegistration = nameTextInputLayoutRegistration;
    this.profileTypeTextFieldRegistration = profileTypeTextFieldRegistration;
    this.profileTypeTextInputLayoutRegistration = profileTypeTextInputLayoutRegistration;
    this.sportTextFieldRegistration = sportTextFieldRegistration;
    this.sportTextInputLayoutRegistration = sportTextInputLayoutRegistration;
    this.systemOfMeasurementTextFieldRegistration = systemOfMeasurementTextFieldRegistration;
    this.systemOfMeasurementTextInputLayoutRegistration = systemOfMeasurementTextInputLayoutRegistration;
  }

  /**
   * Returns the same view object that bind received, already cast to FrameLayout. This is the view
   * to pass to setContentView or to add to a container.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent. The root gets no layout params from a parent and is not attached
   * anywhere.
   */
  @NonNull
  public static ActivityCompleteUserRegistrationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCompleteUserRegistrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated against parent with attach set to false, so the returned View is the
    // layout's own root, with layout params from parent when one is given. Inflating with attach
    // set to true would return parent instead, and bind cannot bind that.
    View root = inflater.inflate(R.layout.activity_complete_user_registration, parent, false);
    // Passing attachToParent as true requires a non-null parent, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required view beneath rootView in the order below. Each step stores its id in id
   * before searching, so a failed search leaves the missing id there. rootView must be the root of
   * this layout and must be a FrameLayout, or the final cast throws ClassCastException.
   */
  @NonNull
  public static ActivityCompleteUserRegistrationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break out of this labelled block skips the return and falls through to the error path,
    // with id naming the view that was not found. Example: if the first two views resolve but
    // R.id.complete_registration_button_registration does not, id holds that value when the third
    // check breaks.
    missingId: {
      id = R.id.body_weight_text_field_registration;
      // findChildViewById returns null when no view below rootView has the id. Its generic result
      // is cast to the declared type on assignment, so a view of another type under this id throws
      // ClassCastException here.
      TextInputEditText bodyWeightTextFieldRegistration = ViewBindings.findChildViewById(rootView, id);
      if (bodyWeightTextFieldRegistration == null) {
        break missingId;
      }

      id = R.id.body_weight_text_input_layout_registration;
      TextInputLayout bodyWeightTextInputLayoutRegistration = ViewBindings.findChildViewById(rootView, id);
      if (bodyWeightTextInputLayoutRegistration == null) {
        break missingId;
      }

      id = R.id.complete_registration_button_registration;
      Button completeRegistrationButtonRegistration = ViewBindings.findChildViewById(rootView, id);
      if (completeRegistrationButtonRegistration == null) {
        break missingId;
      }

      id = R.id.form_linear_layout_registration;
      LinearLayout formLinearLayoutRegistration = ViewBindings.findChildViewById(rootView, id);
      if (formLinearLayoutRegistration == null) {
        break missingId;
      }

      id = R.id.gender_text_field_registration;
      AutoCompleteTextView genderTextFieldRegistration = ViewBindings.findChildViewById(rootView, id);
      if (genderTextFieldRegistration == null) {
        break missingId;
      }

      id = R.id.gender_text_input_layout_registration;
      TextInputLayout genderTextInputLayoutRegistration = ViewBindings.findChildViewById(rootView, id);
      if (genderTextInputLayoutRegistration == null) {
        break missingId;
      }

      id = R.id.height_body_weight_linear_layout_registration;
      LinearLayout heightBodyWeightLinearLayoutRegistration = ViewBindings.findChildViewById(rootView, id);
      if (heightBodyWeightLinearLayoutRegistration == null) {
        break missingId;
      }

      id = R.id.height_text_field_registration;
      TextInputEditText heightTextFieldRegistration = ViewBindings.findChildViewById(rootView, id);
      if (heightTextFieldRegistration == null) {
        break missingId;
      }

      id = R.id.height_text_input_layout_registration;
      TextInputLayout heightTextInputLayoutRegistration = ViewBindings.findChildViewById(rootView, id);
      if (heightTextInputLayoutRegistration == null) {
        break missingId;
      }

      id = R.id.loading_progress_bar_registration;
      // The progress view is a custom app component. Like every other field, it is required: if
      // the layout lacks it, bind fails instead of leaving this field null.
      VitruveProgressView loadingProgressBarRegistration = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarRegistration == null) {
        break missingId;
      }

      id = R.id.name_text_field_registration;
      TextInputEditText nameTextFieldRegistration = ViewBindings.findChildViewById(rootView, id);
      if (nameTextFieldRegistration == null) {
        break missingId;
      }

      id = R.id.name_text_input_layout_registration;
      TextInputLayout nameTextInputLayoutRegistration = ViewBindings.findChildViewById(rootView, id);
      if (nameTextInputLayoutRegistration == null) {
        break missingId;
      }

      id = R.id.profile_type_text_field_registration;
      AutoCompleteTextView profileTypeTextFieldRegistration = ViewBindings.findChildViewById(rootView, id);
      if (profileTypeTextFieldRegistration == null) {
        break missingId;
      }

      id = R.id.profile_type_text_input_layout_registration;
      TextInputLayout profileTypeTextInputLayoutRegistration = ViewBindings.findChildViewById(rootView, id);
      if (profileTypeTextInputLayoutRegistration == null) {
        break missingId;
      }

      id = R.id.sport_text_field_registration;
      AutoCompleteTextView sportTextFieldRegistration = ViewBindings.findChildViewById(rootView, id);
      if (sportTextFieldRegistration == null) {
        break missingId;
      }

      id = R.id.sport_text_input_layout_registration;
      TextInputLayout sportTextInputLayoutRegistration = ViewBindings.findChildViewById(rootView, id);
      if (sportTextInputLayoutRegistration == null) {
        break missingId;
      }

      id = R.id.system_of_measurement_text_field_registration;
      AutoCompleteTextView systemOfMeasurementTextFieldRegistration = ViewBindings.findChildViewById(rootView, id);
      if (systemOfMeasurementTextFieldRegistration == null) {
        break missingId;
      }

      id = R.id.system_of_measurement_text_input_layout_registration;
      TextInputLayout systemOfMeasurementTextInputLayoutRegistration = ViewBindings.findChildViewById(rootView, id);
      if (systemOfMeasurementTextInputLayoutRegistration == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeeded. The cast assumes the layout root is a
      // FrameLayout.
      return new ActivityCompleteUserRegistrationBinding((FrameLayout) rootView,
          bodyWeightTextFieldRegistration, bodyWeightTextInputLayoutRegistration,
          completeRegistrationButtonRegistration, formLinearLayoutRegistration,
          genderTextFieldRegistration, genderTextInputLayoutRegistration,
          heightBodyWeightLinearLayoutRegistration, heightTextFieldRegistration,
          heightTextInputLayoutRegistration, loadingProgressBarRegistration,
          nameTextFieldRegistration, nameTextInputLayoutRegistration, profileTypeTextFieldRegistration,
          profileTypeTextInputLayoutRegistration, sportTextFieldRegistration,
          sportTextInputLayoutRegistration, systemOfMeasurementTextFieldRegistration,
          systemOfMeasurementTextInputLayoutRegistration);
    }
    // getResourceName turns the numeric id into its full "package:type/entry" name, so the message
    // names the missing view instead of showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // bind throws instead of returning a partly filled binding, so no field is ever null on an
    // instance that bind returns.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
