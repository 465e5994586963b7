/*
 * Gives typed access to the activity_place_detail layout: a CoordinatorLayout root with an
 * AppBarLayout, a CollapsingToolbarLayout, a Toolbar, two FrameLayout blocks, two floating action
 * buttons and a progress bar. inflate builds the tree and delegates to bind. bind finds the eight
 * child views by id, reuses the root as coordinatorlayout, and hands them all to the private
 * constructor. Any child view not found aborts binding with a NullPointerException naming its
 * resource.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import su.selralia.forestplaces.R;

public final class ActivityPlaceDetailBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * FrameLayout containers; bind only checks that they exist, and their contents have no fields in
   * this binding.
   */
  @NonNull
  public final FrameLayout blockCoordinates;

  @NonNull
  public final FrameLayout blockPlaceInfo;

  @NonNull
  public final FloatingActionButton btnDone;

  @NonNull
  public final FloatingActionButton btnTakePhoto;

  @NonNull
  public final CollapsingToolbarLayout collapsingToolbar;

  /**
   * The root itself, not a child: bind assigns it by cast, so it is the same object getRoot()
   * returns.
   */
  @NonNull
  public final CoordinatorLayout coordinatorlayout;

  @NonNull
  public final AppBarLayout detailAppbar;

  @NonNull
  public final ProgressBar pbLoadPhoto;

  /**
   * The AndroidX AppCompat Toolbar, not android.widget.Toolbar; a platform toolbar under this id
   * fails the cast in bind.
   */
  @NonNull
  public final Toolbar toolbar;

  private ActivityPlaceDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FrameLayout blockCoordinates, @NonNull FrameLayout blockPlaceInfo,
      @NonNull FloatingActionButton btnDone, @NonNull FloatingActionButton btnTakePhoto,
      @NonNull CollapsingToolbarLayout collapsingToolbar, @NonNull CoordinatorLayout coordinatorlayout,
      @NonNull AppBarLayout detailAppbar, @NonNull ProgressBar pbLoadPhoto,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.blockCoordinates = blockCoordinates;
    this.blockPlaceInfo = blockPlaceInfo;
    this.btnDone = btnDone;
    this.btnTakePhoto = btnTakePhoto;
    this.collapsingToolbar = collapsingToolbar;
    this.coordinatorlayout = coordinatorlayout;
    this.detailAppbar = detailAppbar;
    this.pbLoadPhoto = pbLoadPhoto;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlaceDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlaceDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so the root gets layout params for parent's type, then attaches by hand
    // when asked. attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_place_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlaceDetailBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so a break leaves it holding the id that was not found.
    // Lookups run from block_coordinates to toolbar, and the first gap is the one reported.
    missingId: {
      id = R.id.block_coordinates;
      FrameLayout blockCoordinates = ViewBindings.findChildViewById(rootView, id);
      if (blockCoordinates == null) {
        break missingId;
      }

      id = R.id.block_place_info;
      FrameLayout blockPlaceInfo = ViewBindings.findChildViewById(rootView, id);
      if (blockPlaceInfo == null) {
        break missingId;
      }

      id = R.id.btn_done;
      FloatingActionButton btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btn_take_photo;
      FloatingActionButton btnTakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (btnTakePhoto == null) {
        break missingId;
      }

      id = R.id.collapsing_toolbar;
      CollapsingToolbarLayout collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbar == null) {
        break missingId;
      }

      // Taken by cast rather than lookup because the id search skips the root. This cast runs
      // before detail_appbar is checked, so a wrong root class throws ClassCastException ahead of
      // any later missing view.
      CoordinatorLayout coordinatorlayout = (CoordinatorLayout) rootView;

      id = R.id.detail_appbar;
      AppBarLayout detailAppbar = ViewBindings.findChildViewById(rootView, id);
      if (detailAppbar == null) {
        break missingId;
      }

      id = R.id.pb_load_photo;
      ProgressBar pbLoadPhoto = ViewBindings.findChildViewById(rootView, id);
      if (pbLoadPhoto == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityPlaceDetailBinding((CoordinatorLayout) rootView, blockCoordinates,
          blockPlaceInfo, btnDone, btnTakePhoto, collapsingToolbar, coordinatorlayout, detailAppbar,
          pbLoadPhoto, toolbar);
    }
    // Reached only through a break; the resource name of the leftover id forms the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
