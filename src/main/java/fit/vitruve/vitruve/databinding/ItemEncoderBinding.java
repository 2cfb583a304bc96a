/*
 * Gives typed access to the item_encoder layout, a card holding two text views and an image. bind
 * looks up the three children by id and reuses the card root as a field of its own. It throws a
 * NullPointerException naming the first missing id.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import fit.vitruve.vitruve.R;

public final class ItemEncoderBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView batteryLevelEncoder;

  @NonNull
  public final TextView nameEncoder;

  /**
   * The same object as rootView, taken by casting the root rather than by lookup.
   */
  @NonNull
  public final MaterialCardView rootEncoder;

  @NonNull
  public final ImageView vitruveEncoderImageViewEncoder;

  private ItemEncoderBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView batteryLevelEncoder, @NonNull TextView nameEncoder,
      @NonNull MaterialCardView rootEncoder, @NonNull ImageView vitruveEncoderImageViewEncoder) {
    this.rootView = rootView;
    this.batteryLevelEncoder = batteryLevelEncoder;
    this.nameEncoder = nameEncoder;
    this.rootEncoder = rootEncoder;
    this.vitruveEncoderImageViewEncoder = vitruveEncoderImageViewEncoder;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEncoderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEncoderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_encoder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookups search the root's descendants only, so the root itself is never found by id and is
   * taken by casting instead.
   */
  @NonNull
  public static ItemEncoderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.battery_level_encoder;
      TextView batteryLevelEncoder = ViewBindings.findChildViewById(rootView, id);
      if (batteryLevelEncoder == null) {
        break missingId;
      }

      id = R.id.name_encoder;
      TextView nameEncoder = ViewBindings.findChildViewById(rootView, id);
      if (nameEncoder == null) {
        break missingId;
      }

      // No lookup happens here and id is not updated, so a failed cast raises a ClassCastException
      // rather than the missing-view error.
      MaterialCardView rootEncoder = (MaterialCardView) rootView;

      id = R.id.vitruve_encoder_image_view_encoder;
      ImageView vitruveEncoderImageViewEncoder = ViewBindings.findChildViewById(rootView, id);
      if (vitruveEncoderImageViewEncoder == null) {
        break missingId;
      }

      // rootView is passed twice, once as the root and once as rootEncoder; both fields refer to
      // one card.
      return new ItemEncoderBinding((MaterialCardView) rootView, batteryLevelEncoder, nameEncoder,
          rootEncoder, vitruveEncoderImageViewEncoder);
    }
    // If the image is missing, the message ends in id/vitruve_encoder_image_view_encoder.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
