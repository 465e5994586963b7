/*
 * Holds typed references to the place-info block: name and description inputs with the
 * description's TextInputLayout, two image buttons, a FrameLayout, date and note texts and a plain
 * View. inflate loads R.layout.block_place_info and passes its root to bind, which must find all
 * nine children before it creates an instance; otherwise it throws, so no holder exists with a
 * missing field.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import su.selralia.forestplaces.R;

public final class BlockPlaceInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed only as View, so callers get no subclass methods on it without a cast.
   */
  @NonNull
  public final View btmView;

  @NonNull
  public final AppCompatImageButton btnGetAddress;

  @NonNull
  public final AppCompatImageButton btnVoiceInput;

  @NonNull
  public final TextInputEditText etDescription;

  @NonNull
  public final TextInputEditText etName;

  @NonNull
  public final FrameLayout frameDirection;

  @NonNull
  public final TextInputLayout tilDescription;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvNote;

  /**
   * Reached only from bind, after every lookup has returned non-null.
   */
  private BlockPlaceInfoBinding(@NonNull ConstraintLayout rootView, @NonNull View btmView,
      @NonNull AppCompatImageButton btnGetAddress, @NonNull AppCompatImageButton btnVoiceInput,
      @NonNull TextInputEditText etDescription, @NonNull TextInputEditText etName,
      @NonNull FrameLayout frameDirection, @NonNull TextInputLayout tilDescription,
      @NonNull TextView tvDate, @NonNull TextView tvNote) {
    this.rootView = rootView;
    this.btmView = btmView;
    this.btnGetAddress = btnGetAddress;
    this.btnVoiceInput = btnVoiceInput;
    this.etDescription = etDescription;
    this.etName = etName;
    this.frameDirection = frameDirection;
    this.tilDescription = tilDescription;
    this.tvDate = tvDate;
    this.tvNote = tvNote;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BlockPlaceInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is detached and has no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BlockPlaceInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; bind must receive the layout's own root, which inflating with
    // attachToRoot true would replace with the parent. A true attachToParent therefore needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.block_place_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BlockPlaceInfoBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Lookups run top to bottom starting at btm_view; the first null one decides which id is
    // reported, even if later ones are also missing.
    missingId: {
      id = R.id.btm_view;
      View btmView = ViewBindings.findChildViewById(rootView, id);
      if (btmView == null) {
        break missingId;
      }

      id = R.id.btn_get_address;
      AppCompatImageButton btnGetAddress = ViewBindings.findChildViewById(rootView, id);
      if (btnGetAddress == null) {
        break missingId;
      }

      id = R.id.btn_voice_input;
      AppCompatImageButton btnVoiceInput = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceInput == null) {
        break missingId;
      }

      id = R.id.et_description;
      TextInputEditText etDescription = ViewBindings.findChildViewById(rootView, id);
      if (etDescription == null) {
        break missingId;
      }

      id = R.id.et_name;
      TextInputEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.frame_direction;
      FrameLayout frameDirection = ViewBindings.findChildViewById(rootView, id);
      if (frameDirection == null) {
        break missingId;
      }

      id = R.id.til_description;
      TextInputLayout tilDescription = ViewBindings.findChildViewById(rootView, id);
      if (tilDescription == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_note;
      TextView tvNote = ViewBindings.findChildViewById(rootView, id);
      if (tvNote == null) {
        break missingId;
      }

      // Only here is rootView cast, so a root of another type fails with ClassCastException, not
      // the missing-view error.
      return new BlockPlaceInfoBinding((ConstraintLayout) rootView, btmView, btnGetAddress,
          btnVoiceInput, etDescription, etName, frameDirection, tilDescription, tvDate, tvNote);
    }
    // getResourceName turns the int id into a readable name such as package:id/et_name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
