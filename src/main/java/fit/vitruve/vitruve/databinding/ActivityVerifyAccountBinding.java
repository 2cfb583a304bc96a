/*
 * Wraps the verify-account layout so callers reach its nested content binding and its loading
 * indicator through typed fields instead of id lookups. The inflate overloads inflate the layout
 * and hand the root to bind. bind resolves each required child by id and builds the instance. A
 * missing child stops construction with an exception naming that id. The instance only holds
 * references set once in the private constructor.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class ActivityVerifyAccountBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Holds a binding for the included content layout rather than a raw view, so views inside that
   * layout are reached through this object.
   */
  @NonNull
  public final LayoutVerifyAccountContentBinding layoutVerifyAccountContent;

  @NonNull
  public final VitruveProgressView loadingProgressBarVerifyAccount;

  private ActivityVerifyAccountBinding(@NonNull FrameLayout rootView,
      @NonNull LayoutVerifyAccountContentBinding layoutVerifyAccountContent,
      @NonNull VitruveProgressView loadingProgressBarVerifyAccount) {
    this.rootView = rootView;
    this.layoutVerifyAccountContent = layoutVerifyAccountContent;
    this.loadingProgressBarVerifyAccount = loadingProgressBarVerifyAccount;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVerifyAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVerifyAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while keeping attachment off lets the inflater apply the parent's layout
    // parameters without adding the view. Attaching is then done by hand below, so a true flag
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_verify_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVerifyAccountBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The content include is checked first, so if both children are absent the message names
      // layout_verify_account_content.
      id = R.id.layout_verify_account_content;
      View layoutVerifyAccountContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutVerifyAccountContent == null) {
        break missingId;
      }
      LayoutVerifyAccountContentBinding binding_layoutVerifyAccountContent = LayoutVerifyAccountContentBinding.bind(layoutVerifyAccountContent);

      id = R.id.loading_progress_bar_verify_account;
      VitruveProgressView loadingProgressBarVerifyAccount = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarVerifyAccount == null) {
        break missingId;
      }

      // The cast requires the layout's top-level view to be a FrameLayout; any other root class
      // fails here with ClassCastException.
      return new ActivityVerifyAccountBinding((FrameLayout) rootView, binding_layoutVerifyAccountContent, loadingProgressBarVerifyAccount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
