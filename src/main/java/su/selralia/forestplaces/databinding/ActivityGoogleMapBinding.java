/*
 * Gives typed access to the views of the activity_google_map layout: a banner ad view, two image
 * buttons, a check box, two floating action buttons, a MapScaleBar and a distance label. inflate
 * creates the tree and delegates to bind, which finds those eight views under a LinearLayout root
 * and stores them in final fields. A missing view ends binding with a NullPointerException that
 * names its resource id.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yandex.mobile.ads.banner.BannerAdView;

import su.selralia.forestplaces.R;
import su.selralia.forestplaces.ui.MapScaleBar;

/**
 * Each public field is set once at bind time and never reassigned.
 */
public final class ActivityGoogleMapBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BannerAdView adViewMapYandex;

  @NonNull
  public final AppCompatImageButton btnMute;

  @NonNull
  public final AppCompatImageButton btnRotationType;

  /**
   * A CheckBox rather than a plain button, so it carries a checked state alongside its click
   * events.
   */
  @NonNull
  public final CheckBox btnSwitchMapType;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final ExtendedFloatingActionButton fabGuidance;

  /**
   * Typed as the app's own MapScaleBar, so bind's cast fails if the layout places a different view
   * class under scaleBar.
   */
  @NonNull
  public final MapScaleBar scaleBar;

  @NonNull
  public final TextView tvDistance;

  private ActivityGoogleMapBinding(@NonNull LinearLayout rootView,
      @NonNull BannerAdView adViewMapYandex, @NonNull AppCompatImageButton btnMute,
      @NonNull AppCompatImageButton btnRotationType, @NonNull CheckBox btnSwitchMapType,
      @NonNull FloatingActionButton fabAdd, @NonNull ExtendedFloatingActionButton fabGuidance,
      @NonNull MapScaleBar scaleBar, @NonNull TextView tvDistance) {
    this.rootView = rootView;
    this.adViewMapYandex = adViewMapYandex;
    this.btnMute = btnMute;
    this.btnRotationType = btnRotationType;
    this.btnSwitchMapType = btnSwitchMapType;
    this.fabAdd = fabAdd;
    this.fabGuidance = fabGuidance;
    this.scaleBar = scaleBar;
    this.tvDistance = tvDistance;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGoogleMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGoogleMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout params; attaching happens on the next lines and needs
    // parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_google_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGoogleMapBinding bind(@NonNull View rootView) {
    int id;
    // Views are checked in the order adView_map_yandex, btn_mute, btn_rotation_type,
    // btn_switch_map_type, fab_add, fab_guidance, scaleBar, tv_distance. id always holds the id of
    // the current lookup, so a break leaves it at the first view not found.
    missingId: {
      id = R.id.adView_map_yandex;
      // The ad view is required like the other children: a layout without it cannot be bound at
      // all.
      BannerAdView adViewMapYandex = ViewBindings.findChildViewById(rootView, id);
      if (adViewMapYandex == null) {
        break missingId;
      }

      id = R.id.btn_mute;
      AppCompatImageButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btn_rotation_type;
      AppCompatImageButton btnRotationType = ViewBindings.findChildViewById(rootView, id);
      if (btnRotationType == null) {
        break missingId;
      }

      id = R.id.btn_switch_map_type;
      CheckBox btnSwitchMapType = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchMapType == null) {
        break missingId;
      }

      id = R.id.fab_add;
      FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      id = R.id.fab_guidance;
      ExtendedFloatingActionButton fabGuidance = ViewBindings.findChildViewById(rootView, id);
      if (fabGuidance == null) {
        break missingId;
      }

      id = R.id.scaleBar;
      MapScaleBar scaleBar = ViewBindings.findChildViewById(rootView, id);
      if (scaleBar == null) {
        break missingId;
      }

      id = R.id.tv_distance;
      TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDistance == null) {
        break missingId;
      }

      // Runs only when every lookup returned a view; the cast to LinearLayout fails with
      // ClassCastException for any other root class.
      return new ActivityGoogleMapBinding((LinearLayout) rootView, adViewMapYandex, btnMute,
          btnRotationType, btnSwitchMapType, fabAdd, fabGuidance, scaleBar, tvDistance);
    }
    // Converts the numeric id kept from the failed lookup into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
