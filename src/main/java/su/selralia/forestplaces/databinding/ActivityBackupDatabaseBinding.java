/*
 * Gives typed access to the views of the activity_backup_database layout. inflate builds the tree
 * from that layout and passes its root to bind, which can also take a root inflated elsewhere.
 * bind finds nine required child views by id and hands them, with the root, to the private
 * constructor. The first view it cannot find stops binding with a NullPointerException naming that
 * view's resource.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import su.selralia.forestplaces.R;

public final class ActivityBackupDatabaseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnBackup;

  @NonNull
  public final Button btnRestore;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RadioButton radioGoogleDrive;

  @NonNull
  public final RadioGroup radioGroupBackupType;

  @NonNull
  public final RadioButton radioSdCard;

  @NonNull
  public final TextView tvBackupFile;

  @NonNull
  public final TextView tvBackupTime;

  @NonNull
  public final TextView tvPercent;

  /**
   * Private, so instances come only from bind, after every argument has been checked against null.
   */
  private ActivityBackupDatabaseBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnBackup,
      @NonNull Button btnRestore, @NonNull ProgressBar progressBar,
      @NonNull RadioButton radioGoogleDrive, @NonNull RadioGroup radioGroupBackupType,
      @NonNull RadioButton radioSdCard, @NonNull TextView tvBackupFile,
      @NonNull TextView tvBackupTime, @NonNull TextView tvPercent) {
    this.rootView = rootView;
    this.btnBackup = btnBackup;
    this.btnRestore = btnRestore;
    this.progressBar = progressBar;
    this.radioGoogleDrive = radioGoogleDrive;
    this.radioGroupBackupType = radioGroupBackupType;
    this.radioSdCard = radioSdCard;
    this.tvBackupFile = tvBackupFile;
    this.tvBackupTime = tvBackupTime;
    this.tvPercent = tvPercent;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the root gets no container-specific layout params and is returned
   * unattached, e.g. for setContentView.
   */
  @NonNull
  public static ActivityBackupDatabaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation always uses attachToRoot false and attaches by hand afterwards. The parent is still
   * passed so the root's layout params match that parent's type. A true attachToParent needs a
   * non-null parent, since addView is called on it directly.
   */
  @NonNull
  public static ActivityBackupDatabaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_backup_database, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * id is set before each lookup, so after a null result breaks out of the labeled block it still
   * holds that view's id. Checks run in a fixed order and only the first gap is reported: with
   * both btn_restore and tv_percent absent, only btn_restore is named.
   */
  @NonNull
  public static ActivityBackupDatabaseBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btn_backup;
      // findChildViewById searches the root's children and their descendants but not the root
      // itself. The result is cast to Button on assignment, so a different widget class under this
      // id throws ClassCastException.
      Button btnBackup = ViewBindings.findChildViewById(rootView, id);
      if (btnBackup == null) {
        break missingId;
      }

      id = R.id.btn_restore;
      Button btnRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnRestore == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.radio_google_drive;
      RadioButton radioGoogleDrive = ViewBindings.findChildViewById(rootView, id);
      if (radioGoogleDrive == null) {
        break missingId;
      }

      id = R.id.radio_group_backup_type;
      RadioGroup radioGroupBackupType = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupBackupType == null) {
        break missingId;
      }

      id = R.id.radio_sd_card;
      RadioButton radioSdCard = ViewBindings.findChildViewById(rootView, id);
      if (radioSdCard == null) {
        break missingId;
      }

      id = R.id.tv_backup_file;
      TextView tvBackupFile = ViewBindings.findChildViewById(rootView, id);
      if (tvBackupFile == null) {
        break missingId;
      }

      id = R.id.tv_backup_time;
      TextView tvBackupTime = ViewBindings.findChildViewById(rootView, id);
      if (tvBackupTime == null) {
        break missingId;
      }

      id = R.id.tv_percent;
      TextView tvPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvPercent == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new ActivityBackupDatabaseBinding((ConstraintLayout) rootView, btnBackup, btnRestore,
          progressBar, radioGoogleDrive, radioGroupBackupType, radioSdCard, tvBackupFile, tvBackupTime,
          tvPercent);
    }
    // Reached only through a break; getResourceName gives the package:type/entry name of the
    // missing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
