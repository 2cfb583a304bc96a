/*
 * Binds the seventeen named views of R.layout.activity_quick_test_review_screen to public final
 * fields on a FrameLayout root: text views, material cards, image buttons, a Slider, an ExoPlayer
 * PlayerView and a VitruveProgressView. inflate builds the hierarchy and calls bind, which checks
 * each id in turn and constructs the object only once all are found. The first absent id aborts
 * the lookup and is reported by name in a NullPointerException. Callers therefore get either every
 * field non-null or no object at all.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.slider.Slider;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class ActivityQuickTestReviewScreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView averageVelocityTextViewQuickTestReview;

  @NonNull
  public final TextView liftWeightTextViewQuickTestReview;

  @NonNull
  public final VitruveProgressView loadingProgressBarQuickTestReview;

  @NonNull
  public final TextView oneRepMaxPercentageTextViewQuickTest;

  @NonNull
  public final TextView oneRepMaxValueSystemViewQuickTestReview;

  @NonNull
  public final TextView oneRepMaxValueTextViewQuickTestReview;

  /**
   * Typed as MaterialCardView, so bind fails with ClassCastException if this id belongs to a view
   * of an unrelated class.
   */
  @NonNull
  public final MaterialCardView oneRepMaxVideoCardQuickTestReview;

  @NonNull
  public final TextView oneRmTextViewQuickTestReview;

  @NonNull
  public final ImageButton openVideoButtonQuickTestReview;

  @NonNull
  public final TextView rangeOfMotionTextViewQuickTestReview;

  @NonNull
  public final MaterialCardView romCardViewQuickTestScreen;

  @NonNull
  public final ImageButton shareVideoButtonQuickTest;

  /**
   * Holds the ExoPlayer PlayerView widget only; nothing in this binding creates or attaches a
   * player, so playback must be set up by whoever uses the field.
   */
  @NonNull
  public final PlayerView videoPlayerViewQuickTestReview;

  @NonNull
  public final MaterialCardView vmCardViewQuickTestScreen;

  @NonNull
  public final MaterialCardView weightCardViewQuickTestScreen;

  /**
   * A Material Slider; this binding reads none of its value, range or listeners and leaves them as
   * inflated.
   */
  @NonNull
  public final Slider weightToLiftSlider;

  @NonNull
  public final TextView weightToLiftTextViewQuickTestReview;

  /**
   * Private, so instances come only from bind, which has already checked every argument; the
   * parameters follow bind's lookup order one for one.
   */
  private ActivityQuickTestReviewScreenBinding(@NonNull FrameLayout rootView,
      @NonNull TextView averageVelocityTextViewQuickTestReview,
      @NonNull TextView liftWeightTextViewQuickTestReview,
      @NonNull VitruveProgressView loadingProgressBarQuickTestReview,
      @NonNull TextView oneRepMaxPercentageTextViewQuickTest,
      @NonNull TextView oneRepMaxValueSystemViewQuickTestReview,
      @NonNull TextView oneRepMaxValueTextViewQuickTestReview,
      @NonNull MaterialCardView oneRepMaxVideoCardQuickTestReview,
      @NonNull TextView oneRmTextViewQuickTestReview,
      @NonNull ImageButton openVideoButtonQuickTestReview,
      @NonNull TextView rangeOfMotionTextViewQuickTestReview,
      @NonNull MaterialCardView romCardViewQuickTestScreen,
      @NonNull ImageButton shareVideoButtonQuickTest,
      @NonNull PlayerView videoPlayerViewQuickTestReview,
      @NonNull MaterialCardView vmCardViewQuickTestScreen,
      @NonNull MaterialCardView weightCardViewQuickTestScreen, @NonNull Slider weightToLiftSlider,
      @NonNull TextView weightToLiftTextViewQuickTestReview) {
    this.rootView = rootView;
    this.averageVelocityTextViewQuickTestReview = averageVelocityTextViewQuickTestReview;
    this.liftWeightTextViewQuickTestReview = liftWeightTextViewQuickTestReview;
    this.loadingProgressBarQuickTestReview = loadingProgressBarQuickTestReview;
    this.oneRepMaxPercentageTextViewQuickTest = oneRepMaxPercentageTextViewQuickTest;
    this.oneRepMaxValueSystemViewQuickTestReview = oneRepMaxValueSystemViewQuickTestReview;
    this.oneRepMaxValueTextViewQuickTestReview = oneRepMaxValueTextViewQuickTestReview;
    this.oneRepMaxVideoCardQuickTestReview = oneRepMaxVideoCardQuickTestReview;
    this.oneRmTextViewQuickTestReview = oneRmTextViewQuickTestReview;
    this.openVideoButtonQuickTestReview = openVideoButtonQuickTestReview;
    this.rangeOfMotionTextViewQuickTestReview = rangeOfMotionTextViewQuickTestReview;
    this.romCardViewQuickTestScreen = romCardViewQuickTestScreen;
    this.shareVideoButtonQuickTest = shareVideoButtonQuickTest;
    this.videoPlayerViewQuickTestReview = videoPlayerViewQuickTestReview;
    this.vmCardViewQuickTestScreen = vmCardViewQuickTestScreen;
    this.weightCardViewQuickTestScreen = weightCardViewQuickTestScreen;
    this.weightToLiftSlider = weightToLiftSlider;
    this.weightToLiftTextViewQuickTestReview = weightToLiftTextViewQuickTestReview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQuickTestReviewScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQuickTestReviewScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only provides layout params during inflation; the root is added to
    // it afterwards, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_quick_test_review_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQuickTestReviewScreenBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in alphabetical order of id name, so when several views are missing only the
    // first in that order is reported. For example, if both
    // range_of_motion_text_view_quick_test_review and weight_to_lift_slider are absent, the loop
    // breaks at the range_of_motion step and the message names that id; the slider is never
    // reached.
    missingId: {
      id = R.id.average_velocity_text_view_quick_test_review;
      // findChildViewById is generic, so the TextView type here is an unchecked cast; if the id
      // sits on another view class, ClassCastException is thrown on this line.
      TextView averageVelocityTextViewQuickTestReview = ViewBindings.findChildViewById(rootView, id);
      if (averageVelocityTextViewQuickTestReview == null) {
        break missingId;
      }

      id = R.id.lift_weight_text_view_quick_test_review;
      TextView liftWeightTextViewQuickTestReview = ViewBindings.findChildViewById(rootView, id);
      if (liftWeightTextViewQuickTestReview == null) {
        break missingId;
      }

      id = R.id.loading_progress_bar_quick_test_review;
      // The progress view is an app-specific class, so the view carrying this id must be, or
      // extend, VitruveProgressView for the assignment to succeed.
      VitruveProgressView loadingProgressBarQuickTestReview = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarQuickTestReview == null) {
        break missingId;
      }

      id = R.id.one_rep_max_percentage_text_view_quick_test;
      TextView oneRepMaxPercentageTextViewQuickTest = ViewBindings.findChildViewById(rootView, id);
      if (oneRepMaxPercentageTextViewQuickTest == null) {
        break missingId;
      }

      id = R.id.one_rep_max_value_system_view_quick_test_review;
      TextView oneRepMaxValueSystemViewQuickTestReview = ViewBindings.findChildViewById(rootView, id);
      if (oneRepMaxValueSystemViewQuickTestReview == null) {
        break missingId;
      }

      id = R.id.one_rep_max_value_text_view_quick_test_review;
      TextView oneRepMaxValueTextViewQuickTestReview = ViewBindings.findChildViewById(rootView, id);
      if (oneRepMaxValueTextViewQuickTestReview == null) {
        break missingId;
      }

      id = R.id.one_rep_max_video_card_quick_test_review;
      // The card and the text views around it are separate lookups, so each must be found by its
      // own id, even if one is nested in another.
      MaterialCardView oneRepMaxVideoCardQuickTestReview = ViewBindings.findChildViewById(rootView, id);
      if (oneRepMaxVideoCardQuickTestReview == null) {
        break missingId;
      }

      id = R.id.one_rm_text_view_quick_test_review;
      TextView oneRmTextViewQuickTestReview = ViewBindings.findChildViewById(rootView, id);
      if (oneRmTextViewQuickTestReview == null) {
        break missingId;
      }

      id = R.id.open_video_button_quick_test_review;
      // Both image buttons, this one and share_video_button_quick_test, must be ImageButton
      // instances; an ordinary Button with the same id fails the cast.
      ImageButton openVideoButtonQuickTestReview = ViewBindings.findChildViewById(rootView, id);
      if (openVideoButtonQuickTestReview == null) {
        break missingId;
      }

      id = R.id.range_of_motion_text_view_quick_test_review;
      TextView rangeOfMotionTextViewQuickTestReview = ViewBindings.findChildViewById(rootView, id);
      if (rangeOfMotionTextViewQuickTestReview == null) {
        break missingId;
      }

      id = R.id.rom_card_view_quick_test_screen;
      MaterialCardView romCardViewQuickTestScreen = ViewBindings.findChildViewById(rootView, id);
      if (romCardViewQuickTestScreen == null) {
        break missingId;
      }

      id = R.id.share_video_button_quick_test;
      ImageButton shareVideoButtonQuickTest = ViewBindings.findChildViewById(rootView, id);
      if (shareVideoButtonQuickTest == null) {
        break missingId;
      }

      id = R.id.video_player_view_quick_test_review;
      // A missing player view stops binding here, before the vm, weight card, slider and weight
      // text lookups run.
      PlayerView videoPlayerViewQuickTestReview = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayerViewQuickTestReview == null) {
        break missingId;
      }

      id = R.id.vm_card_view_quick_test_screen;
      MaterialCardView vmCardViewQuickTestScreen = ViewBindings.findChildViewById(rootView, id);
      if (vmCardViewQuickTestScreen == null) {
        break missingId;
      }

      id = R.id.weight_card_view_quick_test_screen;
      MaterialCardView weightCardViewQuickTestScreen = ViewBindings.findChildViewById(rootView, id);
      if (weightCardViewQuickTestScreen == null) {
        break missingId;
      }

      id = R.id.weight_to_lift_slider;
      // A slider from another library with this id would fail the cast to the Material Slider
      // type.
      Slider weightToLiftSlider = ViewBindings.findChildViewById(rootView, id);
      if (weightToLiftSlider == null) {
        break missingId;
      }

      id = R.id.weight_to_lift_text_view_quick_test_review;
      TextView weightToLiftTextViewQuickTestReview = ViewBindings.findChildViewById(rootView, id);
      if (weightToLiftTextViewQuickTestReview == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded; the root cast to FrameLayout is the
      // last check, and it throws ClassCastException for any other root type.
      return new ActivityQuickTestReviewScreenBinding((FrameLayout) rootView,
          averageVelocityTextViewQuickTestReview, liftWeightTextViewQuickTestReview,
          loadingProgressBarQuickTestReview, oneRepMaxPercentageTextViewQuickTest,
          oneRepMaxValueSystemViewQuickTestReview, oneRepMaxValueTextViewQuickTestReview,
          oneRepMaxVideoCardQuickTestReview, oneRmTextViewQuickTestReview,
          openVideoButtonQuickTestReview, rangeOfMotionTextViewQuickTestReview,
          romCardViewQuickTestScreen, shareVideoButtonQuickTest, videoPlayerViewQuickTestReview,
          vmCardViewQuickTestScreen, weightCardViewQuickTestScreen, weightToLiftSlider,
          weightToLiftTextViewQuickTestReview);
    }
    // id still holds the value set just before the failed lookup, and getResourceName turns it
    // into a readable package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
