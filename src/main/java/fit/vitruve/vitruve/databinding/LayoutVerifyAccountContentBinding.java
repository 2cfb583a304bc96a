/*
 * Binds the verify-account content layout to typed fields: text, image, button and guideline views
 * that callers use directly instead of searching the tree. The layout can be inflated with or
 * without a parent, or an existing view can be wrapped with bind; both inflate methods pass the
 * new root to bind. bind requires all ten views. The first one it cannot find makes it throw an
 * exception naming that id, so a partly bound object never exists. The fields are final and are
 * fixed when the object is built.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class LayoutVerifyAccountContentBinding implements ViewBinding {
    /**
     * Hidden behind getRoot so callers reach the layout's root only through the ViewBinding
     * contract; it holds the same object bind received.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button continueButtonVerifyAccount;

    @NonNull
    public final TextView descriptionTextViewVerifyAccount;

    @NonNull
    public final ImageView emailImageViewVerifyAccount;

    /**
     * The four guidelines are required like every other field here, so a layout variant that
     * removes one fails in bind instead of leaving the field null.
     */
    @NonNull
    public final Guideline endGuidelineControlsVerifyAccount;

    @NonNull
    public final Guideline endGuidelineVerifyAccount;

    @NonNull
    public final Button resendEmailButton;

    @NonNull
    public final Guideline startGuidelineControlsVerifyAccount;

    @NonNull
    public final Guideline startGuidelineVerifyAccount;

    @NonNull
    public final TextView titleTextViewVerifyAccount;

    @NonNull
    public final TextView userEmailTextViewVerifyAccount;

    /**
     * Reached only from bind once every lookup has succeeded; the argument order must match the
     * call at the end of bind exactly.
     */
    private LayoutVerifyAccountContentBinding(@NonNull ConstraintLayout rootView,
            @NonNull Button continueButtonVerifyAccount,
            @NonNull TextView descriptionTextViewVerifyAccount,
            @NonNull ImageView emailImageViewVerifyAccount,
            @NonNull Guideline endGuidelineControlsVerifyAccount,
            @NonNull Guideline endGuidelineVerifyAccount, @NonNull Button resendEmailButton,
            @NonNull Guideline startGuidelineControlsVerifyAccount,
            @NonNull Guideline startGuidelineVerifyAccount,
            @NonNull TextView titleTextViewVerifyAccount,
            @NonNull TextView userEmailTextViewVerifyAccount) {
        this.rootView = rootView;
        this.continueButtonVerifyAccount = continueButtonVerifyAccount;
        this.descriptionTextViewVerifyAccount = descriptionTextViewVerifyAccount;
        this.emailImageViewVerifyAccount = emailImageViewVerifyAccount;
        this.endGuidelineControlsVerifyAccount = endGuidelineControlsVerifyAccount;
        this.endGuidelineVerifyAccount = endGuidelineVerifyAccount;
        this.resendEmailButton = resendEmailButton;
        this.startGuidelineControlsVerifyAccount = startGuidelineControlsVerifyAccount;
        this.startGuidelineVerifyAccount = startGuidelineVerifyAccount;
        this.titleTextViewVerifyAccount = titleTextViewVerifyAccount;
        this.userEmailTextViewVerifyAccount = userEmailTextViewVerifyAccount;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutVerifyAccountContentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutVerifyAccountContentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches, so it returns the layout root instead of parent, while a
        // non-null parent still supplies layout params for that root.
        View root = inflater.inflate(R.layout.layout_verify_account_content, parent, false);
        if (attachToParent) {
            // A null parent combined with attachToParent true fails here with a
            // NullPointerException, so callers must pass a parent whenever they ask to attach.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutVerifyAccountContentBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block lets any failed lookup jump straight to the error path; id always
        // holds the last id searched for, which is the one reported.
        missingId: {
            id = R.id.continue_button_verify_account;
            Button continueButtonVerifyAccount = ViewBindings.findChildViewById(rootView, id);
            if (continueButtonVerifyAccount == null) {
                break missingId;
            }

            id = R.id.description_text_view_verify_account;
            TextView descriptionTextViewVerifyAccount = ViewBindings.findChildViewById(rootView, id);
            if (descriptionTextViewVerifyAccount == null) {
                break missingId;
            }

            id = R.id.email_image_view_verify_account;
            ImageView emailImageViewVerifyAccount = ViewBindings.findChildViewById(rootView, id);
            if (emailImageViewVerifyAccount == null) {
                break missingId;
            }

            id = R.id.end_guideline_controls_verify_account;
            Guideline endGuidelineControlsVerifyAccount = ViewBindings.findChildViewById(rootView, id);
            if (endGuidelineControlsVerifyAccount == null) {
                break missingId;
            }

            id = R.id.end_guideline_verify_account;
            Guideline endGuidelineVerifyAccount = ViewBindings.findChildViewById(rootView, id);
            if (endGuidelineVerifyAccount == null) {
                break missingId;
            }

            // Unlike the other ids in this layout, this resource name is camel case, and the field
            // takes the same name.
            id = R.id.resendEmailButton;
            Button resendEmailButton = ViewBindings.findChildViewById(rootView, id);
            if (resendEmailButton == null) {
                break missingId;
            }

            id = R.id.start_guideline_controls_verify_account;
            Guideline startGuidelineControlsVerifyAccount = ViewBindings.findChildViewById(rootView, id);
            if (startGuidelineControlsVerifyAccount == null) {
                break missingId;
            }

            id = R.id.start_guideline_verify_account;
            Guideline startGuidelineVerifyAccount = ViewBindings.findChildViewById(rootView, id);
            if (startGuidelineVerifyAccount == null) {
                break missingId;
            }

            id = R.id.title_text_view_verify_account;
            TextView titleTextViewVerifyAccount = ViewBindings.findChildViewById(rootView, id);
            if (titleTextViewVerifyAccount == null) {
                break missingId;
            }

            id = R.id.user_email_text_view_verify_account;
            TextView userEmailTextViewVerifyAccount = ViewBindings.findChildViewById(rootView, id);
            if (userEmailTextViewVerifyAccount == null) {
                break missingId;
            }

            // Reached only when all ten views exist; the root is cast to ConstraintLayout, which
            // throws ClassCastException for any other root type.
            return new LayoutVerifyAccountContentBinding((ConstraintLayout) rootView,
                    continueButtonVerifyAccount, descriptionTextViewVerifyAccount,
                    emailImageViewVerifyAccount, endGuidelineControlsVerifyAccount,
                    endGuidelineVerifyAccount, resendEmailButton, startGuidelineControlsVerifyAccount,
                    startGuidelineVerifyAccount, titleTextViewVerifyAccount,
                    userEmailTextViewVerifyAccount);
        }
        // Resolves the numeric id left by the failed step into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
