/*
 * Binds the activity_initial_load layout and exposes its version text, a platform ProgressBar and
 * a logo image as final fields. The inflate overloads expand the layout and delegate to bind. bind
 * finds the three children by id in declaration order, casts the root to ConstraintLayout and
 * builds the holder. A missing child makes bind throw a NullPointerException naming its id.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class ActivityInitialLoadBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView appVersionInitialLoad;

  /**
   * A plain android.widget.ProgressBar rather than the VitruveProgressView used by the other
   * bindings, so the layout element for this id must be a ProgressBar or a subclass.
   */
  @NonNull
  public final ProgressBar progressBarInitialLoad;

  @NonNull
  public final ImageView vbtLogoImageViewInitialLoad;

  private ActivityInitialLoadBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView appVersionInitialLoad, @NonNull ProgressBar progressBarInitialLoad,
      @NonNull ImageView vbtLogoImageViewInitialLoad) {
    this.rootView = rootView;
    this.appVersionInitialLoad = appVersionInitialLoad;
    this.progressBarInitialLoad = progressBarInitialLoad;
    this.vbtLogoImageViewInitialLoad = vbtLogoImageViewInitialLoad;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInitialLoadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInitialLoadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; when attachToParent is true, the caller must pass a non-null
    // parent for the addView below.
    View root = inflater.inflate(R.layout.activity_initial_load, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInitialLoadBinding bind(@NonNull View rootView) {
    // The first lookup that fails breaks out with the id of the missing view.
    int id;
    missingId: {
      id = R.id.app_version_initial_load;
      TextView appVersionInitialLoad = ViewBindings.findChildViewById(rootView, id);
      if (appVersionInitialLoad == null) {
        break missingId;
      }

      // Checked only after the version text was found, so if both are missing the error names
      // app_version_initial_load.
      id = R.id.progress_bar_initial_load;
      ProgressBar progressBarInitialLoad = ViewBindings.findChildViewById(rootView, id);
      if (progressBarInitialLoad == null) {
        break missingId;
      }

      id = R.id.vbt_logo_image_view_initial_load;
      ImageView vbtLogoImageViewInitialLoad = ViewBindings.findChildViewById(rootView, id);
      if (vbtLogoImageViewInitialLoad == null) {
        break missingId;
      }

      // All three views were found, so the holder is built with them in constructor order; the
      // root must be a ConstraintLayout for the cast.
      return new ActivityInitialLoadBinding((ConstraintLayout) rootView, appVersionInitialLoad,
          progressBarInitialLoad, vbtLogoImageViewInitialLoad);
    }
    // getResourceName turns the int id into a package-qualified name; if the logo lookup failed,
    // that name ends with id/vbt_logo_image_view_initial_load.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
