/*
 * Binds the single_item_exercise layout to typed fields: a ConstraintLayout root and eight
 * children. The children are found under the same ids, and into the same field names, as in
 * LustItemExerciseBinding. Both inflate overloads finish in bind, which checks each child in a
 * fixed order and builds the binding only when all are present. The root is stored twice,
 * privately as rootView and publicly as constraintViewExerciseListItem. Both refer to the same
 * object. A missing child makes bind throw with that child's resource name.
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

public final class SingleItemExerciseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The same instance as rootView, since bind passes the one cast root for both parameters.
   */
  @NonNull
  public final ConstraintLayout constraintViewExerciseListItem;

  @NonNull
  public final LinearLayout controlsLayoutExerciseListItem;

  @NonNull
  public final ImageView downloadImageViewExerciseListItem;

  @NonNull
  public final ProgressBar downlodingProgressBarExerciseListItem;

  @NonNull
  public final Flow exerciseInfoButtonsFlowExerciseListItem;

  /**
   * Declared as plain View, so the lookup accepts any view class with this id.
   */
  @NonNull
  public final View foregroundViewExerciseListItem;

  @NonNull
  public final ImageView iconImageViewExerciseListItem;

  @NonNull
  public final TextView nameTextViewExerciseListItem;

  @NonNull
  public final TextView tagsTextViewExerciseListItem;

  /**
   * Private, so each instance comes from bind, after all eight lookups returned non-null.
   */
  private SingleItemExerciseBinding(@NonNull ConstraintLayout rootView,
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
  public static SingleItemExerciseBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes are not applied until the caller adds the
    // view to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SingleItemExerciseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, so the result is the item view itself and not the parent. A true
    // attachToParent then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.single_item_exercise, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SingleItemExerciseBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The cast comes first. A root of any other class throws a ClassCastException before a
      // single child is looked up.
      ConstraintLayout constraintViewExerciseListItem = (ConstraintLayout) rootView;

      id = R.id.controls_layout_exercise_list_item;
      // Each step assigns id before looking up its view. After a break, id holds the first id in
      // this order that had no view under the root.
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

      // rootView is cast once more and passed twice, so rootView and
      // constraintViewExerciseListItem end up as one reference.
      return new SingleItemExerciseBinding((ConstraintLayout) rootView, constraintViewExerciseListItem,
          controlsLayoutExerciseListItem, downloadImageViewExerciseListItem,
          downlodingProgressBarExerciseListItem, exerciseInfoButtonsFlowExerciseListItem,
          foregroundViewExerciseListItem, iconImageViewExerciseListItem, nameTextViewExerciseListItem,
          tagsTextViewExerciseListItem);
    }
    // Reached only by a break. The resource name comes out as package:type/entry, so a missing
    // name view gives text ending in id/name_text_view_exercise_list_item.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
