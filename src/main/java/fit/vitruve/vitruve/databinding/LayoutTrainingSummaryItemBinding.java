/*
 * Holds typed references to the views of one training summary item, so callers can reach its three
 * text views, its button image and its action area without looking each one up. Both inflate
 * methods end in bind, and bind can also wrap a view that was inflated elsewhere. bind finds each
 * required child by resource id and builds the object only when all of them exist. Once built, the
 * object never changes: every view field is final and is set once by the private constructor.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class LayoutTrainingSummaryItemBinding implements ViewBinding {
    /**
     * Root of the bound layout, kept private and handed out through getRoot; it is typed as
     * ConstraintLayout because bind casts the root view to that class.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final View buttonActionAreaViewTrainingSummaryItem;

    @NonNull
    public final ImageView buttonImageViewTrainingSummaryItem;

    @NonNull
    public final TextView dataTextViewTrainingSummaryItem;

    @NonNull
    public final TextView titleTextViewTrainingSummaryItem;

    @NonNull
    public final TextView unitTextViewTrainingSummaryItem;

    /**
     * Only bind calls this, and only after it has found every view, so none of the fields is null.
     */
    private LayoutTrainingSummaryItemBinding(@NonNull ConstraintLayout rootView,
            @NonNull View buttonActionAreaViewTrainingSummaryItem,
            @NonNull ImageView buttonImageViewTrainingSummaryItem,
            @NonNull TextView dataTextViewTrainingSummaryItem,
            @NonNull TextView titleTextViewTrainingSummaryItem,
            @NonNull TextView unitTextViewTrainingSummaryItem) {
        this.rootView = rootView;
        this.buttonActionAreaViewTrainingSummaryItem = buttonActionAreaViewTrainingSummaryItem;
        this.buttonImageViewTrainingSummaryItem = buttonImageViewTrainingSummaryItem;
        this.dataTextViewTrainingSummaryItem = dataTextViewTrainingSummaryItem;
        this.titleTextViewTrainingSummaryItem = titleTextViewTrainingSummaryItem;
        this.unitTextViewTrainingSummaryItem = unitTextViewTrainingSummaryItem;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutTrainingSummaryItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutTrainingSummaryItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets the inflater build layout params from parent but still
        // return the layout's own root rather than parent, and bind needs that root; when
        // attachToParent is true the root is added by hand, so parent must then be non-null.
        View root = inflater.inflate(R.layout.layout_training_summary_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutTrainingSummaryItemBinding bind(@NonNull View rootView) {
        int id;
        // Each step stores its id before searching, so a break leaves id naming the first required
        // view that was missing, in the order listed here; later views are not checked.
        missingId: {
            id = R.id.button_action_area_view_training_summary_item;
            View buttonActionAreaViewTrainingSummaryItem = ViewBindings.findChildViewById(rootView, id);
            if (buttonActionAreaViewTrainingSummaryItem == null) {
                break missingId;
            }

            id = R.id.button_image_view_training_summary_item;
            ImageView buttonImageViewTrainingSummaryItem = ViewBindings.findChildViewById(rootView, id);
            if (buttonImageViewTrainingSummaryItem == null) {
                break missingId;
            }

            id = R.id.data_text_view_training_summary_item;
            TextView dataTextViewTrainingSummaryItem = ViewBindings.findChildViewById(rootView, id);
            if (dataTextViewTrainingSummaryItem == null) {
                break missingId;
            }

            id = R.id.title_text_view_training_summary_item;
            TextView titleTextViewTrainingSummaryItem = ViewBindings.findChildViewById(rootView, id);
            if (titleTextViewTrainingSummaryItem == null) {
                break missingId;
            }

            id = R.id.unit_text_view_training_summary_item;
            TextView unitTextViewTrainingSummaryItem = ViewBindings.findChildViewById(rootView, id);
            if (unitTextViewTrainingSummaryItem == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the view given to bind is not a
            // ConstraintLayout.
            return new LayoutTrainingSummaryItemBinding((ConstraintLayout) rootView,
                    buttonActionAreaViewTrainingSummaryItem, buttonImageViewTrainingSummaryItem,
                    dataTextViewTrainingSummaryItem, titleTextViewTrainingSummaryItem,
                    unitTextViewTrainingSummaryItem);
        }
        // getResourceName turns the numeric id into its full package:type/entry name, so the
        // exception message names the view in readable form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
