/*
 * Wraps the inflated edit-user-profile layout in an object whose final fields hold direct
 * references to twenty-five of its views, so callers reach them without repeated lookups. A caller
 * can inflate the layout through either inflate method, both of which end in bind. A caller can
 * also call bind on a view tree already inflated from that layout. bind looks each required id up
 * in a fixed order and calls the private constructor only once every view is found. The first id
 * that cannot be found aborts construction with a NullPointerException naming that id. The binding
 * adds no behavior of its own, and getRoot hands back the FrameLayout at the top of the tree.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class ActivityEditUserProfileBinding implements ViewBinding {
  /**
   * Holds whatever view was passed to bind, cast to FrameLayout; getRoot returns this same
   * reference on every call.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Most text fields below have a matching TextInputLayout field with a parallel name, and bind
   * requires both members of each pair to be present before it builds the binding.
   */
  @NonNull
  public final TextInputEditText bodyWeightTextFieldEditUser;

  @NonNull
  public final TextInputLayout bodyWeightTextInputLayoutEditUser;

  @NonNull
  public final FloatingActionButton changeProfilePictureFabEditUser;

  @NonNull
  public final Button deleteAccountButtonEditUser;

  /**
   * Gender, main velocity metric, new sport, profile type and system of measurement are typed as
   * AutoCompleteTextView rather than TextInputEditText, so their text can come from a suggestion
   * list as well as from typing.
   */
  @NonNull
  public final AutoCompleteTextView genderTextFieldEditUser;

  @NonNull
  public final TextInputLayout genderTextInputLayoutEditUser;

  @NonNull
  public final LinearLayout heightBodyWeightLinearLayoutEditUser;

  @NonNull
  public final TextInputEditText heightTextFieldEditUser;

  @NonNull
  public final TextInputLayout heightTextInputLayoutEditUser;

  @NonNull
  public final TextInputEditText lastNameTextFieldEditUser;

  @NonNull
  public final TextInputLayout lastNameTextInputLayoutEditUser;

  @NonNull
  public final VitruveProgressView loadingProgressBarEditUser;

  @NonNull
  public final AutoCompleteTextView mainVelocityMetricTextFieldEditUser;

  @NonNull
  public final TextInputLayout mainVelocityMetricTextInputLayoutEditUser;

  @NonNull
  public final TextInputEditText nameTextFieldEditUser;

  @NonNull
  public final TextInputLayout nameTextInputLayoutEditUser;

  @NonNull
  public final AutoCompleteTextView newSportTextFieldEditUser;

  @NonNull
  public final TextInputLayout newSportTextInputLayoutEditUser;

  @NonNull
  public final LinearLayout profileInfoLinearLayoutEditUser;

  @NonNull
  public final ImageView profilePictureImageViewEditUser;

  @NonNull
  public final AutoCompleteTextView profileTypeTextFieldEditUser;

  @NonNull
  public final TextInputLayout profileTypeTextInputLayoutEditUser;

  @NonNull
  public final FloatingActionButton removeProfilePictureFabEditUser;

  @NonNull
  public final AutoCompleteTextView systemOfMeasurementTextFieldEditUser;

  @NonNull
  public final TextInputLayout systemOfMeasurementTextInputLayoutEditUser;

  private ActivityEditUserProfileBinding(@NonNull FrameLayout rootView,
      @NonNull TextInputEditText bodyWeightTextFieldEditUser,
      @NonNull TextInputLayout bodyWeightTextInputLayoutEditUser,
      @NonNull FloatingActionButton changeProfilePictureFabEditUser,
      @NonNull Button deleteAccountButtonEditUser,
      @NonNull AutoCompleteTextView genderTextFieldEditUser,
      @NonNull TextInputLayout genderTextInputLayoutEditUser,
      @NonNull LinearLayout heightBodyWeightLinearLayoutEditUser,
      @NonNull TextInputEditText heightTextFieldEditUser,
      @NonNull TextInputLayout heightTextInputLayoutEditUser,
      @NonNull TextInputEditText lastNameTextFieldEditUser,
      @NonNull TextInputLayout lastNameTextInputLayoutEditUser,
      @NonNull VitruveProgressView loadingProgressBarEditUser,
      @NonNull AutoCompleteTextView mainVelocityMetricTextFieldEditUser,
      @NonNull TextInputLayout mainVelocityMetricTextInputLayoutEditUser,
      @NonNull TextInputEditText nameTextFieldEditUser,
      @NonNull TextInputLayout nameTextInputLayoutEditUser,
      @NonNull AutoCompleteTextView newSportTextFieldEditUser,
      @NonNull TextInputLayout newSportTextInputLayoutEditUser,
      @NonNull LinearLayout profileInfoLinearLayoutEditUser,
      @NonNull ImageView profilePictureImageViewEditUser,
      @NonNull AutoCompleteTextView profileTypeTextFieldEditUser,
      @NonNull TextInputLayout profileTypeTextInputLayoutEditUser,
      @NonNull FloatingActionButton removeProfilePictureFabEditUser,
      @NonNull AutoCompleteTextView systemOfMeasurementTextFieldEditUser,
      @NonNull TextInputLayout systemOfMeasurementTextInputLayoutEditUser) {
    this.rootView = rootView;
    this.bodyWeightTextFieldEditUser = bodyWeightTextFieldEditUser;
    this.bodyWeightTextInputLayoutEditUser = bodyWeightTextInputLayoutEditUser;
    this.changeProfilePictureFabEditUser = changeProfilePictureFabEditUser;
    this.deleteAccountButtonEditUser = deleteAccountButtonEditUser;
    this.genderTextFieldEditUser = genderTextFieldEditUser;
    this.genderTextInputLayoutEditUser = genderTextInputLayoutEditUser;
    this.heightBodyWeightLinearLayoutEditUser = heightBodyWeightLinearLayoutEditUser;
    this.heightTextFieldEditUser = heightTextFieldEditUser;
    this.heightTextInputLayoutEditUser = heightTextInputLayoutEditUser;
    this.lastNameTextFieldEditUser = lastNameTextFieldEditUser;
    this.lastNameTextInputLayoutEditUser = lastNameTextInputLayoutEditUser;
    this.loadingProgressBarEditUser = loadingProgressBarEditUser;
    this.mainVelocityMetricTextFieldEditUser = mainVelocityMetricTextFieldEditUser;
    this.mainVelocityMetricTextInputLayoutEditUser = mainVelocityMetricTextInputLayoutEditUser;
    this.nameTextFieldEditUser = nameTextFieldEditUser;
    this.nameTextInputLayoutEditUser = nameTextInputLayoutEditUser;
    this.newSportTextFieldEditUser = newSportTextFieldEditUser;
    this.newSportTextInputLayoutEditUser = newSportTextInputLayoutEditUser;
    this.profileInfoLinearLayoutEditUser = profileInfoLinearLayoutEditUser;
    this.profilePictureImageViewEditUser = profilePictureImageViewEditUser;
    this.profileTypeTextFieldEditUser = profileTypeTextFieldEditUser;
    this.profileTypeTextInputLayoutEditUser = profileTypeTextInputLayoutEditUser;
    this.removeProfilePictureFabEditUser = removeProfilePictureFabEditUser;
    this.systemOfMeasurementTextFieldEditUser = systemOfMeasurementTextFieldEditUser;
    this.systemOfMeasurementTextInputLayoutEditUser = systemOfMeasurementTextInputLayoutEditUser;
  }

  /**
   * Narrows the View return type of the ViewBinding interface to FrameLayout, so callers need no
   * cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the layout root gets no LayoutParams from a container and is not
   * attached anywhere; the caller must add it, for example by passing getRoot to setContentView.
   */
  @NonNull
  public static ActivityEditUserProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because it is dereferenced to add the
   * root; when false, parent is used by the inflater only to build the root's LayoutParams.
   */
  @NonNull
  public static ActivityEditUserProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the layout's own root rather than
    // parent, which is the view bind needs; attaching is then done by hand below.
    View root = inflater.inflate(R.layout.activity_edit_user_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so if a view is missing the exception is thrown after the
    // root has already been added to parent.
    return bind(root);
  }

  /**
   * Accepts any view tree built from this layout, including one inflated elsewhere; it searches
   * beneath rootView for each id and casts rootView itself to FrameLayout only after all lookups
   * succeed, so a root of another class throws ClassCastException at that point.
   */
  @NonNull
  public static ActivityEditUserProfileBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id of the
    // lookup that failed.
    int id;
    // Each step sets id before its lookup and breaks out on null; the normal path returns from
    // inside the block, so the code after it runs only on a break.
    missingId: {
      // Lookups run in this fixed order and stop at the first missing view; if both the height
      // field and the profile picture were missing, only the height field's id would be reported,
      // because it is checked first.
      id = R.id.body_weight_text_field_edit_user;
      // findChildViewById searches the descendants of rootView, and the assignment also casts the
      // result, so a view of the wrong class under this id throws ClassCastException instead of
      // being reported as missing.
      TextInputEditText bodyWeightTextFieldEditUser = ViewBindings.findChildViewById(rootView, id);
      if (bodyWeightTextFieldEditUser == null) {
        break missingId;
      }

      id = R.id.body_weight_text_input_layout_edit_user;
      TextInputLayout bodyWeightTextInputLayoutEditUser = ViewBindings.findChildViewById(rootView, id);
      if (bodyWeightTextInputLayoutEditUser == null) {
        break missingId;
      }

      id = R.id.change_profile_picture_fab_edit_user;
      FloatingActionButton changeProfilePictureFabEditUser = ViewBindings.findChildViewById(rootView, id);
      if (changeProfilePictureFabEditUser == null) {
        break missingId;
      }

      id = R.id.delete_account_button_edit_user;
      Button deleteAccountButtonEditUser = ViewBindings.findChildViewById(rootView, id);
      if (deleteAccountButtonEditUser == null) {
        break missingId;
      }

      id = R.id.gender_text_field_edit_user;
      AutoCompleteTextView genderTextFieldEditUser = ViewBindings.findChildViewById(rootView, id);
      if (genderTextFieldEditUser == null) {
        break missingId;
      }

      id = R.id.gender_text_input_layout_edit_user;
      TextInputLayout genderTextInputLayoutEditUser = ViewBindings.findChildViewById(rootView, id);
      if (genderTextInputLayoutEditUser == null) {
        break missingId;
      }

      id = R.id.height_body_weight_linear_layout_edit_user;
      LinearLayout heightBodyWeightLinearLayoutEditUser = ViewBindings.findChildViewById(rootView, id);
      if (heightBodyWeightLinearLayoutEditUser == null) {
        break missingId;
      }

      id = R.id.height_text_field_edit_user;
      TextInputEditText heightTextFieldEditUser = ViewBindings.findChildViewById(rootView, id);
      if (heightTextFieldEditUser == null) {
        break missingId;
      }

      id = R.id.height_text_input_layout_edit_user;
      TextInputLayout heightTextInputLayoutEditUser = ViewBindings.findChildViewById(rootView, id);
      if (heightTextInputLayoutEditUser == null) {
        break missingId;
      }

      id = R.id.last_name_text_field_edit_user;
      TextInputEditText lastNameTextFieldEditUser = ViewBindings.findChildViewById(rootView, id);
      if (lastNameTextFieldEditUser == null) {
        break missingId;
      }

      id = R.id.last_name_text_input_layout_edit_user;
      TextInputLayout lastNameTextInputLayoutEditUser = ViewBindings.findChildViewById(rootView, id);
      if (lastNameTextInputLayoutEditUser == null) {
        break missingId;
      }

      id = R.id.loading_progress_bar_edit_user;
      VitruveProgressView loadingProgressBarEditUser = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarEditUser == null) {
        break missingId;
      }

      id = R.id.main_velocity_metric_text_field_edit_user;
      AutoCompleteTextView mainVelocityMetricTextFieldEditUser = ViewBindings.findChildViewById(rootView, id);
      if (mainVelocityMetricTextFieldEditUser == null) {
        break missingId;
      }

      id = R.id.main_velocity_metric_text_input_layout_edit_user;
      TextInputLayout mainVelocityMetricTextInputLayoutEditUser = ViewBindings.findChildViewById(rootView, id);
      if (mainVelocityMetricTextInputLayoutEditUser == null) {
        break missingId;
      }

      id = R.id.name_text_field_edit_user;
      TextInputEditText nameTextFieldEditUser = ViewBindings.findChildViewById(rootView, id);
      if (nameTextFieldEditUser == null) {
        break missingId;
      }

      id = R.id.name_text_input_layout_edit_user;
      TextInputLayout nameTextInputLayoutEditUser = ViewBindings.findChildViewById(rootView, id);
      if (nameTextInputLayoutEditUser == null) {
        break missingId;
      }

      id = R.id.new_sport_text_field_edit_user;
      AutoCompleteTextView newSportTextFieldEditUser = ViewBindings.findChildViewById(rootView, id);
      if (newSportTextFieldEditUser == null) {
        break missingId;
      }

      id = R.id.new_sport_text_input_layout_edit_user;
      TextInputLayout newSportTextInputLayoutEditUser = ViewBindings.findChildViewById(rootView, id);
      if (newSportTextInputLayoutEditUser == null) {
        break missingId;
      }

      id = R.id.profile_info_linear_layout_edit_user;
      LinearLayout profileInfoLinearLayoutEditUser = ViewBindings.findChildViewById(rootView, id);
      if (profileInfoLinearLayoutEditUser == null) {
        break missingId;
      }

      id = R.id.profile_picture_image_view_edit_user;
      ImageView profilePictureImageViewEditUser = ViewBindings.findChildViewById(rootView, id);
      if (profilePictureImageViewEditUser == null) {
        break missingId;
      }

      id = R.id.profile_type_text_field_edit_user;
      AutoCompleteTextView profileTypeTextFieldEditUser = ViewBindings.findChildViewById(rootView, id);
      if (profileTypeTextFieldEditUser == null) {
        break missingId;
      }

      id = R.id.profile_type_text_input_layout_edit_user;
      TextInputLayout profileTypeTextInputLayoutEditUser = ViewBindings.findChildViewById(rootView, id);
      if (profileTypeTextInputLayoutEditUser == null) {
        break missingId;
      }

      id = R.id.remove_profile_picture_fab_edit_user;
      FloatingActionButton removeProfilePictureFabEditUser = ViewBindings.findChildViewById(rootView, id);
      if (removeProfilePictureFabEditUser == null) {
        break missingId;
      }

      id = R.id.system_of_measurement_text_field_edit_user;
      AutoCompleteTextView systemOfMeasurementTextFieldEditUser = ViewBindings.findChildViewById(rootView, id);
      if (systemOfMeasurementTextFieldEditUser == null) {
        break missingId;
      }

      id = R.id.system_of_measurement_text_input_layout_edit_user;
      TextInputLayout systemOfMeasurementTextInputLayoutEditUser = ViewBindings.findChildViewById(rootView, id);
      if (systemOfMeasurementTextInputLayoutEditUser == null) {
        break missingId;
      }

      // Reached only when all twenty-five lookups returned non-null; the arguments are positional
      // and must follow the constructor's parameter order, and since many neighbours share a type,
      // a swapped pair would still compile.
      return new ActivityEditUserProfileBinding((FrameLayout) rootView, bodyWeightTextFieldEditUser,
          bodyWeightTextInputLayoutEditUser, changeProfilePictureFabEditUser,
          deleteAccountButtonEditUser, genderTextFieldEditUser, genderTextInputLayoutEditUser,
          heightBodyWeightLinearLayoutEditUser, heightTextFieldEditUser,
          heightTextInputLayoutEditUser, lastNameTextFieldEditUser, lastNameTextInputLayoutEditUser,
          loadingProgressBarEditUser, mainVelocityMetricTextFieldEditUser,
          mainVelocityMetricTextInputLayoutEditUser, nameTextFieldEditUser,
          nameTextInputLayoutEditUser, newSportTextFieldEditUser, newSportTextInputLayoutEditUser,
          profileInfoLinearLayoutEditUser, profilePictureImageViewEditUser,
          profileTypeTextFieldEditUser, profileTypeTextInputLayoutEditUser,
          removeProfilePictureFabEditUser, systemOfMeasurementTextFieldEditUser,
          systemOfMeasurementTextInputLayoutEditUser);
    }
    // Turns the numeric id into its resource name in package:type/entry form so the message is
    // readable; getResourceName throws Resources.NotFoundException if these resources do not know
    // the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here keeps every public field non-null in any binding that exists; the message names
    // only the first missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
