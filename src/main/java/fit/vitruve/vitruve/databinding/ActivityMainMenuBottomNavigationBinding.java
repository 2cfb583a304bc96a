/*
 * Gives typed access to the R.layout.activity_main_menu_bottom_navigation hierarchy, whose only
 * bound child is its BottomNavigationView. inflate builds the hierarchy and passes the root to
 * bind. bind returns an instance holding the ConstraintLayout root and that view, or throws a
 * NullPointerException if the view is absent.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fit.vitruve.vitruve.R;

public final class ActivityMainMenuBottomNavigationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNavigationViewMainMenu;

  private ActivityMainMenuBottomNavigationBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomNavigationView bottomNavigationViewMainMenu) {
    this.rootView = rootView;
    this.bottomNavigationViewMainMenu = bottomNavigationViewMainMenu;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainMenuBottomNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainMenuBottomNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the parent only shapes the root's layout params. The root is added
    // to the parent afterwards when attachToParent is true, and a null parent then throws in
    // addView.
    View root = inflater.inflate(R.layout.activity_main_menu_bottom_navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainMenuBottomNavigationBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.bottom_navigation_view_main_menu;
      // If a view with this id is not a BottomNavigationView, the implicit cast fails here with
      // ClassCastException instead of yielding null.
      BottomNavigationView bottomNavigationViewMainMenu = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigationViewMainMenu == null) {
        break missingId;
      }

      return new ActivityMainMenuBottomNavigationBinding((ConstraintLayout) rootView,
          bottomNavigationViewMainMenu);
    }
    // With a single lookup in the block, id can only hold bottom_navigation_view_main_menu when
    // this message is built.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
