/*
 * Binds the activity_force_velocity_profile_info layout, whose root is the app's VitruveScrollView
 * holding one info text view. inflate expands the layout and passes its root to bind. bind finds
 * that text view by id, or throws a NullPointerException naming the id.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveScrollView;

public final class ActivityForceVelocityProfileInfoBinding implements ViewBinding {
  /**
   * Unlike the ConstraintLayout roots of the other bindings, this root is a VitruveScrollView, and
   * getRoot returns that type.
   */
  @NonNull
  private final VitruveScrollView rootView;

  @NonNull
  public final TextView infoTextViewForceVelocityProfileInfo;

  private ActivityForceVelocityProfileInfoBinding(@NonNull VitruveScrollView rootView,
      @NonNull TextView infoTextViewForceVelocityProfileInfo) {
    this.rootView = rootView;
    this.infoTextViewForceVelocityProfileInfo = infoTextViewForceVelocityProfileInfo;
  }

  @Override
  @NonNull
  public VitruveScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityForceVelocityProfileInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityForceVelocityProfileInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_force_velocity_profile_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityForceVelocityProfileInfoBinding bind(@NonNull View rootView) {
    // Even with a single lookup, id is declared outside the labeled block so the error path after
    // it can name the missing view.
    int id;
    missingId: {
      id = R.id.info_text_view_force_velocity_profile_info;
      TextView infoTextViewForceVelocityProfileInfo = ViewBindings.findChildViewById(rootView, id);
      if (infoTextViewForceVelocityProfileInfo == null) {
        break missingId;
      }

      // The root must be a VitruveScrollView, or this cast throws a ClassCastException.
      return new ActivityForceVelocityProfileInfoBinding((VitruveScrollView) rootView,
          infoTextViewForceVelocityProfileInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
