/*
 * Binds the weight-picker layout, whose top-level view is a VitruveScrollView, and exposes only
 * the binding of the included content layout. bind finds that one child, wraps it with its own
 * binding and builds the instance. If the child is absent, its id is reported in a
 * NullPointerException. Both inflate overloads end in bind.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveScrollView;

public final class ActivityWeightPickerBinding implements ViewBinding {
  @NonNull
  private final VitruveScrollView rootView;

  /**
   * The only child exposed; the picker's inner views are reached through this nested binding.
   */
  @NonNull
  public final LayoutWeightPickerContentBinding layoutWeightPickerContent;

  private ActivityWeightPickerBinding(@NonNull VitruveScrollView rootView,
      @NonNull LayoutWeightPickerContentBinding layoutWeightPickerContent) {
    this.rootView = rootView;
    this.layoutWeightPickerContent = layoutWeightPickerContent;
  }

  @Override
  @NonNull
  public VitruveScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWeightPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWeightPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here. Attachment happens below and needs a
    // non-null parent when requested.
    View root = inflater.inflate(R.layout.activity_weight_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWeightPickerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.layout_weight_picker_content;
      View layoutWeightPickerContent = ViewBindings.findChildViewById(rootView, id);
      if (layoutWeightPickerContent == null) {
        break missingId;
      }
      // The included content is bound right after it is found, so any failure there surfaces
      // before this binding exists.
      LayoutWeightPickerContentBinding binding_layoutWeightPickerContent = LayoutWeightPickerContentBinding.bind(layoutWeightPickerContent);

      // The cast requires the layout's top-level view to be a VitruveScrollView.
      return new ActivityWeightPickerBinding((VitruveScrollView) rootView,
          binding_layoutWeightPickerContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
