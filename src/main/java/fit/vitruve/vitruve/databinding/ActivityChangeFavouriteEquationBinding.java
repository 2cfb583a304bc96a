/*
 * Wraps the inflated activity_change_favourite_equation layout so callers reach its formulas list,
 * progress overlay and select button through typed fields instead of repeated lookups. Both
 * inflate overloads inflate the layout, optionally add it to a parent and pass the root to bind.
 * bind looks up each required child by id and builds the holder. If any id is absent, bind throws
 * instead of returning a partial binding, so every public field of a built instance is non-null.
 * The root is cast to ConstraintLayout, so the layout's top element must be one.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

/**
 * Binding for activity_change_favourite_equation: the formulas list, the select button and the
 * progress overlay, under a ConstraintLayout root.
 */
public final class ActivityChangeFavouriteEquationBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot, the one method the ViewBinding interface asks for.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView equationsRecyclerViewChangeFavouriteEquation;

  @NonNull
  public final VitruveProgressView progressVitruveProgressViewChangeFavouriteEquation;

  @NonNull
  public final Button selectButtonChangeFavouriteEquation;

  /**
   * Private so that instances come only from bind, after every child view has been found.
   */
  private ActivityChangeFavouriteEquationBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView equationsRecyclerViewChangeFavouriteEquation,
      @NonNull VitruveProgressView progressVitruveProgressViewChangeFavouriteEquation,
      @NonNull Button selectButtonChangeFavouriteEquation) {
    this.rootView = rootView;
    this.equationsRecyclerViewChangeFavouriteEquation = equationsRecyclerViewChangeFavouriteEquation;
    this.progressVitruveProgressViewChangeFavouriteEquation = progressVitruveProgressViewChangeFavouriteEquation;
    this.selectButtonChangeFavouriteEquation = selectButtonChangeFavouriteEquation;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChangeFavouriteEquationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to turn the root's XML layout attributes into
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChangeFavouriteEquationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false, so the parent only supplies layout params here. Attaching
    // is done by hand just below. Calling with attachToParent true and a null parent fails at
    // addView with a NullPointerException.
    View root = inflater.inflate(R.layout.activity_change_favourite_equation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChangeFavouriteEquationBinding bind(@NonNull View rootView) {
    // The first view not found names the missing id.
    int id;
    // Each break leaves this block before the constructor call and falls through to the throw,
    // with id still holding the lookup that failed.
    missingId: {
      id = R.id.equations_recycler_view_change_favourite_equation;
      RecyclerView equationsRecyclerViewChangeFavouriteEquation = ViewBindings.findChildViewById(rootView, id);
      if (equationsRecyclerViewChangeFavouriteEquation == null) {
        break missingId;
      }

      id = R.id.progress_vitruve_progress_view_change_favourite_equation;
      VitruveProgressView progressVitruveProgressViewChangeFavouriteEquation = ViewBindings.findChildViewById(rootView, id);
      if (progressVitruveProgressViewChangeFavouriteEquation == null) {
        break missingId;
      }

      id = R.id.select_button_change_favourite_equation;
      Button selectButtonChangeFavouriteEquation = ViewBindings.findChildViewById(rootView, id);
      if (selectButtonChangeFavouriteEquation == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root passed to bind is not a ConstraintLayout.
      return new ActivityChangeFavouriteEquationBinding((ConstraintLayout) rootView,
          equationsRecyclerViewChangeFavouriteEquation,
          progressVitruveProgressViewChangeFavouriteEquation, selectButtonChangeFavouriteEquation);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message. For
    // example, if the button is absent, the message names select_button_change_favourite_equation.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
