/*
 * Gives typed access to the delete-old-tracks dialog layout: a LinearLayout, an EditText and two
 * TextViews under a ConstraintLayout root. inflate loads R.layout.dialog_del_old_tracks and passes
 * the root to bind, which finds the four children by id and builds the holder only when all are
 * present, throwing otherwise.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import su.selralia.forestplaces.R;

public final class DialogDelOldTracksBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout delSettings;

  /**
   * Plain EditText; whatever is typed here reaches callers as raw text, since this class does no
   * parsing or range check of it.
   */
  @NonNull
  public final EditText etDays;

  @NonNull
  public final TextView tvDays;

  @NonNull
  public final TextView tvDel;

  private DialogDelOldTracksBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout delSettings, @NonNull EditText etDays, @NonNull TextView tvDays,
      @NonNull TextView tvDel) {
    this.rootView = rootView;
    this.delSettings = delSettings;
    this.etDays = etDays;
    this.tvDays = tvDays;
    this.tvDel = tvDel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDelOldTracksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDelOldTracksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind receives the layout root; attachToParent true with a null parent
    // fails at addView below.
    View root = inflater.inflate(R.layout.dialog_del_old_tracks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDelOldTracksBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Looked up in the order del_settings, et_days, tv_days, tv_del; the earliest missing one is
    // reported.
    missingId: {
      id = R.id.del_settings;
      LinearLayout delSettings = ViewBindings.findChildViewById(rootView, id);
      if (delSettings == null) {
        break missingId;
      }

      id = R.id.et_days;
      EditText etDays = ViewBindings.findChildViewById(rootView, id);
      if (etDays == null) {
        break missingId;
      }

      id = R.id.tv_days;
      TextView tvDays = ViewBindings.findChildViewById(rootView, id);
      if (tvDays == null) {
        break missingId;
      }

      id = R.id.tv_del;
      TextView tvDel = ViewBindings.findChildViewById(rootView, id);
      if (tvDel == null) {
        break missingId;
      }

      // Cast after all lookups pass; a root of another type throws ClassCastException.
      return new DialogDelOldTracksBinding((ConstraintLayout) rootView, delSettings, etDays, tvDays,
          tvDel);
    }
    // Resource name of the failed id, used as the message suffix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
