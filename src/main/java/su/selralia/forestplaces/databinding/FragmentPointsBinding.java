/*
 * Holds typed references to the fragment_points layout: a FrameLayout root with a floating action
 * button, a RecyclerView and two TextViews. Either inflate method builds the tree and passes it to
 * bind, which calls the private constructor only after all four lookups succeed, so each field is
 * non-null on any instance.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import su.selralia.forestplaces.R;

public final class FragmentPointsBinding implements ViewBinding {
  /**
   * getRoot returns this as a FrameLayout, and the cast in bind requires the layout's root to be
   * one.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FloatingActionButton fabAdd;

  @NonNull
  public final RecyclerView rvPointList;

  @NonNull
  public final TextView tvEmptyLink;

  @NonNull
  public final TextView tvTapThePlusButton;

  private FragmentPointsBinding(@NonNull FrameLayout rootView, @NonNull FloatingActionButton fabAdd,
      @NonNull RecyclerView rvPointList, @NonNull TextView tvEmptyLink,
      @NonNull TextView tvTapThePlusButton) {
    this.rootView = rootView;
    this.fabAdd = fabAdd;
    this.rvPointList = rvPointList;
    this.tvEmptyLink = tvEmptyLink;
    this.tvTapThePlusButton = tvTapThePlusButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPointsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPointsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching, when asked, is done by addView
    // below, so the returned root is the layout's root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_points, parent, false);
    // Needs a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPointsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Lookups run in a fixed order: fab_add, rv_point_list, tv_empty_link, then
    // tv_tap_the_plus_button. The first one that returns null leaves the block with id still set
    // to it.
    missingId: {
      id = R.id.fab_add;
      FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      id = R.id.rv_point_list;
      RecyclerView rvPointList = ViewBindings.findChildViewById(rootView, id);
      if (rvPointList == null) {
        break missingId;
      }

      id = R.id.tv_empty_link;
      TextView tvEmptyLink = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyLink == null) {
        break missingId;
      }

      id = R.id.tv_tap_the_plus_button;
      TextView tvTapThePlusButton = ViewBindings.findChildViewById(rootView, id);
      if (tvTapThePlusButton == null) {
        break missingId;
      }

      return new FragmentPointsBinding((FrameLayout) rootView, fabAdd, rvPointList, tvEmptyLink,
          tvTapThePlusButton);
    }
    // Example: if fab_add is present and rv_point_list is absent, the message ends with a name of
    // the form package:id/rv_point_list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
