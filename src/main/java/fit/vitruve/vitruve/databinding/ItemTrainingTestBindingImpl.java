/*
 * Concrete binding for item_training_test, which pushes five string variables into five TextViews.
 * Each setter records a bit in mDirtyFlags and schedules a rebind. executeBindings later takes and
 * clears those bits, then updates only the views whose bits are set. Four of the values fall back
 * to the vitruve_no_data string resource when null, while the test name is passed through as is.
 * Access to mDirtyFlags is guarded by the instance lock, because setters and the rebind pass may
 * run at different times.
 */
package fit.vitruve.vitruve.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fit.vitruve.vitruve.R;

public class ItemTrainingTestBindingImpl extends ItemTrainingTestBinding {

  /**
   * The layout includes no sub-layouts, so mapBindings receives no include table.
   */
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  /**
   * Maps the IDs of views that carry no binding expression to fixed slots 6 to 10 in the bindings
   * array. Slots 0 to 5 are found through the binding tags placed on the root and on the five
   * bound TextViews.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.lift_weight_container_linear_layout_training_test, 6);
    sViewsWithIds.put(R.id.lift_weight_text_view_training_test, 7);
    sViewsWithIds.put(R.id.velocity_container_linear_layout_training_test, 8);
    sViewsWithIds.put(R.id.velocity_text_view_training_test, 9);
    sViewsWithIds.put(R.id.separator_view_training_test, 10);
  }
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

  /**
   * Starts with every bit set, and the constructor's invalidateAll call immediately replaces this
   * with the single full-refresh bit.
   */
  private long mDirtyFlags = -1L;
  public ItemTrainingTestBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Walks the view tree once and fills an 11-slot array, 6 tagged slots plus 5 ID slots, which
    // the private constructor then unpacks.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
  }
  private ItemTrainingTestBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Slot order follows the layout: 1 is the test name, 2 the weight value, 3 the weight unit, 4
    // the velocity value and 5 the velocity unit. Slots 6 to 10 come from sViewsWithIds.
    super(bindingComponent, root, 0
      , (LinearLayout) bindings[6]
      , (android.widget.TextView) bindings[7]
      , (android.widget.TextView) bindings[3]
      , (android.widget.TextView) bindings[2]
      , (android.view.View) bindings[10]
      , (android.widget.TextView) bindings[1]
      , (LinearLayout) bindings[8]
      , (android.widget.TextView) bindings[9]
      , (android.widget.TextView) bindings[5]
      , (android.widget.TextView) bindings[4]
      );
    // Clears the binding tags that mapBindings used to find these views, so they no longer look
    // like binding markers.
    this.liftWeightUnitTextViewTrainingTest.setTag(null);
    this.liftWeightValueTextViewTrainingTest.setTag(null);
    this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.testNameTextViewTrainingTest.setTag(null);
    this.velocityUnitTextViewTrainingTest.setTag(null);
    this.velocityValueTextViewTrainingTest.setTag(null);
    setRootTag(root);
    // Forces the first executeBindings to write every view, even before any variable has been set.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
          // 0x20 is included in every mask tested in executeBindings (0x21, 0x22, 0x24, 0x28 and
          // 0x30), so this one bit refreshes all five TextViews.
          mDirtyFlags = 0x20L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    if (8 == variableId) {
      setVelocityUnit((String) variable);
    }
    else if (9 == variableId) {
      setWeight((String) variable);
    }
    else if (6 == variableId) {
      setTestName((String) variable);
    }
    else if (7 == variableId) {
      setVelocity((String) variable);
    }
    else if (10 == variableId) {
      setWeightUnit((String) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setVelocityUnit(@Nullable String VelocityUnit) {
    this.mVelocityUnit = VelocityUnit;
    synchronized(this) {
      // Bit 0x1 is reserved for the velocity unit. Setting the bit under the lock keeps a
      // concurrent executeBindings from losing this change.
      mDirtyFlags |= 0x1L;
    }
    // Notifies listeners with the same ID that setVariable uses, then schedules a rebind rather
    // than writing the view immediately.
    notifyPropertyChanged(8);
    super.requestRebind();
  }
  @Override
  public void setWeight(@Nullable String Weight) {
    this.mWeight = Weight;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(9);
    super.requestRebind();
  }
  @Override
  public void setTestName(@Nullable String TestName) {
    this.mTestName = TestName;
    synchronized(this) {
      mDirtyFlags |= 0x4L;
    }
    notifyPropertyChanged(6);
    super.requestRebind();
  }
  @Override
  public void setVelocity(@Nullable String Velocity) {
    this.mVelocity = Velocity;
    synchronized(this) {
      mDirtyFlags |= 0x8L;
    }
    notifyPropertyChanged(7);
    super.requestRebind();
  }
  @Override
  public void setWeightUnit(@Nullable String WeightUnit) {
    this.mWeightUnit = WeightUnit;
    synchronized(this) {
      mDirtyFlags |= 0x10L;
    }
    notifyPropertyChanged(10);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      default:
        return false;
    }
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Snapshots and clears the flags atomically, so a setter that runs during this pass re-marks
      // its bit for the next pass instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String velocityUnit = mVelocityUnit;
    java.lang.String weight = mWeight;
    java.lang.String testName = mTestName;
    java.lang.String velocity = mVelocity;
    java.lang.String weightUnit = mWeightUnit;
    boolean velocityUnitNull = false;
    boolean weightNull = false;
    boolean velocityNull = false;
    boolean weightUnitNull = false;

    // Each variable is tested against its own bit plus 0x20. For example, setWeight("80") sets
    // only 0x2, so only the 0x22 blocks run and only the lift weight value view is rewritten.
    if ((dirtyFlags & 0x21L) != 0) {
      velocityUnitNull = (velocityUnit) == (null);
      if ((dirtyFlags & 0x21L) != 0) {
        if(velocityUnitNull) {
          dirtyFlags |= 0x2000L;
        }
        else {
          dirtyFlags |= 0x1000L;
        }
      }
    }
    if ((dirtyFlags & 0x22L) != 0) {
      weightNull = (weight) == (null);
      if ((dirtyFlags & 0x22L) != 0) {
        if(weightNull) {
          dirtyFlags |= 0x80L;
        }
        else {
          dirtyFlags |= 0x40L;
        }
      }
    }
    if ((dirtyFlags & 0x28L) != 0) {
      velocityNull = (velocity) == (null);
      if ((dirtyFlags & 0x28L) != 0) {
        if(velocityNull) {
          dirtyFlags |= 0x800L;
        }
        else {
          dirtyFlags |= 0x400L;
        }
      }
    }
    if ((dirtyFlags & 0x30L) != 0) {
      weightUnitNull = (weightUnit) == (null);
      if ((dirtyFlags & 0x30L) != 0) {
        if(weightUnitNull) {
          dirtyFlags |= 0x200L;
        }
        else {
          dirtyFlags |= 0x100L;
        }
      }
    }

        java.lang.String weightJavaLangStringVitruveNoData = null;
        java.lang.String weightUnitJavaLangStringVitruveNoData = null;
        java.lang.String velocityJavaLangStringVitruveNoData = null;
        java.lang.String velocityUnitJavaLangStringVitruveNoData = null;

        // A null weight is shown as the vitruve_no_data string, looked up through that view's
        // resources. Otherwise the weight string is shown unchanged.
        if ((dirtyFlags & 0x22L) != 0) {

            // read weight == null ? @string/vitruve_no_data : weight
        weightJavaLangStringVitruveNoData = ((weightNull) ? (liftWeightValueTextViewTrainingTest.getResources().getString(R.string.vitruve_no_data)) : (weight));
        }
        if ((dirtyFlags & 0x30L) != 0) {

            // read weightUnit == null ? @string/vitruve_no_data : weightUnit
        weightUnitJavaLangStringVitruveNoData = ((weightUnitNull) ? (liftWeightUnitTextViewTrainingTest.getResources().getString(R.string.vitruve_no_data)) : (weightUnit));
        }
        if ((dirtyFlags & 0x28L) != 0) {

            // read velocity == null ? @string/vitruve_no_data : velocity
        velocityJavaLangStringVitruveNoData = ((velocityNull) ? (velocityValueTextViewTrainingTest.getResources().getString(R.string.vitruve_no_data)) : (velocity));
        }
        if ((dirtyFlags & 0x21L) != 0) {

            // read velocityUnit == null ? @string/vitruve_no_data : velocityUnit
        velocityUnitJavaLangStringVitruveNoData = ((velocityUnitNull) ? (velocityUnitTextViewTrainingTest.getResources().getString(R.string.vitruve_no_data)) : (velocityUnit));
        }
    // The views are written only after all values are computed, each guarded by the same mask as
    // its variable's null test above.
    if ((dirtyFlags & 0x30L) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.liftWeightUnitTextViewTrainingTest, weightUnitJavaLangStringVitruveNoData);
    }
    if ((dirtyFlags & 0x22L) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.liftWeightValueTextViewTrainingTest, weightJavaLangStringVitruveNoData);
    }
    // The test name has no fallback, so a null test name is passed directly to setText.
    if ((dirtyFlags & 0x24L) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.testNameTextViewTrainingTest, testName);
    }
    if ((dirtyFlags & 0x21L) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.velocityUnitTextViewTrainingTest, velocityUnitJavaLangStringVitruveNoData);
    }
    if ((dirtyFlags & 0x28L) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.velocityValueTextViewTrainingTest, velocityJavaLangStringVitruveNoData);
    }
  }
}
