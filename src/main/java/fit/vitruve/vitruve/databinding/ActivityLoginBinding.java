/*
 * Gives typed access to the views of R.layout.activity_login. Both inflate overloads build the
 * hierarchy and hand its root to bind. bind looks up each required descendant in alphabetical
 * order of id and binds the login_activity_content subtree through LayoutLoginContentBinding. It
 * then either returns a fully populated, unchanging instance or throws, naming the first id it
 * could not find.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout formLogin;

  @NonNull
  public final VitruveProgressView loadingProgressBarLogin;

  @NonNull
  public final LayoutLoginContentBinding loginActivityContent;

  /**
   * Refers to the same object as rootView, because bind fills it by casting the root instead of
   * searching for it.
   */
  @NonNull
  public final FrameLayout rootActivityLogin;

  @NonNull
  public final ImageView vitruveVbtLogoLogin;

  private ActivityLoginBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout formLogin,
      @NonNull VitruveProgressView loadingProgressBarLogin,
      @NonNull LayoutLoginContentBinding loginActivityContent,
      @NonNull FrameLayout rootActivityLogin, @NonNull ImageView vitruveVbtLogoLogin) {
    this.rootView = rootView;
    this.formLogin = formLogin;
    this.loadingProgressBarLogin = loadingProgressBarLogin;
    this.loginActivityContent = loginActivityContent;
    this.rootActivityLogin = rootActivityLogin;
    this.vitruveVbtLogoLogin = vitruveVbtLogoLogin;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so the parent only supplies the root's layout
    // params and attaching happens below; with attachToParent true, a null parent makes addView
    // throw.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so when a break leaves this block, id holds the
    // first view that was not found and later ids are never checked.
    missingId: {
      id = R.id.form_login;
      LinearLayout formLogin = ViewBindings.findChildViewById(rootView, id);
      if (formLogin == null) {
        break missingId;
      }

      id = R.id.loading_progress_bar_login;
      VitruveProgressView loadingProgressBarLogin = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarLogin == null) {
        break missingId;
      }

      id = R.id.login_activity_content;
      View loginActivityContent = ViewBindings.findChildViewById(rootView, id);
      if (loginActivityContent == null) {
        break missingId;
      }
      LayoutLoginContentBinding binding_loginActivityContent = LayoutLoginContentBinding.bind(loginActivityContent);

      // findChildViewById searches only descendants, so the root itself is taken from rootView; a
      // root that is not a FrameLayout throws ClassCastException here.
      FrameLayout rootActivityLogin = (FrameLayout) rootView;

      id = R.id.vitruve_vbt_logo_login;
      ImageView vitruveVbtLogoLogin = ViewBindings.findChildViewById(rootView, id);
      if (vitruveVbtLogoLogin == null) {
        break missingId;
      }

      return new ActivityLoginBinding((FrameLayout) rootView, formLogin, loadingProgressBarLogin,
          binding_loginActivityContent, rootActivityLogin, vitruveVbtLogoLogin);
    }
    // getResourceName gives a readable package:type/entry name, so a missing form_login yields a
    // message ending in id/form_login.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
