/*
 * Binds the repetition capture screen's layout to typed, non-null references to six child views:
 * two card buttons with separate text labels, a media controls view and an ExoPlayer PlayerView.
 * Both inflate overloads end in bind, which looks up each id in a fixed order and builds the
 * object only when all six exist. Otherwise it throws a NullPointerException naming the first
 * missing id.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.card.MaterialCardView;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.MediaControlsView;

public final class ActivityVbtcamCaptureRepetitionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView backButtonTextVbtCam;

  /**
   * The card and its label are separate fields, so text changes go through backButtonTextVbtCam
   * rather than the card; the next button is split the same way.
   */
  @NonNull
  public final MaterialCardView backButtonVbtCam;

  @NonNull
  public final TextView nextButtonTextVbtCam;

  @NonNull
  public final MaterialCardView nextButtonVbtCam;

  @NonNull
  public final MediaControlsView videoControlsView;

  @NonNull
  public final PlayerView videoPlayerViewVbtCam;

  /**
   * Private, so only bind creates instances, and every field has passed its null check.
   */
  private ActivityVbtcamCaptureRepetitionBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView backButtonTextVbtCam, @NonNull MaterialCardView backButtonVbtCam,
      @NonNull TextView nextButtonTextVbtCam, @NonNull MaterialCardView nextButtonVbtCam,
      @NonNull MediaControlsView videoControlsView, @NonNull PlayerView videoPlayerViewVbtCam) {
    this.rootView = rootView;
    this.backButtonTextVbtCam = backButtonTextVbtCam;
    this.backButtonVbtCam = backButtonVbtCam;
    this.nextButtonTextVbtCam = nextButtonTextVbtCam;
    this.nextButtonVbtCam = nextButtonVbtCam;
    this.videoControlsView = videoControlsView;
    this.videoPlayerViewVbtCam = videoPlayerViewVbtCam;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVbtcamCaptureRepetitionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVbtcamCaptureRepetitionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the training summary binding, false is passed so bind receives this layout's root even
    // when attaching; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_vbtcam_capture_repetition, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVbtcamCaptureRepetitionBinding bind(@NonNull View rootView) {
    // Each lookup breaks out of the block on a missing view, leaving its id for the error.
    int id;
    // Lookups run in field order; for example, with only the player view missing, five lookups
    // pass and id ends as R.id.video_player_view_vbt_cam.
    missingId: {
      id = R.id.back_button_text_vbt_cam;
      TextView backButtonTextVbtCam = ViewBindings.findChildViewById(rootView, id);
      if (backButtonTextVbtCam == null) {
        break missingId;
      }

      id = R.id.back_button_vbt_cam;
      MaterialCardView backButtonVbtCam = ViewBindings.findChildViewById(rootView, id);
      if (backButtonVbtCam == null) {
        break missingId;
      }

      id = R.id.next_button_text_vbt_cam;
      TextView nextButtonTextVbtCam = ViewBindings.findChildViewById(rootView, id);
      if (nextButtonTextVbtCam == null) {
        break missingId;
      }

      id = R.id.next_button_vbt_cam;
      MaterialCardView nextButtonVbtCam = ViewBindings.findChildViewById(rootView, id);
      if (nextButtonVbtCam == null) {
        break missingId;
      }

      id = R.id.video_controls_view;
      MediaControlsView videoControlsView = ViewBindings.findChildViewById(rootView, id);
      if (videoControlsView == null) {
        break missingId;
      }

      id = R.id.video_player_view_vbt_cam;
      PlayerView videoPlayerViewVbtCam = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayerViewVbtCam == null) {
        break missingId;
      }

      // The root cast requires a ConstraintLayout; any other root type throws ClassCastException
      // here even though all ids were found.
      return new ActivityVbtcamCaptureRepetitionBinding((ConstraintLayout) rootView,
          backButtonTextVbtCam, backButtonVbtCam, nextButtonTextVbtCam, nextButtonVbtCam,
          videoControlsView, videoPlayerViewVbtCam);
    }
    // Resolves the failing id to its full resource name, so the message identifies the view rather
    // than showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
