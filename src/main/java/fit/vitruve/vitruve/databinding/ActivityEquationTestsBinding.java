/*
 * Defines the data-binding contract for the activity_equation_tests layout. Each view the layout
 * exposes is held in a final field. So are four included ItemTrainingTestBinding rows, and seven
 * bindable display values: formatted one-rep-max weight and velocity, R2 value and description,
 * the R2 background drawable, and weight and velocity units. Getters read protected fields. The
 * setters are abstract, so an implementing subclass does the storing, dirty marking and rebind
 * scheduling. Static inflate and bind factories pass R.layout.activity_equation_tests to
 * ViewDataBinding to create or attach a binding; the non-deprecated ones supply DataBindingUtil's
 * default component.
 */
package fit.vitruve.vitruve.databinding;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

/**
 * Instances come only from the static factories below, because the constructor is protected and
 * the setters are abstract.
 */
public abstract class ActivityEquationTestsBinding extends ViewDataBinding {
  @NonNull
  public final Guideline endGuidelineEquationTests;

  @NonNull
  public final TextView exerciseNameTextViewEquationTests;

  /**
   * Nested binding for one included row; the subclass registers it as a contained binding so its
   * rebinds run inside this one.
   */
  @NonNull
  public final ItemTrainingTestBinding heavyTestIncludeEquationTest;

  @NonNull
  public final ItemTrainingTestBinding lightTestIncludeEquationTest;

  @NonNull
  public final View lineUnderExerciseNameViewEquationTests;

  @NonNull
  public final VitruveProgressView loadingProgressBarEquationTests;

  @NonNull
  public final ItemTrainingTestBinding mediumTestIncludeEquationTest;

  @NonNull
  public final ConstraintLayout oneRepMaximumConstraintLayoutEquationTests;

  @NonNull
  public final TextView oneRepMaximumTextViewEquationTests;

  @NonNull
  public final LinearLayout oneRepMaximumVelocityTextViewEquationTests;

  @NonNull
  public final LinearLayout oneRepMaximumWeightTextViewEquationTests;

  @NonNull
  public final TextView r2DescriptionTextViewEquationTests;

  @NonNull
  public final ConstraintLayout r2ValueConstraintLayoutEquationTests;

  @NonNull
  public final TextView r2ValueTextViewEquationTests;

  @NonNull
  public final Guideline startGuidelineEquationTests;

  @NonNull
  public final Flow testsFlowEquationTest;

  @NonNull
  public final ItemTrainingTestBinding veryLightTestIncludeEquationTest;

  /**
   * The m-prefixed fields are written only by the subclass setters. They may be null, in which
   * case the subclass shows a no-data string for the text values.
   */
  @Bindable
  protected String mOneRepMaxWeightFormatted;

  @Bindable
  protected String mOneRepMaxVelocityFormatted;

  @Bindable
  protected String mFormattedR2Value;

  @Bindable
  protected String mFormattedR2Description;

  /**
   * Applied as the background of r2ValueConstraintLayoutEquationTests rather than as text, so it
   * gets no null substitution.
   */
  @Bindable
  protected Drawable mR2color;

  @Bindable
  protected String mWeightUnit;

  @Bindable
  protected String mVelocityUnit;

  /**
   * _localFieldCount tells ViewDataBinding how many observable local fields to track. The subclass
   * passes 4, one per included row binding.
   */
  protected ActivityEquationTestsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Guideline endGuidelineEquationTests, TextView exerciseNameTextViewEquationTests,
      ItemTrainingTestBinding heavyTestIncludeEquationTest,
      ItemTrainingTestBinding lightTestIncludeEquationTest, View lineUnderExerciseNameViewEquationTests,
      VitruveProgressView loadingProgressBarEquationTests,
      ItemTrainingTestBinding mediumTestIncludeEquationTest,
      ConstraintLayout oneRepMaximumConstraintLayoutEquationTests,
      TextView oneRepMaximumTextViewEquationTests,
      LinearLayout oneRepMaximumVelocityTextViewEquationTests,
      LinearLayout oneRepMaximumWeightTextViewEquationTests,
      TextView r2DescriptionTextViewEquationTests,
      ConstraintLayout r2ValueConstraintLayoutEquationTests,
      TextView r2ValueTextViewEquationTests, Guideline startGuidelineEquationTests,
      Flow testsFlowEquationTest, ItemTrainingTestBinding veryLightTestIncludeEquationTest) {
    // Java requires the super call first; every view field is final and is assigned exactly once
    // after it.
    super(_bindingComponent, _root, _localFieldCount);
    this.endGuidelineEquationTests = endGuidelineEquationTests;
    this.exerciseNameTextViewEquationTests = exerciseNameTextViewEquationTests;
    this.heavyTestIncludeEquationTest = heavyTestIncludeEquationTest;
    this.lightTestIncludeEquationTest = lightTestIncludeEquationTest;
    this.lineUnderExerciseNameViewEquationTests = lineUnderExerciseNameViewEquationTests;
    this.loadingProgressBarEquationTests = loadingProgressBarEquationTests;
    this.mediumTestIncludeEquationTest = mediumTestIncludeEquationTest;
    this.oneRepMaximumConstraintLayoutEquationTests = oneRepMaximumConstraintLayoutEquationTests;
    this.oneRepMaximumTextViewEquationTests = oneRepMaximumTextViewEquationTests;
    this.oneRepMaximumVelocityTextViewEquationTests = oneRepMaximumVelocityTextViewEquationTests;
    this.oneRepMaximumWeightTextViewEquationTests = oneRepMaximumWeightTextViewEquationTests;
    this.r2DescriptionTextViewEquationTests = r2DescriptionTextViewEquationTests;
    this.r2ValueConstraintLayoutEquationTests = r2ValueConstraintLayoutEquationTests;
    this.r2ValueTextViewEquationTests = r2ValueTextViewEquationTests;
    this.startGuidelineEquationTests = startGuidelineEquationTests;
    this.testsFlowEquationTest = testsFlowEquationTest;
    this.veryLightTestIncludeEquationTest = veryLightTestIncludeEquationTest;
  }

  /**
   * The implementation stores the value, marks it dirty and schedules a rebind. The matching
   * getter returns the stored value immediately, before any view has been updated.
   */
  public abstract void setOneRepMaxWeightFormatted(@Nullable String oneRepMaxWeightFormatted);

  @Nullable
  public String getOneRepMaxWeightFormatted() {
    return mOneRepMaxWeightFormatted;
  }

  public abstract void setOneRepMaxVelocityFormatted(@Nullable String oneRepMaxVelocityFormatted);

  @Nullable
  public String getOneRepMaxVelocityFormatted() {
    return mOneRepMaxVelocityFormatted;
  }

  public abstract void setFormattedR2Value(@Nullable String formattedR2Value);

  @Nullable
  public String getFormattedR2Value() {
    return mFormattedR2Value;
  }

  public abstract void setFormattedR2Description(@Nullable String formattedR2Description);

  @Nullable
  public String getFormattedR2Description() {
    return mFormattedR2Description;
  }

  public abstract void setR2color(@Nullable Drawable r2color);

  @Nullable
  public Drawable getR2color() {
    return mR2color;
  }

  public abstract void setWeightUnit(@Nullable String weightUnit);

  @Nullable
  public String getWeightUnit() {
    return mWeightUnit;
  }

  public abstract void setVelocityUnit(@Nullable String velocityUnit);

  @Nullable
  public String getVelocityUnit() {
    return mVelocityUnit;
  }

  /**
   * With attachToRoot true, the inflated layout is added to root. With it false, root only
   * supplies layout parameters.
   */
  @NonNull
  public static ActivityEquationTestsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The component argument lets custom binding adapters be supplied; the three-argument overload
   * passes the default.
   */
  @NonNull
  @Deprecated
  public static ActivityEquationTestsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityEquationTestsBinding>inflateInternal(inflater, R.layout.activity_equation_tests, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent (null root, attachToRoot false), so the caller must add getRoot() to a
   * hierarchy itself.
   */
  @NonNull
  public static ActivityEquationTestsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityEquationTestsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityEquationTestsBinding>inflateInternal(inflater, R.layout.activity_equation_tests, null, false, component);
  }

  /**
   * The view must be the root of a layout inflated from activity_equation_tests; otherwise the
   * lookup below cannot produce this type.
   */
  @NonNull
  public static ActivityEquationTestsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityEquationTestsBinding bind(@NonNull View view, @Nullable Object component) {
    // ViewDataBinding's bind helper resolves the binding for the given layout id; the cast relies
    // on that id mapping to this class.
    return (ActivityEquationTestsBinding)bind(component, view, R.layout.activity_equation_tests);
  }
}
