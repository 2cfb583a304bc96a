/*
 * Holds typed references to the add-tag dialog's title, its tag-name input and its cancel and save
 * buttons, all from layout_add_tag. Both inflate overloads end in bind, which looks up each
 * required child by ID and fails fast if any is absent. getRoot returns the FrameLayout that
 * contains them.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class LayoutAddTagBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView cancelTextViewAddTagDialog;

  @NonNull
  public final TextView saveTextViewAddTagDialog;

  @NonNull
  public final EditText tagNameEditTextAddTagDialog;

  @NonNull
  public final TextView titleTextViewAddTagDialog;

  private LayoutAddTagBinding(@NonNull FrameLayout rootView,
      @NonNull TextView cancelTextViewAddTagDialog, @NonNull TextView saveTextViewAddTagDialog,
      @NonNull EditText tagNameEditTextAddTagDialog, @NonNull TextView titleTextViewAddTagDialog) {
    this.rootView = rootView;
    this.cancelTextViewAddTagDialog = cancelTextViewAddTagDialog;
    this.saveTextViewAddTagDialog = saveTextViewAddTagDialog;
    this.tagNameEditTextAddTagDialog = tagNameEditTextAddTagDialog;
    this.titleTextViewAddTagDialog = titleTextViewAddTagDialog;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAddTagBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAddTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching, using the parent only for layout parameters. The view is
    // added afterwards, and only when asked, so the parent must be non-null if attachToParent is
    // true.
    View root = inflater.inflate(R.layout.layout_add_tag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAddTagBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets the first failed lookup jump to the error path while id still holds
    // the missing view's ID.
    missingId: {
      id = R.id.cancel_text_view_add_tag_dialog;
      TextView cancelTextViewAddTagDialog = ViewBindings.findChildViewById(rootView, id);
      if (cancelTextViewAddTagDialog == null) {
        break missingId;
      }

      id = R.id.save_text_view_add_tag_dialog;
      TextView saveTextViewAddTagDialog = ViewBindings.findChildViewById(rootView, id);
      if (saveTextViewAddTagDialog == null) {
        break missingId;
      }

      id = R.id.tag_name_edit_text_add_tag_dialog;
      EditText tagNameEditTextAddTagDialog = ViewBindings.findChildViewById(rootView, id);
      if (tagNameEditTextAddTagDialog == null) {
        break missingId;
      }

      id = R.id.title_text_view_add_tag_dialog;
      TextView titleTextViewAddTagDialog = ViewBindings.findChildViewById(rootView, id);
      if (titleTextViewAddTagDialog == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other root type throws ClassCastException here.
      return new LayoutAddTagBinding((FrameLayout) rootView, cancelTextViewAddTagDialog,
          saveTextViewAddTagDialog, tagNameEditTextAddTagDialog, titleTextViewAddTagDialog);
    }
    // Turns the missing ID into its resource name so that the exception names the view that was
    // not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
