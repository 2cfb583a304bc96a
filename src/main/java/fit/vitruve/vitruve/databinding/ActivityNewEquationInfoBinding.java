/*
 * Binds the R.layout.activity_new_equation_info hierarchy: a nested content section, reached
 * through LayoutNewEquationInfoContentBinding, and a VitruveProgressView. inflate builds the views
 * and calls bind. bind resolves and binds the content section first, then finds the progress view,
 * and throws naming the first missing id. The root is exposed as a ConstraintLayout.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class ActivityNewEquationInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LayoutNewEquationInfoContentBinding layoutNewEquationInfoContent;

  @NonNull
  public final VitruveProgressView loadingProgressBarNewEquationInfo;

  private ActivityNewEquationInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull LayoutNewEquationInfoContentBinding layoutNewEquationInfoContent,
      @NonNull VitruveProgressView loadingProgressBarNewEquationInfo) {
    this.rootView = rootView;
    this.layoutNewEquationInfoContent = layoutNewEquationInfoContent;
    this.loadingProgressBarNewEquationInfo = loadingProgressBarNewEquationInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNewEquationInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNewEquationInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets the parent size the root without adding it. Adding
    // happens only on request, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_new_equation_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNewEquationInfoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.layout_new_equation_info_content;
      View layoutNewEquationInfoContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutNewEquationInfoContent == null) {
        break missingId;
      }
      // The content View is bound before the progress view is looked up. Any exception from this
      // call therefore surfaces before a missing loading_progress_bar_new_equation_info could be
      // detected.
      LayoutNewEquationInfoContentBinding binding_layoutNewEquationInfoContent = LayoutNewEquationInfoContentBinding.bind(layoutNewEquationInfoContent);

      id = R.id.loading_progress_bar_new_equation_info;
      VitruveProgressView loadingProgressBarNewEquationInfo = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarNewEquationInfo == null) {
        break missingId;
      }

      // The cast assumes the inflated root is a ConstraintLayout; another root type throws
      // ClassCastException even after every child was found.
      return new ActivityNewEquationInfoBinding((ConstraintLayout) rootView,
          binding_layoutNewEquationInfoContent, loadingProgressBarNewEquationInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
