/*
 * Looks up and holds the views of the activity_exercise_detail layout, so callers reach them
 * through typed final fields instead of repeated id searches. Either inflate overload expands the
 * layout and hands the resulting root to bind. bind finds each of the thirteen child views by id
 * in a fixed order, casts the root to ConstraintLayout and builds the holder through the private
 * constructor. A missing child stops bind at the first absent id with a NullPointerException
 * naming that id, so an instance exists only when every view was found. The holder keeps no other
 * state, and getRoot exposes the inflated root.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

/**
 * Immutable holder: every field is assigned once in the private constructor, which only bind
 * calls, so all references are set for the life of the instance.
 */
public final class ActivityExerciseDetailBinding implements ViewBinding {
  /**
   * The root is private and reached through getRoot, which the ViewBinding interface requires; the
   * child views are public.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView commentsTextViewExerciseDetail;

  @NonNull
  public final TextView equationTextViewExerciseDetail;

  @NonNull
  public final ImageView favoriteImageViewExerciseDetail;

  @NonNull
  public final ImageView iconImageViewExerciseDetail;

  /**
   * Typed as the app's own VitruveProgressView, so the layout element for this id must be that
   * class or a subclass, or the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final VitruveProgressView loadingProgressBarExerciseDetail;

  @NonNull
  public final TextView meinMetricTextViewExerciseDetail;

  @NonNull
  public final TextView muscleGroupsTextViewExerciseDetail;

  @NonNull
  public final TextView oneRmFilterTextViewExerciseDetail;

  @NonNull
  public final TextView romFilterTextViewExerciseDetail;

  @NonNull
  public final TextView secondaryMetricsTextViewExerciseDetail;

  @NonNull
  public final TextView tagsTextViewExerciseDetail;

  @NonNull
  public final TextView titleTextViewExerciseDetail;

  @NonNull
  public final TextView youtubeUrlTextViewExerciseDetail;

  /**
   * Takes the root and the thirteen children in the same order bind looked them up, and stores the
   * arguments as given without further checks.
   */
  private ActivityExerciseDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView commentsTextViewExerciseDetail,
      @NonNull TextView equationTextViewExerciseDetail,
      @NonNull ImageView favoriteImageViewExerciseDetail,
      @NonNull ImageView iconImageViewExerciseDetail,
      @NonNull VitruveProgressView loadingProgressBarExerciseDetail,
      @NonNull TextView meinMetricTextViewExerciseDetail,
      @NonNull TextView muscleGroupsTextViewExerciseDetail,
      @NonNull TextView oneRmFilterTextViewExerciseDetail,
      @NonNull TextView romFilterTextViewExerciseDetail,
      @NonNull TextView secondaryMetricsTextViewExerciseDetail,
      @NonNull TextView tagsTextViewExerciseDetail,
      @NonNull TextView titleTextViewExerciseDetail,
      @NonNull TextView youtubeUrlTextViewExerciseDetail) {
    this.rootView = rootView;
    this.commentsTextViewExerciseDetail = commentsTextViewExerciseDetail;
    this.equationTextViewExerciseDetail = equationTextViewExerciseDetail;
    this.favoriteImageViewExerciseDetail = favoriteImageViewExerciseDetail;
    this.iconImageViewExerciseDetail = iconImageViewExerciseDetail;
    this.loadingProgressBarExerciseDetail = loadingProgressBarExerciseDetail;
    this.meinMetricTextViewExerciseDetail = meinMetricTextViewExerciseDetail;
    this.muscleGroupsTextViewExerciseDetail = muscleGroupsTextViewExerciseDetail;
    this.oneRmFilterTextViewExerciseDetail = oneRmFilterTextViewExerciseDetail;
    this.romFilterTextViewExerciseDetail = romFilterTextViewExerciseDetail;
    this.secondaryMetricsTextViewExerciseDetail = secondaryMetricsTextViewExerciseDetail;
    this.tagsTextViewExerciseDetail = tagsTextViewExerciseDetail;
    this.titleTextViewExerciseDetail = titleTextViewExerciseDetail;
    this.youtubeUrlTextViewExerciseDetail = youtubeUrlTextViewExerciseDetail;
  }

  /**
   * Returns the view that was passed to bind, already typed as ConstraintLayout, so callers need
   * no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent: no container supplies layout params and nothing is
   * attached.
   */
  @NonNull
  public static ActivityExerciseDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the inflated view is added to it
   * directly after inflation.
   */
  @NonNull
  public static ActivityExerciseDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view itself, while a non-null parent
    // still supplies layout params. Attachment is done explicitly below, so bind always receives
    // the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.activity_exercise_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds the required ids, such as one inflated elsewhere. The
   * root itself must be a ConstraintLayout, or the cast at construction throws a
   * ClassCastException.
   */
  @NonNull
  public static ActivityExerciseDetailBinding bind(@NonNull View rootView) {
    // The first lookup that fails breaks out with the id of the missing view.
    int id;
    missingId: {
      // id is set before each lookup so that, when the block is left early, it still names the
      // view that was not found.
      id = R.id.comments_text_view_exercise_detail;
      TextView commentsTextViewExerciseDetail = ViewBindings.findChildViewById(rootView, id);
      if (commentsTextViewExerciseDetail == null) {
        break missingId;
      }

      id = R.id.equation_text_view_exercise_detail;
      TextView equationTextViewExerciseDetail = ViewBindings.findChildViewById(rootView, id);
      if (equationTextViewExerciseDetail == null) {
        break missingId;
      }

      id = R.id.favorite_image_view_exercise_detail;
      ImageView favoriteImageViewExerciseDetail = ViewBindings.findChildViewById(rootView, id);
      if (favoriteImageViewExerciseDetail == null) {
        break missingId;
      }

      id = R.id.icon_image_view_exercise_detail;
      ImageView iconImageViewExerciseDetail = ViewBindings.findChildViewById(rootView, id);
      if (iconImageViewExerciseDetail == null) {
        break missingId;
      }

      id = R.id.loading_progress_bar_exercise_detail;
      VitruveProgressView loadingProgressBarExerciseDetail = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarExerciseDetail == null) {
        break missingId;
      }

      id = R.id.mein_metric_text_view_exercise_detail;
      TextView meinMetricTextViewExerciseDetail = ViewBindings.findChildViewById(rootView, id);
      if (meinMetricTextViewExerciseDetail == null) {
        break missingId;
      }

      id = R.id.muscle_groups_text_view_exercise_detail;
      TextView muscleGroupsTextViewExerciseDetail = ViewBindings.findChildViewById(rootView, id);
      if (muscleGroupsTextViewExerciseDetail == null) {
        break missingId;
      }

      id = R.id.one_rm_filter_text_view_exercise_detail;
      TextView oneRmFilterTextViewExerciseDetail = ViewBindings.findChildViewById(rootView, id);
      if (oneRmFilterTextViewExerciseDetail == null) {
        break missingId;
      }

      id = R.id.rom_filter_text_view_exercise_detail;
      TextView romFilterTextViewExerciseDetail = ViewBindings.findChildViewById(rootView, id);
      if (romFilterTextViewExerciseDetail == null) {
        break missingId;
      }

      id = R.id.secondary_metrics_text_view_exercise_detail;
      TextView secondaryMetricsTextViewExerciseDetail = ViewBindings.findChildViewById(rootView, id);
      if (secondaryMetricsTextViewExerciseDetail == null) {
        break missingId;
      }

      id = R.id.tags_text_view_exercise_detail;
      TextView tagsTextViewExerciseDetail = ViewBindings.findChildViewById(rootView, id);
      if (tagsTextViewExerciseDetail == null) {
        break missingId;
      }

      id = R.id.title_text_view_exercise_detail;
      TextView titleTextViewExerciseDetail = ViewBindings.findChildViewById(rootView, id);
      if (titleTextViewExerciseDetail == null) {
        break missingId;
      }

      id = R.id.youtube_url_text_view_exercise_detail;
      TextView youtubeUrlTextViewExerciseDetail = ViewBindings.findChildViewById(rootView, id);
      if (youtubeUrlTextViewExerciseDetail == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups returned views.
      return new ActivityExerciseDetailBinding((ConstraintLayout) rootView,
          commentsTextViewExerciseDetail, equationTextViewExerciseDetail,
          favoriteImageViewExerciseDetail, iconImageViewExerciseDetail,
          loadingProgressBarExerciseDetail, meinMetricTextViewExerciseDetail,
          muscleGroupsTextViewExerciseDetail, oneRmFilterTextViewExerciseDetail,
          romFilterTextViewExerciseDetail, secondaryMetricsTextViewExerciseDetail,
          tagsTextViewExerciseDetail, titleTextViewExerciseDetail,
          youtubeUrlTextViewExerciseDetail);
    }
    // getResourceName gives the package-qualified name; for example, if the tags lookup failed,
    // the message ends with id/tags_text_view_exercise_detail.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
