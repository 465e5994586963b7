/*
 * Holds typed references to the item_point layout: a CardView root containing a FrameLayout, a
 * ConstraintLayout, an ImageView and four TextViews. Inflation builds the tree without attaching
 * it and passes it to bind, which resolves seven ids and only then calls the private constructor.
 * Its last five ids match those of ItemPaidVersionBinding, but the two classes share no type other
 * than ViewBinding.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import su.selralia.forestplaces.R;

public final class ItemPointBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * frameDirection and itemGroup are the two views this binding has beyond those of
   * ItemPaidVersionBinding.
   */
  @NonNull
  public final FrameLayout frameDirection;

  /**
   * Typed as ConstraintLayout, so the view under item_group must be one, or bind fails with a
   * ClassCastException.
   */
  @NonNull
  public final ConstraintLayout itemGroup;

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
   * Private; it is reached only from bind, after all seven views have been found.
   */
  private ItemPointBinding(@NonNull CardView rootView, @NonNull FrameLayout frameDirection,
      @NonNull ConstraintLayout itemGroup, @NonNull ImageView ivThumbnailPhoto,
      @NonNull TextView tvLen, @NonNull TextView tvName, @NonNull TextView tvNoLimitsVersion,
      @NonNull TextView tvStart) {
    this.rootView = rootView;
    this.frameDirection = frameDirection;
    this.itemGroup = itemGroup;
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
  public static ItemPointBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPointBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the root layout params for that container
    // without attaching it, so the view given to bind is the card itself.
    View root = inflater.inflate(R.layout.item_point, parent, false);
    // A true attachToParent needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPointBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Seven lookups in a fixed order, from frame_direction to tv_start. id is set before each
    // lookup, so after a break it names the view that was missing.
    missingId: {
      id = R.id.frame_direction;
      FrameLayout frameDirection = ViewBindings.findChildViewById(rootView, id);
      if (frameDirection == null) {
        break missingId;
      }

      id = R.id.item_group;
      ConstraintLayout itemGroup = ViewBindings.findChildViewById(rootView, id);
      if (itemGroup == null) {
        break missingId;
      }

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

      // The root must be a CardView for this cast to succeed; the cast runs after every lookup.
      return new ItemPointBinding((CardView) rootView, frameDirection, itemGroup, ivThumbnailPhoto,
          tvLen, tvName, tvNoLimitsVersion, tvStart);
    }
    // Example: if frame_direction and item_group are found but iv_thumbnail_photo is not, the
    // message ends with a name of the form package:id/iv_thumbnail_photo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
