/*
 * Binds the sign-up content layout to typed fields that are never null: the email, password and
 * repeat-password fields, each with its input layout, three buttons, a logo, two guidelines and a
 * nested ConstraintLayout. Both inflate methods end in bind, and bind may also be given an
 * existing root. bind checks the children in order and throws on the first one missing. The root
 * itself is exposed twice, through getRoot and the container field, and it must be a
 * ConstraintLayout.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fit.vitruve.vitruve.R;

/**
 * Instances exist only after bind has found every child. The private constructor takes the root
 * and fourteen views in the same order bind collects them.
 */
public final class LayoutSignUpContentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button backToLoginButtonSignUp;

  /**
   * This is the same object as rootView and getRoot(). It is not looked up by id.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final TextInputEditText emailTextFieldSignUp;

  @NonNull
  public final TextInputLayout emailTextInputLayoutSignUp;

  /**
   * The guidelines are layout helpers that take part in constraints. Like the other fields, they
   * must be present or bind throws.
   */
  @NonNull
  public final Guideline endGuidelineSignUp;

  /**
   * A ConstraintLayout nested inside the root. It is distinct from container.
   */
  @NonNull
  public final ConstraintLayout mainViewsConstraintLayout;

  /**
   * Each text field is paired with the TextInputLayout field that follows it. The field is the
   * editable view, and the layout wraps it.
   */
  @NonNull
  public final TextInputEditText passwordTextFieldSignUp;

  @NonNull
  public final TextInputLayout passwordTextInputLayoutSignUp;

  @NonNull
  public final TextInputEditText repeatPasswordTextFieldSignUp;

  @NonNull
  public final TextInputLayout repeatPasswordTextInputLayoutSignUp;

  @NonNull
  public final Button signUpButtonSignUp;

  @NonNull
  public final Guideline startGuidelineSignUp;

  @NonNull
  public final Button termsAndConditionsButtonSignUp;

  @NonNull
  public final ImageView vitruveVbtLogoSignUp;

  private LayoutSignUpContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button backToLoginButtonSignUp, @NonNull ConstraintLayout container,
      @NonNull TextInputEditText emailTextFieldSignUp,
      @NonNull TextInputLayout emailTextInputLayoutSignUp, @NonNull Guideline endGuidelineSignUp,
      @NonNull ConstraintLayout mainViewsConstraintLayout,
      @NonNull TextInputEditText passwordTextFieldSignUp,
      @NonNull TextInputLayout passwordTextInputLayoutSignUp,
      @NonNull TextInputEditText repeatPasswordTextFieldSignUp,
      @NonNull TextInputLayout repeatPasswordTextInputLayoutSignUp,
      @NonNull Button signUpButtonSignUp, @NonNull Guideline startGuidelineSignUp,
      @NonNull Button termsAndConditionsButtonSignUp, @NonNull ImageView vitruveVbtLogoSignUp) {
    this.rootView = rootView;
    this.backToLoginButtonSignUp = backToLoginButtonSignUp;
    this.container = container;
    this.emailTextFieldSignUp = emailTextFieldSignUp;
    this.emailTextInputLayoutSignUp = emailTextInputLayoutSignUp;
    this.endGuidelineSignUp = endGuidelineSignUp;
    this.mainViewsConstraintLayout = mainViewsConstraintLayout;
    this.passwordTextFieldSignUp = passwordTextFieldSignUp;
    this.passwordTextInputLayoutSignUp = passwordTextInputLayoutSignUp;
    this.repeatPasswordTextFieldSignUp = repeatPasswordTextFieldSignUp;
    this.repeatPasswordTextInputLayoutSignUp = repeatPasswordTextInputLayoutSignUp;
    this.signUpButtonSignUp = signUpButtonSignUp;
    this.startGuidelineSignUp = startGuidelineSignUp;
    this.termsAndConditionsButtonSignUp = termsAndConditionsButtonSignUp;
    this.vitruveVbtLogoSignUp = vitruveVbtLogoSignUp;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSignUpContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params until it is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSignUpContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the inflater derive the root's layout params
    // from parent. The root is then added only when attachToParent is true, which requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.layout_sign_up_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSignUpContentBinding bind(@NonNull View rootView) {
    // Each id is remembered before its lookup so a missing view can be named in the exception.
    int id;
    missingId: {
      // The back-to-login button is checked first. If it is missing, it is the id named in the
      // exception, whatever else is absent.
      id = R.id.back_to_login_button_sign_up;
      Button backToLoginButtonSignUp = ViewBindings.findChildViewById(rootView, id);
      if (backToLoginButtonSignUp == null) {
        break missingId;
      }

      // ViewBindings.findChildViewById searches only below the root, so the root is taken
      // directly. The cast happens here, early, so a root that is not a ConstraintLayout fails
      // with ClassCastException right after the first lookup.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.email_text_field_sign_up;
      TextInputEditText emailTextFieldSignUp = ViewBindings.findChildViewById(rootView, id);
      if (emailTextFieldSignUp == null) {
        break missingId;
      }

      id = R.id.email_text_input_layout_sign_up;
      TextInputLayout emailTextInputLayoutSignUp = ViewBindings.findChildViewById(rootView, id);
      if (emailTextInputLayoutSignUp == null) {
        break missingId;
      }

      id = R.id.end_guideline_sign_up;
      Guideline endGuidelineSignUp = ViewBindings.findChildViewById(rootView, id);
      if (endGuidelineSignUp == null) {
        break missingId;
      }

      // The nested layout is found like any other view, because findChildViewById searches each
      // child's whole subtree. Views inside this nested layout are found by the same search.
      id = R.id.main_views_constraint_layout;
      ConstraintLayout mainViewsConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainViewsConstraintLayout == null) {
        break missingId;
      }

      id = R.id.password_text_field_sign_up;
      TextInputEditText passwordTextFieldSignUp = ViewBindings.findChildViewById(rootView, id);
      if (passwordTextFieldSignUp == null) {
        break missingId;
      }

      id = R.id.password_text_input_layout_sign_up;
      TextInputLayout passwordTextInputLayoutSignUp = ViewBindings.findChildViewById(rootView, id);
      if (passwordTextInputLayoutSignUp == null) {
        break missingId;
      }

      id = R.id.repeat_password_text_field_sign_up;
      TextInputEditText repeatPasswordTextFieldSignUp = ViewBindings.findChildViewById(rootView, id);
      if (repeatPasswordTextFieldSignUp == null) {
        break missingId;
      }

      id = R.id.repeat_password_text_input_layout_sign_up;
      TextInputLayout repeatPasswordTextInputLayoutSignUp = ViewBindings.findChildViewById(rootView, id);
      if (repeatPasswordTextInputLayoutSignUp == null) {
        break missingId;
      }

      id = R.id.sign_up_button_sign_up;
      Button signUpButtonSignUp = ViewBindings.findChildViewById(rootView, id);
      if (signUpButtonSignUp == null) {
        break missingId;
      }

      id = R.id.start_guideline_sign_up;
      Guideline startGuidelineSignUp = ViewBindings.findChildViewById(rootView, id);
      if (startGuidelineSignUp == null) {
        break missingId;
      }

      id = R.id.terms_and_conditions_button_sign_up;
      Button termsAndConditionsButtonSignUp = ViewBindings.findChildViewById(rootView, id);
      if (termsAndConditionsButtonSignUp == null) {
        break missingId;
      }

      id = R.id.vitruve_vbt_logo_sign_up;
      ImageView vitruveVbtLogoSignUp = ViewBindings.findChildViewById(rootView, id);
      if (vitruveVbtLogoSignUp == null) {
        break missingId;
      }

      // Reaching this point means all fourteen lookups returned non-null views. The root is passed
      // twice: once as rootView and once as container.
      return new LayoutSignUpContentBinding((ConstraintLayout) rootView, backToLoginButtonSignUp,
          container, emailTextFieldSignUp, emailTextInputLayoutSignUp, endGuidelineSignUp,
          mainViewsConstraintLayout, passwordTextFieldSignUp, passwordTextInputLayoutSignUp,
          repeatPasswordTextFieldSignUp, repeatPasswordTextInputLayoutSignUp, signUpButtonSignUp,
          startGuidelineSignUp, termsAndConditionsButtonSignUp, vitruveVbtLogoSignUp);
    }
    // id holds the failing lookup's id. For example, if everything up to the password field exists
    // but the password layout does not, the message names the password input layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
