/*
 * Gives typed access to a media controls card, a MaterialCardView holding a controls container, a
 * movement label, previous and next frame images, a play-pause image and a seek bar. Both inflate
 * overloads delegate to bind, which resolves all six child views before building the instance. If
 * any view is missing, bind throws a NullPointerException naming the first one, so every public
 * field is non-null whenever a binding exists.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import fit.vitruve.vitruve.R;

public final class LayoutMediaControlsBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ConstraintLayout controlsConstraintLayoutVbtCam;

  @NonNull
  public final TextView movementTextViewVbtCam;

  /**
   * The frame-step and play-pause controls are ImageViews, not Buttons. The value from
   * findChildViewById is cast by its assignment in bind, so a layout using an unrelated view class
   * under one of these ids would throw ClassCastException there.
   */
  @NonNull
  public final ImageView nextFrameButtonVideoControls;

  @NonNull
  public final ImageView playPauseImageViewVideoControls;

  @NonNull
  public final ImageView previousFrameButtonVideoControls;

  /**
   * AppCompatSeekBar is the AndroidX compatibility subclass of SeekBar, so the standard progress
   * and change-listener methods apply to it.
   */
  @NonNull
  public final AppCompatSeekBar videoSeekBarVideoControls;

  /**
   * Private and called only from bind, after each of the six references has passed its null check.
   */
  private LayoutMediaControlsBinding(@NonNull MaterialCardView rootView,
      @NonNull ConstraintLayout controlsConstraintLayoutVbtCam,
      @NonNull TextView movementTextViewVbtCam,
      @NonNull ImageView nextFrameButtonVideoControls,
      @NonNull ImageView playPauseImageViewVideoControls,
      @NonNull ImageView previousFrameButtonVideoControls,
      @NonNull AppCompatSeekBar videoSeekBarVideoControls) {
    this.rootView = rootView;
    this.controlsConstraintLayoutVbtCam = controlsConstraintLayoutVbtCam;
    this.movementTextViewVbtCam = movementTextViewVbtCam;
    this.nextFrameButtonVideoControls = nextFrameButtonVideoControls;
    this.playPauseImageViewVideoControls = playPauseImageViewVideoControls;
    this.previousFrameButtonVideoControls = previousFrameButtonVideoControls;
    this.videoSeekBarVideoControls = videoSeekBarVideoControls;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMediaControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation always uses attachToRoot false, so parent only shapes the root's layout parameters.
   * Attaching happens afterwards through addView, so attachToParent true needs a non-null parent.
   */
  @NonNull
  public static LayoutMediaControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_media_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMediaControlsBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id for the error below.
    int id;
    missingId: {
      // Lookups go in field order and stop at the first miss. If the controls container and
      // movement label resolve but the next-frame image does not, id is left at
      // R.id.next_frame_button_video_controls when the error below is raised.
      id = R.id.controls_constraint_layout_vbt_cam;
      ConstraintLayout controlsConstraintLayoutVbtCam = ViewBindings.findChildViewById(rootView, id);
      if (controlsConstraintLayoutVbtCam == null) {
        break missingId;
      }

      id = R.id.movement_text_view_vbt_cam;
      TextView movementTextViewVbtCam = ViewBindings.findChildViewById(rootView, id);
      if (movementTextViewVbtCam == null) {
        break missingId;
      }

      id = R.id.next_frame_button_video_controls;
      ImageView nextFrameButtonVideoControls = ViewBindings.findChildViewById(rootView, id);
      if (nextFrameButtonVideoControls == null) {
        break missingId;
      }

      id = R.id.play_pause_image_view_video_controls;
      ImageView playPauseImageViewVideoControls = ViewBindings.findChildViewById(rootView, id);
      if (playPauseImageViewVideoControls == null) {
        break missingId;
      }

      id = R.id.previous_frame_button_video_controls;
      ImageView previousFrameButtonVideoControls = ViewBindings.findChildViewById(rootView, id);
      if (previousFrameButtonVideoControls == null) {
        break missingId;
      }

      id = R.id.video_seek_bar_video_controls;
      AppCompatSeekBar videoSeekBarVideoControls = ViewBindings.findChildViewById(rootView, id);
      if (videoSeekBarVideoControls == null) {
        break missingId;
      }

      // The root passed to bind must be a MaterialCardView, or this cast throws ClassCastException
      // after all children were found.
      return new LayoutMediaControlsBinding((MaterialCardView) rootView,
          controlsConstraintLayoutVbtCam, movementTextViewVbtCam, nextFrameButtonVideoControls,
          playPauseImageViewVideoControls, previousFrameButtonVideoControls, videoSeekBarVideoControls);
    }
    // getResourceName gives the id's package:id/entry name, for example
    // package:id/video_seek_bar_video_controls, which is added to the message below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
