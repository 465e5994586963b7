/*
 * Binds the photo block, a FrameLayout holding a FloatingActionButton and two ImageViews, to typed
 * fields. inflate loads R.layout.block_place_photo and calls bind, which finds the three children
 * by id and either builds the holder or throws naming the first missing one.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import su.selralia.forestplaces.R;

public final class BlockPlacePhotoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FloatingActionButton btnGalleryOpen;

  @NonNull
  public final ImageView ivDetailPhoto;

  @NonNull
  public final ImageView ivTakeAPhoto;

  private BlockPlacePhotoBinding(@NonNull FrameLayout rootView,
      @NonNull FloatingActionButton btnGalleryOpen, @NonNull ImageView ivDetailPhoto,
      @NonNull ImageView ivTakeAPhoto) {
    this.rootView = rootView;
    this.btnGalleryOpen = btnGalleryOpen;
    this.ivDetailPhoto = ivDetailPhoto;
    this.ivTakeAPhoto = ivTakeAPhoto;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BlockPlacePhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BlockPlacePhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation, so the returned view is the layout root that bind casts;
    // with attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.block_place_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BlockPlacePhotoBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // The order of lookups is btn_gallery_open, iv_detail_photo, iv_take_a_photo; if more than one
    // is absent, the earliest is the one reported.
    missingId: {
      id = R.id.btn_gallery_open;
      FloatingActionButton btnGalleryOpen = ViewBindings.findChildViewById(rootView, id);
      if (btnGalleryOpen == null) {
        break missingId;
      }

      id = R.id.iv_detail_photo;
      ImageView ivDetailPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivDetailPhoto == null) {
        break missingId;
      }

      id = R.id.iv_take_a_photo;
      ImageView ivTakeAPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivTakeAPhoto == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here, after all three lookups
      // passed.
      return new BlockPlacePhotoBinding((FrameLayout) rootView, btnGalleryOpen, ivDetailPhoto,
          ivTakeAPhoto);
    }
    // The id still holds the lookup that failed and is mapped to its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
