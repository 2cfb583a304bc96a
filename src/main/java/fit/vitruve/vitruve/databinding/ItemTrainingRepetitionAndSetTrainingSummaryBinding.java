/*
 * Binds only two containers of item_training_repetition_and_set_training_summary, the repetition
 * row and the set header, plus its root. inflate builds the layout and calls bind. bind finds the
 * two containers by id and throws on the first one absent. The two ids are the same ones
 * ItemTrainingRepetitionAndSetBinding looks up, but each binding resolves them against its own
 * root.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

/**
 * Holds the set header and the repetition row of item_training_repetition_and_set_training_summary
 * plus its LinearLayout root. The row's own views are looked up by id by the adapter's holder.
 */
public final class ItemTrainingRepetitionAndSetTrainingSummaryBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout rowWithPhaseLinearLayoutTrainingItem;

    @NonNull
    public final LinearLayout sectionHeaderLinearLayoutTrainingItem;

    /**
     * Only bind calls this, after both containers were found.
     */
    private ItemTrainingRepetitionAndSetTrainingSummaryBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout rowWithPhaseLinearLayoutTrainingItem,
            @NonNull LinearLayout sectionHeaderLinearLayoutTrainingItem) {
        this.rootView = rootView;
        this.rowWithPhaseLinearLayoutTrainingItem = rowWithPhaseLinearLayoutTrainingItem;
        this.sectionHeaderLinearLayoutTrainingItem = sectionHeaderLinearLayoutTrainingItem;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTrainingRepetitionAndSetTrainingSummaryBinding inflate(
            @NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTrainingRepetitionAndSetTrainingSummaryBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only for layout params during inflation. Attaching follows separately
        // and requires a non-null parent.
        View root = inflater.inflate(R.layout.item_training_repetition_and_set_training_summary,
                parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTrainingRepetitionAndSetTrainingSummaryBinding bind(@NonNull View rootView) {
        int id;
        // If the row is missing, the header is never looked up and the exception names the row's
        // id.
        missingId: {
            id = R.id.row_with_phase_linear_layout_training_item;
            LinearLayout rowWithPhaseLinearLayoutTrainingItem = ViewBindings.findChildViewById(rootView, id);
            if (rowWithPhaseLinearLayoutTrainingItem == null) {
                break missingId;
            }

            id = R.id.section_header_linear_layout_training_item;
            LinearLayout sectionHeaderLinearLayoutTrainingItem = ViewBindings.findChildViewById(rootView, id);
            if (sectionHeaderLinearLayoutTrainingItem == null) {
                break missingId;
            }

            // The cast throws ClassCastException unless the root view is a LinearLayout.
            return new ItemTrainingRepetitionAndSetTrainingSummaryBinding((LinearLayout) rootView,
                    rowWithPhaseLinearLayoutTrainingItem, sectionHeaderLinearLayoutTrainingItem);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
