/*
 * Holds typed references to the views of the dialog_save_marker layout, so callers can read and
 * fill them without looking each one up. Either inflate method builds the view tree and hands it
 * to bind, and bind can also be called on a tree that already exists. bind looks up all twelve
 * child views by id and calls the private constructor only when every lookup succeeds, so each
 * public field is non-null on any instance. The fields are final, so an instance stays tied to the
 * one view tree that was passed to bind.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import su.selralia.forestplaces.R;

public final class DialogSaveMarkerBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it typed as a ConstraintLayout rather
   * than a plain View.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each field matches one id checked in bind, so adding a view to this binding means adding a
   * field, a constructor parameter and a lookup step together.
   */
  @NonNull
  public final EditText etDate;

  @NonNull
  public final TextInputEditText etDesc;

  @NonNull
  public final EditText etName;

  @NonNull
  public final EditText etTime;

  /**
   * Latitude and longitude each contribute three views (edit text, label and input layout), and
   * bind requires all six.
   */
  @NonNull
  public final TextInputEditText latitudeEditText;

  @NonNull
  public final TextView latitudeLabelTextView;

  @NonNull
  public final TextInputLayout latitudeTextInputLayout;

  @NonNull
  public final TextInputEditText longitudeEditText;

  @NonNull
  public final TextView longitudeLabelTextView;

  @NonNull
  public final TextInputLayout longitudeTextInputLayout;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTime2;

  /**
   * Private, so bind is the only place an instance is built, and bind calls it only after every
   * field has been found.
   */
  private DialogSaveMarkerBinding(@NonNull ConstraintLayout rootView, @NonNull EditText etDate,
      @NonNull TextInputEditText etDesc, @NonNull EditText etName, @NonNull EditText etTime,
      @NonNull TextInputEditText latitudeEditText, @NonNull TextView latitudeLabelTextView,
      @NonNull TextInputLayout latitudeTextInputLayout,
      @NonNull TextInputEditText longitudeEditText, @NonNull TextView longitudeLabelTextView,
      @NonNull TextInputLayout longitudeTextInputLayout, @NonNull TextView tvTime,
      @NonNull TextView tvTime2) {
    this.rootView = rootView;
    this.etDate = etDate;
    this.etDesc = etDesc;
    this.etName = etName;
    this.etTime = etTime;
    this.latitudeEditText = latitudeEditText;
    this.latitudeLabelTextView = latitudeLabelTextView;
    this.latitudeTextInputLayout = latitudeTextInputLayout;
    this.longitudeEditText = longitudeEditText;
    this.longitudeLabelTextView = longitudeLabelTextView;
    this.longitudeTextInputLayout = longitudeTextInputLayout;
    this.tvTime = tvTime;
    this.tvTime2 = tvTime2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSaveMarkerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSaveMarkerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false. The parent is still passed so that the root's
    // layout params suit that container. Attaching is then done by hand so that the view handed to
    // bind is the layout's own root and not the parent.
    View root = inflater.inflate(R.layout.dialog_save_marker, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSaveMarkerBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Labeled block: each failed lookup breaks out to the throw below, and only a run with every
    // view found reaches the return.
    missingId: {
      id = R.id.et_date;
      EditText etDate = ViewBindings.findChildViewById(rootView, id);
      if (etDate == null) {
        break missingId;
      }

      id = R.id.et_desc;
      TextInputEditText etDesc = ViewBindings.findChildViewById(rootView, id);
      if (etDesc == null) {
        break missingId;
      }

      id = R.id.et_name;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.et_time;
      EditText etTime = ViewBindings.findChildViewById(rootView, id);
      if (etTime == null) {
        break missingId;
      }

      id = R.id.latitudeEditText;
      TextInputEditText latitudeEditText = ViewBindings.findChildViewById(rootView, id);
      if (latitudeEditText == null) {
        break missingId;
      }

      id = R.id.latitudeLabelTextView;
      TextView latitudeLabelTextView = ViewBindings.findChildViewById(rootView, id);
      if (latitudeLabelTextView == null) {
        break missingId;
      }

      id = R.id.latitudeTextInputLayout;
      TextInputLayout latitudeTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (latitudeTextInputLayout == null) {
        break missingId;
      }

      id = R.id.longitudeEditText;
      TextInputEditText longitudeEditText = ViewBindings.findChildViewById(rootView, id);
      if (longitudeEditText == null) {
        break missingId;
      }

      id = R.id.longitudeLabelTextView;
      TextView longitudeLabelTextView = ViewBindings.findChildViewById(rootView, id);
      if (longitudeLabelTextView == null) {
        break missingId;
      }

      id = R.id.longitudeTextInputLayout;
      TextInputLayout longitudeTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (longitudeTextInputLayout == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tv_time2;
      TextView tvTime2 = ViewBindings.findChildViewById(rootView, id);
      if (tvTime2 == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout, and it runs only after all
      // twelve lookups have succeeded.
      return new DialogSaveMarkerBinding((ConstraintLayout) rootView, etDate, etDesc, etName,
          etTime, latitudeEditText, latitudeLabelTextView, latitudeTextInputLayout,
          longitudeEditText, longitudeLabelTextView, longitudeTextInputLayout, tvTime, tvTime2);
    }
    // Reached only through a break, so id holds the lookup that failed. For example, if et_date is
    // found but et_desc is not, id is R.id.et_desc, and getResourceName turns it into a name of
    // the form package:id/et_desc.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null keeps the @NonNull contract of bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
