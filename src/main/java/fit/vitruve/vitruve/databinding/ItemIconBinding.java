/*
 * Gives typed access to the item_icon layout, a CardView root holding a RelativeLayout background,
 * an icon and a title. bind looks up the three children by id, and the card is exposed both as the
 * root and as a field of its own. A missing child ends binding with a NullPointerException naming
 * its id.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

public final class ItemIconBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final RelativeLayout backgroundRlSelectIconExercise;

  /**
   * Holds the same object as rootView; the two fields are interchangeable.
   */
  @NonNull
  public final CardView cardViewSelectIconExercise;

  @NonNull
  public final ImageView iconImageViewSelectIconExercise;

  @NonNull
  public final TextView titleTextViewSelectIconExercise;

  private ItemIconBinding(@NonNull CardView rootView,
      @NonNull RelativeLayout backgroundRlSelectIconExercise,
      @NonNull CardView cardViewSelectIconExercise,
      @NonNull ImageView iconImageViewSelectIconExercise,
      @NonNull TextView titleTextViewSelectIconExercise) {
    this.rootView = rootView;
    this.backgroundRlSelectIconExercise = backgroundRlSelectIconExercise;
    this.cardViewSelectIconExercise = cardViewSelectIconExercise;
    this.iconImageViewSelectIconExercise = iconImageViewSelectIconExercise;
    this.titleTextViewSelectIconExercise = titleTextViewSelectIconExercise;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemIconBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemIconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent only for layout params; attaching happens below through addView and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_icon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemIconBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The background is looked up first, so a missing background is reported even when later
      // views are also absent.
      id = R.id.background_rl_select_icon_exercise;
      RelativeLayout backgroundRlSelectIconExercise = ViewBindings.findChildViewById(rootView, id);
      if (backgroundRlSelectIconExercise == null) {
        break missingId;
      }

      // Taken from the root by casting, because the id lookups search only descendants. id still
      // holds the background's id here, but a failed cast raises a ClassCastException, not the
      // missing-view error.
      CardView cardViewSelectIconExercise = (CardView) rootView;

      id = R.id.icon_image_view_select_icon_exercise;
      ImageView iconImageViewSelectIconExercise = ViewBindings.findChildViewById(rootView, id);
      if (iconImageViewSelectIconExercise == null) {
        break missingId;
      }

      id = R.id.title_text_view_select_icon_exercise;
      TextView titleTextViewSelectIconExercise = ViewBindings.findChildViewById(rootView, id);
      if (titleTextViewSelectIconExercise == null) {
        break missingId;
      }

      // rootView is passed as both the root and cardViewSelectIconExercise, so both fields refer
      // to one card.
      return new ItemIconBinding((CardView) rootView, backgroundRlSelectIconExercise,
          cardViewSelectIconExercise, iconImageViewSelectIconExercise,
          titleTextViewSelectIconExercise);
    }
    // If the title is absent, the message ends in id/title_text_view_select_icon_exercise.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
