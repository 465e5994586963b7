/*
 * Gives typed access to the name-track dialog: a CheckBox, an EditText and a TextView under a
 * ConstraintLayout root. inflate loads R.layout.dialog_name_track and hands the root to bind,
 * which finds the three children by id and returns a holder only when all exist, otherwise it
 * throws.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import su.selralia.forestplaces.R;

public final class DialogNameTrackBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox cbLock;

  @NonNull
  public final EditText etName;

  @NonNull
  public final TextView tvName;

  private DialogNameTrackBinding(@NonNull ConstraintLayout rootView, @NonNull CheckBox cbLock,
      @NonNull EditText etName, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.cbLock = cbLock;
    this.etName = etName;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNameTrackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNameTrackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the returned root is the layout's own; a requested attach
    // happens next and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_name_track, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNameTrackBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // The order is cb_lock, et_name, tv_name; the earliest missing id in this order is the one
    // reported.
    missingId: {
      id = R.id.cb_lock;
      CheckBox cbLock = ViewBindings.findChildViewById(rootView, id);
      if (cbLock == null) {
        break missingId;
      }

      id = R.id.et_name;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here.
      return new DialogNameTrackBinding((ConstraintLayout) rootView, cbLock, etName, tvName);
    }
    // The failed id is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
