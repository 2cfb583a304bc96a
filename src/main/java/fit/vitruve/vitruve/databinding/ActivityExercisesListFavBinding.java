/*
 * Binds the activity_exercises_list_fav layout, which carries two recycler views, each with a
 * heading text: one for favorites and one for the rest. It also holds the empty-state text, a
 * progress view and a swipe-refresh container. Inflation feeds the root to bind, which resolves
 * the seven children by id in field declaration order and hands them to the private constructor.
 * The first id that bind cannot find ends the call with a NullPointerException naming it.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fit.vitruve.vitruve.R;
import fit.vitruve.vitruve.presentation.components.VitruveProgressView;

public final class ActivityExercisesListFavBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The empty-state, progress and swipe-refresh ids are the same R.id constants that
   * ActivityExercisesListBinding uses, so the two layouts share those names while each binding
   * searches only its own root.
   */
  @NonNull
  public final TextView emptyStateTextViewExercisesList;

  @NonNull
  public final TextView favoriteTextViewExercisesList;

  /**
   * Kept apart from notFavoriteExercisesRecyclerViewExercisesList. A RecyclerView shows one
   * adapter at a time, so each list needs its own.
   */
  @NonNull
  public final RecyclerView favoritesExercisesRecyclerViewExercisesList;

  @NonNull
  public final VitruveProgressView loadingProgressBarExercisesList;

  @NonNull
  public final RecyclerView notFavoriteExercisesRecyclerViewExercisesList;

  @NonNull
  public final TextView notFavoriteTextViewExercisesList;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshExercisesList;

  private ActivityExercisesListFavBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView emptyStateTextViewExercisesList,
      @NonNull TextView favoriteTextViewExercisesList,
      @NonNull RecyclerView favoritesExercisesRecyclerViewExercisesList,
      @NonNull VitruveProgressView loadingProgressBarExercisesList,
      @NonNull RecyclerView notFavoriteExercisesRecyclerViewExercisesList,
      @NonNull TextView notFavoriteTextViewExercisesList,
      @NonNull SwipeRefreshLayout swipeRefreshExercisesList) {
    this.rootView = rootView;
    this.emptyStateTextViewExercisesList = emptyStateTextViewExercisesList;
    this.favoriteTextViewExercisesList = favoriteTextViewExercisesList;
    this.favoritesExercisesRecyclerViewExercisesList = favoritesExercisesRecyclerViewExercisesList;
    this.loadingProgressBarExercisesList = loadingProgressBarExercisesList;
    this.notFavoriteExercisesRecyclerViewExercisesList = notFavoriteExercisesRecyclerViewExercisesList;
    this.notFavoriteTextViewExercisesList = notFavoriteTextViewExercisesList;
    this.swipeRefreshExercisesList = swipeRefreshExercisesList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExercisesListFavBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExercisesListFavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout root, not the parent, is returned and passed to bind;
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_exercises_list_fav, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExercisesListFavBinding bind(@NonNull View rootView) {
    // The first lookup that fails breaks out with the id of the missing view.
    int id;
    missingId: {
      id = R.id.empty_state_text_view_exercises_list;
      TextView emptyStateTextViewExercisesList = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateTextViewExercisesList == null) {
        break missingId;
      }

      id = R.id.favorite_text_view_exercises_list;
      TextView favoriteTextViewExercisesList = ViewBindings.findChildViewById(rootView, id);
      if (favoriteTextViewExercisesList == null) {
        break missingId;
      }

      // This id is plural (favorites_...), while the heading above uses favorite_...; both must
      // match the layout exactly, or bind throws with that id.
      id = R.id.favorites_exercises_recycler_view_exercises_list;
      RecyclerView favoritesExercisesRecyclerViewExercisesList = ViewBindings.findChildViewById(rootView, id);
      if (favoritesExercisesRecyclerViewExercisesList == null) {
        break missingId;
      }

      id = R.id.loading_progress_bar_exercises_list;
      VitruveProgressView loadingProgressBarExercisesList = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBarExercisesList == null) {
        break missingId;
      }

      // The not-favorite recycler is checked before its heading text, so if both are absent the
      // message names the recycler id.
      id = R.id.not_favorite_exercises_recycler_view_exercises_list;
      RecyclerView notFavoriteExercisesRecyclerViewExercisesList = ViewBindings.findChildViewById(rootView, id);
      if (notFavoriteExercisesRecyclerViewExercisesList == null) {
        break missingId;
      }

      id = R.id.not_favorite_text_view_exercises_list;
      TextView notFavoriteTextViewExercisesList = ViewBindings.findChildViewById(rootView, id);
      if (notFavoriteTextViewExercisesList == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_exercises_list;
      SwipeRefreshLayout swipeRefreshExercisesList = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshExercisesList == null) {
        break missingId;
      }

      // Argument order follows the constructor, which mirrors lookup order. Swapping the two
      // RecyclerView or two TextView arguments would still compile but would bind the wrong views.
      return new ActivityExercisesListFavBinding((ConstraintLayout) rootView,
          emptyStateTextViewExercisesList, favoriteTextViewExercisesList,
          favoritesExercisesRecyclerViewExercisesList, loadingProgressBarExercisesList,
          notFavoriteExercisesRecyclerViewExercisesList, notFavoriteTextViewExercisesList,
          swipeRefreshExercisesList);
    }
    // Reached only by a break, with id still holding the constant of the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
