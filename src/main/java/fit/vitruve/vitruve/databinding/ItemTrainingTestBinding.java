/*
 * Exposes the views and five nullable string variables of the item_training_test layout to data
 * binding, and builds instances either by inflating that layout or by attaching to an already
 * inflated view. Every factory funnels into ViewDataBinding, which chooses the concrete subclass
 * for the layout. Callers push values through the abstract setters, and the getters return
 * whatever was last set. The subclass turns those values into view text on its next rebind.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fit.vitruve.vitruve.R;

public abstract class ItemTrainingTestBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout liftWeightContainerLinearLayoutTrainingTest;

  @NonNull
  public final TextView liftWeightTextViewTrainingTest;

  @NonNull
  public final TextView liftWeightUnitTextViewTrainingTest;

  @NonNull
  public final TextView liftWeightValueTextViewTrainingTest;

  @NonNull
  public final View separatorViewTrainingTest;

  @NonNull
  public final TextView testNameTextViewTrainingTest;

  @NonNull
  public final LinearLayout velocityContainerLinearLayoutTrainingTest;

  @NonNull
  public final TextView velocityTextViewTrainingTest;

  @NonNull
  public final TextView velocityUnitTextViewTrainingTest;

  @NonNull
  public final TextView velocityValueTextViewTrainingTest;

  /**
   * Backing value for the test-name variable, written only through the subclass setter so that a
   * rebind is scheduled. It stays null until set, and the getter returns it unchanged.
   */
  @Bindable
  protected String mTestName;

  @Bindable
  protected String mWeight;

  @Bindable
  protected String mVelocity;

  @Bindable
  protected String mWeightUnit;

  @Bindable
  protected String mVelocityUnit;

  /**
   * Receives view references already resolved by the subclass. _localFieldCount is the number of
   * observable fields this binding listens to.
   */
  protected ItemTrainingTestBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout liftWeightContainerLinearLayoutTrainingTest,
      TextView liftWeightTextViewTrainingTest, TextView liftWeightUnitTextViewTrainingTest,
      TextView liftWeightValueTextViewTrainingTest, View separatorViewTrainingTest,
      TextView testNameTextViewTrainingTest,
      LinearLayout velocityContainerLinearLayoutTrainingTest, TextView velocityTextViewTrainingTest,
      TextView velocityUnitTextViewTrainingTest, TextView velocityValueTextViewTrainingTest) {
    super(_bindingComponent, _root, _localFieldCount);
    this.liftWeightContainerLinearLayoutTrainingTest = liftWeightContainerLinearLayoutTrainingTest;
    this.liftWeightTextViewTrainingTest = liftWeightTextViewTrainingTest;
    this.liftWeightUnitTextViewTrainingTest = liftWeightUnitTextViewTrainingTest;
    this.liftWeightValueTextViewTrainingTest = liftWeightValueTextViewTrainingTest;
    this.separatorViewTrainingTest = separatorViewTrainingTest;
    this.testNameTextViewTrainingTest = testNameTextViewTrainingTest;
    this.velocityContainerLinearLayoutTrainingTest = velocityContainerLinearLayoutTrainingTest;
    this.velocityTextViewTrainingTest = velocityTextViewTrainingTest;
    this.velocityUnitTextViewTrainingTest = velocityUnitTextViewTrainingTest;
    this.velocityValueTextViewTrainingTest = velocityValueTextViewTrainingTest;
  }

  /**
   * The subclass implementation stores the value, marks it dirty and requests a rebind. The text
   * is therefore updated later, not during this call.
   */
  public abstract void setTestName(@Nullable String TestName);

  @Nullable
  public String getTestName() {
    return mTestName;
  }

  /**
   * Same contract as setTestName. A null weight is shown as a placeholder string rather than left
   * empty.
   */
  public abstract void setWeight(@Nullable String Weight);

  @Nullable
  public String getWeight() {
    return mWeight;
  }

  public abstract void setVelocity(@Nullable String Velocity);

  @Nullable
  public String getVelocity() {
    return mVelocity;
  }

  public abstract void setWeightUnit(@Nullable String WeightUnit);

  @Nullable
  public String getWeightUnit() {
    return mWeightUnit;
  }

  public abstract void setVelocityUnit(@Nullable String VelocityUnit);

  @Nullable
  public String getVelocityUnit() {
    return mVelocityUnit;
  }

  /**
   * Resolves to the default binding component and then uses the four-argument overload. The root
   * is used for layout parameters, and attachToRoot decides whether the new view is added to it.
   */
  @NonNull
  public static ItemTrainingTestBinding inflate(@NonNull LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemTrainingTestBinding inflate(@NonNull LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.item_training_test and returns the binding that matches
    // that layout, cast to this abstract type.
    return ViewDataBinding.<ItemTrainingTestBinding>inflateInternal(inflater, R.layout.item_training_test, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and without attaching, so the caller must add getRoot() to a
   * container.
   */
  @NonNull
  public static ItemTrainingTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemTrainingTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemTrainingTestBinding>inflateInternal(inflater, R.layout.item_training_test, null, false, component);
  }

  /**
   * Wraps a view that was already inflated from item_training_test. The view's root tag must match
   * this layout for the cast in the overload below to succeed.
   */
  public static ItemTrainingTestBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemTrainingTestBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemTrainingTestBinding)bind(component, view, R.layout.item_training_test);
  }
}
