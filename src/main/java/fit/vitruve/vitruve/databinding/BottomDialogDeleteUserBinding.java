/*
 * Binds the delete-user bottom dialog layout, rooted at a MaterialCardView. It gives typed access
 * to two text views, an image, a loading indicator, and two MaterialCardViews serving as the
 * delete-account and go-back controls. bind looks up the six children in alphabetical field order
 * and throws with the resource name of the first missing one. Otherwise it passes all six, in
 * constructor order, to the private constructor. The inflate overloads inflate the layout and
 * delegate to bind, and the instance keeps only final references.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class BottomDialogDeleteUserBinding implements ViewBinding {
  /**
   * The root shares its MaterialCardView type with the two control fields; getRoot returns the
   * whole dialog card, not either control.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView areYouSureTextviewDeleteUser;

  /**
   * The control is a MaterialCardView rather than a Button, so click handling is attached to the
   * card itself.
   */
  @NonNull
  public final MaterialCardView deleteAccountButtonDeleteUser;

  @NonNull
  public final MaterialCardView goBackButtonDeleteUser;

  /**
   * Held alongside the controls so callers can show progress while the delete request runs.
   */
  @NonNull
  public final VitruveProgressView loadingProgressBarDeleteUser;

  @NonNull
  public final ImageView mainImageViewDeleteUser;

  @NonNull
  public final TextView youWontBeAbleTextviewDeleteUser;

  /**
   * Several parameters share a type: two TextViews and two MaterialCardViews. Swapped arguments
   * would still compile, so bind must keep the field order.
   */
  private BottomDialogDeleteUserBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView areYouSureTextviewDeleteUser,
      @NonNull MaterialCardView deleteAccountButtonDeleteUser,
      @NonNull MaterialCardView goBackButtonDeleteUser,
      @NonNull VitruveProgressView loadingProgressBarDeleteUser,
      @NonNull ImageView mainImageViewDeleteUser,
      @NonNull TextView youWontBeAbleTextviewDeleteUser) {
    this.rootView = rootView;
    this.areYouSureTextviewDeleteUser = areYouSureTextviewDeleteUser;
    this.deleteAccountButtonDeleteUser = deleteAccountButtonDeleteUser;
    this.goBackButtonDeleteUser = goBackButtonDeleteUser;
    this.loadingProgressBarDeleteUser = loadingProgressBarDeleteUser;
    this.mainImageViewDeleteUser = mainImageViewDeleteUser;
    this.youWontBeAbleTextviewDeleteUser = youWontBeAbleTextviewDeleteUser;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomDialogDeleteUserBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout parameters from, so the
    // root's layout attributes from XML are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomDialogDeleteUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only, and attachment is done by hand below. A true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.bottom_dialog_delete_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomDialogDeleteUserBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Views are checked in field order. For example, if both this text view and the go-back
      // button are missing, the message names are_you_sure_textview_delete_user.
      id = R.id.are_you_sure_textview_delete_user;
      TextView areYouSureTextviewDeleteUser = ViewBindings.findChildViewById(rootView, id);
      if (areYouSureTextviewDeleteUser == null) {
        break missingId;
      }

      id = R.id.delete_account_button_delete_user;
      // The declared MaterialCardView type acts as a cast on the inferred result. A view of
      // another class under this id throws ClassCastException here.
      MaterialCardView deleteAccountButtonDeleteUser = ViewBindings.findChildViewById(rootView, id);
      if (deleteAccountButtonDeleteUser == null) {
        break missingId;
      }

      id = R.id.go_back_button_delete_user;
      MaterialCardView goBackButtonDeleteUser = ViewBindings.findChildViewById(rootView, id);
      if (goBackButtonDeleteUser == null) {
        break missingId;
      }

      id = R.id.loading_progress_bar_delete_user;
      VitruveProgressView loadingProgressBarDeleteUser = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarDeleteUser == null) {
        break missingId;
      }

      id = R.id.main_image_view_delete_user;
      ImageView mainImageViewDeleteUser = ViewBindings.findChildViewById(rootView, id);
      if (mainImageViewDeleteUser == null) {
        break missingId;
      }

      id = R.id.you_wont_be_able_textview_delete_user;
      TextView youWontBeAbleTextviewDeleteUser = ViewBindings.findChildViewById(rootView, id);
      if (youWontBeAbleTextviewDeleteUser == null) {
        break missingId;
      }

      // The cast requires the layout's top-level view to be a MaterialCardView. The six children
      // follow the constructor's parameter order.
      return new BottomDialogDeleteUserBinding((MaterialCardView) rootView,
          areYouSureTextviewDeleteUser, deleteAccountButtonDeleteUser, goBackButtonDeleteUser,
          loadingProgressBarDeleteUser, mainImageViewDeleteUser, youWontBeAbleTextviewDeleteUser);
    }
    // Resolves the failing id to its full resource name, in package:type/name form, so the message
    // identifies which view was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
