/*
 * Maps two data-binding layouts to their binding classes and back. getDataBinder builds a binding
 * only when the root view's tag equals the string expected for that layout id. getLayoutId does
 * the reverse lookup from tag to layout id and returns 0 for an unknown tag. convertBrIdToString
 * reads BR_KEYS by index.
 */
package fit.vitruve.vitruve;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fit.vitruve.vitruve.databinding.ActivityEquationTestsBindingImpl;
import fit.vitruve.vitruve.databinding.ItemTrainingTestBindingImpl;

/**
 * The app's data-binding layouts and their binding classes, as the Android build generates them:
 * each layout's root carries the tag "layout/NAME_0", which is checked before binding.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Read by position, so id 0 gives "_all" and id 6 gives "testName". The order has to line up
   * with the binding-resource ids.
   */
  private static final String[] BR_KEYS = {"_all", "formattedR2Description", "formattedR2Value",
      "oneRepMaxVelocityFormatted", "oneRepMaxWeightFormatted", "r2color", "testName", "velocity",
      "velocityUnit", "weight", "weightUnit"};

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    Object tag = view.getTag();
    if (tag == null) {
      throw new RuntimeException("view must have a tag");
    }
    if (layoutId == R.layout.activity_equation_tests && "layout/activity_equation_tests_0".equals(tag)) {
      return new ActivityEquationTestsBindingImpl(component, view);
    }
    if (layoutId == R.layout.item_training_test && "layout/item_training_test_0".equals(tag)) {
      return new ItemTrainingTestBindingImpl(component, view);
    }
    // A known layout id whose tag did not match throws. An id not handled here falls through to
    // null.
    if (layoutId == R.layout.activity_equation_tests || layoutId == R.layout.item_training_test) {
      throw new IllegalArgumentException("The tag for this layout is invalid. Received: " + tag);
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // None of the app's data-binding layouts has a merge root.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if ("layout/activity_equation_tests_0".equals(tag)) {
      return R.layout.activity_equation_tests;
    }
    if ("layout/item_training_test_0".equals(tag)) {
      return R.layout.item_training_test;
    }
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // An id outside 0 to 10, such as -1 or 11, yields null rather than throwing.
    return localId >= 0 && localId < BR_KEYS.length ? BR_KEYS[localId] : null;
  }
}
