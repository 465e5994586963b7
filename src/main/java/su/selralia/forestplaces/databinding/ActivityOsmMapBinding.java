/*
 * Gives typed access to the activity_osm_map layout: an osmdroid MapView, three image buttons, two
 * floating action buttons and a distance label inside a RelativeLayout root. bind finds the seven
 * child views by id, reuses the root as relativeLayoutOsmMap, and passes everything to the private
 * constructor. inflate builds the tree first and then delegates to bind. A missing child stops
 * binding with a NullPointerException naming its resource.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.osmdroid.views.MapView;

import su.selralia.forestplaces.R;

public final class ActivityOsmMapBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageButton btnMute;

  @NonNull
  public final AppCompatImageButton btnMyLocation;

  @NonNull
  public final AppCompatImageButton btnRotationType;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final ExtendedFloatingActionButton fabGuidance;

  /**
   * Typed as osmdroid's MapView, so a different view class under the id map fails the cast in
   * bind.
   */
  @NonNull
  public final MapView map;

  /**
   * Same object as rootView, kept under a second name.
   */
  @NonNull
  public final RelativeLayout relativeLayoutOsmMap;

  @NonNull
  public final TextView tvDistance;

  private ActivityOsmMapBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageButton btnMute, @NonNull AppCompatImageButton btnMyLocation,
      @NonNull AppCompatImageButton btnRotationType, @NonNull FloatingActionButton fabAdd,
      @NonNull ExtendedFloatingActionButton fabGuidance, @NonNull MapView map,
      @NonNull RelativeLayout relativeLayoutOsmMap, @NonNull TextView tvDistance) {
    this.rootView = rootView;
    this.btnMute = btnMute;
    this.btnMyLocation = btnMyLocation;
    this.btnRotationType = btnRotationType;
    this.fabAdd = fabAdd;
    this.fabGuidance = fabGuidance;
    this.map = map;
    this.relativeLayoutOsmMap = relativeLayoutOsmMap;
    this.tvDistance = tvDistance;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOsmMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOsmMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so attaching is done by the explicit addView below, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_osm_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOsmMapBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before searching, so a break leaves id pointing at the first view
    // that was not found, in the order btn_mute through tv_distance.
    missingId: {
      id = R.id.btn_mute;
      AppCompatImageButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btn_my_location;
      AppCompatImageButton btnMyLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnMyLocation == null) {
        break missingId;
      }

      id = R.id.btn_rotation_type;
      AppCompatImageButton btnRotationType = ViewBindings.findChildViewById(rootView, id);
      if (btnRotationType == null) {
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

      id = R.id.map;
      MapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      // The root is cast here, between the map and tv_distance lookups. A root that is not a
      // RelativeLayout therefore throws ClassCastException before tv_distance is checked, even if
      // tv_distance is missing too.
      RelativeLayout relativeLayoutOsmMap = (RelativeLayout) rootView;

      id = R.id.tv_distance;
      TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDistance == null) {
        break missingId;
      }

      // Reached only when all seven lookups found a view.
      return new ActivityOsmMapBinding((RelativeLayout) rootView, btnMute, btnMyLocation,
          btnRotationType, fabAdd, fabGuidance, map, relativeLayoutOsmMap, tvDistance);
    }
    // Builds the exception message from the resource name of the id left by the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
