/*
 * Gives typed access to the activity_places layout, a LinearLayout root with a banner ad view, a
 * TabLayout and a ViewPager2. bind finds the three children by id and stores them in final fields;
 * inflate builds the tree from the layout and then calls bind.
 */
package su.selralia.forestplaces.databinding;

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
import com.yandex.mobile.ads.banner.BannerAdView;

import su.selralia.forestplaces.R;

public final class ActivityPlacesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BannerAdView adViewPlacesYandex;

  @NonNull
  public final TabLayout slidingTabs;

  /**
   * A ViewPager2 from AndroidX, so bind's cast fails if the layout uses the older ViewPager class
   * under this id.
   */
  @NonNull
  public final ViewPager2 viewpager;

  private ActivityPlacesBinding(@NonNull LinearLayout rootView,
      @NonNull BannerAdView adViewPlacesYandex, @NonNull TabLayout slidingTabs,
      @NonNull ViewPager2 viewpager) {
    this.rootView = rootView;
    this.adViewPlacesYandex = adViewPlacesYandex;
    this.slidingTabs = slidingTabs;
    this.viewpager = viewpager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlacesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlacesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches with addView only when asked, which requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_places, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlacesBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order ad view, tabs, pager. The first null breaks out with id naming that
    // view, and later views are not searched.
    missingId: {
      id = R.id.adView_places_yandex;
      BannerAdView adViewPlacesYandex = ViewBindings.findChildViewById(rootView, id);
      if (adViewPlacesYandex == null) {
        break missingId;
      }

      id = R.id.sliding_tabs;
      TabLayout slidingTabs = ViewBindings.findChildViewById(rootView, id);
      if (slidingTabs == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager2 viewpager = ViewBindings.findChildViewById(rootView, id);
      if (viewpager == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new ActivityPlacesBinding((LinearLayout) rootView, adViewPlacesYandex, slidingTabs,
          viewpager);
    }
    // The resource name of the missing id goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
