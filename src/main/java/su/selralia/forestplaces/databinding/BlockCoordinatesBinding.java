/*
 * Holds typed references to the coordinate block's views: two CardViews, a right Guideline and
 * seven TextViews for latitude, longitude and accuracy with their labels and unit. inflate loads
 * R.layout.block_coordinates, optionally adds it to a parent, then hands the root to bind, which
 * is the only path that builds an instance. bind looks up every child by id in a fixed order and
 * either returns a holder with all fields filled or throws, so a caller never sees a partly bound
 * object.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import su.selralia.forestplaces.R;

public final class BlockCoordinatesBinding implements ViewBinding {
  /**
   * The root is kept private and exposed only through getRoot; the child fields below are public,
   * final, set once and non-null once bind succeeds.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CardView btnShowGoogle;

  @NonNull
  public final CardView btnShowOsm;

  @NonNull
  public final Guideline guidelineRight;

  @NonNull
  public final TextView tvAccuracy;

  @NonNull
  public final TextView tvAccuracyLabel;

  @NonNull
  public final TextView tvAccuracyUnit;

  @NonNull
  public final TextView tvLatitude;

  @NonNull
  public final TextView tvLatitudeLabel;

  @NonNull
  public final TextView tvLongitude;

  @NonNull
  public final TextView tvLongitudeLabel;

  /**
   * Private so that instances come only from bind, after every view has been found.
   */
  private BlockCoordinatesBinding(@NonNull ConstraintLayout rootView,
      @NonNull CardView btnShowGoogle, @NonNull CardView btnShowOsm,
      @NonNull Guideline guidelineRight, @NonNull TextView tvAccuracy,
      @NonNull TextView tvAccuracyLabel, @NonNull TextView tvAccuracyUnit,
      @NonNull TextView tvLatitude, @NonNull TextView tvLatitudeLabel,
      @NonNull TextView tvLongitude, @NonNull TextView tvLongitudeLabel) {
    this.rootView = rootView;
    this.btnShowGoogle = btnShowGoogle;
    this.btnShowOsm = btnShowOsm;
    this.guidelineRight = guidelineRight;
    this.tvAccuracy = tvAccuracy;
    this.tvAccuracyLabel = tvAccuracyLabel;
    this.tvAccuracyUnit = tvAccuracyUnit;
    this.tvLatitude = tvLatitude;
    this.tvLatitudeLabel = tvLatitudeLabel;
    this.tvLongitude = tvLongitude;
    this.tvLongitudeLabel = tvLongitudeLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BlockCoordinatesBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent, so the root is not attached and gets no layout
    // params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BlockCoordinatesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the inflater returns the layout's own root, which bind
    // needs, rather than the parent; attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.block_coordinates, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BlockCoordinatesBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Ids are checked in the listed order, so when several views are missing, only the first in
    // this order, starting with btn_show_google, is reported.
    missingId: {
      id = R.id.btn_show_google;
      CardView btnShowGoogle = ViewBindings.findChildViewById(rootView, id);
      if (btnShowGoogle == null) {
        break missingId;
      }

      id = R.id.btn_show_osm;
      CardView btnShowOsm = ViewBindings.findChildViewById(rootView, id);
      if (btnShowOsm == null) {
        break missingId;
      }

      id = R.id.guideline_right;
      Guideline guidelineRight = ViewBindings.findChildViewById(rootView, id);
      if (guidelineRight == null) {
        break missingId;
      }

      id = R.id.tv_accuracy;
      TextView tvAccuracy = ViewBindings.findChildViewById(rootView, id);
      if (tvAccuracy == null) {
        break missingId;
      }

      id = R.id.tv_accuracy_label;
      TextView tvAccuracyLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvAccuracyLabel == null) {
        break missingId;
      }

      id = R.id.tv_accuracy_unit;
      TextView tvAccuracyUnit = ViewBindings.findChildViewById(rootView, id);
      if (tvAccuracyUnit == null) {
        break missingId;
      }

      id = R.id.tv_latitude;
      TextView tvLatitude = ViewBindings.findChildViewById(rootView, id);
      if (tvLatitude == null) {
        break missingId;
      }

      id = R.id.tv_latitude_label;
      TextView tvLatitudeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvLatitudeLabel == null) {
        break missingId;
      }

      id = R.id.tv_longitude;
      TextView tvLongitude = ViewBindings.findChildViewById(rootView, id);
      if (tvLongitude == null) {
        break missingId;
      }

      id = R.id.tv_longitude_label;
      TextView tvLongitudeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvLongitudeLabel == null) {
        break missingId;
      }

      // The root cast runs only after all ten children are found; a root that is not a
      // ConstraintLayout throws ClassCastException instead of the missing-id error.
      return new BlockCoordinatesBinding((ConstraintLayout) rootView, btnShowGoogle, btnShowOsm,
          guidelineRight, tvAccuracy, tvAccuracyLabel, tvAccuracyUnit, tvLatitude,
          tvLatitudeLabel, tvLongitude, tvLongitudeLabel);
    }
    // The numeric id is turned into its full resource name, of the form package:id/tv_latitude, so
    // the message names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
