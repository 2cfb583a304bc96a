/*
 * Binds the create-exercise screen's layout, whose root is a ConstraintLayout, to a single
 * required toolbar reference. Both inflate overloads inflate the layout and delegate to bind. bind
 * looks up the toolbar by id and throws if it is absent; only after the lookup succeeds is the
 * private constructor called.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class ActivityCreateExerciseMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Toolbar createExerciseToolbar;

  private ActivityCreateExerciseMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull Toolbar createExerciseToolbar) {
    this.rootView = rootView;
    this.createExerciseToolbar = createExerciseToolbar;
  }

  /**
   * Returns the ConstraintLayout root that bind received.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCreateExerciseMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCreateExerciseMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching, so the layout root is returned and bound, not
    // parent. Attaching happens explicitly afterwards and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_create_exercise_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCreateExerciseMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With only one required view, this block either returns the binding or breaks to the error
    // path, which reports create_exercise_toolbar by its resource name.
    missingId: {
      id = R.id.create_exercise_toolbar;
      Toolbar createExerciseToolbar = ViewBindings.findChildViewById(rootView, id);
      if (createExerciseToolbar == null) {
        break missingId;
      }

      return new ActivityCreateExerciseMainBinding((ConstraintLayout) rootView,
          createExerciseToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
