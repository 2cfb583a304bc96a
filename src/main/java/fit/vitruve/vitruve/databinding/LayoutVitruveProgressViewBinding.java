/*
 * Binds a small layout that holds one progress bar, and its inflation works differently from the
 * other bindings here: the layout's views go straight into a caller-supplied parent. That parent
 * then acts as the binding's root. bind checks that the progress bar exists below the given view
 * and throws, naming the id, when it does not.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class LayoutVitruveProgressViewBinding implements ViewBinding {
    /**
     * Typed as plain View because it is the parent the caller supplied, not a view from this
     * layout's own file.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final ProgressBar progressBarProgressView;

    private LayoutVitruveProgressViewBinding(@NonNull View rootView,
            @NonNull ProgressBar progressBarProgressView) {
        this.rootView = rootView;
        this.progressBarProgressView = progressBarProgressView;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutVitruveProgressViewBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // The parent is mandatory, and the explicit check fails right away with a clear message
        // instead of failing later inside inflation.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // This form of inflate attaches the layout's views to parent, so bind is given parent and
        // then searches it for the progress bar.
        inflater.inflate(R.layout.layout_vitruve_progress_view, parent);
        return bind(parent);
    }

    @NonNull
    public static LayoutVitruveProgressViewBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.progress_bar_progress_view;
            ProgressBar progressBarProgressView = ViewBindings.findChildViewById(rootView, id);
            if (progressBarProgressView == null) {
                break missingId;
            }

            // The binding keeps whatever view was passed in as its root, with no cast, so any view
            // type is accepted.
            return new LayoutVitruveProgressViewBinding(rootView, progressBarProgressView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
