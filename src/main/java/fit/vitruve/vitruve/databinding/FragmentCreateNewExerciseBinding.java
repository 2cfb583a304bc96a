/*
 * Binds the widgets of the fragment_create_new_exercise layout to typed final fields, so callers
 * can reach each one without repeating lookups. Callers either inflate the layout through one of
 * the two inflate overloads, which both end in bind, or call bind directly on a root view that is
 * already inflated. bind resolves every child by its resource id in a fixed order. It then either
 * builds the holder with all references set or throws on the first id it cannot find, so a
 * returned instance never holds a null field. The root must be a ConstraintLayout, and getRoot
 * hands back that same view.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

/**
 * Immutable holder: each field is assigned once in the private constructor, and the only route to
 * an instance is bind, reached directly or through inflate, after every required view has been
 * found.
 */
public final class FragmentCreateNewExerciseBinding implements ViewBinding {
  /**
   * The top view of the inflated layout, kept private and exposed only through getRoot, which
   * returns it unchanged.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field below comes from a child lookup in bind by the snake_case id matching its
   * name. The one exception is constraintRootViewCreateExercise, which is the root itself.
   */
  @NonNull
  public final FloatingActionButton changeExerciseIconCreateExercise;

  @NonNull
  public final EditText commentsTextViewCreateExercise;

  /**
   * Not found by a child lookup: bind casts the root view to ConstraintLayout for this field, so
   * it is the same object as rootView and as the value getRoot returns.
   */
  @NonNull
  public final ConstraintLayout constraintRootViewCreateExercise;

  /**
   * Typed only as View, so bind checks nothing but presence. Any widget class placed under this id
   * in the layout satisfies the binding.
   */
  @NonNull
  public final View disableNameMuscleCreateExercise;

  @NonNull
  public final View disableNameViewCreateExercise;

  @NonNull
  public final View disableTagsViewCreateExercise;

  @NonNull
  public final View equationRmDividerImageViewCreateExercise;

  @NonNull
  public final TextView equationRmNumberTextViewCreateExercise;

  /**
   * Typed as AppCompatSeekBar. The generic result of findChildViewById is cast on assignment in
   * bind, so a view of another class under this id throws ClassCastException rather than being
   * reported as missing.
   */
  @NonNull
  public final AppCompatSeekBar equationRmSeekBarViewCreateExercise;

  @NonNull
  public final TextView equationRmTextViewCreateExercise;

  @NonNull
  public final TextView equationRomNumberTextViewCreateExercise;

  /**
   * Same rule as the other seek bar: the id must resolve to an AppCompatSeekBar or a subclass, or
   * bind fails with a cast error, not with the missing-view message.
   */
  @NonNull
  public final AppCompatSeekBar equationRomSeekViewCreateExercise;

  @NonNull
  public final TextView equationRomTextViewCreateExercise;

  @NonNull
  public final TextView equationTextViewCreateExercise;

  @NonNull
  public final View equationXDividerViewCreateExercise;

  @NonNull
  public final EditText equationXEditTextViewCreateExercise;

  @NonNull
  public final TextView equationXTextViewCreateExercise;

  @NonNull
  public final EditText equationYEditTextViewCreateExercise;

  @NonNull
  public final TextView equationYTextViewCreateExercise;

  @NonNull
  public final ImageView exerciseIconImageViewCreateExercise;

  /**
   * A project view class, so the view under id loading_progress_bar_exercise_detail must be a
   * VitruveProgressView or subclass for bind to succeed.
   */
  @NonNull
  public final VitruveProgressView loadingProgressBarExerciseDetail;

  @NonNull
  public final TextView mainMetricTextViewCreateExercise;

  @NonNull
  public final TextView mainMetricsListTextViewCreateExercise;

  @NonNull
  public final ImageView metricsImageViewCreateExercise;

  /**
   * A nested ConstraintLayout found by child lookup, distinct from the root, so it has its own id
   * and its own null check in bind.
   */
  @NonNull
  public final ConstraintLayout muscleGroupConstraintCreateExercise;

  @NonNull
  public final TextView muscleGroupTextViewCreateExercise;

  @NonNull
  public final ImageView muscleGroupsImageViewCreateExercise;

  @NonNull
  public final TextView muscleGroupsTextViewCreateExercise;

  @NonNull
  public final ConstraintLayout nameConstraintCreateExercise;

  @NonNull
  public final EditText nameEdiTextViewCreateExercise;

  @NonNull
  public final ImageView nameImageTextViewCreateExercise;

  @NonNull
  public final TextView nameTextViewCreateExercise;

  @NonNull
  public final TextView secondaryMetricTextViewCreateExercise;

  @NonNull
  public final TextView secondaryMetricsListTextViewCreateExercise;

  /**
   * Declared as a ChipGroup, so the layout must place a ChipGroup or subclass under this id. bind
   * only stores the reference and adds no chips itself.
   */
  @NonNull
  public final ChipGroup tagsChipGroupCreateExercise;

  @NonNull
  public final ConstraintLayout tagsLinearCreateExercise;

  @NonNull
  public final TextView tagsTextViewCreateExercise;

  @NonNull
  public final View tagsViewDividerCreateExercise;

  /**
   * Bound from the id named view, typed as plain View, so only its presence is checked.
   */
  @NonNull
  public final View view;

  @NonNull
  public final EditText youtubeUrlTextViewCreateExercise;

  /**
   * Private, so it runs only from bind after every lookup has returned non-null. It stores each
   * argument as given, in the same order as the field declarations, and performs no checks of its
   * own.
   */
  private FragmentCreateNewExerciseBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton changeExerciseIconCreateExercise,
      @NonNull EditText commentsTextViewCreateExercise,
      @NonNull ConstraintLayout constraintRootViewCreateExercise,
      @NonNull View disableNameMuscleCreateExercise, @NonNull View disableNameViewCreateExercise,
      @NonNull View disableTagsViewCreateExercise,
      @NonNull View equationRmDividerImageViewCreateExercise,
      @NonNull TextView equationRmNumberTextViewCreateExercise,
      @NonNull AppCompatSeekBar equationRmSeekBarViewCreateExercise,
      @NonNull TextView equationRmTextViewCreateExercise,
      @NonNull TextView equationRomNumberTextViewCreateExercise,
      @NonNull AppCompatSeekBar equationRomSeekViewCreateExercise,
      @NonNull TextView equationRomTextViewCreateExercise,
      @NonNull TextView equationTextViewCreateExercise,
      @NonNull View equationXDividerViewCreateExercise,
      @NonNull EditText equationXEditTextViewCreateExercise,
      @NonNull TextView equationXTextViewCreateExercise,
      @NonNull EditText equationYEditTextViewCreateExercise,
      @NonNull TextView equationYTextViewCreateExercise,
      @NonNull ImageView exerciseIconImageViewCreateExercise,
      @NonNull VitruveProgressView loadingProgressBarExerciseDetail,
      @NonNull TextView mainMetricTextViewCreateExercise,
      @NonNull TextView mainMetricsListTextViewCreateExercise,
      @NonNull ImageView metricsImageViewCreateExercise,
      @NonNull ConstraintLayout muscleGroupConstraintCreateExercise,
      @NonNull TextView muscleGroupTextViewCreateExercise,
      @NonNull ImageView muscleGroupsImageViewCreateExercise,
      @NonNull TextView muscleGroupsTextViewCreateExercise,
      @NonNull ConstraintLayout nameConstraintCreateExercise,
      @NonNull EditText nameEdiTextViewCreateExercise,
      @NonNull ImageView nameImageTextViewCreateExercise, @NonNull TextView nameTextViewCreateExercise,
      @NonNull TextView secondaryMetricTextViewCreateExercise,
      @NonNull TextView secondaryMetricsListTextViewCreateExercise,
      @NonNull ChipGroup tagsChipGroupCreateExercise,
      @NonNull ConstraintLayout tagsLinearCreateExercise,
      @NonNull TextView tagsTextViewCreateExercise,
      @NonNull View tagsViewDividerCreateExercise, @NonNull View view,
      @NonNull EditText youtubeUrlTextViewCreateExercise) {
    // The root is stored separately from constraintRootViewCreateExercise even though bind passes
    // the same object for both.
    this.rootView = rootView;
    this.changeExerciseIconCreateExercise = changeExerciseIconCreateExercise;
    this.commentsTextViewCreateExercise = commentsTextViewCreateExercise;
    this.constraintRootViewCreateExercise = constraintRootViewCreateExercise;
    this.disableNameMuscleCreateExercise = disableNameMuscleCreateExercise;
    this.disableNameViewCreateExercise = disableNameViewCreateExercise;
    this.disableTagsViewCreateExercise = disableTagsViewCreateExercise;
    this.equationRmDividerImageViewCreateExercise = equationRmDividerImageViewCreateExercise;
    this.equationRmNumberTextViewCreateExercise = equationRmNumberTextViewCreateExercise;
    this.equationRmSeekBarViewCreateExercise = equationRmSeekBarViewCreateExercise;
    this.equationRmTextViewCreateExercise = equationRmTextViewCreateExercise;
    this.equationRomNumberTextViewCreateExercise = equationRomNumberTextViewCreateExercise;
    this.equationRomSeekViewCreateExercise = equationRomSeekViewCreateExercise;
    this.equationRomTextViewCreateExercise = equationRomTextViewCreateExercise;
    this.equationTextViewCreateExercise = equationTextViewCreateExercise;
    this.equationXDividerViewCreateExercise = equationXDividerViewCreateExercise;
    this.equationXEditTextViewCreateExercise = equationXEditTextViewCreateExercise;
    this.equationXTextViewCreateExercise = equationXTextViewCreateExercise;
    this.equationYEditTextViewCreateExercise = equationYEditTextViewCreateExercise;
    this.equationYTextViewCreateExercise = equationYTextViewCreateExercise;
    this.exerciseIconImageViewCreateExercise = exerciseIconImageViewCreateExercise;
    this.loadingProgressBarExerciseDetail = loadingProgressBarExerciseDetail;
    this.mainMetricTextViewCreateExercise = mainMetricTextViewCreateExercise;
    this.mainMetricsListTextViewCreateExercise = mainMetricsListTextViewCreateExercise;
    this.metricsImageViewCreateExercise = metricsImageViewCreateExercise;
    this.muscleGroupConstraintCreateExercise = muscleGroupConstraintCreateExercise;
    this.muscleGroupTextViewCreateExercise = muscleGroupTextViewCreateExercise;
    this.muscleGroupsImageViewCreateExercise = muscleGroupsImageViewCreateExercise;
    this.muscleGroupsTextViewCreateExercise = muscleGroupsTextViewCreateExercise;
    this.nameConstraintCreateExercise = nameConstraintCreateExercise;
    this.nameEdiTextViewCreateExercise = nameEdiTextViewCreateExercise;
    this.nameImageTextViewCreateExercise = nameImageTextViewCreateExercise;
    this.nameTextViewCreateExercise = nameTextViewCreateExercise;
    this.secondaryMetricTextViewCreateExercise = secondaryMetricTextViewCreateExercise;
    this.secondaryMetricsListTextViewCreateExercise = secondaryMetricsListTextViewCreateExercise;
    this.tagsChipGroupCreateExercise = tagsChipGroupCreateExercise;
    this.tagsLinearCreateExercise = tagsLinearCreateExercise;
    this.tagsTextViewCreateExercise = tagsTextViewCreateExercise;
    this.tagsViewDividerCreateExercise = tagsViewDividerCreateExercise;
    this.view = view;
    this.youtubeUrlTextViewCreateExercise = youtubeUrlTextViewCreateExercise;
  }

  /**
   * Satisfies ViewBinding by returning the root that bind received. Because bind casts that root,
   * a ConstraintLayout comes back rather than a generic View.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is attached
   * nowhere. The caller must add it to a hierarchy or return it as fragment content.
   */
  @NonNull
  public static FragmentCreateNewExerciseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, because the true branch calls
   * parent.addView with no null check. A null parent with true throws NullPointerException after
   * inflation.
   */
  @NonNull
  public static FragmentCreateNewExerciseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. With a non-null parent it still uses that parent
    // to build layout params for the new root. Passing true here would make inflate return the
    // parent instead of the inflated view, so bind would search the wrong tree. Attaching is done
    // by the explicit addView below instead.
    View root = inflater.inflate(R.layout.fragment_create_new_exercise, parent, false);
    if (attachToParent) {
      // Attaching happens before binding, so if bind later throws, the inflated view is already in
      // parent and stays there.
      parent.addView(root);
    }
    // Binding the freshly inflated root means the missing-view check covers inflation through both
    // overloads.
    return bind(root);
  }

  /**
   * Accepts any view inflated from this layout, for example a fragment's existing view. It throws
   * NullPointerException naming the first missing id. A root that is not a ConstraintLayout throws
   * ClassCastException at the root cast, but only after the first two child lookups have
   * succeeded.
   */
  @NonNull
  public static FragmentCreateNewExerciseBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which goes into the error message.
    int id;
    // The normal path leaves this labeled block through the return at its end. Code after the
    // block therefore runs only after a break, with id holding the id whose lookup failed.
    missingId: {
      // Lookups run in this sequence, so when several views are absent, only the first in this
      // order is reported. For example, if both the comments field and the youtube url field are
      // missing, the message names comments_text_view_create_exercise.
      id = R.id.change_exercise_icon_create_exercise;
      // findChildViewById searches the descendants of rootView and returns null when none has the
      // id. The result is cast to the declared local type at this assignment.
      FloatingActionButton changeExerciseIconCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (changeExerciseIconCreateExercise == null) {
        break missingId;
      }

      id = R.id.comments_text_view_create_exercise;
      EditText commentsTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (commentsTextViewCreateExercise == null) {
        break missingId;
      }

      // No id is set for this step because it is not a lookup. If it throws, the message path
      // below is skipped and a ClassCastException escapes instead.
      ConstraintLayout constraintRootViewCreateExercise = (ConstraintLayout) rootView;

      // The three disable views are checked only for existence, and each can end the block with
      // its own id.
      id = R.id.disable_name_muscle_create_exercise;
      View disableNameMuscleCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (disableNameMuscleCreateExercise == null) {
        break missingId;
      }

      id = R.id.disable_name_view_create_exercise;
      View disableNameViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (disableNameViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.disable_tags_view_create_exercise;
      View disableTagsViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (disableTagsViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.equation_rm_divider_image_view_create_exercise;
      View equationRmDividerImageViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (equationRmDividerImageViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.equation_rm_number_text_view_create_exercise;
      TextView equationRmNumberTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (equationRmNumberTextViewCreateExercise == null) {
        break missingId;
      }

      // The two seek bars are the only AppCompatSeekBar lookups, so these are the steps where a
      // layout using a plain SeekBar would fail with a cast error.
      id = R.id.equation_rm_seek_bar_view_create_exercise;
      AppCompatSeekBar equationRmSeekBarViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (equationRmSeekBarViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.equation_rm_text_view_create_exercise;
      TextView equationRmTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (equationRmTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.equation_rom_number_text_view_create_exercise;
      TextView equationRomNumberTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (equationRomNumberTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.equation_rom_seek_view_create_exercise;
      AppCompatSeekBar equationRomSeekViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (equationRomSeekViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.equation_rom_text_view_create_exercise;
      TextView equationRomTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (equationRomTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.equation_text_view_create_exercise;
      TextView equationTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (equationTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.equation_x_divider_view_create_exercise;
      View equationXDividerViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (equationXDividerViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.equation_x_edit_text_view_create_exercise;
      EditText equationXEditTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (equationXEditTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.equation_x_text_view_create_exercise;
      TextView equationXTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (equationXTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.equation_y_edit_text_view_create_exercise;
      EditText equationYEditTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (equationYEditTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.equation_y_text_view_create_exercise;
      TextView equationYTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (equationYTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.exercise_icon_image_view_create_exercise;
      ImageView exerciseIconImageViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (exerciseIconImageViewCreateExercise == null) {
        break missingId;
      }

      // The progress view is the only lookup of a project-defined class. It breaks out with the id
      // loading_progress_bar_exercise_detail when absent.
      id = R.id.loading_progress_bar_exercise_detail;
      VitruveProgressView loadingProgressBarExerciseDetail = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarExerciseDetail == null) {
        break missingId;
      }

      id = R.id.main_metric_text_view_create_exercise;
      TextView mainMetricTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (mainMetricTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.main_metrics_list_text_view_create_exercise;
      TextView mainMetricsListTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (mainMetricsListTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.metrics_image_view_create_exercise;
      ImageView metricsImageViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (metricsImageViewCreateExercise == null) {
        break missingId;
      }

      // A nested layout lookup. Its children are found by the same search from rootView, since
      // findChildViewById looks through the whole subtree, not just direct children.
      id = R.id.muscle_group_constraint_create_exercise;
      ConstraintLayout muscleGroupConstraintCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (muscleGroupConstraintCreateExercise == null) {
        break missingId;
      }

      id = R.id.muscle_group_text_view_create_exercise;
      TextView muscleGroupTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (muscleGroupTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.muscle_groups_image_view_create_exercise;
      ImageView muscleGroupsImageViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (muscleGroupsImageViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.muscle_groups_text_view_create_exercise;
      TextView muscleGroupsTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (muscleGroupsTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.name_constraint_create_exercise;
      ConstraintLayout nameConstraintCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (nameConstraintCreateExercise == null) {
        break missingId;
      }

      id = R.id.name_edi_text_view_create_exercise;
      EditText nameEdiTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (nameEdiTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.name_image_text_view_create_exercise;
      ImageView nameImageTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (nameImageTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.name_text_view_create_exercise;
      TextView nameTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (nameTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.secondary_metric_text_view_create_exercise;
      TextView secondaryMetricTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (secondaryMetricTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.secondary_metrics_list_text_view_create_exercise;
      TextView secondaryMetricsListTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (secondaryMetricsListTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.tags_chip_group_create_exercise;
      ChipGroup tagsChipGroupCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (tagsChipGroupCreateExercise == null) {
        break missingId;
      }

      id = R.id.tags_linear_create_exercise;
      ConstraintLayout tagsLinearCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (tagsLinearCreateExercise == null) {
        break missingId;
      }

      id = R.id.tags_text_view_create_exercise;
      TextView tagsTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (tagsTextViewCreateExercise == null) {
        break missingId;
      }

      id = R.id.tags_view_divider_create_exercise;
      View tagsViewDividerCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (tagsViewDividerCreateExercise == null) {
        break missingId;
      }

      // This lookup uses the id literally named view. A failure here reports a resource name
      // ending in id/view.
      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // The last lookup, so its failure is reported only when every earlier view was found.
      id = R.id.youtube_url_text_view_create_exercise;
      EditText youtubeUrlTextViewCreateExercise = ViewBindings.findChildViewById(rootView, id);
      if (youtubeUrlTextViewCreateExercise == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. rootView is cast again here, and the same object
      // is passed twice, once as the root and once as constraintRootViewCreateExercise.
      return new FragmentCreateNewExerciseBinding((ConstraintLayout) rootView,
          changeExerciseIconCreateExercise, commentsTextViewCreateExercise,
          constraintRootViewCreateExercise, disableNameMuscleCreateExercise,
          disableNameViewCreateExercise, disableTagsViewCreateExercise,
          equationRmDividerImageViewCreateExercise, equationRmNumberTextViewCreateExercise,
          equationRmSeekBarViewCreateExercise, equationRmTextViewCreateExercise,
          equationRomNumberTextViewCreateExercise, equationRomSeekViewCreateExercise,
          equationRomTextViewCreateExercise, equationTextViewCreateExercise,
          equationXDividerViewCreateExercise, equationXEditTextViewCreateExercise,
          equationXTextViewCreateExercise, equationYEditTextViewCreateExercise,
          equationYTextViewCreateExercise, exerciseIconImageViewCreateExercise,
          loadingProgressBarExerciseDetail, mainMetricTextViewCreateExercise,
          mainMetricsListTextViewCreateExercise, metricsImageViewCreateExercise,
          muscleGroupConstraintCreateExercise, muscleGroupTextViewCreateExercise,
          muscleGroupsImageViewCreateExercise, muscleGroupsTextViewCreateExercise,
          nameConstraintCreateExercise, nameEdiTextViewCreateExercise,
          nameImageTextViewCreateExercise, nameTextViewCreateExercise,
          secondaryMetricTextViewCreateExercise, secondaryMetricsListTextViewCreateExercise,
          tagsChipGroupCreateExercise, tagsLinearCreateExercise, tagsTextViewCreateExercise,
          tagsViewDividerCreateExercise, view, youtubeUrlTextViewCreateExercise);
    }
    // Every break follows an assignment to id, so it holds the failing id. getResourceName expands
    // it to the full package:type/entry form, which reads more clearly in a crash log than the
    // bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view means the layout no longer matches the fields of this class. The fixed prefix
    // followed by that resource name makes up the whole message, for example the prefix followed
    // by a name ending in id/tags_chip_group_create_exercise.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
