/*
 * Binds the edit-equation layout to six typed fields: two buttons, a card, a RecyclerView and two
 * text views under a ConstraintLayout root. Both inflate overloads reach bind, which resolves the
 * six views by id in the order they are declared. bind throws with the resource name of the first
 * view it cannot find. On success the private constructor stores the views as final references.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import fit.vitruve.vitruve.R;

public final class ActivityEditEquationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button manualButtonEditEquation;

  /**
   * This is the only id here written in camelCase, so the field name and R.id.materialCardView
   * share the same spelling.
   */
  @NonNull
  public final MaterialCardView materialCardView;

  /**
   * This field holds only the view. bind attaches no adapter or layout manager, so the caller must
   * set both before any rows appear.
   */
  @NonNull
  public final RecyclerView repetitionRecyclerViewEditEquation;

  @NonNull
  public final Button saveButtonEditEquation;

  @NonNull
  public final TextView velocityTextViewEditEquation;

  @NonNull
  public final TextView weightTextViewEditEquation;

  /**
   * The constructor is private so that every instance passes through bind's lookups. It only
   * stores the references.
   */
  private ActivityEditEquationBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button manualButtonEditEquation, @NonNull MaterialCardView materialCardView,
      @NonNull RecyclerView repetitionRecyclerViewEditEquation,
      @NonNull Button saveButtonEditEquation, @NonNull TextView velocityTextViewEditEquation,
      @NonNull TextView weightTextViewEditEquation) {
    this.rootView = rootView;
    this.manualButtonEditEquation = manualButtonEditEquation;
    this.materialCardView = materialCardView;
    this.repetitionRecyclerViewEditEquation = repetitionRecyclerViewEditEquation;
    this.saveButtonEditEquation = saveButtonEditEquation;
    this.velocityTextViewEditEquation = velocityTextViewEditEquation;
    this.weightTextViewEditEquation = weightTextViewEditEquation;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEditEquationBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent, so the root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditEquationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false so that the layout's own root is what gets bound. An
    // attachToParent of true then requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_edit_equation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditEquationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each check sets id before its lookup, so a break leaves id on the first missing view.
    // Example: if the manual button and the card resolve but
    // repetition_recycler_view_edit_equation does not, id holds that id and the message names it.
    missingId: {
      id = R.id.manual_button_edit_equation;
      Button manualButtonEditEquation = ViewBindings.findChildViewById(rootView, id);
      if (manualButtonEditEquation == null) {
        break missingId;
      }

      id = R.id.materialCardView;
      MaterialCardView materialCardView = ViewBindings.findChildViewById(rootView, id);
      if (materialCardView == null) {
        break missingId;
      }

      id = R.id.repetition_recycler_view_edit_equation;
      RecyclerView repetitionRecyclerViewEditEquation = ViewBindings.findChildViewById(rootView, id);
      if (repetitionRecyclerViewEditEquation == null) {
        break missingId;
      }

      id = R.id.save_button_edit_equation;
      Button saveButtonEditEquation = ViewBindings.findChildViewById(rootView, id);
      if (saveButtonEditEquation == null) {
        break missingId;
      }

      id = R.id.velocity_text_view_edit_equation;
      TextView velocityTextViewEditEquation = ViewBindings.findChildViewById(rootView, id);
      if (velocityTextViewEditEquation == null) {
        break missingId;
      }

      id = R.id.weight_text_view_edit_equation;
      TextView weightTextViewEditEquation = ViewBindings.findChildViewById(rootView, id);
      if (weightTextViewEditEquation == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed. The cast assumes the layout root is a
      // ConstraintLayout and throws ClassCastException if it is not.
      return new ActivityEditEquationBinding((ConstraintLayout) rootView, manualButtonEditEquation,
          materialCardView, repetitionRecyclerViewEditEquation, saveButtonEditEquation,
          velocityTextViewEditEquation, weightTextViewEditEquation);
    }
    // The numeric id is turned into its full resource name, so the exception text identifies the
    // missing view in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
