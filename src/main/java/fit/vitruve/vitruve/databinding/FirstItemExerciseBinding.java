/*
 * Gives typed access to the views of the first_item_exercise layout: a ConstraintLayout root
 * holding name and tag text views, icon and download images, a progress bar, a controls
 * LinearLayout, a Flow helper and a foreground view. inflate creates the layout and hands it to
 * bind. bind looks up each child by id in a fixed order and builds the binding only when all eight
 * are found. The first missing view stops the lookup with a NullPointerException that names its
 * id.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public final class FirstItemExerciseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout constraintViewExerciseListItem;

  @NonNull
  public final LinearLayout controlsLayoutExerciseListItem;

  @NonNull
  public final ImageView downloadImageViewExerciseListItem;

  /**
   * The spelling matches the id downloding_progress_bar_exercise_list_item that bind looks up.
   */
  @NonNull
  public final ProgressBar downlodingProgressBarExerciseListItem;

  /**
   * Flow is a ConstraintLayout helper that arranges referenced views, yet bind finds it by id like
   * any other child.
   */
  @NonNull
  public final Flow exerciseInfoButtonsFlowExerciseListItem;

  /**
   * This field is typed as a plain View, so any widget carrying this id satisfies the lookup.
   */
  @NonNull
  public final View foregroundViewExerciseListItem;

  @NonNull
  public final ImageView iconImageViewExerciseListItem;

  @NonNull
  public final TextView nameTextViewExerciseListItem;

  @NonNull
  public final TextView tagsTextViewExerciseListItem;

  private FirstItemExerciseBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout constraintViewExerciseListItem,
      @NonNull LinearLayout controlsLayoutExerciseListItem,
      @NonNull ImageView downloadImageViewExerciseListItem,
      @NonNull ProgressBar downlodingProgressBarExerciseListItem,
      @NonNull Flow exerciseInfoButtonsFlowExerciseListItem,
      @NonNull View foregroundViewExerciseListItem, @NonNull ImageView iconImageViewExerciseListItem,
      @NonNull TextView nameTextViewExerciseListItem,
      @NonNull TextView tagsTextViewExerciseListItem) {
    this.rootView = rootView;
    // This is the same object as rootView; the root is exposed under this name too.
    this.constraintViewExerciseListItem = constraintViewExerciseListItem;
    this.controlsLayoutExerciseListItem = controlsLayoutExerciseListItem;
    this.downloadImageViewExerciseListItem = downloadImageViewExerciseListItem;
    this.downlodingProgressBarExerciseListItem = downlodingProgressBarExerciseListItem;
    this.exerciseInfoButtonsFlowExerciseListItem = exerciseInfoButtonsFlowExerciseListItem;
    this.foregroundViewExerciseListItem = foregroundViewExerciseListItem;
    this.iconImageViewExerciseListItem = iconImageViewExerciseListItem;
    this.nameTextViewExerciseListItem = nameTextViewExerciseListItem;
    this.tagsTextViewExerciseListItem = tagsTextViewExerciseListItem;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FirstItemExerciseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FirstItemExerciseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, the parent only supplies layout parameters, and attaching is left to the check
    // below.
    View root = inflater.inflate(R.layout.first_item_exercise, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true. The one-argument inflate passes
      // null with false, so it never reaches this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FirstItemExerciseBinding bind(@NonNull View rootView) {
    // The root needs no lookup; the cast throws ClassCastException if the layout's root is not a
    // ConstraintLayout.
    ConstraintLayout constraintViewExerciseListItem = (ConstraintLayout) rootView;

    int id;
    // Each failed lookup breaks out of this block with id still holding that lookup's resource id.
    // For example, if the icon is absent, id equals R.id.icon_image_view_exercise_list_item at the
    // break, the views already found are dropped, and the message names the icon id.
    missingId: {
      // Lookups run in this fixed order, which decides which id is reported when several are
      // missing. findChildViewById searches the root's descendants, not the root itself.
      id = R.id.controls_layout_exercise_list_item;
      LinearLayout controlsLayoutExerciseListItem = ViewBindings.findChildViewById(rootView, id);
      if (controlsLayoutExerciseListItem == null) {
        break missingId;
      }

      id = R.id.download_image_view_exercise_list_item;
      ImageView downloadImageViewExerciseListItem = ViewBindings.findChildViewById(rootView, id);
      if (downloadImageViewExerciseListItem == null) {
        break missingId;
      }

      id = R.id.downloding_progress_bar_exercise_list_item;
      ProgressBar downlodingProgressBarExerciseListItem = ViewBindings.findChildViewById(rootView, id);
      if (downlodingProgressBarExerciseListItem == null) {
        break missingId;
      }

      id = R.id.exercise_info_buttons_flow_exercise_list_item;
      Flow exerciseInfoButtonsFlowExerciseListItem = ViewBindings.findChildViewById(rootView, id);
      if (exerciseInfoButtonsFlowExerciseListItem == null) {
        break missingId;
      }

      id = R.id.foreground_view_exercise_list_item;
      View foregroundViewExerciseListItem = ViewBindings.findChildViewById(rootView, id);
      if (foregroundViewExerciseListItem == null) {
        break missingId;
      }

      id = R.id.icon_image_view_exercise_list_item;
      ImageView iconImageViewExerciseListItem = ViewBindings.findChildViewById(rootView, id);
      if (iconImageViewExerciseListItem == null) {
        break missingId;
      }

      id = R.id.name_text_view_exercise_list_item;
      TextView nameTextViewExerciseListItem = ViewBindings.findChildViewById(rootView, id);
      if (nameTextViewExerciseListItem == null) {
        break missingId;
      }

      id = R.id.tags_text_view_exercise_list_item;
      TextView tagsTextViewExerciseListItem = ViewBindings.findChildViewById(rootView, id);
      if (tagsTextViewExerciseListItem == null) {
        break missingId;
      }

      // Reaching this line means all eight lookups returned non-null views, which satisfies the
      // constructor's @NonNull parameters.
      return new FirstItemExerciseBinding((ConstraintLayout) rootView,
          constraintViewExerciseListItem, controlsLayoutExerciseListItem,
          downloadImageViewExerciseListItem, downlodingProgressBarExerciseListItem,
          exerciseInfoButtonsFlowExerciseListItem, foregroundViewExerciseListItem,
          iconImageViewExerciseListItem, nameTextViewExerciseListItem,
          tagsTextViewExerciseListItem);
    }
    // getResourceName turns the numeric id back into its full resource name for the message. This
    // needs the id to exist in the view's resources, which holds for the R.id constants set above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
