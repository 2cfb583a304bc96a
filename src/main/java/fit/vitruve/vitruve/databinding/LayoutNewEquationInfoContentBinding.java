/*
 * Binds the new-equation information content layout, rooted at a ConstraintLayout, to one object
 * holding its title and description labels, action buttons, the image and its card, a Flow helper
 * and three guidelines. Callers reach it through either inflate overload, which inflates the
 * layout and hands it to bind, or call bind directly on an existing tree. bind resolves all twelve
 * child views in declaration order and builds the binding only if each lookup succeeds. Otherwise
 * it throws a NullPointerException with the resource name of the first view it could not find.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class LayoutNewEquationInfoContentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button continueButtonNewEquationInfo;

  /**
   * This field resolves R.id.end_guideline_controls_login, the same id constant the login content
   * binding uses. R ids are shared across the whole app, but each lookup stays under the root
   * given to bind, so the two layouts do not clash.
   */
  @NonNull
  public final Guideline endGuidelineControlsLogin;

  /**
   * Flow is a ConstraintLayout virtual helper that positions the views it references. It must
   * still exist in the layout under the id flow, or bind fails.
   */
  @NonNull
  public final Flow flow;

  @NonNull
  public final Guideline imageGuideLineNewEquationInfo;

  @NonNull
  public final TextView startANewTestTextViewNewEquationInfo;

  @NonNull
  public final Guideline startGuidelineControlsNewEquationInfo;

  @NonNull
  public final TextView startTestDescriptionTextViewNewEquationInfo;

  @NonNull
  public final TextView titleTextViewNewEquationInfo;

  @NonNull
  public final CardView trainingManCardViewNewEquationInfo;

  @NonNull
  public final ImageView trainingManImageViewNewEquationInfo;

  @NonNull
  public final Button vbtCamButtonNewEquationInfo;

  @NonNull
  public final ImageButton vbtCamMoreInfoButtonTrainingSettings;

  /**
   * Reached only from bind, after every one of the twelve references has been checked for null, so
   * no public field can hold null.
   */
  private LayoutNewEquationInfoContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button continueButtonNewEquationInfo,
      @NonNull Guideline endGuidelineControlsLogin, @NonNull Flow flow,
      @NonNull Guideline imageGuideLineNewEquationInfo,
      @NonNull TextView startANewTestTextViewNewEquationInfo,
      @NonNull Guideline startGuidelineControlsNewEquationInfo,
      @NonNull TextView startTestDescriptionTextViewNewEquationInfo,
      @NonNull TextView titleTextViewNewEquationInfo,
      @NonNull CardView trainingManCardViewNewEquationInfo,
      @NonNull ImageView trainingManImageViewNewEquationInfo,
      @NonNull Button vbtCamButtonNewEquationInfo,
      @NonNull ImageButton vbtCamMoreInfoButtonTrainingSettings) {
    this.rootView = rootView;
    this.continueButtonNewEquationInfo = continueButtonNewEquationInfo;
    this.endGuidelineControlsLogin = endGuidelineControlsLogin;
    this.flow = flow;
    this.imageGuideLineNewEquationInfo = imageGuideLineNewEquationInfo;
    this.startANewTestTextViewNewEquationInfo = startANewTestTextViewNewEquationInfo;
    this.startGuidelineControlsNewEquationInfo = startGuidelineControlsNewEquationInfo;
    this.startTestDescriptionTextViewNewEquationInfo = startTestDescriptionTextViewNewEquationInfo;
    this.titleTextViewNewEquationInfo = titleTextViewNewEquationInfo;
    this.trainingManCardViewNewEquationInfo = trainingManCardViewNewEquationInfo;
    this.trainingManImageViewNewEquationInfo = trainingManImageViewNewEquationInfo;
    this.vbtCamButtonNewEquationInfo = vbtCamButtonNewEquationInfo;
    this.vbtCamMoreInfoButtonTrainingSettings = vbtCamMoreInfoButtonTrainingSettings;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no parent-based layout parameters and is not attached anywhere.
   */
  @NonNull
  public static LayoutNewEquationInfoContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation always passes attachToRoot false, so a non-null parent only supplies the root's
   * layout parameters. Attaching is done afterwards with addView, so attachToParent true requires
   * a non-null parent.
   */
  @NonNull
  public static LayoutNewEquationInfoContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_new_equation_info_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNewEquationInfoContentBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id for the error below.
    int id;
    missingId: {
      // Each step stores the id before its lookup, so the id at a break always names the missing
      // view. If the continue button and the first guideline exist but the Flow helper is absent,
      // id ends as R.id.flow and the nine remaining lookups never run.
      id = R.id.continue_button_new_equation_info;
      // findChildViewById runs findViewById on each child of rootView, which searches all depths,
      // so the image nested inside its card can be found as well.
      Button continueButtonNewEquationInfo = ViewBindings.findChildViewById(rootView, id);
      if (continueButtonNewEquationInfo == null) {
        break missingId;
      }

      id = R.id.end_guideline_controls_login;
      Guideline endGuidelineControlsLogin = ViewBindings.findChildViewById(rootView, id);
      if (endGuidelineControlsLogin == null) {
        break missingId;
      }

      id = R.id.flow;
      Flow flow = ViewBindings.findChildViewById(rootView, id);
      if (flow == null) {
        break missingId;
      }

      id = R.id.image_guide_line_new_equation_info;
      Guideline imageGuideLineNewEquationInfo = ViewBindings.findChildViewById(rootView, id);
      if (imageGuideLineNewEquationInfo == null) {
        break missingId;
      }

      id = R.id.start_a_new_test_text_view_new_equation_info;
      TextView startANewTestTextViewNewEquationInfo = ViewBindings.findChildViewById(rootView, id);
      if (startANewTestTextViewNewEquationInfo == null) {
        break missingId;
      }

      id = R.id.start_guideline_controls_new_equation_info;
      Guideline startGuidelineControlsNewEquationInfo = ViewBindings.findChildViewById(rootView, id);
      if (startGuidelineControlsNewEquationInfo == null) {
        break missingId;
      }

      id = R.id.start_test_description_text_view_new_equation_info;
      TextView startTestDescriptionTextViewNewEquationInfo = ViewBindings.findChildViewById(rootView, id);
      if (startTestDescriptionTextViewNewEquationInfo == null) {
        break missingId;
      }

      id = R.id.title_text_view_new_equation_info;
      TextView titleTextViewNewEquationInfo = ViewBindings.findChildViewById(rootView, id);
      if (titleTextViewNewEquationInfo == null) {
        break missingId;
      }

      id = R.id.training_man_card_view_new_equation_info;
      CardView trainingManCardViewNewEquationInfo = ViewBindings.findChildViewById(rootView, id);
      if (trainingManCardViewNewEquationInfo == null) {
        break missingId;
      }

      id = R.id.training_man_image_view_new_equation_info;
      ImageView trainingManImageViewNewEquationInfo = ViewBindings.findChildViewById(rootView, id);
      if (trainingManImageViewNewEquationInfo == null) {
        break missingId;
      }

      id = R.id.vbt_cam_button_new_equation_info;
      Button vbtCamButtonNewEquationInfo = ViewBindings.findChildViewById(rootView, id);
      if (vbtCamButtonNewEquationInfo == null) {
        break missingId;
      }

      id = R.id.vbt_cam_more_info_button_training_settings;
      ImageButton vbtCamMoreInfoButtonTrainingSettings = ViewBindings.findChildViewById(rootView, id);
      if (vbtCamMoreInfoButtonTrainingSettings == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout. A different root type throws
      // ClassCastException here, even after every child lookup succeeded.
      return new LayoutNewEquationInfoContentBinding((ConstraintLayout) rootView,
          continueButtonNewEquationInfo, endGuidelineControlsLogin, flow,
          imageGuideLineNewEquationInfo, startANewTestTextViewNewEquationInfo,
          startGuidelineControlsNewEquationInfo, startTestDescriptionTextViewNewEquationInfo,
          titleTextViewNewEquationInfo, trainingManCardViewNewEquationInfo,
          trainingManImageViewNewEquationInfo, vbtCamButtonNewEquationInfo,
          vbtCamMoreInfoButtonTrainingSettings);
    }
    // getResourceName maps the integer id to a package:id/entry string, for example
    // package:id/flow, which names the missing view in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a layout edit that removes or renames any of these ids fails immediately
    // at bind, rather than leaving a null field to fail later at its first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
