/*
 * Holds typed references to the item_paid_version layout: a CardView root with an ImageView and
 * four TextViews. Callers either inflate the layout or bind an existing view, and bind resolves
 * all five ids in order, building the instance only when each one is found. Its five ids are the
 * same ones ItemPointBinding also looks up.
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

public final class ItemPaidVersionBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivThumbnailPhoto;

  @NonNull
  public final TextView tvLen;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvNoLimitsVersion;

  @NonNull
  public final TextView tvStart;

  /**
   * Private; bind is its only caller, and it runs after every lookup has succeeded.
   */
  private ItemPaidVersionBinding(@NonNull CardView rootView, @NonNull ImageView ivThumbnailPhoto,
      @NonNull TextView tvLen, @NonNull TextView tvName, @NonNull TextView tvNoLimitsVersion,
      @NonNull TextView tvStart) {
    this.rootView = rootView;
    this.ivThumbnailPhoto = ivThumbnailPhoto;
    this.tvLen = tvLen;
    this.tvName = tvName;
    this.tvNoLimitsVersion = tvNoLimitsVersion;
    this.tvStart = tvStart;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPaidVersionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPaidVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, using the parent only to build layout params. Attaching happens
    // below, so bind gets the layout's own root.
    View root = inflater.inflate(R.layout.item_paid_version, parent, false);
    // A true attachToParent with a null parent fails at addView, so callers passing true must
    // supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPaidVersionBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // The order is iv_thumbnail_photo, tv_len, tv_name, tv_no_limits_version, tv_start. If the
    // first two are present and tv_name is missing, the block ends with id equal to R.id.tv_name.
    missingId: {
      id = R.id.iv_thumbnail_photo;
      ImageView ivThumbnailPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivThumbnailPhoto == null) {
        break missingId;
      }

      id = R.id.tv_len;
      TextView tvLen = ViewBindings.findChildViewById(rootView, id);
      if (tvLen == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_no_limits_version;
      TextView tvNoLimitsVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvNoLimitsVersion == null) {
        break missingId;
      }

      id = R.id.tv_start;
      TextView tvStart = ViewBindings.findChildViewById(rootView, id);
      if (tvStart == null) {
        break missingId;
      }

      // The cast to CardView holds only if the layout's root is a CardView.
      return new ItemPaidVersionBinding((CardView) rootView, ivThumbnailPhoto, tvLen, tvName,
          tvNoLimitsVersion, tvStart);
    }
    // getResourceName gives the full resource name of the id that failed, for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
