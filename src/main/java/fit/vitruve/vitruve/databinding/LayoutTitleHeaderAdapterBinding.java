/*
 * Binds the title header layout, a FrameLayout root holding one title TextView, to typed fields.
 * Both inflate methods go through bind, which looks up the TextView and throws, naming its id, if
 * it is absent.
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

/**
 * Built only by bind, once the title view has been found under a FrameLayout root.
 */
public final class LayoutTitleHeaderAdapterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView titleTextViewHeaderAdapter;

  private LayoutTitleHeaderAdapterBinding(@NonNull FrameLayout rootView,
      @NonNull TextView titleTextViewHeaderAdapter) {
    this.rootView = rootView;
    this.titleTextViewHeaderAdapter = titleTextViewHeaderAdapter;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTitleHeaderAdapterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTitleHeaderAdapterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root parent-based layout params.
    // addView runs only when attachToParent is true, so a non-null parent is needed then.
    View root = inflater.inflate(R.layout.layout_title_header_adapter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTitleHeaderAdapterBinding bind(@NonNull View rootView) {
    // Each id is remembered before its lookup so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.title_text_view_header_adapter;
      TextView titleTextViewHeaderAdapter = ViewBindings.findChildViewById(rootView, id);
      if (titleTextViewHeaderAdapter == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails with ClassCastException here, after the title
      // lookup has succeeded.
      return new LayoutTitleHeaderAdapterBinding((FrameLayout) rootView,
          titleTextViewHeaderAdapter);
    }
    // Turns the single checked id into its resource name for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
