/*
 * Wraps the sign-up screen layout so callers reach its two required children through typed final
 * fields instead of repeated id lookups. Both inflate overloads build the view tree from the
 * layout resource and pass its root to bind. bind looks up each child by id, wraps the nested
 * content view in its own binding, and either returns a fully populated instance or throws naming
 * the first id it could not find.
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

public final class ActivitySignUpBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LayoutSignUpContentBinding layoutSignUpContent;

  @NonNull
  public final VitruveProgressView loadingProgressBarSignUp;

  private ActivitySignUpBinding(@NonNull FrameLayout rootView,
      @NonNull LayoutSignUpContentBinding layoutSignUpContent,
      @NonNull VitruveProgressView loadingProgressBarSignUp) {
    this.rootView = rootView;
    this.layoutSignUpContent = layoutSignUpContent;
    this.loadingProgressBarSignUp = loadingProgressBarSignUp;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignUpBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignUpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while always inflating with attach false lets the parent supply layout params
    // but keeps root as the returned view; when attachToParent is true, parent must be non-null
    // for addView.
    View root = inflater.inflate(R.layout.activity_sign_up, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignUpBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Any break leaves this block with id still holding the failed lookup, skipping the return and
    // falling to the error path.
    missingId: {
      id = R.id.layout_sign_up_content;
      View layoutSignUpContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutSignUpContent == null) {
        break missingId;
      }
      // The nested binding does its own lookups and can throw for its own absent children before
      // the progress view is checked.
      LayoutSignUpContentBinding binding_layoutSignUpContent = LayoutSignUpContentBinding.bind(layoutSignUpContent);

      id = R.id.loading_progress_bar_sign_up;
      VitruveProgressView loadingProgressBarSignUp = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarSignUp == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; binding any other view type
      // throws ClassCastException.
      return new ActivitySignUpBinding((FrameLayout) rootView, binding_layoutSignUpContent,
          loadingProgressBarSignUp);
    }
    // If the progress view lookup returns null, id is loading_progress_bar_sign_up here, and its
    // full resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
