/*
 * Binds the thirteen child views of item_training_repetition_and_set, which holds a set's section
 * header and one repetition's values, so that code filling the row needs no tree searches. inflate
 * creates the row from its layout and hands the root to bind. bind resolves each id in declared
 * order and stops at the first miss. A missing view ends in a NullPointerException naming its
 * resource, so all public fields of a built binding are non-null. The header views and the
 * repetition views share this one layout and one root.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;

/**
 * Holds the views of item_training_repetition_and_set, one repetition row, headed by its set's
 * number, weight and mean velocity on the set's first row. Used by the history detail and by the
 * equation editor.
 */
public final class ItemTrainingRepetitionAndSetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Fields are declared in alphabetical order of their names, which is also the order in which
   * bind looks them up and the constructor takes them.
   */
  @NonNull
  public final TextView liftWeightLabelTextViewTrainingItem;

  @NonNull
  public final TextView peakVelocityTextViewTrainingItem;

  @NonNull
  public final TextView powerTextViewTrainingItem;

  @NonNull
  public final TextView repetitionNumberTextViewTrainingItem;

  @NonNull
  public final TextView romTextViewTrainingItem;

  /**
   * The static type is LinearLayout. If the layout's view with this id is another class, assigning
   * the lookup result in bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout rowWithPhaseLinearLayoutTrainingItem;

  @NonNull
  public final LinearLayout sectionHeaderLinearLayoutTrainingItem;

  @NonNull
  public final TextView sectionHeaderMeanVelocityLabelTextViewTrainingItem;

  @NonNull
  public final TextView sectionHeaderMeanVelocityTextViewTrainingItem;

  /**
   * Declared as a plain View, so any view class carrying this id satisfies bind.
   */
  @NonNull
  public final View sectionHeaderSeparatorViewTrainingItem;

  @NonNull
  public final TextView sectionHeaderSetNumberTextViewTrainingItem;

  @NonNull
  public final TextView sectionHeaderWeightTextViewTrainingItem;

  @NonNull
  public final TextView velocityTextViewTrainingItem;

  /**
   * Parameter order must match the argument order at the single call in bind. Most parameters are
   * TextView, so swapping two would still compile but would wire the wrong text views into the
   * fields.
   */
  private ItemTrainingRepetitionAndSetBinding(@NonNull LinearLayout rootView,
      @NonNull TextView liftWeightLabelTextViewTrainingItem,
      @NonNull TextView peakVelocityTextViewTrainingItem,
      @NonNull TextView powerTextViewTrainingItem,
      @NonNull TextView repetitionNumberTextViewTrainingItem,
      @NonNull TextView romTextViewTrainingItem,
      @NonNull LinearLayout rowWithPhaseLinearLayoutTrainingItem,
      @NonNull LinearLayout sectionHeaderLinearLayoutTrainingItem,
      @NonNull TextView sectionHeaderMeanVelocityLabelTextViewTrainingItem,
      @NonNull TextView sectionHeaderMeanVelocityTextViewTrainingItem,
      @NonNull View sectionHeaderSeparatorViewTrainingItem,
      @NonNull TextView sectionHeaderSetNumberTextViewTrainingItem,
      @NonNull TextView sectionHeaderWeightTextViewTrainingItem,
      @NonNull TextView velocityTextViewTrainingItem) {
    this.rootView = rootView;
    this.liftWeightLabelTextViewTrainingItem = liftWeightLabelTextViewTrainingItem;
    this.peakVelocityTextViewTrainingItem = peakVelocityTextViewTrainingItem;
    this.powerTextViewTrainingItem = powerTextViewTrainingItem;
    this.repetitionNumberTextViewTrainingItem = repetitionNumberTextViewTrainingItem;
    this.romTextViewTrainingItem = romTextViewTrainingItem;
    this.rowWithPhaseLinearLayoutTrainingItem = rowWithPhaseLinearLayoutTrainingItem;
    this.sectionHeaderLinearLayoutTrainingItem = sectionHeaderLinearLayoutTrainingItem;
    this.sectionHeaderMeanVelocityLabelTextViewTrainingItem = sectionHeaderMeanVelocityLabelTextViewTrainingItem;
    this.sectionHeaderMeanVelocityTextViewTrainingItem = sectionHeaderMeanVelocityTextViewTrainingItem;
    this.sectionHeaderSeparatorViewTrainingItem = sectionHeaderSeparatorViewTrainingItem;
    this.sectionHeaderSetNumberTextViewTrainingItem = sectionHeaderSetNumberTextViewTrainingItem;
    this.sectionHeaderWeightTextViewTrainingItem = sectionHeaderWeightTextViewTrainingItem;
    this.velocityTextViewTrainingItem = velocityTextViewTrainingItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTrainingRepetitionAndSetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTrainingRepetitionAndSetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only shapes the root's layout params here. The optional addView comes
    // after inflation, and with attachToParent true the parent must not be null.
    View root = inflater.inflate(R.layout.item_training_repetition_and_set, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTrainingRepetitionAndSetBinding bind(@NonNull View rootView) {
    // The first view not found is named in the exception.
    int id;
    // A binding needs all thirteen ids. The first null lookup breaks out with id set to that
    // view's id, and no later lookups run.
    missingId: {
      id = R.id.lift_weight_label_text_view_training_item;
      TextView liftWeightLabelTextViewTrainingItem = ViewBindings.findChildViewById(rootView, id);
      if (liftWeightLabelTextViewTrainingItem == null) {
        break missingId;
      }

      id = R.id.peak_velocity_text_view_training_item;
      TextView peakVelocityTextViewTrainingItem = ViewBindings.findChildViewById(rootView, id);
      if (peakVelocityTextViewTrainingItem == null) {
        break missingId;
      }

      id = R.id.power_text_view_training_item;
      TextView powerTextViewTrainingItem = ViewBindings.findChildViewById(rootView, id);
      if (powerTextViewTrainingItem == null) {
        break missingId;
      }

      id = R.id.repetition_number_text_view_training_item;
      TextView repetitionNumberTextViewTrainingItem = ViewBindings.findChildViewById(rootView, id);
      if (repetitionNumberTextViewTrainingItem == null) {
        break missingId;
      }

      id = R.id.rom_text_view_training_item;
      TextView romTextViewTrainingItem = ViewBindings.findChildViewById(rootView, id);
      if (romTextViewTrainingItem == null) {
        break missingId;
      }

      id = R.id.row_with_phase_linear_layout_training_item;
      LinearLayout rowWithPhaseLinearLayoutTrainingItem = ViewBindings.findChildViewById(rootView, id);
      if (rowWithPhaseLinearLayoutTrainingItem == null) {
        break missingId;
      }

      id = R.id.section_header_linear_layout_training_item;
      LinearLayout sectionHeaderLinearLayoutTrainingItem = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeaderLinearLayoutTrainingItem == null) {
        break missingId;
      }

      id = R.id.section_header_mean_velocity_label_text_view_training_item;
      TextView sectionHeaderMeanVelocityLabelTextViewTrainingItem = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeaderMeanVelocityLabelTextViewTrainingItem == null) {
        break missingId;
      }

      id = R.id.section_header_mean_velocity_text_view_training_item;
      TextView sectionHeaderMeanVelocityTextViewTrainingItem = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeaderMeanVelocityTextViewTrainingItem == null) {
        break missingId;
      }

      id = R.id.section_header_separator_view_training_item;
      View sectionHeaderSeparatorViewTrainingItem = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeaderSeparatorViewTrainingItem == null) {
        break missingId;
      }

      id = R.id.section_header_set_number_text_view_training_item;
      TextView sectionHeaderSetNumberTextViewTrainingItem = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeaderSetNumberTextViewTrainingItem == null) {
        break missingId;
      }

      id = R.id.section_header_weight_text_view_training_item;
      TextView sectionHeaderWeightTextViewTrainingItem = ViewBindings.findChildViewById(rootView, id);
      if (sectionHeaderWeightTextViewTrainingItem == null) {
        break missingId;
      }

      id = R.id.velocity_text_view_training_item;
      TextView velocityTextViewTrainingItem = ViewBindings.findChildViewById(rootView, id);
      if (velocityTextViewTrainingItem == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view. The root cast requires a
      // LinearLayout.
      return new ItemTrainingRepetitionAndSetBinding((LinearLayout) rootView,
          liftWeightLabelTextViewTrainingItem, peakVelocityTextViewTrainingItem,
          powerTextViewTrainingItem, repetitionNumberTextViewTrainingItem, romTextViewTrainingItem,
          rowWithPhaseLinearLayoutTrainingItem, sectionHeaderLinearLayoutTrainingItem,
          sectionHeaderMeanVelocityLabelTextViewTrainingItem,
          sectionHeaderMeanVelocityTextViewTrainingItem, sectionHeaderSeparatorViewTrainingItem,
          sectionHeaderSetNumberTextViewTrainingItem, sectionHeaderWeightTextViewTrainingItem,
          velocityTextViewTrainingItem);
    }
    // Runs only after a break. For example, if every view before the separator is found but the
    // separator is absent, id is section_header_separator_view_training_item and the message names
    // that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
