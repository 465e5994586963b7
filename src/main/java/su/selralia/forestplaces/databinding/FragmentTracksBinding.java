/*
 * Holds typed references to the fragment_tracks layout, whose root is a ConstraintLayout
 * containing a LinearLayout, a RecyclerView and a TextView. Either inflate method builds the tree
 * and delegates to bind, which resolves the three ids and builds the binding only when all of them
 * are present.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import su.selralia.forestplaces.R;

public final class FragmentTracksBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Because the field is typed as LinearLayout, the view under empty_text must be a LinearLayout
   * or a subclass of it; a view of another type makes bind fail with a ClassCastException.
   */
  @NonNull
  public final LinearLayout emptyText;

  @NonNull
  public final RecyclerView rvTrackList;

  @NonNull
  public final TextView tvTapThePlusButton;

  private FragmentTracksBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout emptyText, @NonNull RecyclerView rvTrackList,
      @NonNull TextView tvTapThePlusButton) {
    this.rootView = rootView;
    this.emptyText = emptyText;
    this.rvTrackList = rvTrackList;
    this.tvTapThePlusButton = tvTapThePlusButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTracksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTracksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; the parent is passed only so the root's layout params suit
    // that container.
    View root = inflater.inflate(R.layout.fragment_tracks, parent, false);
    // A true attachToParent needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTracksBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Checks empty_text, then rv_track_list, then tv_tap_the_plus_button; id always holds the id
    // most recently tried.
    missingId: {
      id = R.id.empty_text;
      LinearLayout emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.rv_track_list;
      RecyclerView rvTrackList = ViewBindings.findChildViewById(rootView, id);
      if (rvTrackList == null) {
        break missingId;
      }

      id = R.id.tv_tap_the_plus_button;
      TextView tvTapThePlusButton = ViewBindings.findChildViewById(rootView, id);
      if (tvTapThePlusButton == null) {
        break missingId;
      }

      return new FragmentTracksBinding((ConstraintLayout) rootView, emptyText, rvTrackList,
          tvTapThePlusButton);
    }
    // Reached only through a break, so id is the missing view's id, and getResourceName maps it to
    // its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
