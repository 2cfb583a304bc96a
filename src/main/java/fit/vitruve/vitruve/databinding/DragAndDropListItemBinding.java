/*
 * Wraps the drag_and_drop_list_item layout, a FrameLayout root holding one TextView, so callers
 * reach that text view through a typed field instead of looking it up. Callers either use inflate,
 * which builds the view and passes it to bind, or call bind on a view inflated elsewhere. bind
 * finds the child by id and throws a NullPointerException naming the id if it is absent.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class DragAndDropListItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout frameLayoutItemMetricsExercise;

  @NonNull
  public final TextView textViewNameDragAndDropItem;

  private DragAndDropListItemBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout frameLayoutItemMetricsExercise,
      @NonNull TextView textViewNameDragAndDropItem) {
    this.rootView = rootView;
    // This is the same FrameLayout as rootView, exposed under a second name.
    this.frameLayoutItemMetricsExercise = frameLayoutItemMetricsExercise;
    this.textViewNameDragAndDropItem = textViewNameDragAndDropItem;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DragAndDropListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DragAndDropListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with false so its layout parameters apply without attaching. When
    // attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.drag_and_drop_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DragAndDropListItemBinding bind(@NonNull View rootView) {
    FrameLayout frameLayoutItemMetricsExercise = (FrameLayout) rootView;

    int id;
    // Breaking out of this labeled block leaves id set to the lookup that failed, which the code
    // after the block turns into the error message.
    missingId: {
      id = R.id.text_view_name_drag_and_drop_item;
      // The search covers the root's descendants, not the root itself.
      TextView textViewNameDragAndDropItem = ViewBindings.findChildViewById(rootView, id);
      if (textViewNameDragAndDropItem == null) {
        break missingId;
      }

      return new DragAndDropListItemBinding((FrameLayout) rootView, frameLayoutItemMetricsExercise,
          textViewNameDragAndDropItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
