/*
 * Holds typed references to the views of the velocity-zones configuration layout, so callers reach
 * each widget through a field instead of repeated id lookups. Callers start with one of the
 * inflate overloads, which inflate the layout resource and pass the resulting root to bind, or
 * they call bind directly on a root that already exists. bind resolves forty child views by id,
 * casts the root to VitruveScrollView and hands everything to the private constructor, which only
 * stores them. If any child is absent, bind throws instead of returning a partly filled object, so
 * every public field of a returned instance refers to a real view.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.slider.RangeSlider;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveScrollView;

/**
 * Implements ViewBinding so generic code can get the root through getRoot without knowing the
 * concrete layout. The class is final and its constructor private, so the static bind method is
 * the only way to get an instance, and both inflate overloads end in it.
 */
public final class ActivityVelocityZonesConfigurationBinding implements ViewBinding {
  /**
   * Root of the inflated hierarchy, kept private and exposed only through getRoot. Its declared
   * type means bind accepts only a layout whose top view is a VitruveScrollView.
   */
  @NonNull
  private final VitruveScrollView rootView;

  /**
   * Each public field is final and is set once in the constructor, so the reference stays fixed
   * for the life of the binding. If the view tree is later changed and a view is replaced, the
   * field still points at the old view.
   */
  @NonNull
  public final TextView activeZonesTextviewVelocityZonesSettings;

  /**
   * One of four ImageButton fields, named as increase or decrease and start or end. Nothing in
   * this class sets their click listeners, so that is up to the code holding the binding.
   */
  @NonNull
  public final ImageButton decreaseEndButtonVelocityZonesSettings;

  @NonNull
  public final ImageButton decreaseStartButtonVelocityZonesSettings;

  @NonNull
  public final TextView descriptionTextviewVelocityZonesSettings;

  /**
   * One of two LinearLayout fields; the other is startRangeButtonsActivityVelocityZones. Each is
   * looked up by its own id, so a layout change that drops either one makes bind fail.
   */
  @NonNull
  public final LinearLayout endRangeButtonsActivityVelocityZones;

  @NonNull
  public final TextView endRangePercentTextviewVelocityZonesSettings;

  @NonNull
  public final TextView endRangeSpeedTextviewVelocityZonesSettings;

  @NonNull
  public final TextView fatigueValueTextViewVelocityZonesSettings;

  /**
   * One of three Flow fields. Flow is a ConstraintLayout helper that positions the views it
   * references; here it is stored like any other view and needs its own id under the root.
   */
  @NonNull
  public final Flow firstZonesRowVelocityZonesSettings;

  /**
   * Typed as plain View, like three other colour-named fields and the slider background field.
   * Without a cast, only View methods such as visibility, background or size changes are available
   * through these five.
   */
  @NonNull
  public final View greenViewVelocityZonesSettings;

  /**
   * First of four MaterialCardView fields. Each card shares its name prefix (heavyLoad, lightLoad,
   * veryHeavyLoad, veryLightLoad) with one ConstraintLayout field and two TextView fields.
   * Renaming an id in one of these groups means changing the field, the constructor parameter, the
   * assignment and the lookup in bind.
   */
  @NonNull
  public final MaterialCardView heavyLoadCardViewVelocityZonesSettings;

  @NonNull
  public final ConstraintLayout heavyLoadConstraintLayoutVelocityZonesSettings;

  @NonNull
  public final TextView heavyLoadSpeedTextViewVelocityZonesSettings;

  @NonNull
  public final TextView heavyLoadTextviewVelocityZonesSettings;

  @NonNull
  public final ImageButton increaseEndButtonVelocityZonesSettings;

  @NonNull
  public final ImageButton increaseStartButtonVelocityZonesSettings;

  @NonNull
  public final MaterialCardView lightLoadCardViewVelocityZonesSettings;

  @NonNull
  public final ConstraintLayout lightLoadConstraintLayoutVelocityZonesSettings;

  @NonNull
  public final TextView lightLoadSpeedTextViewVelocityZonesSettings;

  @NonNull
  public final TextView lightLoadTextviewVelocityZonesSettings;

  @NonNull
  public final View lightRedViewVelocityZonesSettings;

  @NonNull
  public final TextView predefinedZonesTextviewVelocityZonesSettings;

  @NonNull
  public final View rangeSliderBackgroundViewVelocityZonesSettings;

  @NonNull
  public final View redViewVelocityZonesSettings;

  @NonNull
  public final Flow secondZonesRowVelocityZonesSettings;

  @NonNull
  public final Flow sliderButtonsBarFlowVelocityZonesConfiguration;

  @NonNull
  public final LinearLayout startRangeButtonsActivityVelocityZones;

  @NonNull
  public final TextView startRangePercentTextviewVelocityZonesSettings;

  @NonNull
  public final TextView startRangeSpeedTextviewVelocityZonesSettings;

  /**
   * The only RangeSlider field. This class sets no values, steps or listeners on it, so it keeps
   * whatever the inflated layout gave it until the caller changes it.
   */
  @NonNull
  public final RangeSlider velocityRangeSliderVelocityZonesSettings;

  @NonNull
  public final TextView velocityValueTextViewVelocityZonesSettings;

  @NonNull
  public final MaterialCardView veryHeavyLoadCardViewVelocityZonesSettings;

  @NonNull
  public final ConstraintLayout veryHeavyLoadConstraintLayoutVelocityZonesSettings;

  @NonNull
  public final TextView veryHeavyLoadSpeedTextViewVelocityZonesSettings;

  @NonNull
  public final TextView veryHeavyLoadTextviewVelocityZonesSettings;

  @NonNull
  public final MaterialCardView veryLightLoadCardViewVelocityZonesSettings;

  @NonNull
  public final ConstraintLayout veryLightLoadConstraintLayoutVelocityZonesSettings;

  @NonNull
  public final TextView veryLightLoadSpeedTextViewVelocityZonesSettings;

  @NonNull
  public final TextView veryLightLoadTextviewVelocityZonesSettings;

  @NonNull
  public final View yellowViewVelocityZonesSettings;

  /**
   * Stores its arguments and checks nothing. It relies on bind to pass 41 non-null references in
   * parameter order. Seventeen of them are TextView and several other types repeat, so swapping
   * two arguments of the same type would compile and silently bind the wrong widget to a field.
   */
  private ActivityVelocityZonesConfigurationBinding(@NonNull VitruveScrollView rootView,
      @NonNull TextView activeZonesTextviewVelocityZonesSettings,
      @NonNull ImageButton decreaseEndButtonVelocityZonesSettings,
      @NonNull ImageButton decreaseStartButtonVelocityZonesSettings,
      @NonNull TextView descriptionTextviewVelocityZonesSettings,
      @NonNull LinearLayout endRangeButtonsActivityVelocityZones,
      @NonNull TextView endRangePercentTextviewVelocityZonesSettings,
      @NonNull TextView endRangeSpeedTextviewVelocityZonesSettings,
      @NonNull TextView fatigueValueTextViewVelocityZonesSettings,
      @NonNull Flow firstZonesRowVelocityZonesSettings, @NonNull View greenViewVelocityZonesSettings,
      @NonNull MaterialCardView heavyLoadCardViewVelocityZonesSettings,
      @NonNull ConstraintLayout heavyLoadConstraintLayoutVelocityZonesSettings,
      @NonNull TextView heavyLoadSpeedTextViewVelocityZonesSettings,
      @NonNull TextView heavyLoadTextviewVelocityZonesSettings,
      @NonNull ImageButton increaseEndButtonVelocityZonesSettings,
      @NonNull ImageButton increaseStartButtonVelocityZonesSettings,
      @NonNull MaterialCardView lightLoadCardViewVelocityZonesSettings,
      @NonNull ConstraintLayout lightLoadConstraintLayoutVelocityZonesSettings,
      @NonNull TextView lightLoadSpeedTextViewVelocityZonesSettings,
      @NonNull TextView lightLoadTextviewVelocityZonesSettings,
      @NonNull View lightRedViewVelocityZonesSettings,
      @NonNull TextView predefinedZonesTextviewVelocityZonesSettings,
      @NonNull View rangeSliderBackgroundViewVelocityZonesSettings,
      @NonNull View redViewVelocityZonesSettings,
      @NonNull Flow secondZonesRowVelocityZonesSettings,
      @NonNull Flow sliderButtonsBarFlowVelocityZonesConfiguration,
      @NonNull LinearLayout startRangeButtonsActivityVelocityZones,
      @NonNull TextView startRangePercentTextviewVelocityZonesSettings,
      @NonNull TextView startRangeSpeedTextviewVelocityZonesSettings,
      @NonNull RangeSlider velocityRangeSliderVelocityZonesSettings,
      @NonNull TextView velocityValueTextViewVelocityZonesSettings,
      @NonNull MaterialCardView veryHeavyLoadCardViewVelocityZonesSettings,
      @NonNull ConstraintLayout veryHeavyLoadConstraintLayoutVelocityZonesSettings,
      @NonNull TextView veryHeavyLoadSpeedTextViewVelocityZonesSettings,
      @NonNull TextView veryHeavyLoadTextviewVelocityZonesSettings,
      @NonNull MaterialCardView veryLightLoadCardViewVelocityZonesSettings,
      @NonNull ConstraintLayout veryLightLoadConstraintLayoutVelocityZonesSettings,
      @NonNull TextView veryLightLoadSpeedTextViewVelocityZonesSettings,
      @NonNull TextView veryLightLoadTextviewVelocityZonesSettings,
      @NonNull View yellowViewVelocityZonesSettings) {
    // The assignments follow the field declaration order. Their order does not change behaviour
    // because none of them reads another field.
    this.rootView = rootView;
    this.activeZonesTextviewVelocityZonesSettings = activeZonesTextviewVelocityZonesSettings;
    this.decreaseEndButtonVelocityZonesSettings = decreaseEndButtonVelocityZonesSettings;
    this.decreaseStartButtonVelocityZonesSettings = decreaseStartButtonVelocityZonesSettings;
    this.descriptionTextviewVelocityZonesSettings = descriptionTextviewVelocityZonesSettings;
    this.endRangeButtonsActivityVelocityZones = endRangeButtonsActivityVelocityZones;
    this.endRangePercentTextviewVelocityZonesSettings = endRangePercentTextviewVelocityZonesSettings;
    this.endRangeSpeedTextviewVelocityZonesSettings = endRangeSpeedTextviewVelocityZonesSettings;
    this.fatigueValueTextViewVelocityZonesSettings = fatigueValueTextViewVelocityZonesSettings;
    this.firstZonesRowVelocityZonesSettings = firstZonesRowVelocityZonesSettings;
    this.greenViewVelocityZonesSettings = greenViewVelocityZonesSettings;
    this.heavyLoadCardViewVelocityZonesSettings = heavyLoadCardViewVelocityZonesSettings;
    this.heavyLoadConstraintLayoutVelocityZonesSettings = heavyLoadConstraintLayoutVelocityZonesSettings;
    this.heavyLoadSpeedTextViewVelocityZonesSettings = heavyLoadSpeedTextViewVelocityZonesSettings;
    this.heavyLoadTextviewVelocityZonesSettings = heavyLoadTextviewVelocityZonesSettings;
    this.increaseEndButtonVelocityZonesSettings = increaseEndButtonVelocityZonesSettings;
    this.increaseStartButtonVelocityZonesSettings = increaseStartButtonVelocityZonesSettings;
    this.lightLoadCardViewVelocityZonesSettings = lightLoadCardViewVelocityZonesSettings;
    this.lightLoadConstraintLayoutVelocityZonesSettings = lightLoadConstraintLayoutVelocityZonesSettings;
    this.lightLoadSpeedTextViewVelocityZonesSettings = lightLoadSpeedTextViewVelocityZonesSettings;
    this.lightLoadTextviewVelocityZonesSettings = lightLoadTextviewVelocityZonesSettings;
    this.lightRedViewVelocityZonesSettings = lightRedViewVelocityZonesSettings;
    this.predefinedZonesTextviewVelocityZonesSettings = predefinedZonesTextviewVelocityZonesSettings;
    this.rangeSliderBackgroundViewVelocityZonesSettings = rangeSliderBackgroundViewVelocityZonesSettings;
    this.redViewVelocityZonesSettings = redViewVelocityZonesSettings;
    this.secondZonesRowVelocityZonesSettings = secondZonesRowVelocityZonesSettings;
    this.sliderButtonsBarFlowVelocityZonesConfiguration = sliderButtonsBarFlowVelocityZonesConfiguration;
    this.startRangeButtonsActivityVelocityZones = startRangeButtonsActivityVelocityZones;
    this.startRangePercentTextviewVelocityZonesSettings = startRangePercentTextviewVelocityZonesSettings;
    this.startRangeSpeedTextviewVelocityZonesSettings = startRangeSpeedTextviewVelocityZonesSettings;
    this.velocityRangeSliderVelocityZonesSettings = velocityRangeSliderVelocityZonesSettings;
    this.velocityValueTextViewVelocityZonesSettings = velocityValueTextViewVelocityZonesSettings;
    this.veryHeavyLoadCardViewVelocityZonesSettings = veryHeavyLoadCardViewVelocityZonesSettings;
    this.veryHeavyLoadConstraintLayoutVelocityZonesSettings = veryHeavyLoadConstraintLayoutVelocityZonesSettings;
    this.veryHeavyLoadSpeedTextViewVelocityZonesSettings = veryHeavyLoadSpeedTextViewVelocityZonesSettings;
    this.veryHeavyLoadTextviewVelocityZonesSettings = veryHeavyLoadTextviewVelocityZonesSettings;
    this.veryLightLoadCardViewVelocityZonesSettings = veryLightLoadCardViewVelocityZonesSettings;
    this.veryLightLoadConstraintLayoutVelocityZonesSettings = veryLightLoadConstraintLayoutVelocityZonesSettings;
    this.veryLightLoadSpeedTextViewVelocityZonesSettings = veryLightLoadSpeedTextViewVelocityZonesSettings;
    this.veryLightLoadTextviewVelocityZonesSettings = veryLightLoadTextviewVelocityZonesSettings;
    this.yellowViewVelocityZonesSettings = yellowViewVelocityZonesSettings;
  }

  /**
   * Returns the stored root as VitruveScrollView, narrowing the View return type declared by
   * ViewBinding. Callers holding this class can therefore use VitruveScrollView methods without a
   * cast.
   */
  @Override
  @NonNull
  public VitruveScrollView getRoot() {
    return rootView;
  }

  /**
   * Overload for when there is no parent. It delegates with a null parent and attachToParent
   * false, so the returned root is detached and the caller must add it to a window or container,
   * for example by passing binding.getRoot() to setContentView.
   */
  @NonNull
  public static ActivityVelocityZonesConfigurationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and binds it. When attachToParent is true, parent must be non-null because
   * it is dereferenced to add the root.
   */
  @NonNull
  public static ActivityVelocityZonesConfigurationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, LayoutInflater returns the layout's own root instead of parent, and
    // that is the view bind expects. Parent is still passed so the root's layout parameters are
    // generated from it.
    View root = inflater.inflate(R.layout.activity_velocity_zones_configuration, parent, false);
    // Attaching by hand after inflation gives the same final tree as inflating with attach true,
    // while root still refers to the inflated view and not to parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind can still throw if the layout lacks a required id. When attachToParent was true, the
    // root has already been added to parent by then, so a failure leaves it attached.
    return bind(root);
  }

  /**
   * Works on any already-inflated view whose descendants carry this layout's ids, not only on
   * roots from inflate. The root itself must be a VitruveScrollView, or the cast before
   * construction throws ClassCastException.
   */
  @NonNull
  public static ActivityVelocityZonesConfigurationBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out with its id.
    int id;
    // The labelled block lets each failed lookup jump to the error code below with id still
    // holding the failing value. A full success returns from inside the block, so the lines after
    // it run only on failure. The label and the later String local can share the name missingId
    // because Java keeps labels and variables in separate namespaces.
    missingId: {
      // id is overwritten before every lookup, so after a break it names the first missing view in
      // this fixed order. For example, if both the description text and the slider are absent, the
      // error reports the description id, because it is checked earlier.
      id = R.id.active_zones_textview_velocity_zones_settings;
      // findChildViewById searches the views below rootView and does not test rootView itself. Its
      // generic result is cast to the declared local type, so a view found under this id with a
      // different class throws ClassCastException here instead of yielding null.
      TextView activeZonesTextviewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (activeZonesTextviewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.decrease_end_button_velocity_zones_settings;
      ImageButton decreaseEndButtonVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (decreaseEndButtonVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.decrease_start_button_velocity_zones_settings;
      ImageButton decreaseStartButtonVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (decreaseStartButtonVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.description_textview_velocity_zones_settings;
      TextView descriptionTextviewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextviewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.end_range_buttons_activity_velocity_zones;
      LinearLayout endRangeButtonsActivityVelocityZones = ViewBindings.findChildViewById(rootView, id);
      if (endRangeButtonsActivityVelocityZones == null) {
        break missingId;
      }

      id = R.id.end_range_percent_textview_velocity_zones_settings;
      TextView endRangePercentTextviewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (endRangePercentTextviewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.end_range_speed_textview_velocity_zones_settings;
      TextView endRangeSpeedTextviewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (endRangeSpeedTextviewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.fatigue_value_text_view_velocity_zones_settings;
      TextView fatigueValueTextViewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (fatigueValueTextViewVelocityZonesSettings == null) {
        break missingId;
      }

      // The Flow is found like any other view. Looking it up does not check the views it
      // references; only its own id must be present.
      id = R.id.first_zones_row_velocity_zones_settings;
      Flow firstZonesRowVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (firstZonesRowVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.green_view_velocity_zones_settings;
      View greenViewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (greenViewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.heavy_load_card_view_velocity_zones_settings;
      MaterialCardView heavyLoadCardViewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (heavyLoadCardViewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.heavy_load_constraint_layout_velocity_zones_settings;
      ConstraintLayout heavyLoadConstraintLayoutVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (heavyLoadConstraintLayoutVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.heavy_load_speed_text_view_velocity_zones_settings;
      TextView heavyLoadSpeedTextViewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (heavyLoadSpeedTextViewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.heavy_load_textview_velocity_zones_settings;
      TextView heavyLoadTextviewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (heavyLoadTextviewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.increase_end_button_velocity_zones_settings;
      ImageButton increaseEndButtonVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (increaseEndButtonVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.increase_start_button_velocity_zones_settings;
      ImageButton increaseStartButtonVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (increaseStartButtonVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.light_load_card_view_velocity_zones_settings;
      MaterialCardView lightLoadCardViewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (lightLoadCardViewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.light_load_constraint_layout_velocity_zones_settings;
      ConstraintLayout lightLoadConstraintLayoutVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (lightLoadConstraintLayoutVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.light_load_speed_text_view_velocity_zones_settings;
      TextView lightLoadSpeedTextViewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (lightLoadSpeedTextViewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.light_load_textview_velocity_zones_settings;
      TextView lightLoadTextviewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (lightLoadTextviewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.light_red_view_velocity_zones_settings;
      View lightRedViewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (lightRedViewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.predefined_zones_textview_velocity_zones_settings;
      TextView predefinedZonesTextviewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (predefinedZonesTextviewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.range_slider_background_view_velocity_zones_settings;
      View rangeSliderBackgroundViewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (rangeSliderBackgroundViewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.red_view_velocity_zones_settings;
      View redViewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (redViewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.second_zones_row_velocity_zones_settings;
      Flow secondZonesRowVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (secondZonesRowVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.slider_buttons_bar_flow_velocity_zones_configuration;
      Flow sliderButtonsBarFlowVelocityZonesConfiguration = ViewBindings.findChildViewById(rootView, id);
      if (sliderButtonsBarFlowVelocityZonesConfiguration == null) {
        break missingId;
      }

      id = R.id.start_range_buttons_activity_velocity_zones;
      LinearLayout startRangeButtonsActivityVelocityZones = ViewBindings.findChildViewById(rootView, id);
      if (startRangeButtonsActivityVelocityZones == null) {
        break missingId;
      }

      id = R.id.start_range_percent_textview_velocity_zones_settings;
      TextView startRangePercentTextviewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (startRangePercentTextviewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.start_range_speed_textview_velocity_zones_settings;
      TextView startRangeSpeedTextviewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (startRangeSpeedTextviewVelocityZonesSettings == null) {
        break missingId;
      }

      // The lookups follow the alphabetical order of the field names, and this slider lookup sits
      // in that sequence. The order matters only for which id is reported when several views are
      // missing.
      id = R.id.velocity_range_slider_velocity_zones_settings;
      RangeSlider velocityRangeSliderVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (velocityRangeSliderVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.velocity_value_text_view_velocity_zones_settings;
      TextView velocityValueTextViewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (velocityValueTextViewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.very_heavy_load_card_view_velocity_zones_settings;
      MaterialCardView veryHeavyLoadCardViewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (veryHeavyLoadCardViewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.very_heavy_load_constraint_layout_velocity_zones_settings;
      ConstraintLayout veryHeavyLoadConstraintLayoutVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (veryHeavyLoadConstraintLayoutVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.very_heavy_load_speed_text_view_velocity_zones_settings;
      TextView veryHeavyLoadSpeedTextViewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (veryHeavyLoadSpeedTextViewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.very_heavy_load_textview_velocity_zones_settings;
      TextView veryHeavyLoadTextviewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (veryHeavyLoadTextviewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.very_light_load_card_view_velocity_zones_settings;
      MaterialCardView veryLightLoadCardViewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (veryLightLoadCardViewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.very_light_load_constraint_layout_velocity_zones_settings;
      ConstraintLayout veryLightLoadConstraintLayoutVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (veryLightLoadConstraintLayoutVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.very_light_load_speed_text_view_velocity_zones_settings;
      TextView veryLightLoadSpeedTextViewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (veryLightLoadSpeedTextViewVelocityZonesSettings == null) {
        break missingId;
      }

      id = R.id.very_light_load_textview_velocity_zones_settings;
      TextView veryLightLoadTextviewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (veryLightLoadTextviewVelocityZonesSettings == null) {
        break missingId;
      }

      // Last lookup. Getting past it means all forty children were found and none of the locals is
      // null.
      id = R.id.yellow_view_velocity_zones_settings;
      View yellowViewVelocityZonesSettings = ViewBindings.findChildViewById(rootView, id);
      if (yellowViewVelocityZonesSettings == null) {
        break missingId;
      }

      // The cast of rootView is the only check of the root's class. The arguments must stay in the
      // constructor's parameter order, since many neighbouring parameters share a type.
      return new ActivityVelocityZonesConfigurationBinding((VitruveScrollView) rootView,
          activeZonesTextviewVelocityZonesSettings, decreaseEndButtonVelocityZonesSettings,
          decreaseStartButtonVelocityZonesSettings, descriptionTextviewVelocityZonesSettings,
          endRangeButtonsActivityVelocityZones, endRangePercentTextviewVelocityZonesSettings,
          endRangeSpeedTextviewVelocityZonesSettings, fatigueValueTextViewVelocityZonesSettings,
          firstZonesRowVelocityZonesSettings, greenViewVelocityZonesSettings,
          heavyLoadCardViewVelocityZonesSettings, heavyLoadConstraintLayoutVelocityZonesSettings,
          heavyLoadSpeedTextViewVelocityZonesSettings, heavyLoadTextviewVelocityZonesSettings,
          increaseEndButtonVelocityZonesSettings, increaseStartButtonVelocityZonesSettings,
          lightLoadCardViewVelocityZonesSettings, lightLoadConstraintLayoutVelocityZonesSettings,
          lightLoadSpeedTextViewVelocityZonesSettings, lightLoadTextviewVelocityZonesSettings,
          lightRedViewVelocityZonesSettings, predefinedZonesTextviewVelocityZonesSettings,
          rangeSliderBackgroundViewVelocityZonesSettings, redViewVelocityZonesSettings,
          secondZonesRowVelocityZonesSettings, sliderButtonsBarFlowVelocityZonesConfiguration,
          startRangeButtonsActivityVelocityZones, startRangePercentTextviewVelocityZonesSettings,
          startRangeSpeedTextviewVelocityZonesSettings, velocityRangeSliderVelocityZonesSettings,
          velocityValueTextViewVelocityZonesSettings, veryHeavyLoadCardViewVelocityZonesSettings,
          veryHeavyLoadConstraintLayoutVelocityZonesSettings,
          veryHeavyLoadSpeedTextViewVelocityZonesSettings, veryHeavyLoadTextviewVelocityZonesSettings,
          veryLightLoadCardViewVelocityZonesSettings, veryLightLoadConstraintLayoutVelocityZonesSettings,
          veryLightLoadSpeedTextViewVelocityZonesSettings, veryLightLoadTextviewVelocityZonesSettings,
          yellowViewVelocityZonesSettings);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full
    // package:type/entry name for a readable message, and throws Resources.NotFoundException
    // itself if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view surfaces as a NullPointerException whose message is the fixed prefix
    // followed by the resource name. Code catching failures around inflate or bind sees that type
    // rather than a null binding or a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
