/*
 * Holds typed references to the item_no_limits layout: a CardView root with one ImageView and one
 * TextView. inflate delegates to bind, which looks up both ids and builds the binding only if both
 * are found, so neither field is null on any instance.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import su.selralia.forestplaces.R;

public final class ItemNoLimitsBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a CardView; bind casts the inflated root to that type after the
   * lookups.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivThumbnailPhoto;

  @NonNull
  public final TextView tvNoLimitsVersion;

  private ItemNoLimitsBinding(@NonNull CardView rootView, @NonNull ImageView ivThumbnailPhoto,
      @NonNull TextView tvNoLimitsVersion) {
    this.rootView = rootView;
    this.ivThumbnailPhoto = ivThumbnailPhoto;
    this.tvNoLimitsVersion = tvNoLimitsVersion;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNoLimitsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNoLimitsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_no_limits, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNoLimitsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // ivThumbnailPhoto is tried first, so if both views are absent, the message names
    // iv_thumbnail_photo.
    missingId: {
      id = R.id.iv_thumbnail_photo;
      ImageView ivThumbnailPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivThumbnailPhoto == null) {
        break missingId;
      }

      id = R.id.tv_no_limits_version;
      TextView tvNoLimitsVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvNoLimitsVersion == null) {
        break missingId;
      }

      return new ItemNoLimitsBinding((CardView) rootView, ivThumbnailPhoto, tvNoLimitsVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
