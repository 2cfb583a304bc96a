/*
 * Inflates or wraps the carousel tutorial layout and exposes its two required children as final
 * fields. Both inflate overloads end in bind, which looks each child up by id and stops at the
 * first one absent. The constructor is private, so a binding exists only once every required view
 * has been found.
 */
package fit.vitruve.vitruve.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import fit.vitruve.vitruve.R;

/**
 * Typed handles to the views of activity_carousel_tutorial: the pager of tutorial pages and the
 * tab row that shows its dots. The layout root must be a LinearLayout.
 */
public final class ActivityCarouselTutorialBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TabLayout dotsTabLayoutIndicatorCarouselTutorial;

  @NonNull
  public final ViewPager2 fragmentsViewPagerCarouselTutorial;

  private ActivityCarouselTutorialBinding(@NonNull LinearLayout rootView,
      @NonNull TabLayout dotsTabLayoutIndicatorCarouselTutorial,
      @NonNull ViewPager2 fragmentsViewPagerCarouselTutorial) {
    this.rootView = rootView;
    this.dotsTabLayoutIndicatorCarouselTutorial = dotsTabLayoutIndicatorCarouselTutorial;
    this.fragmentsViewPagerCarouselTutorial = fragmentsViewPagerCarouselTutorial;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCarouselTutorialBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without a parent's layout params and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCarouselTutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added by hand afterwards, so this returns the layout
    // root rather than the parent. When attachToParent is true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.activity_carousel_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCarouselTutorialBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.dots_tab_layout_indicator_carousel_tutorial;
      TabLayout dotsTabLayoutIndicatorCarouselTutorial = ViewBindings.findChildViewById(rootView, id);
      if (dotsTabLayoutIndicatorCarouselTutorial == null) {
        break missingId;
      }

      // The lookups run in this order, so when both views are missing the exception names the tab
      // layout's id.
      id = R.id.fragments_view_pager_carousel_tutorial;
      ViewPager2 fragmentsViewPagerCarouselTutorial = ViewBindings.findChildViewById(rootView, id);
      if (fragmentsViewPagerCarouselTutorial == null) {
        break missingId;
      }

      // Reached only when both lookups found a view, so neither field is ever null.
      return new ActivityCarouselTutorialBinding((LinearLayout) rootView, dotsTabLayoutIndicatorCarouselTutorial, fragmentsViewPagerCarouselTutorial);
    }
    // The message carries the id's resource name, not its number, for easier diagnosis.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
