/*
 * Gives typed access to the three child views of the fragment_tutorial_item layout, whose root is
 * the custom scroll view. inflate builds the tree and passes its root to bind. bind either fills
 * every field or throws a NullPointerException naming the first missing id.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveScrollView;

public final class FragmentTutorialItemBinding implements ViewBinding {
  @NonNull
  private final VitruveScrollView rootView;

  @NonNull
  public final TextView descriptionTextViewTutorialItem;

  @NonNull
  public final ImageView imageImageViewTutorialItem;

  @NonNull
  public final TextView titleTextViewTutorialItem;

  private FragmentTutorialItemBinding(@NonNull VitruveScrollView rootView,
      @NonNull TextView descriptionTextViewTutorialItem,
      @NonNull ImageView imageImageViewTutorialItem,
      @NonNull TextView titleTextViewTutorialItem) {
    this.rootView = rootView;
    this.descriptionTextViewTutorialItem = descriptionTextViewTutorialItem;
    this.imageImageViewTutorialItem = imageImageViewTutorialItem;
    this.titleTextViewTutorialItem = titleTextViewTutorialItem;
  }

  @Override
  @NonNull
  public VitruveScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTutorialItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout attributes are not applied when it is inflated.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTutorialItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, only supplies layout params here; attaching happens through addView,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_tutorial_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTutorialItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order; the first one that returns null breaks out with id still set to
    // it.
    missingId: {
      id = R.id.description_text_view_tutorial_item;
      TextView descriptionTextViewTutorialItem = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextViewTutorialItem == null) {
        break missingId;
      }

      // The id is used exactly as spelled in the resources, including its capital letter.
      id = R.id.image_image_View_tutorial_item;
      ImageView imageImageViewTutorialItem = ViewBindings.findChildViewById(rootView, id);
      if (imageImageViewTutorialItem == null) {
        break missingId;
      }

      id = R.id.title_text_view_tutorial_item;
      TextView titleTextViewTutorialItem = ViewBindings.findChildViewById(rootView, id);
      if (titleTextViewTutorialItem == null) {
        break missingId;
      }

      // rootView must be the custom scroll view type; otherwise the cast throws a
      // ClassCastException.
      return new FragmentTutorialItemBinding((VitruveScrollView) rootView,
          descriptionTextViewTutorialItem, imageImageViewTutorialItem, titleTextViewTutorialItem);
    }
    // The message carries the full resource name, for example one ending in
    // id/title_text_view_tutorial_item when the title is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
