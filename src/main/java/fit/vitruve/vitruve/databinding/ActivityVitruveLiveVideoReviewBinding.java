/*
 * Binds the video-review layout, exposing a media-controls view and an ExoPlayer PlayerView
 * through typed fields. bind resolves the controls first and then the player view. A missing view
 * ends construction with a NullPointerException naming its resource. The inflate overloads inflate
 * the layout and delegate to bind.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerView;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.MediaControlsView;

public final class ActivityVitruveLiveVideoReviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MediaControlsView videoControlsView;

  /**
   * Typed as ExoPlayer's PlayerView, so a player instance can be assigned to it directly.
   */
  @NonNull
  public final PlayerView videoPlayerViewVitruveLive;

  private ActivityVitruveLiveVideoReviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull MediaControlsView videoControlsView,
      @NonNull PlayerView videoPlayerViewVitruveLive) {
    this.rootView = rootView;
    this.videoControlsView = videoControlsView;
    this.videoPlayerViewVitruveLive = videoPlayerViewVitruveLive;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVitruveLiveVideoReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVitruveLiveVideoReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only, and attachment happens by hand below. A true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_vitruve_live_video_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVitruveLiveVideoReviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.video_controls_view;
      // If the view under this id is not a MediaControlsView, the inferred cast fails with
      // ClassCastException instead of the missing-view exception.
      MediaControlsView videoControlsView = ViewBindings.findChildViewById(rootView, id);
      if (videoControlsView == null) {
        break missingId;
      }

      id = R.id.video_player_view_vitruve_live;
      PlayerView videoPlayerViewVitruveLive = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayerViewVitruveLive == null) {
        break missingId;
      }

      // The cast requires the top-level view of the layout to be a ConstraintLayout.
      return new ActivityVitruveLiveVideoReviewBinding((ConstraintLayout) rootView, videoControlsView,
          videoPlayerViewVitruveLive);
    }
    // This local shares the name missingId with the block label without clashing, because Java
    // keeps labels and variables in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
