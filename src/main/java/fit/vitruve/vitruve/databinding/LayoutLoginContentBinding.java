/*
 * Binds the login screen's content layout, rooted at a ConstraintLayout, to one object exposing
 * its credential fields, sign-in and account buttons, slogan label and four layout guidelines.
 * Both inflate overloads funnel into bind, which looks up all seventeen child views in a fixed
 * order and builds the binding only when every one was found. A single missing view aborts the
 * whole bind with a NullPointerException carrying that view's resource name, so callers never
 * receive a partly filled binding.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.login.widget.LoginButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fit.vitruve.vitruve.R;

public final class LayoutLoginContentBinding implements ViewBinding {
  /**
   * This is the same view that was passed to bind, kept private and exposed only through getRoot,
   * already typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton appleSignInButtonLogin;

  /**
   * The TextInputEditText holds the typed email and is bound separately from the TextInputLayout
   * below. TextInputLayout is the Material container type that shows hint and error text, so text
   * and error state are reached through two different fields.
   */
  @NonNull
  public final TextInputEditText emailTextFieldLogin;

  @NonNull
  public final TextInputLayout emailTextInputLayoutLogin;

  /**
   * Guideline is a ConstraintLayout helper that is never drawn. bind still requires it like any
   * other view, and its position can be changed through this reference.
   */
  @NonNull
  public final Guideline endGuidelineControlsLogin;

  @NonNull
  public final Guideline endGuidelineLogin;

  /**
   * LoginButton is the Facebook SDK's login widget. bind requires it to be present, just as it
   * does every other field, so the layout cannot leave it out.
   */
  @NonNull
  public final LoginButton facebookLoginButtonLogin;

  @NonNull
  public final Button googleSignInButtonLogin;

  @NonNull
  public final Button loginButtonLogin;

  @NonNull
  public final LinearLayout loginButtonsLinearLayoutLogin;

  @NonNull
  public final Button passwordResetButtonLogin;

  @NonNull
  public final TextInputEditText passwordTextFieldLogin;

  @NonNull
  public final TextInputLayout passwordTextInputLayoutLogin;

  @NonNull
  public final Button signUpButtonLogin;

  @NonNull
  public final Guideline startGuidelineControlsLogin;

  @NonNull
  public final Guideline startGuidelineLogin;

  @NonNull
  public final Button termsAndConditionsButtonLogin;

  @NonNull
  public final TextView vitruveSloganTextViewLogin;

  /**
   * Private, so bind is the only way to get an instance. It receives only references that have
   * already been checked for null, in the same order as the fields.
   */
  private LayoutLoginContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton appleSignInButtonLogin,
      @NonNull TextInputEditText emailTextFieldLogin,
      @NonNull TextInputLayout emailTextInputLayoutLogin,
      @NonNull Guideline endGuidelineControlsLogin, @NonNull Guideline endGuidelineLogin,
      @NonNull LoginButton facebookLoginButtonLogin, @NonNull Button googleSignInButtonLogin,
      @NonNull Button loginButtonLogin, @NonNull LinearLayout loginButtonsLinearLayoutLogin,
      @NonNull Button passwordResetButtonLogin,
      @NonNull TextInputEditText passwordTextFieldLogin,
      @NonNull TextInputLayout passwordTextInputLayoutLogin,
      @NonNull Button signUpButtonLogin, @NonNull Guideline startGuidelineControlsLogin,
      @NonNull Guideline startGuidelineLogin, @NonNull Button termsAndConditionsButtonLogin,
      @NonNull TextView vitruveSloganTextViewLogin) {
    this.rootView = rootView;
    this.appleSignInButtonLogin = appleSignInButtonLogin;
    this.emailTextFieldLogin = emailTextFieldLogin;
    this.emailTextInputLayoutLogin = emailTextInputLayoutLogin;
    this.endGuidelineControlsLogin = endGuidelineControlsLogin;
    this.endGuidelineLogin = endGuidelineLogin;
    this.facebookLoginButtonLogin = facebookLoginButtonLogin;
    this.googleSignInButtonLogin = googleSignInButtonLogin;
    this.loginButtonLogin = loginButtonLogin;
    this.loginButtonsLinearLayoutLogin = loginButtonsLinearLayoutLogin;
    this.passwordResetButtonLogin = passwordResetButtonLogin;
    this.passwordTextFieldLogin = passwordTextFieldLogin;
    this.passwordTextInputLayoutLogin = passwordTextInputLayoutLogin;
    this.signUpButtonLogin = signUpButtonLogin;
    this.startGuidelineControlsLogin = startGuidelineControlsLogin;
    this.startGuidelineLogin = startGuidelineLogin;
    this.termsAndConditionsButtonLogin = termsAndConditionsButtonLogin;
    this.vitruveSloganTextViewLogin = vitruveSloganTextViewLogin;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no parent-derived layout parameters and is left
   * unattached.
   */
  @NonNull
  public static LayoutLoginContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated with attachToRoot false so that parent only provides layout parameters,
   * and it is then attached by hand with addView. With attachToParent true, parent must be
   * non-null, because addView is called on it.
   */
  @NonNull
  public static LayoutLoginContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_login_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLoginContentBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id for the error below.
    int id;
    missingId: {
      // Each step sets id before looking it up, so a break leaves id naming the view that failed.
      // For example, if the Apple button is found but the email field is not, id equals
      // R.id.email_text_field_login and the fifteen remaining lookups are skipped.
      id = R.id.apple_sign_in_button_login;
      // findChildViewById calls findViewById on each child of rootView. Because findViewById
      // searches at any depth, views nested several levels below the root are found too.
      ImageButton appleSignInButtonLogin = ViewBindings.findChildViewById(rootView, id);
      if (appleSignInButtonLogin == null) {
        break missingId;
      }

      id = R.id.email_text_field_login;
      TextInputEditText emailTextFieldLogin = ViewBindings.findChildViewById(rootView, id);
      if (emailTextFieldLogin == null) {
        break missingId;
      }

      id = R.id.email_text_input_layout_login;
      TextInputLayout emailTextInputLayoutLogin = ViewBindings.findChildViewById(rootView, id);
      if (emailTextInputLayoutLogin == null) {
        break missingId;
      }

      id = R.id.end_guideline_controls_login;
      Guideline endGuidelineControlsLogin = ViewBindings.findChildViewById(rootView, id);
      if (endGuidelineControlsLogin == null) {
        break missingId;
      }

      id = R.id.end_guideline_login;
      Guideline endGuidelineLogin = ViewBindings.findChildViewById(rootView, id);
      if (endGuidelineLogin == null) {
        break missingId;
      }

      id = R.id.facebook_login_button_login;
      LoginButton facebookLoginButtonLogin = ViewBindings.findChildViewById(rootView, id);
      if (facebookLoginButtonLogin == null) {
        break missingId;
      }

      id = R.id.google_sign_in_button_login;
      Button googleSignInButtonLogin = ViewBindings.findChildViewById(rootView, id);
      if (googleSignInButtonLogin == null) {
        break missingId;
      }

      id = R.id.login_button_login;
      Button loginButtonLogin = ViewBindings.findChildViewById(rootView, id);
      if (loginButtonLogin == null) {
        break missingId;
      }

      id = R.id.login_buttons_linear_layout_login;
      LinearLayout loginButtonsLinearLayoutLogin = ViewBindings.findChildViewById(rootView, id);
      if (loginButtonsLinearLayoutLogin == null) {
        break missingId;
      }

      id = R.id.password_reset_button_login;
      Button passwordResetButtonLogin = ViewBindings.findChildViewById(rootView, id);
      if (passwordResetButtonLogin == null) {
        break missingId;
      }

      id = R.id.password_text_field_login;
      TextInputEditText passwordTextFieldLogin = ViewBindings.findChildViewById(rootView, id);
      if (passwordTextFieldLogin == null) {
        break missingId;
      }

      id = R.id.password_text_input_layout_login;
      TextInputLayout passwordTextInputLayoutLogin = ViewBindings.findChildViewById(rootView, id);
      if (passwordTextInputLayoutLogin == null) {
        break missingId;
      }

      id = R.id.sign_up_button_login;
      Button signUpButtonLogin = ViewBindings.findChildViewById(rootView, id);
      if (signUpButtonLogin == null) {
        break missingId;
      }

      id = R.id.start_guideline_controls_login;
      Guideline startGuidelineControlsLogin = ViewBindings.findChildViewById(rootView, id);
      if (startGuidelineControlsLogin == null) {
        break missingId;
      }

      id = R.id.start_guideline_login;
      Guideline startGuidelineLogin = ViewBindings.findChildViewById(rootView, id);
      if (startGuidelineLogin == null) {
        break missingId;
      }

      id = R.id.terms_and_conditions_button_login;
      Button termsAndConditionsButtonLogin = ViewBindings.findChildViewById(rootView, id);
      if (termsAndConditionsButtonLogin == null) {
        break missingId;
      }

      id = R.id.vitruve_slogan_text_view_login;
      TextView vitruveSloganTextViewLogin = ViewBindings.findChildViewById(rootView, id);
      if (vitruveSloganTextViewLogin == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout. Any other root type makes
      // bind throw ClassCastException here, even when every child was found.
      return new LayoutLoginContentBinding((ConstraintLayout) rootView, appleSignInButtonLogin,
          emailTextFieldLogin, emailTextInputLayoutLogin, endGuidelineControlsLogin,
          endGuidelineLogin, facebookLoginButtonLogin, googleSignInButtonLogin, loginButtonLogin,
          loginButtonsLinearLayoutLogin, passwordResetButtonLogin, passwordTextFieldLogin,
          passwordTextInputLayoutLogin, signUpButtonLogin, startGuidelineControlsLogin,
          startGuidelineLogin, termsAndConditionsButtonLogin, vitruveSloganTextViewLogin);
    }
    // getResourceName turns the integer id into a readable package:id/entry name, for example
    // package:id/email_text_field_login, so the error shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // bind throws rather than returning null, so a layout change that drops or renames one of
    // these ids shows up as a crash at bind time, with the id in the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
