/*
 * Implements the binding for activity_equation_tests. Static tables describe 23 binding slots: the
 * view at slot 1 holds four item_training_test includes at slots 9–12, and id-only views take
 * slots 13–22. The constructor collects views through mapBindings, hands them to the parent,
 * registers the includes and calls invalidateAll. Each setter ORs its own bit into mDirtyFlags and
 * requests a rebind. executeBindings snapshots and clears the flags under a lock, then rewrites
 * only the views whose masks match, showing vitruve_no_data in place of null text. Finally it runs
 * the four included rows' bindings, whose own changes arrive through onFieldChange.
 */
package fit.vitruve.vitruve.databinding;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import fit.vitruve.vitruve.R;

public class ActivityEquationTestsBindingImpl extends ActivityEquationTestsBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // 23 is the size of the bindings array that mapBindings fills; every index used below must
        // stay under it.
        sIncludes = new ViewDataBinding.IncludedLayouts(23);
        // The includes sit inside the view at index 1 (mboundView1). The four item_training_test
        // rows land at slots 9, 10, 11 and 12, in layout order: very light, light, medium and
        // heavy.
        sIncludes.setIncludes(1, 
            new String[] {"item_training_test", "item_training_test", "item_training_test", "item_training_test"},
            new int[] {9, 10, 11, 12},
            new int[] {R.layout.item_training_test,
                R.layout.item_training_test,
                R.layout.item_training_test,
                R.layout.item_training_test});
        // Views that have an id but no binding expression are found by id and placed at slots
        // 13–22. The expression-bound views at 0–8 are found through their tags, which the
        // constructor clears.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.tests_flow_equation_test, 13);
        sViewsWithIds.put(R.id.exercise_name_text_view_equation_tests, 14);
        sViewsWithIds.put(R.id.line_under_exercise_name_view_equation_tests, 15);
        sViewsWithIds.put(R.id.one_rep_maximum_constraint_layout_equation_tests, 16);
        sViewsWithIds.put(R.id.one_rep_maximum_text_view_equation_tests, 17);
        sViewsWithIds.put(R.id.one_rep_maximum_weight_text_view_equation_tests, 18);
        sViewsWithIds.put(R.id.one_rep_maximum_velocity_text_view_equation_tests, 19);
        sViewsWithIds.put(R.id.start_guideline_equation_tests, 20);
        sViewsWithIds.put(R.id.end_guideline_equation_tests, 21);
        sViewsWithIds.put(R.id.loading_progress_bar_equation_tests, 22);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * The container holding the four included rows; kept only so its tag can be cleared.
     */
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView1;
    /**
     * Shows the one-rep-max weight text, or vitruve_no_data when that value is null.
     */
    @NonNull
    private final android.widget.TextView mboundView5;
    /**
     * Shows the weight unit, or vitruve_no_data when it is null.
     */
    @NonNull
    private final android.widget.TextView mboundView6;
    /**
     * Shows the one-rep-max velocity text, or vitruve_no_data when it is null.
     */
    @NonNull
    private final android.widget.TextView mboundView7;
    /**
     * Shows the velocity unit, or vitruve_no_data when it is null.
     */
    @NonNull
    private final android.widget.TextView mboundView8;
    // all bits set: everything starts dirty
    private long mDirtyFlags = 0xffffffffffffffffL;

    /**
     * mapBindings walks the root once and returns the 23-slot array that the private constructor
     * unpacks by index.
     */
    public ActivityEquationTestsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }
    /**
     * The 4 local fields are the included bindings, numbered in onFieldChange as 0 heavy, 1 very
     * light, 2 light and 3 medium. The slot-to-row mapping is 12 heavy, 10 light, 11 medium and 9
     * very light.
     */
    private ActivityEquationTestsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 4
            , (androidx.constraintlayout.widget.Guideline) bindings[21]
            , (android.widget.TextView) bindings[14]
            , (fit.vitruve.vitruve.databinding.ItemTrainingTestBinding) bindings[12]
            , (fit.vitruve.vitruve.databinding.ItemTrainingTestBinding) bindings[10]
            , (android.view.View) bindings[15]
            , (fit.vitruve.vitruve.presentation.components.VitruveProgressView) bindings[22]
            , (fit.vitruve.vitruve.databinding.ItemTrainingTestBinding) bindings[11]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[16]
            , (android.widget.TextView) bindings[17]
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.LinearLayout) bindings[18]
            , (android.widget.TextView) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (androidx.constraintlayout.widget.Guideline) bindings[20]
            , (androidx.constraintlayout.helper.widget.Flow) bindings[13]
            , (fit.vitruve.vitruve.databinding.ItemTrainingTestBinding) bindings[9]
            );
        // A contained binding reports its changes to this binding through onFieldChange, and it is
        // executed from executeBindings.
        setContainedBinding(this.heavyTestIncludeEquationTest);
        setContainedBinding(this.lightTestIncludeEquationTest);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clearing the tag after lookup leaves the tag free on each bound view; the same step
        // follows for every tagged view.
        this.mboundView0.setTag(null);
        this.mboundView1 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView5 = (android.widget.TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.widget.TextView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (android.widget.TextView) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = (android.widget.TextView) bindings[8];
        this.mboundView8.setTag(null);
        setContainedBinding(this.mediumTestIncludeEquationTest);
        this.r2DescriptionTextViewEquationTests.setTag(null);
        this.r2ValueConstraintLayoutEquationTests.setTag(null);
        this.r2ValueTextViewEquationTests.setTag(null);
        setContainedBinding(this.veryLightTestIncludeEquationTest);
        // Associates this binding with the root view, so a later bind(view) on the same root can
        // find it.
        setRootTag(root);
        // Forces the first pass to write every view and every test name.
        invalidateAll();
    }

    /**
     * Every section mask in executeBindings contains 0x800, so this single bit makes every view be
     * rewritten. It also gates the test names, which are written only when this bit is set.
     * Assigning rather than OR-ing discards bits 0x1–0x8, which is harmless because each included
     * row is invalidated directly below.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x800L;
        }
        veryLightTestIncludeEquationTest.invalidateAll();
        lightTestIncludeEquationTest.invalidateAll();
        mediumTestIncludeEquationTest.invalidateAll();
        heavyTestIncludeEquationTest.invalidateAll();
        requestRebind();
    }

    /**
     * Pending work exists if any own dirty bit is set or any included row has work of its own; the
     * first match short-circuits.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (veryLightTestIncludeEquationTest.hasPendingBindings()) {
            return true;
        }
        if (lightTestIncludeEquationTest.hasPendingBindings()) {
            return true;
        }
        if (mediumTestIncludeEquationTest.hasPendingBindings()) {
            return true;
        }
        if (heavyTestIncludeEquationTest.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * Routes a variable id to its typed setter; for example, id 8 goes to setVelocityUnit. An
     * unknown id returns false and changes nothing. A value of the wrong type fails the cast with
     * ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (8 == variableId) {
            setVelocityUnit((String) variable);
        }
        else if (3 == variableId) {
            setOneRepMaxVelocityFormatted((String) variable);
        }
        else if (1 == variableId) {
            setFormattedR2Description((String) variable);
        }
        else if (4 == variableId) {
            setOneRepMaxWeightFormatted((String) variable);
        }
        else if (2 == variableId) {
            setFormattedR2Value((String) variable);
        }
        else if (5 == variableId) {
            setR2color((Drawable) variable);
        }
        else if (10 == variableId) {
            setWeightUnit((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Bit assignments: 0x10 velocity unit, 0x20 one-rep-max velocity, 0x40 R2 description, 0x80
     * one-rep-max weight, 0x100 R2 value, 0x200 R2 color, 0x400 weight unit. Each setter notifies
     * the same id that setVariable maps to it.
     */
    public void setVelocityUnit(@Nullable String VelocityUnit) {
        // The field is written before the lock is taken; executeBindings reads the fields only
        // after it has swapped out the flags.
        this.mVelocityUnit = VelocityUnit;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    public void setOneRepMaxVelocityFormatted(@Nullable String OneRepMaxVelocityFormatted) {
        this.mOneRepMaxVelocityFormatted = OneRepMaxVelocityFormatted;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    public void setFormattedR2Description(@Nullable String FormattedR2Description) {
        this.mFormattedR2Description = FormattedR2Description;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public void setOneRepMaxWeightFormatted(@Nullable String OneRepMaxWeightFormatted) {
        this.mOneRepMaxWeightFormatted = OneRepMaxWeightFormatted;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    public void setFormattedR2Value(@Nullable String FormattedR2Value) {
        this.mFormattedR2Value = FormattedR2Value;
        synchronized(this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    public void setR2color(@Nullable Drawable R2color) {
        this.mR2color = R2color;
        synchronized(this) {
            mDirtyFlags |= 0x200L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    public void setWeightUnit(@Nullable String WeightUnit) {
        this.mWeightUnit = WeightUnit;
        synchronized(this) {
            mDirtyFlags |= 0x400L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    /**
     * Forwarding keeps the four included rows observing the same lifecycle as this binding.
     */
    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        veryLightTestIncludeEquationTest.setLifecycleOwner(lifecycleOwner);
        lightTestIncludeEquationTest.setLifecycleOwner(lifecycleOwner);
        mediumTestIncludeEquationTest.setLifecycleOwner(lifecycleOwner);
        heavyTestIncludeEquationTest.setLifecycleOwner(lifecycleOwner);
    }

    /**
     * Returning true makes the framework request a rebind. An unknown localFieldId returns false
     * and is ignored.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeHeavyTestIncludeEquationTest((fit.vitruve.vitruve.databinding.ItemTrainingTestBinding) object, fieldId);
            case 1 :
                return onChangeVeryLightTestIncludeEquationTest((fit.vitruve.vitruve.databinding.ItemTrainingTestBinding) object, fieldId);
            case 2 :
                return onChangeLightTestIncludeEquationTest((fit.vitruve.vitruve.databinding.ItemTrainingTestBinding) object, fieldId);
            case 3 :
                return onChangeMediumTestIncludeEquationTest((fit.vitruve.vitruve.databinding.ItemTrainingTestBinding) object, fieldId);
        }
        return false;
    }
    /**
     * Only fieldId 0 from the heavy row is acted on; it sets bit 0x1. No view section in
     * executeBindings tests bits 0x1–0x8. They make mDirtyFlags non-zero, and the rebind then
     * reaches the row through executeBindingsOn. The three methods below do the same with 0x2, 0x4
     * and 0x8.
     */
    private boolean onChangeHeavyTestIncludeEquationTest(fit.vitruve.vitruve.databinding.ItemTrainingTestBinding HeavyTestIncludeEquationTest, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVeryLightTestIncludeEquationTest(fit.vitruve.vitruve.databinding.ItemTrainingTestBinding VeryLightTestIncludeEquationTest, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLightTestIncludeEquationTest(fit.vitruve.vitruve.databinding.ItemTrainingTestBinding LightTestIncludeEquationTest, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeMediumTestIncludeEquationTest(fit.vitruve.vitruve.databinding.ItemTrainingTestBinding MediumTestIncludeEquationTest, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    /**
     * Swapping the flags to 0 inside the lock means a setter that runs during this pass sets fresh
     * bits, and those are handled on the next pass rather than lost.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String velocityUnit = mVelocityUnit;
        java.lang.String oneRepMaxVelocityFormatted = mOneRepMaxVelocityFormatted;
        java.lang.String formattedR2Description = mFormattedR2Description;
        java.lang.String oneRepMaxWeightFormatted = mOneRepMaxWeightFormatted;
        java.lang.String formattedR2Value = mFormattedR2Value;
        android.graphics.drawable.Drawable r2color = mR2color;
        java.lang.String weightUnit = mWeightUnit;
        java.lang.String velocityUnitAndroidStringsVitruveNoDataMboundView8AndroidStringsVitruveNoData = null;
        boolean velocityUnitJavaLangObjectNull1 = false;
        boolean oneRepMaxVelocityFormattedJavaLangObjectNull1 = false;
        java.lang.String oneRepMaxVelocityFormattedAndroidStringsVitruveNoDataMboundView7AndroidStringsVitruveNoData1 = null;
        boolean formattedR2DescriptionJavaLangObjectNull1 = false;
        java.lang.String formattedR2DescriptionAndroidStringsVitruveNoDataR2DescriptionTextViewEquationTestsAndroidStringsVitruveNoData1 = null;
        boolean oneRepMaxWeightFormattedJavaLangObjectNull1 = false;
        java.lang.String oneRepMaxWeightFormattedAndroidStringsVitruveNoDataMboundView5AndroidStringsVitruveNoData1 = null;
        boolean formattedR2ValueJavaLangObjectNull1 = false;
        java.lang.String formattedR2ValueAndroidStringsVitruveNoDataR2ValueTextViewEquationTestsAndroidStringsVitruveNoData1 = null;
        boolean weightUnitJavaLangObjectNull = false;
        java.lang.String weightUnitAndroidStringsVitruveNoDataMboundView6AndroidStringsVitruveNoData1 = null;

        // Each mask is the value's own bit plus the invalidate-all bit 0x800; here 0x810 is
        // velocity unit plus 0x800. For example, setWeightUnit alone leaves 0x400, and 0x400 &
        // 0x810 == 0, so this block is skipped. The extra bits OR-ed in below live only in the
        // local copy.
        if ((dirtyFlags & 0x810L) != 0) {

                // read velocityUnit == null
                velocityUnitJavaLangObjectNull1 = (velocityUnit) == (null);
            if((dirtyFlags & 0x810L) != 0) {
                if(velocityUnitJavaLangObjectNull1) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }
        }
        if ((dirtyFlags & 0x820L) != 0) {

                // read oneRepMaxVelocityFormatted == null
                oneRepMaxVelocityFormattedJavaLangObjectNull1 = (oneRepMaxVelocityFormatted) == (null);
            if((dirtyFlags & 0x820L) != 0) {
                if(oneRepMaxVelocityFormattedJavaLangObjectNull1) {
                        dirtyFlags |= 0x8000L;
                }
                else {
                        dirtyFlags |= 0x4000L;
                }
            }
        }
        if ((dirtyFlags & 0x840L) != 0) {

                // read formattedR2Description == null
                formattedR2DescriptionJavaLangObjectNull1 = (formattedR2Description) == (null);
            if((dirtyFlags & 0x840L) != 0) {
                if(formattedR2DescriptionJavaLangObjectNull1) {
                        dirtyFlags |= 0x800000L;
                }
                else {
                        dirtyFlags |= 0x400000L;
                }
            }
        }
        if ((dirtyFlags & 0x880L) != 0) {

                // read oneRepMaxWeightFormatted == null
                oneRepMaxWeightFormattedJavaLangObjectNull1 = (oneRepMaxWeightFormatted) == (null);
            if((dirtyFlags & 0x880L) != 0) {
                if(oneRepMaxWeightFormattedJavaLangObjectNull1) {
                        dirtyFlags |= 0x200000L;
                }
                else {
                        dirtyFlags |= 0x100000L;
                }
            }
        }
        if ((dirtyFlags & 0x900L) != 0) {

                // read formattedR2Value == null
                formattedR2ValueJavaLangObjectNull1 = (formattedR2Value) == (null);
            if((dirtyFlags & 0x900L) != 0) {
                if(formattedR2ValueJavaLangObjectNull1) {
                        dirtyFlags |= 0x80000L;
                }
                else {
                        dirtyFlags |= 0x40000L;
                }
            }
        }
        // 0xc00 is the weight-unit bit 0x400 plus 0x800; the weight section further down uses the
        // same mask.
        if ((dirtyFlags & 0xc00L) != 0) {

                // read weightUnit == null
                weightUnitJavaLangObjectNull = (weightUnit) == (null);
            if((dirtyFlags & 0xc00L) != 0) {
                if(weightUnitJavaLangObjectNull) {
                        dirtyFlags |= 0x20000L;
                }
                else {
                        dirtyFlags |= 0x10000L;
                }
            }
        }
        // batch finished

        if ((dirtyFlags & 0x810L) != 0) {

                // read velocityUnit == null ? @string/vitruve_no_data : velocityUnit
                velocityUnitAndroidStringsVitruveNoDataMboundView8AndroidStringsVitruveNoData = ((velocityUnitJavaLangObjectNull1) ? (mboundView8.getResources().getString(R.string.vitruve_no_data)) : velocityUnit);
        }
        // If oneRepMaxVelocityFormatted is null, mboundView7 shows R.string.vitruve_no_data, read
        // from that view's own resources; otherwise it shows the string as given.
        if ((dirtyFlags & 0x820L) != 0) {

                // read oneRepMaxVelocityFormatted == null ? @string/vitruve_no_data : oneRepMaxVelocityFormatted
                oneRepMaxVelocityFormattedAndroidStringsVitruveNoDataMboundView7AndroidStringsVitruveNoData1 = ((oneRepMaxVelocityFormattedJavaLangObjectNull1) ? (mboundView7.getResources().getString(R.string.vitruve_no_data)) : oneRepMaxVelocityFormatted);
        }
        // The substituted text goes only to mboundView6; the included rows below receive the raw,
        // possibly null, weightUnit.
        if ((dirtyFlags & 0xc00L) != 0) {

                // read weightUnit == null ? @string/vitruve_no_data : weightUnit
                weightUnitAndroidStringsVitruveNoDataMboundView6AndroidStringsVitruveNoData1 = ((weightUnitJavaLangObjectNull) ? (mboundView6.getResources().getString(R.string.vitruve_no_data)) : weightUnit);
        }
        if ((dirtyFlags & 0x900L) != 0) {

                // read formattedR2Value == null ? @string/vitruve_no_data : formattedR2Value
                formattedR2ValueAndroidStringsVitruveNoDataR2ValueTextViewEquationTestsAndroidStringsVitruveNoData1 = ((formattedR2ValueJavaLangObjectNull1) ? (r2ValueTextViewEquationTests.getResources().getString(R.string.vitruve_no_data)) : formattedR2Value);
        }
        if ((dirtyFlags & 0x880L) != 0) {

                // read oneRepMaxWeightFormatted == null ? @string/vitruve_no_data : oneRepMaxWeightFormatted
                oneRepMaxWeightFormattedAndroidStringsVitruveNoDataMboundView5AndroidStringsVitruveNoData1 = ((oneRepMaxWeightFormattedJavaLangObjectNull1) ? (mboundView5.getResources().getString(R.string.vitruve_no_data)) : oneRepMaxWeightFormatted);
        }
        if ((dirtyFlags & 0x840L) != 0) {

                // read formattedR2Description == null ? @string/vitruve_no_data : formattedR2Description
                formattedR2DescriptionAndroidStringsVitruveNoDataR2DescriptionTextViewEquationTestsAndroidStringsVitruveNoData1 = ((formattedR2DescriptionJavaLangObjectNull1) ? (r2DescriptionTextViewEquationTests.getResources().getString(R.string.vitruve_no_data)) : formattedR2Description);
        }
        // Runs only after invalidateAll. The first through fourth record strings go to the very
        // light, light, medium and heavy rows respectively.
        if ((dirtyFlags & 0x800L) != 0) {

            heavyTestIncludeEquationTest.setTestName(getRoot().getResources().getString(R.string.vitruve_equation_fourth_record));
            lightTestIncludeEquationTest.setTestName(getRoot().getResources().getString(R.string.vitruve_equation_second_record));
            mediumTestIncludeEquationTest.setTestName(getRoot().getResources().getString(R.string.vitruve_equation_third_record));
            veryLightTestIncludeEquationTest.setTestName(getRoot().getResources().getString(R.string.vitruve_equation_first_record));
        }
        // velocityUnit goes unchanged to all four rows, while mboundView8 gets the no-data
        // substitute when it is null.
        if ((dirtyFlags & 0x810L) != 0) {

            heavyTestIncludeEquationTest.setVelocityUnit(velocityUnit);
            lightTestIncludeEquationTest.setVelocityUnit(velocityUnit);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView8, velocityUnitAndroidStringsVitruveNoDataMboundView8AndroidStringsVitruveNoData);
            mediumTestIncludeEquationTest.setVelocityUnit(velocityUnit);
            veryLightTestIncludeEquationTest.setVelocityUnit(velocityUnit);
        }
        if ((dirtyFlags & 0xc00L) != 0) {

            heavyTestIncludeEquationTest.setWeightUnit(weightUnit);
            lightTestIncludeEquationTest.setWeightUnit(weightUnit);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView6, weightUnitAndroidStringsVitruveNoDataMboundView6AndroidStringsVitruveNoData1);
            mediumTestIncludeEquationTest.setWeightUnit(weightUnit);
            veryLightTestIncludeEquationTest.setWeightUnit(weightUnit);
        }
        if ((dirtyFlags & 0x880L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView5, oneRepMaxWeightFormattedAndroidStringsVitruveNoDataMboundView5AndroidStringsVitruveNoData1);
        }
        if ((dirtyFlags & 0x820L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView7, oneRepMaxVelocityFormattedAndroidStringsVitruveNoDataMboundView7AndroidStringsVitruveNoData1);
        }
        if ((dirtyFlags & 0x840L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.r2DescriptionTextViewEquationTests, formattedR2DescriptionAndroidStringsVitruveNoDataR2DescriptionTextViewEquationTestsAndroidStringsVitruveNoData1);
        }
        // 0xa00 is R2 color 0x200 plus 0x800. The drawable becomes the background as is; a null
        // value is passed to the adapter unchanged.
        if ((dirtyFlags & 0xa00L) != 0) {

            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.r2ValueConstraintLayoutEquationTests, r2color);
        }
        if ((dirtyFlags & 0x900L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.r2ValueTextViewEquationTests, formattedR2ValueAndroidStringsVitruveNoDataR2ValueTextViewEquationTestsAndroidStringsVitruveNoData1);
        }
        // Runs each included row's pending bindings in this same pass, so the test names and units
        // set above appear together with this binding's views.
        executeBindingsOn(veryLightTestIncludeEquationTest);
        executeBindingsOn(lightTestIncludeEquationTest);
        executeBindingsOn(mediumTestIncludeEquationTest);
        executeBindingsOn(heavyTestIncludeEquationTest);
    }
}
