/*
 * Binds the default_item_exercise layout, whose root is itself a ConstraintLayout exposed as a
 * field. inflate inflates the layout without attaching it, adds it to parent when asked, and calls
 * bind. bind casts the root, looks up eight child views by id in a fixed order, and throws a
 * NullPointerException naming the first id it cannot find. Only when all eight are found does it
 * call the private constructor, so every field of a binding is non-null and fixed.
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

public final class DefaultItemExerciseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView: bind takes it from the root cast rather than from a lookup. So it
   * exists whenever bind succeeds, and getRoot and this field are interchangeable.
   */
  @NonNull
  public final ConstraintLayout constraintViewExerciseListItem;

  @NonNull
  public final LinearLayout controlsLayoutExerciseListItem;

  @NonNull
  public final ImageView downloadImageViewExerciseListItem;

  @NonNull
  public final ProgressBar downlodingProgressBarExerciseListItem;

  /**
   * Flow is a ConstraintLayout helper view. It is looked up and null-checked like any other child.
   */
  @NonNull
  public final Flow exerciseInfoButtonsFlowExerciseListItem;

  @NonNull
  public final View foregroundViewExerciseListItem;

  @NonNull
  public final ImageView iconImageViewExerciseListItem;

  @NonNull
  public final TextView nameTextViewExerciseListItem;

  @NonNull
  public final TextView tagsTextViewExerciseListItem;

  /**
   * Receives the root twice, as rootView and as constraintViewExerciseListItem, because bind
   * passes the same view for both.
   */
  private DefaultItemExerciseBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout constraintViewExerciseListItem,
      @NonNull LinearLayout controlsLayoutExerciseListItem,
      @NonNull ImageView downloadImageViewExerciseListItem,
      @NonNull ProgressBar downlodingProgressBarExerciseListItem,
      @NonNull Flow exerciseInfoButtonsFlowExerciseListItem,
      @NonNull View foregroundViewExerciseListItem,
      @NonNull ImageView iconImageViewExerciseListItem,
      @NonNull TextView nameTextViewExerciseListItem,
      @NonNull TextView tagsTextViewExerciseListItem) {
    this.rootView = rootView;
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
  public static DefaultItemExerciseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DefaultItemExerciseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so the returned view is the item root that bind casts.
    // When attachToParent is true, the root is added to parent afterwards.
    View root = inflater.inflate(R.layout.default_item_exercise, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DefaultItemExerciseBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    missingId: {
      // This cast of the root runs before any lookup. A root of another type therefore fails with
      // ClassCastException at once, before any missing child could be reported.
      ConstraintLayout constraintViewExerciseListItem = (ConstraintLayout) rootView;

      // From here on, each lookup sets id first, so the throw below reports the id of whichever
      // view was not found. The cast above sets no id.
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
      // Typed as plain View, so any view class at this id passes.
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

      // rootView is cast again here, giving the same object as constraintViewExerciseListItem.
      return new DefaultItemExerciseBinding((ConstraintLayout) rootView,
          constraintViewExerciseListItem, controlsLayoutExerciseListItem,
          downloadImageViewExerciseListItem, downlodingProgressBarExerciseListItem,
          exerciseInfoButtonsFlowExerciseListItem, foregroundViewExerciseListItem,
          iconImageViewExerciseListItem, nameTextViewExerciseListItem, tagsTextViewExerciseListItem);
    }
    // Reached only through a break, with id holding the missing view's id. getResourceName turns
    // that id into its full name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
