/*
 * Gives typed access to the item_exercise_filter layout: a ConstraintLayout root holding an icon,
 * a name text view and a NumberPicker. inflate builds the tree and passes its root to bind, which
 * fills all three fields or throws a NullPointerException naming the first missing id.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class ItemExerciseFilterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView iconImageViewExerciseFilterListItem;

  @NonNull
  public final TextView nameTextViewExerciseFilterItem;

  /**
   * A platform NumberPicker, so its range and displayed values are set by whoever holds the
   * binding; this class only exposes it.
   */
  @NonNull
  public final NumberPicker numberPickerExerciseItem;

  private ItemExerciseFilterBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView iconImageViewExerciseFilterListItem,
      @NonNull TextView nameTextViewExerciseFilterItem,
      @NonNull NumberPicker numberPickerExerciseItem) {
    this.rootView = rootView;
    this.iconImageViewExerciseFilterListItem = iconImageViewExerciseFilterListItem;
    this.nameTextViewExerciseFilterItem = nameTextViewExerciseFilterItem;
    this.numberPickerExerciseItem = numberPickerExerciseItem;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflated without a parent, so the root's layout attributes are not applied until a container
   * adds it.
   */
  @NonNull
  public static ItemExerciseFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemExerciseFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent fails at addView, because parent is used without a
    // check.
    View root = inflater.inflate(R.layout.item_exercise_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemExerciseFilterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in a fixed order, icon, then name, then picker, and that order decides which
      // id a failure reports.
      id = R.id.icon_image_view_exercise_filter_list_item;
      ImageView iconImageViewExerciseFilterListItem = ViewBindings.findChildViewById(rootView, id);
      if (iconImageViewExerciseFilterListItem == null) {
        break missingId;
      }

      id = R.id.name_text_view_exercise_filter_item;
      TextView nameTextViewExerciseFilterItem = ViewBindings.findChildViewById(rootView, id);
      if (nameTextViewExerciseFilterItem == null) {
        break missingId;
      }

      id = R.id.number_picker_exercise_item;
      NumberPicker numberPickerExerciseItem = ViewBindings.findChildViewById(rootView, id);
      if (numberPickerExerciseItem == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails this cast with a ClassCastException instead of
      // the missing-view error.
      return new ItemExerciseFilterBinding((ConstraintLayout) rootView,
          iconImageViewExerciseFilterListItem, nameTextViewExerciseFilterItem,
          numberPickerExerciseItem);
    }
    // For example, a layout without the picker produces a message ending in
    // id/number_picker_exercise_item.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
