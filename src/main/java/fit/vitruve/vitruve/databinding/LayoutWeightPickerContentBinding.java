/*
 * Binds the weight picker content layout, mixing views that must be present with views that may be
 * missing, shown by the NonNull and Nullable fields. One field is itself a binding for a nested
 * button layout. bind resolves that field by finding the nested layout's root view and passing it
 * to the nested class's bind. The inflate methods inflate the layout and then hand the root to
 * bind, which throws on the first required view it cannot find. Callers must null-check the three
 * optional fields before use.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class LayoutWeightPickerContentBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Nullable fields come from lookups that never break out of bind, so these may hold null even
     * on a fully built binding.
     */
    @Nullable
    public final Guideline bottomGuidelineControlsWeightPicker;

    @Nullable
    public final ImageView closeImageViewWeightPicker;

    @NonNull
    public final Guideline endGuidelineControlsWeightPicker;

    /**
     * A nested binding rather than a raw view: callers reach the nested layout's children through
     * this object's own fields.
     */
    @NonNull
    public final LayoutWeightPickerContentButtonsBinding layoutWeightPickerContentButtons;

    @NonNull
    public final Guideline startGuidelineControlsWeightPicker;

    @Nullable
    public final LinearLayout weightDisplayLinearLayoutWeightPicker;

    @NonNull
    public final TextView weightDisplayTextViewWeightPicker;

    @NonNull
    public final TextView weightUnitTextViewWeightPicker;

    /**
     * Takes the nested binding, not the raw included view, so bind must build it before calling
     * this.
     */
    private LayoutWeightPickerContentBinding(@NonNull ConstraintLayout rootView,
            @Nullable Guideline bottomGuidelineControlsWeightPicker,
            @Nullable ImageView closeImageViewWeightPicker,
            @NonNull Guideline endGuidelineControlsWeightPicker,
            @NonNull LayoutWeightPickerContentButtonsBinding layoutWeightPickerContentButtons,
            @NonNull Guideline startGuidelineControlsWeightPicker,
            @Nullable LinearLayout weightDisplayLinearLayoutWeightPicker,
            @NonNull TextView weightDisplayTextViewWeightPicker,
            @NonNull TextView weightUnitTextViewWeightPicker) {
        this.rootView = rootView;
        this.bottomGuidelineControlsWeightPicker = bottomGuidelineControlsWeightPicker;
        this.closeImageViewWeightPicker = closeImageViewWeightPicker;
        this.endGuidelineControlsWeightPicker = endGuidelineControlsWeightPicker;
        this.layoutWeightPickerContentButtons = layoutWeightPickerContentButtons;
        this.startGuidelineControlsWeightPicker = startGuidelineControlsWeightPicker;
        this.weightDisplayLinearLayoutWeightPicker = weightDisplayLinearLayoutWeightPicker;
        this.weightDisplayTextViewWeightPicker = weightDisplayTextViewWeightPicker;
        this.weightUnitTextViewWeightPicker = weightUnitTextViewWeightPicker;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutWeightPickerContentBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attachment, leaving the root unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutWeightPickerContentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with false keeps the returned view as this layout's root, which bind needs,
        // while parent still supplies layout params.
        View root = inflater.inflate(R.layout.layout_weight_picker_content, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutWeightPickerContentBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Optional view; may be null.
            Guideline bottomGuidelineControlsWeightPicker = ViewBindings.findChildViewById(rootView,
                    R.id.bottom_guideline_controls_weight_picker);

            // Optional view; may be null.
            ImageView closeImageViewWeightPicker = ViewBindings.findChildViewById(rootView,
                    R.id.close_image_view_weight_picker);

            // Optional lookups above do not set id, so a missing optional view never changes which
            // id an error reports; from here on each required lookup records its id first.
            id = R.id.end_guideline_controls_weight_picker;
            Guideline endGuidelineControlsWeightPicker = ViewBindings.findChildViewById(rootView, id);
            if (endGuidelineControlsWeightPicker == null) {
                break missingId;
            }

            id = R.id.layout_weight_picker_content_buttons;
            // The included layout is found as a plain View first, so a missing include is reported
            // with this layout's id before any nested binding is attempted.
            View layoutWeightPickerContentButtons = ViewBindings.findChildViewById(rootView, id);
            if (layoutWeightPickerContentButtons == null) {
                break missingId;
            }
            // Wraps the included view in its own binding, and that wrapper is what the constructor
            // receives.
            LayoutWeightPickerContentButtonsBinding binding_layoutWeightPickerContentButtons = LayoutWeightPickerContentButtonsBinding.bind(layoutWeightPickerContentButtons);

            id = R.id.start_guideline_controls_weight_picker;
            Guideline startGuidelineControlsWeightPicker = ViewBindings.findChildViewById(rootView, id);
            if (startGuidelineControlsWeightPicker == null) {
                break missingId;
            }

            // Optional view; may be null.
            LinearLayout weightDisplayLinearLayoutWeightPicker = ViewBindings.findChildViewById(rootView,
                    R.id.weight_display_linear_layout_weight_picker);

            // Required, unlike the linear layout just above; if this text view is absent, binding
            // fails even when the optional container exists.
            id = R.id.weight_display_text_view_weight_picker;
            TextView weightDisplayTextViewWeightPicker = ViewBindings.findChildViewById(rootView, id);
            if (weightDisplayTextViewWeightPicker == null) {
                break missingId;
            }

            id = R.id.weight_unit_text_view_weight_picker;
            TextView weightUnitTextViewWeightPicker = ViewBindings.findChildViewById(rootView, id);
            if (weightUnitTextViewWeightPicker == null) {
                break missingId;
            }

            // Optional arguments may be null here and are stored as they are; only required views
            // are known to be non-null at this point.
            return new LayoutWeightPickerContentBinding((ConstraintLayout) rootView,
                    bottomGuidelineControlsWeightPicker, closeImageViewWeightPicker,
                    endGuidelineControlsWeightPicker, binding_layoutWeightPickerContentButtons,
                    startGuidelineControlsWeightPicker, weightDisplayLinearLayoutWeightPicker,
                    weightDisplayTextViewWeightPicker, weightUnitTextViewWeightPicker);
        }
        // id holds the first required id whose lookup returned null, which is turned into its
        // resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
