/*
 * Wraps the inflated edit-user bottom-dialog layout in an object whose public final fields point
 * straight at its child views. Control runs from either inflate overload, which inflates
 * R.layout.bottom_dialog_edit_user and hands the root to bind. bind looks up all twenty-nine child
 * views by id and only then calls the private constructor. If any lookup returns null, bind stops
 * at that view and throws a NullPointerException naming its resource id, so a binding object
 * exists only when every view was found. The fields are never reassigned after construction.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

/**
 * Implements ViewBinding, so generic code can reach the layout through getRoot while screen code
 * uses the typed fields. Instances come only from bind, because the constructor is private.
 */
public final class BottomDialogEditUserBinding implements ViewBinding {
  /**
   * The top-level view of the layout. bind casts the view it was given to FrameLayout at the very
   * end, so the layout's root element must be a FrameLayout or bind throws ClassCastException
   * after all lookups have passed.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Like every view field here, this is set once by the constructor from the view bind found under
   * the root. Inflating the layout again yields a new binding with new views rather than updating
   * this one.
   */
  @NonNull
  public final TextInputEditText bodyWeightTextFieldEditUser;

  @NonNull
  public final TextInputLayout bodyWeightTextInputLayoutEditUser;

  @NonNull
  public final FloatingActionButton changeProfilePictureFabEditUser;

  @NonNull
  public final TextView closeTextViewEditUser;

  @NonNull
  public final MaterialCardView deleteAccountButtonEditUser;

  @NonNull
  public final AutoCompleteTextView genderTextFieldEditUser;

  @NonNull
  public final TextInputLayout genderTextInputLayoutEditUser;

  @NonNull
  public final TextView generalSettingsTextViewEditUser;

  @NonNull
  public final LinearLayout heightBodyWeightLinearLayoutEditUser;

  @NonNull
  public final TextInputEditText heightTextFieldEditUser;

  @NonNull
  public final TextInputLayout heightTextInputLayoutEditUser;

  @NonNull
  public final MaterialButton imperialMaterialButtonEditUser;

  @NonNull
  public final TextInputEditText lastNameTextFieldEditUser;

  @NonNull
  public final TextInputLayout lastNameTextInputLayoutEditUser;

  /**
   * Typed as the app's own VitruveProgressView. findChildViewById returns whatever view has the id
   * and the assignment in bind casts it, so a different class at this id in the layout fails with
   * ClassCastException instead of the missing-view exception.
   */
  @NonNull
  public final VitruveProgressView loadingProgressBarEditUser;

  @NonNull
  public final MaterialButtonToggleGroup manVelocityMetricToggleGroupEditUser;

  @NonNull
  public final MaterialButton metricMaterialButtonEditUser;

  @NonNull
  public final MaterialButton mpvMaterialButtonEditUser;

  @NonNull
  public final MaterialButton mvMaterialButtonEditUser;

  @NonNull
  public final TextInputEditText nameTextFieldEditUser;

  @NonNull
  public final TextInputLayout nameTextInputLayoutEditUser;

  @NonNull
  public final LinearLayout profileInfoLinearLayoutEditUser;

  @NonNull
  public final ImageView profilePictureImageViewEditUser;

  @NonNull
  public final AutoCompleteTextView profileTypeTextFieldEditUser;

  @NonNull
  public final TextInputLayout profileTypeTextInputLayoutEditUser;

  @NonNull
  public final TextView removeProfilePictureFabEditUser;

  @NonNull
  public final TextView saveTextViewEditUser;

  @NonNull
  public final TextView settingsTextViewEditUser;

  @NonNull
  public final MaterialButtonToggleGroup systemOfMeasurementToggleGroupEditUser;

  /**
   * Takes every view already resolved and performs no checks of its own. The guarantee that none
   * is null comes from bind, which is the only caller.
   */
  private BottomDialogEditUserBinding(@NonNull FrameLayout rootView,
      @NonNull TextInputEditText bodyWeightTextFieldEditUser,
      @NonNull TextInputLayout bodyWeightTextInputLayoutEditUser,
      @NonNull FloatingActionButton changeProfilePictureFabEditUser,
      @NonNull TextView closeTextViewEditUser,
      @NonNull MaterialCardView deleteAccountButtonEditUser,
      @NonNull AutoCompleteTextView genderTextFieldEditUser,
      @NonNull TextInputLayout genderTextInputLayoutEditUser,
      @NonNull TextView generalSettingsTextViewEditUser,
      @NonNull LinearLayout heightBodyWeightLinearLayoutEditUser,
      @NonNull TextInputEditText heightTextFieldEditUser,
      @NonNull TextInputLayout heightTextInputLayoutEditUser,
      @NonNull MaterialButton imperialMaterialButtonEditUser,
      @NonNull TextInputEditText lastNameTextFieldEditUser,
      @NonNull TextInputLayout lastNameTextInputLayoutEditUser,
      @NonNull VitruveProgressView loadingProgressBarEditUser,
      @NonNull MaterialButtonToggleGroup manVelocityMetricToggleGroupEditUser,
      @NonNull MaterialButton metricMaterialButtonEditUser,
      @NonNull MaterialButton mpvMaterialButtonEditUser,
      @NonNull MaterialButton mvMaterialButtonEditUser,
      @NonNull TextInputEditText nameTextFieldEditUser,
      @NonNull TextInputLayout nameTextInputLayoutEditUser,
      @NonNull LinearLayout profileInfoLinearLayoutEditUser,
      @NonNull ImageView profilePictureImageViewEditUser,
      @NonNull AutoCompleteTextView profileTypeTextFieldEditUser,
      @NonNull TextInputLayout profileTypeTextInputLayoutEditUser,
      @NonNull TextView removeProfilePictureFabEditUser, @NonNull TextView saveTextViewEditUser,
      @NonNull TextView settingsTextViewEditUser,
      @NonNull MaterialButtonToggleGroup systemOfMeasurementToggleGroupEditUser) {
    // Plain assignments in parameter order. Adding a view means adding a field, a parameter here,
    // a lookup in bind and an argument in the call there, all kept in step.
    this.rootView = rootView;
    this.bodyWeightTextFieldEditUser = bodyWeightTextFieldEditUser;
    this.bodyWeightTextInputLayoutEditUser = bodyWeightTextInputLayoutEditUser;
    this.changeProfilePictureFabEditUser = changeProfilePictureFabEditUser;
    this.closeTextViewEditUser = closeTextViewEditUser;
    this.deleteAccountButtonEditUser = deleteAccountButtonEditUser;
    this.genderTextFieldEditUser = genderTextFieldEditUser;
    this.genderTextInputLayoutEditUser = genderTextInputLayoutEditUser;
    this.generalSettingsTextViewEditUser = generalSettingsTextViewEditUser;
    this.heightBodyWeightLinearLayoutEditUser = heightBodyWeightLinearLayoutEditUser;
    this.heightTextFieldEditUser = heightTextFieldEditUser;
    this.heightTextInputLayoutEditUser = heightTextInputLayoutEditUser;
    this.imperialMaterialButtonEditUser = imperialMaterialButtonEditUser;
    this.lastNameTextFieldEditUser = lastNameTextFieldEditUser;
    this.lastNameTextInputLayoutEditUser = lastNameTextInputLayoutEditUser;
    this.loadingProgressBarEditUser = loadingProgressBarEditUser;
    this.manVelocityMetricToggleGroupEditUser = manVelocityMetricToggleGroupEditUser;
    this.metricMaterialButtonEditUser = metricMaterialButtonEditUser;
    this.mpvMaterialButtonEditUser = mpvMaterialButtonEditUser;
    this.mvMaterialButtonEditUser = mvMaterialButtonEditUser;
    this.nameTextFieldEditUser = nameTextFieldEditUser;
    this.nameTextInputLayoutEditUser = nameTextInputLayoutEditUser;
    this.profileInfoLinearLayoutEditUser = profileInfoLinearLayoutEditUser;
    this.profilePictureImageViewEditUser = profilePictureImageViewEditUser;
    this.profileTypeTextFieldEditUser = profileTypeTextFieldEditUser;
    this.profileTypeTextInputLayoutEditUser = profileTypeTextInputLayoutEditUser;
    this.removeProfilePictureFabEditUser = removeProfilePictureFabEditUser;
    this.saveTextViewEditUser = saveTextViewEditUser;
    this.settingsTextViewEditUser = settingsTextViewEditUser;
    this.systemOfMeasurementToggleGroupEditUser = systemOfMeasurementToggleGroupEditUser;
  }

  /**
   * Narrows ViewBinding's getRoot return type to FrameLayout and returns the same object bind
   * received, so callers can use FrameLayout methods without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Form with no parent: the layout root gets no LayoutParams derived from a parent and is not
   * attached anywhere, so the caller must add getRoot to a container itself.
   */
  @NonNull
  public static BottomDialogEditUserBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing null and false means the addView branch in the other overload is never taken.
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, since the view is then added with
   * parent.addView.
   */
  @NonNull
  public static BottomDialogEditUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed so the inflater can build LayoutParams that match the parent's type.
    // attachToRoot is always false, so inflate returns the layout root itself rather than parent,
    // and bind needs that root.
    View root = inflater.inflate(R.layout.bottom_dialog_edit_user, parent, false);
    if (attachToParent) {
      // Attaching happens only after inflation, through an explicit addView, so the root returned
      // above is still the view passed to bind.
      parent.addView(root);
    }
    // bind runs after addView, so when it throws, the inflated view has already been added to
    // parent.
    return bind(root);
  }

  /**
   * Can be called directly on any already-inflated view tree. It needs all twenty-nine ids beneath
   * rootView, and it needs rootView itself to be a FrameLayout.
   */
  @NonNull
  public static BottomDialogEditUserBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Labeled block: each failed lookup breaks out of it. The break skips the return and falls
    // through to the throw below, with id still holding the id that was not found.
    missingId: {
      // Lookups run in this fixed order and stop at the first miss. If the layout lacks both this
      // view and save_text_view_edit_user, only this id is reported.
      id = R.id.body_weight_text_field_edit_user;
      // findChildViewById searches the views under rootView and returns null when none carries the
      // id. It does not match rootView itself.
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

      id = R.id.close_text_view_edit_user;
      TextView closeTextViewEditUser = ViewBindings.findChildViewById(rootView, id);
      if (closeTextViewEditUser == null) {
        break missingId;
      }

      id = R.id.delete_account_button_edit_user;
      MaterialCardView deleteAccountButtonEditUser = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.general_settings_text_view_edit_user;
      TextView generalSettingsTextViewEditUser = ViewBindings.findChildViewById(rootView, id);
      if (generalSettingsTextViewEditUser == null) {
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

      id = R.id.imperial_material_button_edit_user;
      MaterialButton imperialMaterialButtonEditUser = ViewBindings.findChildViewById(rootView, id);
      if (imperialMaterialButtonEditUser == null) {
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

      id = R.id.man_velocity_metric_toggle_group_edit_user;
      MaterialButtonToggleGroup manVelocityMetricToggleGroupEditUser = ViewBindings.findChildViewById(rootView, id);
      if (manVelocityMetricToggleGroupEditUser == null) {
        break missingId;
      }

      id = R.id.metric_material_button_edit_user;
      MaterialButton metricMaterialButtonEditUser = ViewBindings.findChildViewById(rootView, id);
      if (metricMaterialButtonEditUser == null) {
        break missingId;
      }

      id = R.id.mpv_material_button_edit_user;
      MaterialButton mpvMaterialButtonEditUser = ViewBindings.findChildViewById(rootView, id);
      if (mpvMaterialButtonEditUser == null) {
        break missingId;
      }

      id = R.id.mv_material_button_edit_user;
      MaterialButton mvMaterialButtonEditUser = ViewBindings.findChildViewById(rootView, id);
      if (mvMaterialButtonEditUser == null) {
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
      TextView removeProfilePictureFabEditUser = ViewBindings.findChildViewById(rootView, id);
      if (removeProfilePictureFabEditUser == null) {
        break missingId;
      }

      id = R.id.save_text_view_edit_user;
      TextView saveTextViewEditUser = ViewBindings.findChildViewById(rootView, id);
      if (saveTextViewEditUser == null) {
        break missingId;
      }

      id = R.id.settings_text_view_edit_user;
      TextView settingsTextViewEditUser = ViewBindings.findChildViewById(rootView, id);
      if (settingsTextViewEditUser == null) {
        break missingId;
      }

      // The last check. Getting past it means every local is non-null.
      id = R.id.system_of_measurement_toggle_group_edit_user;
      MaterialButtonToggleGroup systemOfMeasurementToggleGroupEditUser = ViewBindings.findChildViewById(rootView, id);
      if (systemOfMeasurementToggleGroupEditUser == null) {
        break missingId;
      }

      // The FrameLayout cast happens only here, after all lookups have succeeded. A root of
      // another type passes every lookup and then fails with ClassCastException.
      return new BottomDialogEditUserBinding((FrameLayout) rootView, bodyWeightTextFieldEditUser,
          bodyWeightTextInputLayoutEditUser, changeProfilePictureFabEditUser,
          closeTextViewEditUser, deleteAccountButtonEditUser, genderTextFieldEditUser,
          genderTextInputLayoutEditUser, generalSettingsTextViewEditUser,
          heightBodyWeightLinearLayoutEditUser, heightTextFieldEditUser, heightTextInputLayoutEditUser,
          imperialMaterialButtonEditUser, lastNameTextFieldEditUser, lastNameTextInputLayoutEditUser,
          loadingProgressBarEditUser, manVelocityMetricToggleGroupEditUser,
          metricMaterialButtonEditUser, mpvMaterialButtonEditUser, mvMaterialButtonEditUser,
          nameTextFieldEditUser, nameTextInputLayoutEditUser, profileInfoLinearLayoutEditUser,
          profilePictureImageViewEditUser, profileTypeTextFieldEditUser,
          profileTypeTextInputLayoutEditUser, removeProfilePictureFabEditUser, saveTextViewEditUser,
          settingsTextViewEditUser, systemOfMeasurementToggleGroupEditUser);
    }
    // Turns the int id back into its full resource name, in package:type/entry form, so the
    // message names the view by its layout id rather than by a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers that do not catch it crash inside inflate or
    // bind. Binding succeeds only once the layout declares the view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
