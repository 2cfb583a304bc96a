/*
 * Gives typed, non-null access to the three views of one item_training row: the arrow image, the
 * day text and the value text. inflate builds the row from its layout and hands the root to bind.
 * bind can also be called on a root inflated elsewhere. bind checks the views in a fixed order and
 * throws on the first absent one, so a binding is never built with a missing field.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

/**
 * Holds the views of item_training, one day of the training history: its date, its highest one
 * repetition maximum and the arrow comparing it with the day before.
 */
public final class ItemTrainingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView arrowImageViewTrainingInfo;

  @NonNull
  public final TextView dayHighestOneRepetitionMaximumValueTextViewTrainingInfo;

  @NonNull
  public final TextView dayTextViewTrainingInfo;

  /**
   * Reached only from bind, once all three lookups have succeeded.
   */
  private ItemTrainingBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView arrowImageViewTrainingInfo,
      @NonNull TextView dayHighestOneRepetitionMaximumValueTextViewTrainingInfo,
      @NonNull TextView dayTextViewTrainingInfo) {
    this.rootView = rootView;
    this.arrowImageViewTrainingInfo = arrowImageViewTrainingInfo;
    this.dayHighestOneRepetitionMaximumValueTextViewTrainingInfo = dayHighestOneRepetitionMaximumValueTextViewTrainingInfo;
    this.dayTextViewTrainingInfo = dayTextViewTrainingInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTrainingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTrainingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater build the root's layout params
    // from that parent without adding it. Adding, when asked, happens just after.
    View root = inflater.inflate(R.layout.item_training, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTrainingBinding bind(@NonNull View rootView) {
    // The first view not found is named in the exception.
    int id;
    // Lookups go arrow, then value, then day. If both the arrow and the day are missing, only the
    // arrow's id is reported.
    missingId: {
      id = R.id.arrow_image_view_training_info;
      ImageView arrowImageViewTrainingInfo = ViewBindings.findChildViewById(rootView, id);
      if (arrowImageViewTrainingInfo == null) {
        break missingId;
      }

      id = R.id.day_highest_one_repetition_maximum_value_text_view_training_info;
      TextView dayHighestOneRepetitionMaximumValueTextViewTrainingInfo = ViewBindings.findChildViewById(rootView, id);
      if (dayHighestOneRepetitionMaximumValueTextViewTrainingInfo == null) {
        break missingId;
      }

      id = R.id.day_text_view_training_info;
      TextView dayTextViewTrainingInfo = ViewBindings.findChildViewById(rootView, id);
      if (dayTextViewTrainingInfo == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root is a LinearLayout.
      return new ItemTrainingBinding((LinearLayout) rootView, arrowImageViewTrainingInfo,
          dayHighestOneRepetitionMaximumValueTextViewTrainingInfo, dayTextViewTrainingInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
