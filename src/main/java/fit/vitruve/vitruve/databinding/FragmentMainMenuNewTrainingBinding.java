/*
 * Binds the fragment_main_menu_new_training layout to eight typed view fields. inflate builds the
 * tree and passes its root to bind, which resolves four Guidelines, a CoordinatorLayout, a Button
 * and two TextViews by id. bind constructs the binding only when every one of them is present. A
 * missing id ends bind with a NullPointerException naming that id, and a root that is not a
 * ConstraintLayout fails its cast.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class FragmentMainMenuNewTrainingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Guidelines are zero-size positioning helpers, but they are still Views with ids, so bind
   * requires all four like visible views; removing one from the layout makes bind throw.
   */
  @NonNull
  public final Guideline endGuidelineControlsNewTraining;

  @NonNull
  public final Guideline endGuidelineNewTraining;

  @NonNull
  public final CoordinatorLayout snackBarCoordinatorLayoutNewTraining;

  /**
   * The binding attaches no listeners; whoever holds it must set click handling on this Button.
   */
  @NonNull
  public final Button startButtonNewTraining;

  @NonNull
  public final Guideline startGuidelineControlsNewTraining;

  @NonNull
  public final Guideline startGuidelineNewTraining;

  @NonNull
  public final TextView subtitleNewTraining;

  @NonNull
  public final TextView titleNewTraining;

  /**
   * Parameter order matches the argument list in bind's return, which is the only call site.
   */
  private FragmentMainMenuNewTrainingBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline endGuidelineControlsNewTraining,
      @NonNull Guideline endGuidelineNewTraining,
      @NonNull CoordinatorLayout snackBarCoordinatorLayoutNewTraining,
      @NonNull Button startButtonNewTraining,
      @NonNull Guideline startGuidelineControlsNewTraining,
      @NonNull Guideline startGuidelineNewTraining, @NonNull TextView subtitleNewTraining,
      @NonNull TextView titleNewTraining) {
    this.rootView = rootView;
    this.endGuidelineControlsNewTraining = endGuidelineControlsNewTraining;
    this.endGuidelineNewTraining = endGuidelineNewTraining;
    this.snackBarCoordinatorLayoutNewTraining = snackBarCoordinatorLayoutNewTraining;
    this.startButtonNewTraining = startButtonNewTraining;
    this.startGuidelineControlsNewTraining = startGuidelineControlsNewTraining;
    this.startGuidelineNewTraining = startGuidelineNewTraining;
    this.subtitleNewTraining = subtitleNewTraining;
    this.titleNewTraining = titleNewTraining;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainMenuNewTrainingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Needs a non-null parent when attachToParent is true, because parent.addView is called.
   * Attaching separately from inflate keeps root as the layout's own top view for bind.
   */
  @NonNull
  public static FragmentMainMenuNewTrainingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_main_menu_new_training, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainMenuNewTrainingBinding bind(@NonNull View rootView) {
    // Left at the last attempted id, so a break from the block below reports the first view that
    // was not found.
    int id;
    missingId: {
      // Each lookup searches all descendants of rootView, so these ids may sit at any depth in the
      // layout.
      id = R.id.end_guideline_controls_new_training;
      Guideline endGuidelineControlsNewTraining = ViewBindings.findChildViewById(rootView, id);
      if (endGuidelineControlsNewTraining == null) {
        break missingId;
      }

      id = R.id.end_guideline_new_training;
      Guideline endGuidelineNewTraining = ViewBindings.findChildViewById(rootView, id);
      if (endGuidelineNewTraining == null) {
        break missingId;
      }

      id = R.id.snack_bar_coordinator_layout_new_training;
      CoordinatorLayout snackBarCoordinatorLayoutNewTraining = ViewBindings.findChildViewById(rootView, id);
      if (snackBarCoordinatorLayoutNewTraining == null) {
        break missingId;
      }

      id = R.id.start_button_new_training;
      Button startButtonNewTraining = ViewBindings.findChildViewById(rootView, id);
      if (startButtonNewTraining == null) {
        break missingId;
      }

      id = R.id.start_guideline_controls_new_training;
      Guideline startGuidelineControlsNewTraining = ViewBindings.findChildViewById(rootView, id);
      if (startGuidelineControlsNewTraining == null) {
        break missingId;
      }

      id = R.id.start_guideline_new_training;
      Guideline startGuidelineNewTraining = ViewBindings.findChildViewById(rootView, id);
      if (startGuidelineNewTraining == null) {
        break missingId;
      }

      id = R.id.subtitle_new_training;
      TextView subtitleNewTraining = ViewBindings.findChildViewById(rootView, id);
      if (subtitleNewTraining == null) {
        break missingId;
      }

      id = R.id.title_new_training;
      TextView titleNewTraining = ViewBindings.findChildViewById(rootView, id);
      if (titleNewTraining == null) {
        break missingId;
      }

      // The ConstraintLayout cast happens only after all eight lookups succeed, so a wrong root
      // type shows up as a ClassCastException rather than a missing-view error.
      return new FragmentMainMenuNewTrainingBinding((ConstraintLayout) rootView,
          endGuidelineControlsNewTraining, endGuidelineNewTraining,
          snackBarCoordinatorLayoutNewTraining, startButtonNewTraining,
          startGuidelineControlsNewTraining, startGuidelineNewTraining, subtitleNewTraining,
          titleNewTraining);
    }
    // Example: if title_new_training is the only absent view, the message ends in
    // fit.vitruve.vitruve:id/title_new_training.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
