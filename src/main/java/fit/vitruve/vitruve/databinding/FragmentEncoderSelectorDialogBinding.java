/*
 * Binds the views of the encoder selector dialog layout to typed fields, so callers can reach them
 * without repeated lookups. Both inflate overloads build the view tree from
 * R.layout.fragment_encoder_selector_dialog and pass its root to bind. bind looks up seven
 * required children by ID in a fixed order and fails on the first one that is absent. A successful
 * bind yields an object that keeps the root LinearLayout and those children in final fields, which
 * are never refreshed after construction.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class FragmentEncoderSelectorDialogBinding implements ViewBinding {
  /**
   * Root of the inflated tree, exposed through getRoot; it is the same view passed to bind, cast
   * to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout automaticConnectionLinearLayoutEncoderSelector;

  @NonNull
  public final SwitchCompat automaticConnectionSwitchEncoderSelector;

  @NonNull
  public final ImageView closeImageViewEncoderSelectorDialog;

  @NonNull
  public final TextView emptyStateTextViewEncoderSelector;

  @NonNull
  public final RecyclerView encodersRecyclerViewEncoderSelector;

  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final VitruveProgressView loadingProgressBarEncoderSelector;

  private FragmentEncoderSelectorDialogBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout automaticConnectionLinearLayoutEncoderSelector,
      @NonNull SwitchCompat automaticConnectionSwitchEncoderSelector,
      @NonNull ImageView closeImageViewEncoderSelectorDialog,
      @NonNull TextView emptyStateTextViewEncoderSelector,
      @NonNull RecyclerView encodersRecyclerViewEncoderSelector,
      @NonNull LinearLayout linearLayout2,
      @NonNull VitruveProgressView loadingProgressBarEncoderSelector) {
    this.rootView = rootView;
    this.automaticConnectionLinearLayoutEncoderSelector = automaticConnectionLinearLayoutEncoderSelector;
    this.automaticConnectionSwitchEncoderSelector = automaticConnectionSwitchEncoderSelector;
    this.closeImageViewEncoderSelectorDialog = closeImageViewEncoderSelectorDialog;
    this.emptyStateTextViewEncoderSelector = emptyStateTextViewEncoderSelector;
    this.encodersRecyclerViewEncoderSelector = encodersRecyclerViewEncoderSelector;
    this.linearLayout2 = linearLayout2;
    this.loadingProgressBarEncoderSelector = loadingProgressBarEncoderSelector;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEncoderSelectorDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no ViewGroup to create the root's layout params from, so
    // layout_ attributes on the root element are ignored.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEncoderSelectorDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attach is false lets the inflater build the root's layout params for
    // that parent, and leaves the attaching to the explicit addView below.
    View root = inflater.inflate(R.layout.fragment_encoder_selector_dialog, parent, false);
    // A true flag needs a non-null parent; with a null parent this call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEncoderSelectorDialogBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so a missing child view can be reported by name.
    int id;
    // Breaking out of this labeled block on the first null lookup skips every later lookup, so
    // only the earliest missing ID in this order is reported.
    missingId: {
      id = R.id.automatic_connection_linear_layout_encoder_selector;
      LinearLayout automaticConnectionLinearLayoutEncoderSelector = ViewBindings.findChildViewById(rootView, id);
      if (automaticConnectionLinearLayoutEncoderSelector == null) {
        break missingId;
      }

      id = R.id.automatic_connection_switch_encoder_selector;
      SwitchCompat automaticConnectionSwitchEncoderSelector = ViewBindings.findChildViewById(rootView, id);
      if (automaticConnectionSwitchEncoderSelector == null) {
        break missingId;
      }

      id = R.id.close_image_view_encoder_selector_dialog;
      ImageView closeImageViewEncoderSelectorDialog = ViewBindings.findChildViewById(rootView, id);
      if (closeImageViewEncoderSelectorDialog == null) {
        break missingId;
      }

      id = R.id.empty_state_text_view_encoder_selector;
      TextView emptyStateTextViewEncoderSelector = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateTextViewEncoderSelector == null) {
        break missingId;
      }

      id = R.id.encoders_recycler_view_encoder_selector;
      RecyclerView encodersRecyclerViewEncoderSelector = ViewBindings.findChildViewById(rootView, id);
      if (encodersRecyclerViewEncoderSelector == null) {
        break missingId;
      }

      id = R.id.linearLayout2;
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.loading_progress_bar_encoder_selector;
      VitruveProgressView loadingProgressBarEncoderSelector = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarEncoderSelector == null) {
        break missingId;
      }

      // The root is cast without a check, so a layout whose top element is not a LinearLayout
      // throws ClassCastException here, even when all children exist.
      return new FragmentEncoderSelectorDialogBinding((LinearLayout) rootView,
          automaticConnectionLinearLayoutEncoderSelector, automaticConnectionSwitchEncoderSelector,
          closeImageViewEncoderSelectorDialog, emptyStateTextViewEncoderSelector,
          encodersRecyclerViewEncoderSelector, linearLayout2, loadingProgressBarEncoderSelector);
    }
    // Reached only through a break, with id still holding the lookup that failed; getResourceName
    // turns it into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
