/*
 * Wraps the fragment_main_menu_equation_rm layout in an object whose public final fields hold its
 * views, so callers reach them without repeated lookups. Either inflate overload builds the view
 * tree from that layout and hands its root to bind, which looks up each of the 22 required child
 * views by resource id and constructs the binding only once all of them are found. If any lookup
 * comes back null, bind throws instead of returning a partial binding. The root must be a
 * ConstraintLayout, because bind casts it and getRoot returns it with that type. Every field is
 * assigned once in the private constructor, so a binding stays tied to the one view tree it was
 * built from.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.mikephil.charting.charts.LineChart;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.EquationTestPercentageItemView;
import fit.vitruve.vitruve.presentation.components.ExercisePickerRowView;

/**
 * Instances come only from bind, directly or through inflate, since the constructor is private; an
 * instance keeps a reference to every bound view for as long as it is reachable.
 */
public final class FragmentMainMenuEquationRmBinding implements ViewBinding {
  /**
   * The same object bind received, cast to ConstraintLayout; kept private and exposed only through
   * getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Like every public field here, it is non-null once construction succeeds, because bind refuses
   * a layout that lacks its id.
   */
  @NonNull
  public final ImageButton changeExerciseFormulaImageViewEquationOneRepMax;

  @NonNull
  public final ConstraintLayout contentConstrainLayoutEquationOneRm;

  @NonNull
  public final TextView exerciseFormulaTextViewEquationOneRm;

  /**
   * Chart view from the imported charting library, resolved by id like the plain Android views.
   */
  @NonNull
  public final LineChart exerciseTestLineChartEquationOneRm;

  /**
   * First of five EquationTestPercentageItemView fields (heavy, light, medium, one rep max, very
   * light); each is resolved by its own id in bind, so all five ids must exist in the layout.
   */
  @NonNull
  public final EquationTestPercentageItemView heavyTestItemEquationOneRepMax;

  @NonNull
  public final EquationTestPercentageItemView lightTestItemEquationOneRepMax;

  @NonNull
  public final EquationTestPercentageItemView mediumTestItemEquationOneRepMax;

  @NonNull
  public final EquationTestPercentageItemView oneRepMaxTestItemEquationOneRepMax;

  /**
   * First of three r2-prefixed TextViews; bind looks up each one separately and requires all
   * three.
   */
  @NonNull
  public final TextView r2DescriptionTextViewEquationOneRm;

  @NonNull
  public final TextView r2SuperscriptTextViewEquationOneRm;

  @NonNull
  public final TextView r2TextViewEquationOneRm;

  @NonNull
  public final View rectBottomDividerViewEquationOneRm;

  /**
   * A nested ConstraintLayout inside the root; bind finds it because the lookup searches whole
   * subtrees, not just direct children of the root.
   */
  @NonNull
  public final ConstraintLayout rectTypeConstraintLayoutEquationOneRm;

  /**
   * Flow is a ConstraintLayout helper that is itself a View with an id, which is why bind can
   * resolve it the same way as the other fields.
   */
  @NonNull
  public final Flow rectTypeFlowEquationOneRm;

  @NonNull
  public final Flow rectTypeSpreadFlowEquationOneRm;

  @NonNull
  public final TextView rectTypeTextViewEquationOneRm;

  @NonNull
  public final TextView rectTypeValueTextViewEquationOneRm;

  /**
   * Resolved anywhere under the root, so moving it deeper in the layout does not break bind as
   * long as its id is kept.
   */
  @NonNull
  public final SwipeRefreshLayout refreshSwipeRefreshEquationOneRm;

  /**
   * Custom view from the presentation components package; the binding only holds it and sets
   * nothing on it.
   */
  @NonNull
  public final ExercisePickerRowView selectExerciseExercisePickerRowEquationOneRm;

  @NonNull
  public final CoordinatorLayout snackBarCoordinatorLayoutEquationOneRm;

  @NonNull
  public final ConstraintLayout topContentConstrainLayoutEquationOneRm;

  /**
   * Declared last because fields follow the id order used in bind, not the order of the views on
   * screen.
   */
  @NonNull
  public final EquationTestPercentageItemView veryLightTestItemEquationOneRepMax;

  /**
   * Takes the root followed by the 22 views in field order; bind is the only caller, so a new
   * field needs a parameter here, a lookup step in bind and an argument in bind's return.
   */
  private FragmentMainMenuEquationRmBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton changeExerciseFormulaImageViewEquationOneRepMax,
      @NonNull ConstraintLayout contentConstrainLayoutEquationOneRm,
      @NonNull TextView exerciseFormulaTextViewEquationOneRm,
      @NonNull LineChart exerciseTestLineChartEquationOneRm,
      @NonNull EquationTestPercentageItemView heavyTestItemEquationOneRepMax,
      @NonNull EquationTestPercentageItemView lightTestItemEquationOneRepMax,
      @NonNull EquationTestPercentageItemView mediumTestItemEquationOneRepMax,
      @NonNull EquationTestPercentageItemView oneRepMaxTestItemEquationOneRepMax,
      @NonNull TextView r2DescriptionTextViewEquationOneRm,
      @NonNull TextView r2SuperscriptTextViewEquationOneRm, @NonNull TextView r2TextViewEquationOneRm,
      @NonNull View rectBottomDividerViewEquationOneRm,
      @NonNull ConstraintLayout rectTypeConstraintLayoutEquationOneRm,
      @NonNull Flow rectTypeFlowEquationOneRm, @NonNull Flow rectTypeSpreadFlowEquationOneRm,
      @NonNull TextView rectTypeTextViewEquationOneRm,
      @NonNull TextView rectTypeValueTextViewEquationOneRm,
      @NonNull SwipeRefreshLayout refreshSwipeRefreshEquationOneRm,
      @NonNull ExercisePickerRowView selectExerciseExercisePickerRowEquationOneRm,
      @NonNull CoordinatorLayout snackBarCoordinatorLayoutEquationOneRm,
      @NonNull ConstraintLayout topContentConstrainLayoutEquationOneRm,
      @NonNull EquationTestPercentageItemView veryLightTestItemEquationOneRepMax) {
    this.rootView = rootView;
    this.changeExerciseFormulaImageViewEquationOneRepMax = changeExerciseFormulaImageViewEquationOneRepMax;
    this.contentConstrainLayoutEquationOneRm = contentConstrainLayoutEquationOneRm;
    this.exerciseFormulaTextViewEquationOneRm = exerciseFormulaTextViewEquationOneRm;
    this.exerciseTestLineChartEquationOneRm = exerciseTestLineChartEquationOneRm;
    this.heavyTestItemEquationOneRepMax = heavyTestItemEquationOneRepMax;
    this.lightTestItemEquationOneRepMax = lightTestItemEquationOneRepMax;
    this.mediumTestItemEquationOneRepMax = mediumTestItemEquationOneRepMax;
    this.oneRepMaxTestItemEquationOneRepMax = oneRepMaxTestItemEquationOneRepMax;
    this.r2DescriptionTextViewEquationOneRm = r2DescriptionTextViewEquationOneRm;
    this.r2SuperscriptTextViewEquationOneRm = r2SuperscriptTextViewEquationOneRm;
    this.r2TextViewEquationOneRm = r2TextViewEquationOneRm;
    this.rectBottomDividerViewEquationOneRm = rectBottomDividerViewEquationOneRm;
    this.rectTypeConstraintLayoutEquationOneRm = rectTypeConstraintLayoutEquationOneRm;
    this.rectTypeFlowEquationOneRm = rectTypeFlowEquationOneRm;
    this.rectTypeSpreadFlowEquationOneRm = rectTypeSpreadFlowEquationOneRm;
    this.rectTypeTextViewEquationOneRm = rectTypeTextViewEquationOneRm;
    this.rectTypeValueTextViewEquationOneRm = rectTypeValueTextViewEquationOneRm;
    this.refreshSwipeRefreshEquationOneRm = refreshSwipeRefreshEquationOneRm;
    this.selectExerciseExercisePickerRowEquationOneRm = selectExerciseExercisePickerRowEquationOneRm;
    this.snackBarCoordinatorLayoutEquationOneRm = snackBarCoordinatorLayoutEquationOneRm;
    this.topContentConstrainLayoutEquationOneRm = topContentConstrainLayoutEquationOneRm;
    this.veryLightTestItemEquationOneRepMax = veryLightTestItemEquationOneRepMax;
  }

  /**
   * Typed as ConstraintLayout rather than View, so callers can use the root's layout-specific
   * methods without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflater has no ViewGroup to build LayoutParams from, so the root's own
   * layout attributes are not turned into LayoutParams until something adds it to a parent.
   */
  @NonNull
  public static FragmentMainMenuEquationRmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because parent.addView is then called on
   * it; a null parent with true fails with a NullPointerException.
   */
  @NonNull
  public static FragmentMainMenuEquationRmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attaching, so inflate returns the layout's own
    // top view rather than the parent; passing parent still gives the root LayoutParams of the
    // parent's type.
    View root = inflater.inflate(R.layout.fragment_main_menu_equation_rm, parent, false);
    if (attachToParent) {
      // Attaching after inflation keeps root pointing at the layout's top view, which bind needs
      // in order to cast it to ConstraintLayout.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a tree inflated elsewhere; rootView must contain every required id and be a
   * ConstraintLayout, else this throws the NullPointerException below or a ClassCastException.
   */
  @NonNull
  public static FragmentMainMenuEquationRmBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it still names the view that was
    // not found.
    int id;
    // Labeled block: any failed lookup breaks out to the throw after it and skips the return;
    // lookups run in a fixed order, so only the first missing id is reported even when several are
    // absent.
    missingId: {
      id = R.id.change_exercise_formula_image_view_equation_one_rep_max;
      // findChildViewById searches the subtrees of rootView's children, so the root itself never
      // matches. The result reaches the declared type through an unchecked generic cast, so a view
      // of another class under this id fails with a ClassCastException on this assignment.
      ImageButton changeExerciseFormulaImageViewEquationOneRepMax = ViewBindings.findChildViewById(rootView, id);
      if (changeExerciseFormulaImageViewEquationOneRepMax == null) {
        break missingId;
      }

      id = R.id.content_constrain_layout_equation_one_rm;
      ConstraintLayout contentConstrainLayoutEquationOneRm = ViewBindings.findChildViewById(rootView, id);
      if (contentConstrainLayoutEquationOneRm == null) {
        break missingId;
      }

      id = R.id.exercise_formula_text_view_equation_one_rm;
      TextView exerciseFormulaTextViewEquationOneRm = ViewBindings.findChildViewById(rootView, id);
      if (exerciseFormulaTextViewEquationOneRm == null) {
        break missingId;
      }

      id = R.id.exercise_test_line_chart_equation_one_rm;
      LineChart exerciseTestLineChartEquationOneRm = ViewBindings.findChildViewById(rootView, id);
      if (exerciseTestLineChartEquationOneRm == null) {
        break missingId;
      }

      id = R.id.heavy_test_item_equation_one_rep_max;
      EquationTestPercentageItemView heavyTestItemEquationOneRepMax = ViewBindings.findChildViewById(rootView, id);
      if (heavyTestItemEquationOneRepMax == null) {
        break missingId;
      }

      id = R.id.light_test_item_equation_one_rep_max;
      EquationTestPercentageItemView lightTestItemEquationOneRepMax = ViewBindings.findChildViewById(rootView, id);
      if (lightTestItemEquationOneRepMax == null) {
        break missingId;
      }

      id = R.id.medium_test_item_equation_one_rep_max;
      EquationTestPercentageItemView mediumTestItemEquationOneRepMax = ViewBindings.findChildViewById(rootView, id);
      if (mediumTestItemEquationOneRepMax == null) {
        break missingId;
      }

      id = R.id.one_rep_max_test_item_equation_one_rep_max;
      EquationTestPercentageItemView oneRepMaxTestItemEquationOneRepMax = ViewBindings.findChildViewById(rootView, id);
      if (oneRepMaxTestItemEquationOneRepMax == null) {
        break missingId;
      }

      id = R.id.r2_description_text_view_equation_one_rm;
      TextView r2DescriptionTextViewEquationOneRm = ViewBindings.findChildViewById(rootView, id);
      if (r2DescriptionTextViewEquationOneRm == null) {
        break missingId;
      }

      id = R.id.r2_superscript_text_view_equation_one_rm;
      TextView r2SuperscriptTextViewEquationOneRm = ViewBindings.findChildViewById(rootView, id);
      if (r2SuperscriptTextViewEquationOneRm == null) {
        break missingId;
      }

      id = R.id.r2_text_view_equation_one_rm;
      TextView r2TextViewEquationOneRm = ViewBindings.findChildViewById(rootView, id);
      if (r2TextViewEquationOneRm == null) {
        break missingId;
      }

      id = R.id.rect_bottom_divider_view_equation_one_rm;
      View rectBottomDividerViewEquationOneRm = ViewBindings.findChildViewById(rootView, id);
      if (rectBottomDividerViewEquationOneRm == null) {
        break missingId;
      }

      id = R.id.rect_type_constraint_layout_equation_one_rm;
      ConstraintLayout rectTypeConstraintLayoutEquationOneRm = ViewBindings.findChildViewById(rootView, id);
      if (rectTypeConstraintLayoutEquationOneRm == null) {
        break missingId;
      }

      // The two Flow helpers are looked up separately; the same id cannot serve both.
      id = R.id.rect_type_flow_equation_one_rm;
      Flow rectTypeFlowEquationOneRm = ViewBindings.findChildViewById(rootView, id);
      if (rectTypeFlowEquationOneRm == null) {
        break missingId;
      }

      id = R.id.rect_type_spread_flow_equation_one_rm;
      Flow rectTypeSpreadFlowEquationOneRm = ViewBindings.findChildViewById(rootView, id);
      if (rectTypeSpreadFlowEquationOneRm == null) {
        break missingId;
      }

      id = R.id.rect_type_text_view_equation_one_rm;
      TextView rectTypeTextViewEquationOneRm = ViewBindings.findChildViewById(rootView, id);
      if (rectTypeTextViewEquationOneRm == null) {
        break missingId;
      }

      id = R.id.rect_type_value_text_view_equation_one_rm;
      TextView rectTypeValueTextViewEquationOneRm = ViewBindings.findChildViewById(rootView, id);
      if (rectTypeValueTextViewEquationOneRm == null) {
        break missingId;
      }

      id = R.id.refresh_swipe_refresh_equation_one_rm;
      SwipeRefreshLayout refreshSwipeRefreshEquationOneRm = ViewBindings.findChildViewById(rootView, id);
      if (refreshSwipeRefreshEquationOneRm == null) {
        break missingId;
      }

      id = R.id.select_exercise_exercise_picker_row_equation_one_rm;
      ExercisePickerRowView selectExerciseExercisePickerRowEquationOneRm = ViewBindings.findChildViewById(rootView, id);
      if (selectExerciseExercisePickerRowEquationOneRm == null) {
        break missingId;
      }

      id = R.id.snack_bar_coordinator_layout_equation_one_rm;
      CoordinatorLayout snackBarCoordinatorLayoutEquationOneRm = ViewBindings.findChildViewById(rootView, id);
      if (snackBarCoordinatorLayoutEquationOneRm == null) {
        break missingId;
      }

      id = R.id.top_content_constrain_layout_equation_one_rm;
      ConstraintLayout topContentConstrainLayoutEquationOneRm = ViewBindings.findChildViewById(rootView, id);
      if (topContentConstrainLayoutEquationOneRm == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means all 22 views were found.
      id = R.id.very_light_test_item_equation_one_rep_max;
      EquationTestPercentageItemView veryLightTestItemEquationOneRepMax = ViewBindings.findChildViewById(rootView, id);
      if (veryLightTestItemEquationOneRepMax == null) {
        break missingId;
      }

      // The root cast is checked only here, after every lookup, so a missing view is reported
      // before a wrong root type.
      return new FragmentMainMenuEquationRmBinding((ConstraintLayout) rootView,
          changeExerciseFormulaImageViewEquationOneRepMax, contentConstrainLayoutEquationOneRm,
          exerciseFormulaTextViewEquationOneRm, exerciseTestLineChartEquationOneRm,
          heavyTestItemEquationOneRepMax, lightTestItemEquationOneRepMax,
          mediumTestItemEquationOneRepMax, oneRepMaxTestItemEquationOneRepMax,
          r2DescriptionTextViewEquationOneRm, r2SuperscriptTextViewEquationOneRm,
          r2TextViewEquationOneRm, rectBottomDividerViewEquationOneRm,
          rectTypeConstraintLayoutEquationOneRm, rectTypeFlowEquationOneRm,
          rectTypeSpreadFlowEquationOneRm, rectTypeTextViewEquationOneRm,
          rectTypeValueTextViewEquationOneRm, refreshSwipeRefreshEquationOneRm,
          selectExerciseExercisePickerRowEquationOneRm, snackBarCoordinatorLayoutEquationOneRm,
          topContentConstrainLayoutEquationOneRm, veryLightTestItemEquationOneRepMax);
    }
    // getResourceName turns the numeric id into package:type/entry form, for example
    // fit.vitruve.vitruve:id/top_content_constrain_layout_equation_one_rm when that view is the
    // first one absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing has been constructed at this point, so the failure leaves no half-built binding
    // behind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
