/*
 * Binds the views of the last-trainings info layout to typed fields. These cover the title,
 * exercise, weight and MPV text views, three date/MPV rows, the loading indicators, and the
 * ConstraintLayout Flow helpers among them. Both inflate overloads build the tree from
 * R.layout.fragment_last_trainings_info and pass its root to bind. bind performs 24 ID lookups in
 * a fixed order and stops at the first absent view. Only a complete set produces an instance; its
 * public final fields keep those views, and getRoot returns the root ConstraintLayout.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class FragmentLastTrainingsInfoBinding implements ViewBinding {
  /**
   * Root of the inflated tree, exposed through getRoot; it is the view passed to bind, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView descriptionTextViewLastTrainingsInfo;

  @NonNull
  public final TextView exerciseNameTextViewLastTrainingsInfo;

  @NonNull
  public final TextView exerciseTextViewLastTrainingsInfo;

  @NonNull
  public final TextView firstRepetitionDateTextViewLastTrainingsInfo;

  /**
   * A Flow is a ConstraintLayout helper that positions the views it references; it is bound like
   * any other child, so removing it from the layout makes bind fail just as a missing text view
   * would.
   */
  @NonNull
  public final Flow firstRepetitionFlowLastTrainingsInfo;

  @NonNull
  public final TextView firstRepetitionMpvTextViewLastTrainingsInfo;

  /**
   * The field type, not its name, decides what is required: the element with this ID must be a
   * LinearLayout, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout infoConstraintLayoutTrainingsInfo;

  /**
   * A nested ConstraintLayout, separate from the root held in rootView.
   */
  @NonNull
  public final ConstraintLayout lastTrainingsConstraintLayoutTrainingsInfo;

  @NonNull
  public final TextView lastTrainingsTextViewLastTrainingsInfo;

  /**
   * Required even when nothing is loading, because bind treats every lookup as mandatory.
   */
  @NonNull
  public final ProgressBar loadingProgressBarLastTrainingsInfo;

  @NonNull
  public final TextView loadingStateTextViewLastTrainingsInfo;

  /**
   * A further Flow helper, bound and required like the other three.
   */
  @NonNull
  public final Flow repetitionsFlowLastTrainingsInfo;

  @NonNull
  public final TextView secondRepetitionDateTextViewLastTrainingsInfo;

  @NonNull
  public final Flow secondRepetitionFlowLastTrainingsInfo;

  @NonNull
  public final TextView secondRepetitionMpvTextViewLastTrainingsInfo;

  @NonNull
  public final TextView thirdRepetitionDateTextViewLastTrainingsInfo;

  @NonNull
  public final Flow thirdRepetitionFlowLastTrainingsInfo;

  @NonNull
  public final TextView thirdRepetitionMpvTextViewLastTrainingsInfo;

  @NonNull
  public final Flow titleSubtitleFlowLastTrainingInfo;

  @NonNull
  public final TextView titleTextViewLastTrainingsInfo;

  @NonNull
  public final TextView trainingMaxMpvTextViewLastTrainingsInfo;

  @NonNull
  public final TextView trainingMaxMpvValueTextViewLastTrainingsInfo;

  @NonNull
  public final TextView weightTextViewLastTrainingsInfo;

  @NonNull
  public final TextView weightValueTextViewLastTrainingsInfo;

  /**
   * Arguments are positional and many neighbours share the TextView or Flow type, so swapping two
   * in the call from bind still compiles but puts views in the wrong fields; bind's argument order
   * must match this list.
   */
  private FragmentLastTrainingsInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView descriptionTextViewLastTrainingsInfo,
      @NonNull TextView exerciseNameTextViewLastTrainingsInfo,
      @NonNull TextView exerciseTextViewLastTrainingsInfo,
      @NonNull TextView firstRepetitionDateTextViewLastTrainingsInfo,
      @NonNull Flow firstRepetitionFlowLastTrainingsInfo,
      @NonNull TextView firstRepetitionMpvTextViewLastTrainingsInfo,
      @NonNull LinearLayout infoConstraintLayoutTrainingsInfo,
      @NonNull ConstraintLayout lastTrainingsConstraintLayoutTrainingsInfo,
      @NonNull TextView lastTrainingsTextViewLastTrainingsInfo,
      @NonNull ProgressBar loadingProgressBarLastTrainingsInfo,
      @NonNull TextView loadingStateTextViewLastTrainingsInfo,
      @NonNull Flow repetitionsFlowLastTrainingsInfo,
      @NonNull TextView secondRepetitionDateTextViewLastTrainingsInfo,
      @NonNull Flow secondRepetitionFlowLastTrainingsInfo,
      @NonNull TextView secondRepetitionMpvTextViewLastTrainingsInfo,
      @NonNull TextView thirdRepetitionDateTextViewLastTrainingsInfo,
      @NonNull Flow thirdRepetitionFlowLastTrainingsInfo,
      @NonNull TextView thirdRepetitionMpvTextViewLastTrainingsInfo,
      @NonNull Flow titleSubtitleFlowLastTrainingInfo,
      @NonNull TextView titleTextViewLastTrainingsInfo,
      @NonNull TextView trainingMaxMpvTextViewLastTrainingsInfo,
      @NonNull TextView trainingMaxMpvValueTextViewLastTrainingsInfo,
      @NonNull TextView weightTextViewLastTrainingsInfo,
      @NonNull TextView weightValueTextViewLastTrainingsInfo) {
    this.rootView = rootView;
    this.descriptionTextViewLastTrainingsInfo = descriptionTextViewLastTrainingsInfo;
    this.exerciseNameTextViewLastTrainingsInfo = exerciseNameTextViewLastTrainingsInfo;
    this.exerciseTextViewLastTrainingsInfo = exerciseTextViewLastTrainingsInfo;
    this.firstRepetitionDateTextViewLastTrainingsInfo = firstRepetitionDateTextViewLastTrainingsInfo;
    this.firstRepetitionFlowLastTrainingsInfo = firstRepetitionFlowLastTrainingsInfo;
    this.firstRepetitionMpvTextViewLastTrainingsInfo = firstRepetitionMpvTextViewLastTrainingsInfo;
    this.infoConstraintLayoutTrainingsInfo = infoConstraintLayoutTrainingsInfo;
    this.lastTrainingsConstraintLayoutTrainingsInfo = lastTrainingsConstraintLayoutTrainingsInfo;
    this.lastTrainingsTextViewLastTrainingsInfo = lastTrainingsTextViewLastTrainingsInfo;
    this.loadingProgressBarLastTrainingsInfo = loadingProgressBarLastTrainingsInfo;
    this.loadingStateTextViewLastTrainingsInfo = loadingStateTextViewLastTrainingsInfo;
    this.repetitionsFlowLastTrainingsInfo = repetitionsFlowLastTrainingsInfo;
    this.secondRepetitionDateTextViewLastTrainingsInfo = secondRepetitionDateTextViewLastTrainingsInfo;
    this.secondRepetitionFlowLastTrainingsInfo = secondRepetitionFlowLastTrainingsInfo;
    this.secondRepetitionMpvTextViewLastTrainingsInfo = secondRepetitionMpvTextViewLastTrainingsInfo;
    this.thirdRepetitionDateTextViewLastTrainingsInfo = thirdRepetitionDateTextViewLastTrainingsInfo;
    this.thirdRepetitionFlowLastTrainingsInfo = thirdRepetitionFlowLastTrainingsInfo;
    this.thirdRepetitionMpvTextViewLastTrainingsInfo = thirdRepetitionMpvTextViewLastTrainingsInfo;
    this.titleSubtitleFlowLastTrainingInfo = titleSubtitleFlowLastTrainingInfo;
    this.titleTextViewLastTrainingsInfo = titleTextViewLastTrainingsInfo;
    this.trainingMaxMpvTextViewLastTrainingsInfo = trainingMaxMpvTextViewLastTrainingsInfo;
    this.trainingMaxMpvValueTextViewLastTrainingsInfo = trainingMaxMpvValueTextViewLastTrainingsInfo;
    this.weightTextViewLastTrainingsInfo = weightTextViewLastTrainingsInfo;
    this.weightValueTextViewLastTrainingsInfo = weightValueTextViewLastTrainingsInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLastTrainingsInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so layout_ attributes on the root element are
    // ignored until the caller adds the view somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLastTrainingsInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attach is false only lets the inflater create layout params for it; any
    // attaching is done by the addView below.
    View root = inflater.inflate(R.layout.fragment_last_trainings_info, parent, false);
    // Passing true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // The attached and detached paths both end here, so an incomplete layout fails the same way in
    // either case.
    return bind(root);
  }

  @NonNull
  public static FragmentLastTrainingsInfoBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so a missing child view can be reported by name.
    int id;
    // Lookups run in alphabetical order of field name, and the first null ends the block. For
    // example, if both exercise_text_view and weight_text_view are absent, only the exercise ID is
    // named in the exception.
    missingId: {
      // findChildViewById searches below rootView rather than rootView itself, and its result is
      // cast to the declared local type, so a view of another class with this ID throws
      // ClassCastException instead of taking the missingId path.
      id = R.id.description_text_view_last_trainings_info;
      TextView descriptionTextViewLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextViewLastTrainingsInfo == null) {
        break missingId;
      }

      id = R.id.exercise_name_text_view_last_trainings_info;
      TextView exerciseNameTextViewLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (exerciseNameTextViewLastTrainingsInfo == null) {
        break missingId;
      }

      id = R.id.exercise_text_view_last_trainings_info;
      TextView exerciseTextViewLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (exerciseTextViewLastTrainingsInfo == null) {
        break missingId;
      }

      id = R.id.first_repetition_date_text_view_last_trainings_info;
      TextView firstRepetitionDateTextViewLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (firstRepetitionDateTextViewLastTrainingsInfo == null) {
        break missingId;
      }

      // The Flow helpers are located by ID in the same way as ordinary views, so each one needs
      // its own ID in the layout.
      id = R.id.first_repetition_flow_last_trainings_info;
      Flow firstRepetitionFlowLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (firstRepetitionFlowLastTrainingsInfo == null) {
        break missingId;
      }

      id = R.id.first_repetition_mpv_text_view_last_trainings_info;
      TextView firstRepetitionMpvTextViewLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (firstRepetitionMpvTextViewLastTrainingsInfo == null) {
        break missingId;
      }

      // Stored as a LinearLayout; if this ID belongs to a view of another type, the implicit cast
      // fails here.
      id = R.id.info_constraint_layout_trainings_info;
      LinearLayout infoConstraintLayoutTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (infoConstraintLayoutTrainingsInfo == null) {
        break missingId;
      }

      // Looked up below the root, so this ID must belong to a descendant; the root's own ID would
      // not satisfy it.
      id = R.id.last_trainings_constraint_layout_trainings_info;
      ConstraintLayout lastTrainingsConstraintLayoutTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (lastTrainingsConstraintLayoutTrainingsInfo == null) {
        break missingId;
      }

      id = R.id.last_trainings_text_view_last_trainings_info;
      TextView lastTrainingsTextViewLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (lastTrainingsTextViewLastTrainingsInfo == null) {
        break missingId;
      }

      // A platform ProgressBar; any subclass in the layout also satisfies this typed lookup.
      id = R.id.loading_progress_bar_last_trainings_info;
      ProgressBar loadingProgressBarLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarLastTrainingsInfo == null) {
        break missingId;
      }

      id = R.id.loading_state_text_view_last_trainings_info;
      TextView loadingStateTextViewLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (loadingStateTextViewLastTrainingsInfo == null) {
        break missingId;
      }

      // This Flow is required on its own, in addition to the three row Flows.
      id = R.id.repetitions_flow_last_trainings_info;
      Flow repetitionsFlowLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (repetitionsFlowLastTrainingsInfo == null) {
        break missingId;
      }

      id = R.id.second_repetition_date_text_view_last_trainings_info;
      TextView secondRepetitionDateTextViewLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (secondRepetitionDateTextViewLastTrainingsInfo == null) {
        break missingId;
      }

      id = R.id.second_repetition_flow_last_trainings_info;
      Flow secondRepetitionFlowLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (secondRepetitionFlowLastTrainingsInfo == null) {
        break missingId;
      }

      id = R.id.second_repetition_mpv_text_view_last_trainings_info;
      TextView secondRepetitionMpvTextViewLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (secondRepetitionMpvTextViewLastTrainingsInfo == null) {
        break missingId;
      }

      id = R.id.third_repetition_date_text_view_last_trainings_info;
      TextView thirdRepetitionDateTextViewLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (thirdRepetitionDateTextViewLastTrainingsInfo == null) {
        break missingId;
      }

      id = R.id.third_repetition_flow_last_trainings_info;
      Flow thirdRepetitionFlowLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (thirdRepetitionFlowLastTrainingsInfo == null) {
        break missingId;
      }

      id = R.id.third_repetition_mpv_text_view_last_trainings_info;
      TextView thirdRepetitionMpvTextViewLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (thirdRepetitionMpvTextViewLastTrainingsInfo == null) {
        break missingId;
      }

      // The constant's name differs slightly from the others in this group, so renaming the layout
      // ID must keep this exact constant in step.
      id = R.id.title_subtitle_flow_last_training_info;
      Flow titleSubtitleFlowLastTrainingInfo = ViewBindings.findChildViewById(rootView, id);
      if (titleSubtitleFlowLastTrainingInfo == null) {
        break missingId;
      }

      id = R.id.title_text_view_last_trainings_info;
      TextView titleTextViewLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (titleTextViewLastTrainingsInfo == null) {
        break missingId;
      }

      id = R.id.training_max_mpv_text_view_last_trainings_info;
      TextView trainingMaxMpvTextViewLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (trainingMaxMpvTextViewLastTrainingsInfo == null) {
        break missingId;
      }

      id = R.id.training_max_mpv_value_text_view_last_trainings_info;
      TextView trainingMaxMpvValueTextViewLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (trainingMaxMpvValueTextViewLastTrainingsInfo == null) {
        break missingId;
      }

      id = R.id.weight_text_view_last_trainings_info;
      TextView weightTextViewLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (weightTextViewLastTrainingsInfo == null) {
        break missingId;
      }

      // The last lookup; passing it means all 24 children were found and control reaches the
      // constructor call below.
      id = R.id.weight_value_text_view_last_trainings_info;
      TextView weightValueTextViewLastTrainingsInfo = ViewBindings.findChildViewById(rootView, id);
      if (weightValueTextViewLastTrainingsInfo == null) {
        break missingId;
      }

      // The root is cast without a check, so a layout whose top element is not a ConstraintLayout
      // throws ClassCastException here even when every child exists.
      return new FragmentLastTrainingsInfoBinding((ConstraintLayout) rootView,
          descriptionTextViewLastTrainingsInfo, exerciseNameTextViewLastTrainingsInfo,
          exerciseTextViewLastTrainingsInfo, firstRepetitionDateTextViewLastTrainingsInfo,
          firstRepetitionFlowLastTrainingsInfo, firstRepetitionMpvTextViewLastTrainingsInfo,
          infoConstraintLayoutTrainingsInfo, lastTrainingsConstraintLayoutTrainingsInfo,
          lastTrainingsTextViewLastTrainingsInfo, loadingProgressBarLastTrainingsInfo,
          loadingStateTextViewLastTrainingsInfo, repetitionsFlowLastTrainingsInfo,
          secondRepetitionDateTextViewLastTrainingsInfo, secondRepetitionFlowLastTrainingsInfo,
          secondRepetitionMpvTextViewLastTrainingsInfo, thirdRepetitionDateTextViewLastTrainingsInfo,
          thirdRepetitionFlowLastTrainingsInfo, thirdRepetitionMpvTextViewLastTrainingsInfo,
          titleSubtitleFlowLastTrainingInfo, titleTextViewLastTrainingsInfo,
          trainingMaxMpvTextViewLastTrainingsInfo, trainingMaxMpvValueTextViewLastTrainingsInfo,
          weightTextViewLastTrainingsInfo, weightValueTextViewLastTrainingsInfo);
    }
    // Reached only through a break, with id holding the failed lookup; getResourceName gives its
    // readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
