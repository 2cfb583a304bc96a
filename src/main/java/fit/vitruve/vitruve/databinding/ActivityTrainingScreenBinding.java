/*
 * Wraps the training screen layout, whose only required child is a nested content layout exposed
 * through its own binding. Both inflate overloads create the view tree from the layout resource
 * and pass the root to bind. bind either returns an instance with that content binding set or
 * throws naming the absent id.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class ActivityTrainingScreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LayoutTrainingScreenContentBinding layoutTrainingScreenContent;

  private ActivityTrainingScreenBinding(@NonNull FrameLayout rootView,
      @NonNull LayoutTrainingScreenContentBinding layoutTrainingScreenContent) {
    this.rootView = rootView;
    this.layoutTrainingScreenContent = layoutTrainingScreenContent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTrainingScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is not attached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTrainingScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflation so the returned root stays the inflated view;
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_training_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTrainingScreenBinding bind(@NonNull View rootView) {
    // With one lookup there is nothing to track across steps, so the check throws directly instead
    // of breaking out to a shared error path.
    int id = R.id.layout_training_screen_content;
    View layoutTrainingScreenContent = ViewBindings.findChildViewById(rootView, id);
    if (layoutTrainingScreenContent == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    // The content binding runs its own lookups and may throw for children it requires.
    LayoutTrainingScreenContentBinding binding_layoutTrainingScreenContent = LayoutTrainingScreenContentBinding.bind(layoutTrainingScreenContent);

    // The cast requires the layout's root to be a FrameLayout; any other root type throws
    // ClassCastException.
    return new ActivityTrainingScreenBinding((FrameLayout) rootView,
        binding_layoutTrainingScreenContent);
  }
}
