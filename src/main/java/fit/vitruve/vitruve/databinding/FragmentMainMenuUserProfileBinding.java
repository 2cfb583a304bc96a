/*
 * Inflates the user profile layout resource and returns its root FrameLayout along with typed
 * references to twenty of its descendant views, so callers read fields instead of calling
 * findViewById again. Both inflate overloads end in bind, and bind is the only place instances are
 * built. It resolves each id in a fixed order and calls the private constructor only once all
 * twenty lookups succeed. A missing view stops binding with a NullPointerException that names that
 * view's resource, so a layout that drops or renames an id fails at bind time rather than later.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fit.vitruve.vitruve.R;

/**
 * Holds only references fixed at construction; it keeps no other state and does not itself change
 * the views it exposes.
 */
public final class FragmentMainMenuUserProfileBinding implements ViewBinding {
  /**
   * Returned from getRoot. It is typed FrameLayout because bind casts the inflated root to that
   * type, so the layout's top element must be a FrameLayout or bind throws ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field below is final and non-null after construction and points at a descendant
   * found by id under rootView; the set of fields must match the ids that bind checks, one for
   * one.
   */
  @NonNull
  public final TextInputEditText bodyWeightTextFieldUserProfile;

  @NonNull
  public final TextInputLayout bodyWeightTextInputLayoutUserProfile;

  @NonNull
  public final TextInputEditText emailTextFieldUserProfile;

  @NonNull
  public final TextInputLayout emailTextInputLayoutUserProfile;

  @NonNull
  public final TextInputEditText genderTextFieldUserProfile;

  @NonNull
  public final TextInputLayout genderTextInputLayoutUserProfile;

  @NonNull
  public final TextInputEditText heightTextFieldUserProfile;

  @NonNull
  public final TextInputLayout heightTextInputLayoutUserProfile;

  @NonNull
  public final Button logOutButtonUserProfile;

  @NonNull
  public final TextInputEditText mainVelocityMetricTextFieldUserProfile;

  @NonNull
  public final TextInputLayout mainVelocityMetricTextInputLayoutUserProfile;

  @NonNull
  public final TextView nameTextViewUserProfile;

  @NonNull
  public final LinearLayout profileInfoLinearLayoutUserProfile;

  @NonNull
  public final ImageView profilePictureUserProfile;

  @NonNull
  public final TextInputEditText profileTypeTextFieldUserProfile;

  @NonNull
  public final TextInputLayout profileTypeTextInputLayoutUserProfile;

  @NonNull
  public final TextInputEditText sportTextFieldUserProfile;

  @NonNull
  public final TextInputLayout sportTextInputLayoutUserProfile;

  @NonNull
  public final TextInputEditText systemOfMeasurementTextFieldUserProfile;

  @NonNull
  public final TextInputLayout systemOfMeasurementTextInputLayoutUserProfile;

  /**
   * Private, so bind is the only way to get an instance. The argument order must match the call in
   * bind exactly, because many parameters share a type and a swapped pair would still compile
   * while binding the wrong view.
   */
  private FragmentMainMenuUserProfileBinding(@NonNull FrameLayout rootView,
      @NonNull TextInputEditText bodyWeightTextFieldUserProfile,
      @NonNull TextInputLayout bodyWeightTextInputLayoutUserProfile,
      @NonNull TextInputEditText emailTextFieldUserProfile,
      @NonNull TextInputLayout emailTextInputLayoutUserProfile,
      @NonNull TextInputEditText genderTextFieldUserProfile,
      @NonNull TextInputLayout genderTextInputLayoutUserProfile,
      @NonNull TextInputEditText heightTextFieldUserProfile,
      @NonNull TextInputLayout heightTextInputLayoutUserProfile,
      @NonNull Button logOutButtonUserProfile,
      @NonNull TextInputEditText mainVelocityMetricTextFieldUserProfile,
      @NonNull TextInputLayout mainVelocityMetricTextInputLayoutUserProfile,
      @NonNull TextView nameTextViewUserProfile,
      @NonNull LinearLayout profileInfoLinearLayoutUserProfile,
      @NonNull ImageView profilePictureUserProfile,
      @NonNull TextInputEditText profileTypeTextFieldUserProfile,
      @NonNull TextInputLayout profileTypeTextInputLayoutUserProfile,
      @NonNull TextInputEditText sportTextFieldUserProfile,
      @NonNull TextInputLayout sportTextInputLayoutUserProfile,
      @NonNull TextInputEditText systemOfMeasurementTextFieldUserProfile,
      @NonNull TextInputLayout systemOfMeasurementTextInputLayoutUserProfile) {
    this.rootView = rootView;
    this.bodyWeightTextFieldUserProfile = bodyWeightTextFieldUserProfile;
    this.bodyWeightTextInputLayoutUserProfile = bodyWeightTextInputLayoutUserProfile;
    this.emailTextFieldUserProfile = emailTextFieldUserProfile;
    this.emailTextInputLayoutUserProfile = emailTextInputLayoutUserProfile;
    this.genderTextFieldUserProfile = genderTextFieldUserProfile;
    this.genderTextInputLayoutUserProfile = genderTextInputLayoutUserProfile;
    this.heightTextFieldUserProfile = heightTextFieldUserProfile;
    this.heightTextInputLayoutUserProfile = heightTextInputLayoutUserProfile;
    this.logOutButtonUserProfile = logOutButtonUserProfile;
    this.mainVelocityMetricTextFieldUserProfile = mainVelocityMetricTextFieldUserProfile;
    this.mainVelocityMetricTextInputLayoutUserProfile = mainVelocityMetricTextInputLayoutUserProfile;
    this.nameTextViewUserProfile = nameTextViewUserProfile;
    this.profileInfoLinearLayoutUserProfile = profileInfoLinearLayoutUserProfile;
    this.profilePictureUserProfile = profilePictureUserProfile;
    this.profileTypeTextFieldUserProfile = profileTypeTextFieldUserProfile;
    this.profileTypeTextInputLayoutUserProfile = profileTypeTextInputLayoutUserProfile;
    this.sportTextFieldUserProfile = sportTextFieldUserProfile;
    this.sportTextInputLayoutUserProfile = sportTextInputLayoutUserProfile;
    this.systemOfMeasurementTextFieldUserProfile = systemOfMeasurementTextFieldUserProfile;
    this.systemOfMeasurementTextInputLayoutUserProfile = systemOfMeasurementTextInputLayoutUserProfile;
  }

  /**
   * Satisfies ViewBinding; the covariant FrameLayout return type lets callers use layout-specific
   * methods without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent and does not attach, so the returned root is detached and callers must add it
   * to a hierarchy themselves.
   */
  @NonNull
  public static FragmentMainMenuUserProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because addView is called on it; when it
   * is false, parent may be null.
   */
  @NonNull
  public static FragmentMainMenuUserProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so that inflate returns the layout's own root rather than parent. The
    // parent is still passed so the root's layout params are generated for that parent type, and
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_main_menu_user_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so if a lookup fails the root has already been added to
    // parent when the exception is thrown.
    return bind(root);
  }

  /**
   * Works on any already-inflated view tree of this layout, not only one from inflate. Its
   * descendants must carry all twenty ids with the declared widget types; a view with the right id
   * but a different class fails with ClassCastException at its local assignment.
   */
  @NonNull
  public static FragmentMainMenuUserProfileBinding bind(@NonNull View rootView) {
    // On the first missing child, break out with its id for the error message.
    int id;
    // The labeled block acts as a forward jump. Its last statement returns, so control can only
    // reach the code after the block through a break, which means a lookup came back null.
    missingId: {
      // id is reassigned before every lookup so that after a break it holds exactly the id that
      // failed. For example, if both the email field and the sport field were absent, the break
      // happens at the email check and only email_text_field_user_profile is reported.
      id = R.id.body_weight_text_field_user_profile;
      // ViewBindings.findChildViewById searches beneath the root and returns null when no
      // descendant has the id, which is the case each check below tests.
      TextInputEditText bodyWeightTextFieldUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (bodyWeightTextFieldUserProfile == null) {
        break missingId;
      }

      id = R.id.body_weight_text_input_layout_user_profile;
      TextInputLayout bodyWeightTextInputLayoutUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (bodyWeightTextInputLayoutUserProfile == null) {
        break missingId;
      }

      id = R.id.email_text_field_user_profile;
      TextInputEditText emailTextFieldUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (emailTextFieldUserProfile == null) {
        break missingId;
      }

      id = R.id.email_text_input_layout_user_profile;
      TextInputLayout emailTextInputLayoutUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (emailTextInputLayoutUserProfile == null) {
        break missingId;
      }

      id = R.id.gender_text_field_user_profile;
      TextInputEditText genderTextFieldUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (genderTextFieldUserProfile == null) {
        break missingId;
      }

      id = R.id.gender_text_input_layout_user_profile;
      TextInputLayout genderTextInputLayoutUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (genderTextInputLayoutUserProfile == null) {
        break missingId;
      }

      id = R.id.height_text_field_user_profile;
      TextInputEditText heightTextFieldUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (heightTextFieldUserProfile == null) {
        break missingId;
      }

      id = R.id.height_text_input_layout_user_profile;
      TextInputLayout heightTextInputLayoutUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (heightTextInputLayoutUserProfile == null) {
        break missingId;
      }

      id = R.id.log_out_button_user_profile;
      Button logOutButtonUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (logOutButtonUserProfile == null) {
        break missingId;
      }

      id = R.id.main_velocity_metric_text_field_user_profile;
      TextInputEditText mainVelocityMetricTextFieldUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (mainVelocityMetricTextFieldUserProfile == null) {
        break missingId;
      }

      id = R.id.main_velocity_metric_text_input_layout_user_profile;
      TextInputLayout mainVelocityMetricTextInputLayoutUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (mainVelocityMetricTextInputLayoutUserProfile == null) {
        break missingId;
      }

      id = R.id.name_text_view_user_profile;
      TextView nameTextViewUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (nameTextViewUserProfile == null) {
        break missingId;
      }

      id = R.id.profile_info_linear_layout_user_profile;
      LinearLayout profileInfoLinearLayoutUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (profileInfoLinearLayoutUserProfile == null) {
        break missingId;
      }

      id = R.id.profile_picture_user_profile;
      ImageView profilePictureUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (profilePictureUserProfile == null) {
        break missingId;
      }

      id = R.id.profile_type_text_field_user_profile;
      TextInputEditText profileTypeTextFieldUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (profileTypeTextFieldUserProfile == null) {
        break missingId;
      }

      id = R.id.profile_type_text_input_layout_user_profile;
      TextInputLayout profileTypeTextInputLayoutUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (profileTypeTextInputLayoutUserProfile == null) {
        break missingId;
      }

      id = R.id.sport_text_field_user_profile;
      TextInputEditText sportTextFieldUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (sportTextFieldUserProfile == null) {
        break missingId;
      }

      id = R.id.sport_text_input_layout_user_profile;
      TextInputLayout sportTextInputLayoutUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (sportTextInputLayoutUserProfile == null) {
        break missingId;
      }

      id = R.id.system_of_measurement_text_field_user_profile;
      TextInputEditText systemOfMeasurementTextFieldUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (systemOfMeasurementTextFieldUserProfile == null) {
        break missingId;
      }

      id = R.id.system_of_measurement_text_input_layout_user_profile;
      TextInputLayout systemOfMeasurementTextInputLayoutUserProfile = ViewBindings.findChildViewById(rootView, id);
      if (systemOfMeasurementTextInputLayoutUserProfile == null) {
        break missingId;
      }

      // Reached only when all twenty lookups returned non-null. The cast to FrameLayout throws
      // ClassCastException if the layout root is another type.
      return new FragmentMainMenuUserProfileBinding((FrameLayout) rootView,
          bodyWeightTextFieldUserProfile, bodyWeightTextInputLayoutUserProfile,
          emailTextFieldUserProfile, emailTextInputLayoutUserProfile, genderTextFieldUserProfile,
          genderTextInputLayoutUserProfile, heightTextFieldUserProfile,
          heightTextInputLayoutUserProfile, logOutButtonUserProfile,
          mainVelocityMetricTextFieldUserProfile, mainVelocityMetricTextInputLayoutUserProfile,
          nameTextViewUserProfile, profileInfoLinearLayoutUserProfile, profilePictureUserProfile,
          profileTypeTextFieldUserProfile, profileTypeTextInputLayoutUserProfile,
          sportTextFieldUserProfile, sportTextInputLayoutUserProfile,
          systemOfMeasurementTextFieldUserProfile, systemOfMeasurementTextInputLayoutUserProfile);
    }
    // getResourceName gives the full resource name in package:type/entry form, which reads better
    // in a crash report than the raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    // The resource name is appended to a fixed prefix, so callers that catch this exception get
    // the missing view's name from getMessage.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
