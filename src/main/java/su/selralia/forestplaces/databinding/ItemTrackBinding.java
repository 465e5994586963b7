/*
 * Holds typed references to the item_track layout: a CardView root with a CheckBox, two ImageViews
 * and five TextViews. Instances come only from bind, called directly or through either inflate
 * method, and bind requires all eight ids to resolve before it builds one. The fields are final,
 * so an instance keeps pointing at the same views for its whole lifetime.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import su.selralia.forestplaces.R;

public final class ItemTrackBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * The field's type fixes the view type, so the view under cb_pick must be a CheckBox, or bind
   * fails with a ClassCastException.
   */
  @NonNull
  public final CheckBox cbPick;

  /**
   * ivDelete and ivLock are both ImageViews and are told apart only by their ids.
   */
  @NonNull
  public final ImageView ivDelete;

  @NonNull
  public final ImageView ivLock;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvFinish;

  @NonNull
  public final TextView tvLen;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvStart;

  /**
   * Private; only bind calls it, and only once all eight views are found.
   */
  private ItemTrackBinding(@NonNull CardView rootView, @NonNull CheckBox cbPick,
      @NonNull ImageView ivDelete, @NonNull ImageView ivLock, @NonNull TextView tvDuration,
      @NonNull TextView tvFinish, @NonNull TextView tvLen, @NonNull TextView tvName,
      @NonNull TextView tvStart) {
    this.rootView = rootView;
    this.cbPick = cbPick;
    this.ivDelete = ivDelete;
    this.ivLock = ivLock;
    this.tvDuration = tvDuration;
    this.tvFinish = tvFinish;
    this.tvLen = tvLen;
    this.tvName = tvName;
    this.tvStart = tvStart;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTrackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTrackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and uses the parent only to build layout params. Attaching
    // happens below, so bind always gets the card as its root.
    View root = inflater.inflate(R.layout.item_track, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTrackBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Eight lookups, from cb_pick first to tv_start last; the first one that finds nothing breaks
    // out with id still set to it.
    missingId: {
      id = R.id.cb_pick;
      CheckBox cbPick = ViewBindings.findChildViewById(rootView, id);
      if (cbPick == null) {
        break missingId;
      }

      id = R.id.iv_delete;
      ImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivDelete == null) {
        break missingId;
      }

      id = R.id.iv_lock;
      ImageView ivLock = ViewBindings.findChildViewById(rootView, id);
      if (ivLock == null) {
        break missingId;
      }

      id = R.id.tv_duration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tv_finish;
      TextView tvFinish = ViewBindings.findChildViewById(rootView, id);
      if (tvFinish == null) {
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

      id = R.id.tv_start;
      TextView tvStart = ViewBindings.findChildViewById(rootView, id);
      if (tvStart == null) {
        break missingId;
      }

      // The cast to CardView runs only after every lookup has succeeded, and it requires the
      // layout's root to be a CardView.
      return new ItemTrackBinding((CardView) rootView, cbPick, ivDelete, ivLock, tvDuration,
          tvFinish, tvLen, tvName, tvStart);
    }
    // Example: if cb_pick, iv_delete and iv_lock are found but tv_duration is not, id is
    // R.id.tv_duration, and the message ends with a name of the form package:id/tv_duration.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
