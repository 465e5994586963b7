/*
 * Gives typed access to the activity_main layout, whose root is a GridLayout holding six CardView
 * buttons. bind looks up the six cards by id and reuses the root itself as gridOfButtons, so that
 * field and getRoot() return the same object. inflate builds the tree from the layout and
 * delegates to bind.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import su.selralia.forestplaces.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final GridLayout rootView;

  @NonNull
  public final CardView btnAddPlace;

  @NonNull
  public final CardView btnMyPlaces;

  @NonNull
  public final CardView btnSettings;

  @NonNull
  public final CardView btnShowGoogleMap;

  @NonNull
  public final CardView btnShowOsmMap;

  @NonNull
  public final CardView btnSosSms;

  /**
   * Same instance as rootView. It is exposed under a second name rather than looked up, since the
   * id lookup covers only the root's descendants.
   */
  @NonNull
  public final GridLayout gridOfButtons;

  /**
   * Private; only bind calls it, passing the root twice, once as rootView and once as
   * gridOfButtons.
   */
  private ActivityMainBinding(@NonNull GridLayout rootView, @NonNull CardView btnAddPlace,
      @NonNull CardView btnMyPlaces, @NonNull CardView btnSettings,
      @NonNull CardView btnShowGoogleMap, @NonNull CardView btnShowOsmMap,
      @NonNull CardView btnSosSms, @NonNull GridLayout gridOfButtons) {
    this.rootView = rootView;
    this.btnAddPlace = btnAddPlace;
    this.btnMyPlaces = btnMyPlaces;
    this.btnSettings = btnSettings;
    this.btnShowGoogleMap = btnShowGoogleMap;
    this.btnShowOsmMap = btnShowOsmMap;
    this.btnSosSms = btnSosSms;
    this.gridOfButtons = gridOfButtons;
  }

  @Override
  @NonNull
  public GridLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, then adds the root to parent itself;
    // parent must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // A null from any lookup breaks out with id still set to that card's id. For example, a layout
    // lacking btn_settings fails on it even if later cards are present; those later cards are
    // never searched.
    missingId: {
      id = R.id.btn_add_place;
      CardView btnAddPlace = ViewBindings.findChildViewById(rootView, id);
      if (btnAddPlace == null) {
        break missingId;
      }

      id = R.id.btn_my_places;
      CardView btnMyPlaces = ViewBindings.findChildViewById(rootView, id);
      if (btnMyPlaces == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      CardView btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btn_show_google_map;
      CardView btnShowGoogleMap = ViewBindings.findChildViewById(rootView, id);
      if (btnShowGoogleMap == null) {
        break missingId;
      }

      id = R.id.btn_show_osm_map;
      CardView btnShowOsmMap = ViewBindings.findChildViewById(rootView, id);
      if (btnShowOsmMap == null) {
        break missingId;
      }

      id = R.id.btn_sos_sms;
      CardView btnSosSms = ViewBindings.findChildViewById(rootView, id);
      if (btnSosSms == null) {
        break missingId;
      }

      // Casting instead of searching: findChildViewById never matches the root, so the grid that
      // is the root is obtained directly. A root that is not a GridLayout throws
      // ClassCastException here.
      GridLayout gridOfButtons = (GridLayout) rootView;

      return new ActivityMainBinding((GridLayout) rootView, btnAddPlace, btnMyPlaces, btnSettings,
          btnShowGoogleMap, btnShowOsmMap, btnSosSms, gridOfButtons);
    }
    // Reached only through a break; the message carries the resource name of the missing card's
    // id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
