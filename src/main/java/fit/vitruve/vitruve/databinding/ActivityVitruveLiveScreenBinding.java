/*
 * Binds the live-screen layout: a camera TextureView, connection-state and stopwatch cards,
 * record, switch-camera, close and add-widget buttons, a logo, several container layouts and six
 * included metric widgets. bind looks up twenty-one children in a fixed alphabetical order. Each
 * included widget view is wrapped in its own binding as soon as it is found; five use the normal
 * widget layout and one uses the round one. The first absent id stops construction with an
 * exception carrying that id's resource name. The inflate overloads only inflate the layout and
 * delegate to bind, and the result keeps final references set once.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import fit.vitruve.vitruve.R;

public final class ActivityVitruveLiveScreenBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageButton addWidgetsButtonVitruveLiveScreen;

  /**
   * Typed as TextureView, so callers can set a surface texture listener on it directly without a
   * cast.
   */
  @NonNull
  public final TextureView cameraTextureViewVitruveLiveScreen;

  @NonNull
  public final AppCompatImageButton closeButtonVitruveLiveScreen;

  @NonNull
  public final ImageView connectionStateImageviewVitruveLiveScreen;

  @NonNull
  public final MaterialCardView connectionStateMaterialCardViewVitruveLiveScreen;

  @NonNull
  public final TextView connectionStateTextviewVitruveLiveScreen;

  /**
   * Each included widget is held as a binding of its own layout. The fatigue, lift-weight,
   * mean-power, peak-velocity and ROM widgets share the normal widget binding type, yet each is a
   * separate instance over a different view.
   */
  @NonNull
  public final LayoutNormalMetricWidgetBinding fatigueWidgetIncludeVitruveLiveScreen;

  @NonNull
  public final ConstraintLayout foregroundLayout;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final LayoutNormalMetricWidgetBinding liftWeightWidgetIncludeVitruveLiveScreen;

  @NonNull
  public final LinearLayout linearLayout;

  /**
   * Found by id among the root's children, so it is a view below rootView, not the top-level view
   * itself, even though both are ConstraintLayouts.
   */
  @NonNull
  public final ConstraintLayout mainRoot;

  /**
   * The only widget bound through the round widget layout rather than the normal one.
   */
  @NonNull
  public final LayoutRoundMetricWidgetBinding mainVelocityWidgetIncludeVitruveLiveScreen;

  @NonNull
  public final LayoutNormalMetricWidgetBinding meanPowerWidgetIncludeVitruveLiveScreen;

  @NonNull
  public final LayoutNormalMetricWidgetBinding peakVelocityWidgetIncludeVitruveLiveScreen;

  @NonNull
  public final ImageButton recordButtonVitruveLiveScreen;

  @NonNull
  public final LayoutNormalMetricWidgetBinding romWidgetIncludeVitruveLiveScreen;

  @NonNull
  public final MaterialCardView stopwatchMaterialCardViewVitruveLiveScreen;

  @NonNull
  public final TextView stopwatchTextviewVitruveLiveScreen;

  @NonNull
  public final ImageButton switchCameraButtonVitruveLiveScreen;

  @NonNull
  public final ImageView vitruveLogoImageViewVitruveLiveScreen;

  /**
   * Parameters follow the alphabetical field order, and bind must pass its arguments in exactly
   * this order. Many parameters share a type: five normal widget bindings, three ConstraintLayouts
   * counting the root, and pairs of image buttons, cards, image views and text views. A swapped
   * pair of same-typed arguments would therefore still compile.
   */
  private ActivityVitruveLiveScreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageButton addWidgetsButtonVitruveLiveScreen,
      @NonNull TextureView cameraTextureViewVitruveLiveScreen,
      @NonNull AppCompatImageButton closeButtonVitruveLiveScreen,
      @NonNull ImageView connectionStateImageviewVitruveLiveScreen,
      @NonNull MaterialCardView connectionStateMaterialCardViewVitruveLiveScreen,
      @NonNull TextView connectionStateTextviewVitruveLiveScreen,
      @NonNull LayoutNormalMetricWidgetBinding fatigueWidgetIncludeVitruveLiveScreen,
      @NonNull ConstraintLayout foregroundLayout, @NonNull FrameLayout frameLayout,
      @NonNull LayoutNormalMetricWidgetBinding liftWeightWidgetIncludeVitruveLiveScreen,
      @NonNull LinearLayout linearLayout, @NonNull ConstraintLayout mainRoot,
      @NonNull LayoutRoundMetricWidgetBinding mainVelocityWidgetIncludeVitruveLiveScreen,
      @NonNull LayoutNormalMetricWidgetBinding meanPowerWidgetIncludeVitruveLiveScreen,
      @NonNull LayoutNormalMetricWidgetBinding peakVelocityWidgetIncludeVitruveLiveScreen,
      @NonNull ImageButton recordButtonVitruveLiveScreen,
      @NonNull LayoutNormalMetricWidgetBinding romWidgetIncludeVitruveLiveScreen,
      @NonNull MaterialCardView stopwatchMaterialCardViewVitruveLiveScreen,
      @NonNull TextView stopwatchTextviewVitruveLiveScreen,
      @NonNull ImageButton switchCameraButtonVitruveLiveScreen,
      @NonNull ImageView vitruveLogoImageViewVitruveLiveScreen) {
    this.rootView = rootView;
    this.addWidgetsButtonVitruveLiveScreen = addWidgetsButtonVitruveLiveScreen;
    this.cameraTextureViewVitruveLiveScreen = cameraTextureViewVitruveLiveScreen;
    this.closeButtonVitruveLiveScreen = closeButtonVitruveLiveScreen;
    this.connectionStateImageviewVitruveLiveScreen = connectionStateImageviewVitruveLiveScreen;
    this.connectionStateMaterialCardViewVitruveLiveScreen = connectionStateMaterialCardViewVitruveLiveScreen;
    this.connectionStateTextviewVitruveLiveScreen = connectionStateTextviewVitruveLiveScreen;
    this.fatigueWidgetIncludeVitruveLiveScreen = fatigueWidgetIncludeVitruveLiveScreen;
    this.foregroundLayout = foregroundLayout;
    this.frameLayout = frameLayout;
    this.liftWeightWidgetIncludeVitruveLiveScreen = liftWeightWidgetIncludeVitruveLiveScreen;
    this.linearLayout = linearLayout;
    this.mainRoot = mainRoot;
    this.mainVelocityWidgetIncludeVitruveLiveScreen = mainVelocityWidgetIncludeVitruveLiveScreen;
    this.meanPowerWidgetIncludeVitruveLiveScreen = meanPowerWidgetIncludeVitruveLiveScreen;
    this.peakVelocityWidgetIncludeVitruveLiveScreen = peakVelocityWidgetIncludeVitruveLiveScreen;
    this.recordButtonVitruveLiveScreen = recordButtonVitruveLiveScreen;
    this.romWidgetIncludeVitruveLiveScreen = romWidgetIncludeVitruveLiveScreen;
    this.stopwatchMaterialCardViewVitruveLiveScreen = stopwatchMaterialCardViewVitruveLiveScreen;
    this.stopwatchTextviewVitruveLiveScreen = stopwatchTextviewVitruveLiveScreen;
    this.switchCameraButtonVitruveLiveScreen = switchCameraButtonVitruveLiveScreen;
    this.vitruveLogoImageViewVitruveLiveScreen = vitruveLogoImageViewVitruveLiveScreen;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVitruveLiveScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVitruveLiveScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; the view is never attached during inflation
    // itself.
    View root = inflater.inflate(R.layout.activity_vitruve_live_screen, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVitruveLiveScreenBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in field order, so when several views are absent the exception names the first
      // in this sequence. For example, with both the add-widgets and the close buttons missing,
      // the message names add_widgets_button_vitruve_live_screen.
      id = R.id.add_widgets_button_vitruve_live_screen;
      // findChildViewById infers its return type from the variable. The declared type therefore
      // acts as a cast, and a view of another class under this id fails with ClassCastException at
      // this assignment.
      AppCompatImageButton addWidgetsButtonVitruveLiveScreen = ViewBindings.findChildViewById(rootView, id);
      if (addWidgetsButtonVitruveLiveScreen == null) {
        break missingId;
      }

      id = R.id.camera_texture_view_vitruve_live_screen;
      TextureView cameraTextureViewVitruveLiveScreen = ViewBindings.findChildViewById(rootView, id);
      if (cameraTextureViewVitruveLiveScreen == null) {
        break missingId;
      }

      id = R.id.close_button_vitruve_live_screen;
      AppCompatImageButton closeButtonVitruveLiveScreen = ViewBindings.findChildViewById(rootView, id);
      if (closeButtonVitruveLiveScreen == null) {
        break missingId;
      }

      id = R.id.connection_state_imageview_vitruve_live_screen;
      ImageView connectionStateImageviewVitruveLiveScreen = ViewBindings.findChildViewById(rootView, id);
      if (connectionStateImageviewVitruveLiveScreen == null) {
        break missingId;
      }

      id = R.id.connection_state_material_card_view_vitruve_live_screen;
      MaterialCardView connectionStateMaterialCardViewVitruveLiveScreen = ViewBindings.findChildViewById(rootView, id);
      if (connectionStateMaterialCardViewVitruveLiveScreen == null) {
        break missingId;
      }

      id = R.id.connection_state_textview_vitruve_live_screen;
      TextView connectionStateTextviewVitruveLiveScreen = ViewBindings.findChildViewById(rootView, id);
      if (connectionStateTextviewVitruveLiveScreen == null) {
        break missingId;
      }

      id = R.id.fatigue_widget_include_vitruve_live_screen;
      // An included widget is first taken as a plain View and null-checked. It is then wrapped by
      // its layout's binding before the next lookup starts.
      View fatigueWidgetIncludeVitruveLiveScreen = ViewBindings.findChildViewById(rootView, id);
      if (fatigueWidgetIncludeVitruveLiveScreen == null) {
        break missingId;
      }
      // The widget layout's own bind runs here, so the fatigue widget's inner views are resolved
      // before any later live-screen lookup.
      LayoutNormalMetricWidgetBinding binding_fatigueWidgetIncludeVitruveLiveScreen = LayoutNormalMetricWidgetBinding.bind(fatigueWidgetIncludeVitruveLiveScreen);

      // This id and the one for linearLayout are camel case, unlike the other ids, and map
      // straight onto the field names.
      id = R.id.foregroundLayout;
      ConstraintLayout foregroundLayout = ViewBindings.findChildViewById(rootView, id);
      if (foregroundLayout == null) {
        break missingId;
      }

      id = R.id.frame_layout;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = R.id.lift_weight_widget_include_vitruve_live_screen;
      View liftWeightWidgetIncludeVitruveLiveScreen = ViewBindings.findChildViewById(rootView, id);
      if (liftWeightWidgetIncludeVitruveLiveScreen == null) {
        break missingId;
      }
      LayoutNormalMetricWidgetBinding binding_liftWeightWidgetIncludeVitruveLiveScreen = LayoutNormalMetricWidgetBinding.bind(liftWeightWidgetIncludeVitruveLiveScreen);

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      // A missing mainRoot is reported like any other view, even though the top-level view is
      // already known to exist.
      id = R.id.main_root;
      ConstraintLayout mainRoot = ViewBindings.findChildViewById(rootView, id);
      if (mainRoot == null) {
        break missingId;
      }

      id = R.id.main_velocity_widget_include_vitruve_live_screen;
      View mainVelocityWidgetIncludeVitruveLiveScreen = ViewBindings.findChildViewById(rootView, id);
      if (mainVelocityWidgetIncludeVitruveLiveScreen == null) {
        break missingId;
      }
      // Bound with the round widget binding, unlike the other five widgets.
      LayoutRoundMetricWidgetBinding binding_mainVelocityWidgetIncludeVitruveLiveScreen = LayoutRoundMetricWidgetBinding.bind(mainVelocityWidgetIncludeVitruveLiveScreen);

      id = R.id.mean_power_widget_include_vitruve_live_screen;
      View meanPowerWidgetIncludeVitruveLiveScreen = ViewBindings.findChildViewById(rootView, id);
      if (meanPowerWidgetIncludeVitruveLiveScreen == null) {
        break missingId;
      }
      LayoutNormalMetricWidgetBinding binding_meanPowerWidgetIncludeVitruveLiveScreen = LayoutNormalMetricWidgetBinding.bind(meanPowerWidgetIncludeVitruveLiveScreen);

      id = R.id.peak_velocity_widget_include_vitruve_live_screen;
      View peakVelocityWidgetIncludeVitruveLiveScreen = ViewBindings.findChildViewById(rootView, id);
      if (peakVelocityWidgetIncludeVitruveLiveScreen == null) {
        break missingId;
      }
      LayoutNormalMetricWidgetBinding binding_peakVelocityWidgetIncludeVitruveLiveScreen = LayoutNormalMetricWidgetBinding.bind(peakVelocityWidgetIncludeVitruveLiveScreen);

      id = R.id.record_button_vitruve_live_screen;
      ImageButton recordButtonVitruveLiveScreen = ViewBindings.findChildViewById(rootView, id);
      if (recordButtonVitruveLiveScreen == null) {
        break missingId;
      }

      id = R.id.rom_widget_include_vitruve_live_screen;
      View romWidgetIncludeVitruveLiveScreen = ViewBindings.findChildViewById(rootView, id);
      if (romWidgetIncludeVitruveLiveScreen == null) {
        break missingId;
      }
      LayoutNormalMetricWidgetBinding binding_romWidgetIncludeVitruveLiveScreen = LayoutNormalMetricWidgetBinding.bind(romWidgetIncludeVitruveLiveScreen);

      id = R.id.stopwatch_material_card_view_vitruve_live_screen;
      MaterialCardView stopwatchMaterialCardViewVitruveLiveScreen = ViewBindings.findChildViewById(rootView, id);
      if (stopwatchMaterialCardViewVitruveLiveScreen == null) {
        break missingId;
      }

      id = R.id.stopwatch_textview_vitruve_live_screen;
      TextView stopwatchTextviewVitruveLiveScreen = ViewBindings.findChildViewById(rootView, id);
      if (stopwatchTextviewVitruveLiveScreen == null) {
        break missingId;
      }

      id = R.id.switch_camera_button_vitruve_live_screen;
      ImageButton switchCameraButtonVitruveLiveScreen = ViewBindings.findChildViewById(rootView, id);
      if (switchCameraButtonVitruveLiveScreen == null) {
        break missingId;
      }

      id = R.id.vitruve_logo_image_view_vitruve_live_screen;
      ImageView vitruveLogoImageViewVitruveLiveScreen = ViewBindings.findChildViewById(rootView, id);
      if (vitruveLogoImageViewVitruveLiveScreen == null) {
        break missingId;
      }

      // The cast requires the layout's top-level view to be a ConstraintLayout. The argument order
      // mirrors the constructor's parameter list one for one.
      return new ActivityVitruveLiveScreenBinding((ConstraintLayout) rootView,
          addWidgetsButtonVitruveLiveScreen, cameraTextureViewVitruveLiveScreen,
          closeButtonVitruveLiveScreen, connectionStateImageviewVitruveLiveScreen,
          connectionStateMaterialCardViewVitruveLiveScreen, connectionStateTextviewVitruveLiveScreen,
          binding_fatigueWidgetIncludeVitruveLiveScreen, foregroundLayout, frameLayout,
          binding_liftWeightWidgetIncludeVitruveLiveScreen, linearLayout, mainRoot,
          binding_mainVelocityWidgetIncludeVitruveLiveScreen,
          binding_meanPowerWidgetIncludeVitruveLiveScreen,
          binding_peakVelocityWidgetIncludeVitruveLiveScreen, recordButtonVitruveLiveScreen,
          binding_romWidgetIncludeVitruveLiveScreen, stopwatchMaterialCardViewVitruveLiveScreen,
          stopwatchTextviewVitruveLiveScreen, switchCameraButtonVitruveLiveScreen,
          vitruveLogoImageViewVitruveLiveScreen);
    }
    // getResourceName returns the full package:type/name form, so the message identifies which
    // layout id was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
