/*
 * Gives typed access to a dialog layout whose root is a ConstraintLayout holding one ImageView,
 * five TextViews, one ScrollView and two Buttons. inflate loads R.layout.dialog_about_app and
 * passes the root to bind; bind looks up all nine children and constructs the holder only when
 * every one is present, otherwise it throws naming the first missing id.
 */
package su.selralia.forestplaces.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import su.selralia.forestplaces.R;

public final class DialogAboutAppBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView tvAppName;

  /**
   * A ScrollView, not a TextView; the mail-address and privacy-policy fields below are likewise
   * Buttons.
   */
  @NonNull
  public final ScrollView tvDisclaimerScroll;

  @NonNull
  public final TextView tvDisclaimerText;

  @NonNull
  public final TextView tvDisclaimerTitle;

  @NonNull
  public final Button tvMailAddress;

  @NonNull
  public final Button tvPrivacyPolicy;

  @NonNull
  public final TextView tvTranslator;

  @NonNull
  public final TextView tvVersion;

  /**
   * Private: the only caller is bind, once all nine lookups have succeeded.
   */
  private DialogAboutAppBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageView,
      @NonNull TextView tvAppName, @NonNull ScrollView tvDisclaimerScroll,
      @NonNull TextView tvDisclaimerText, @NonNull TextView tvDisclaimerTitle,
      @NonNull Button tvMailAddress, @NonNull Button tvPrivacyPolicy,
      @NonNull TextView tvTranslator, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.tvAppName = tvAppName;
    this.tvDisclaimerScroll = tvDisclaimerScroll;
    this.tvDisclaimerText = tvDisclaimerText;
    this.tvDisclaimerTitle = tvDisclaimerTitle;
    this.tvMailAddress = tvMailAddress;
    this.tvPrivacyPolicy = tvPrivacyPolicy;
    this.tvTranslator = tvTranslator;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAboutAppBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAboutAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout root that bind expects;
    // attaching, if asked, is done next and requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_about_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAboutAppBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Checked in order from imageView to tv_version; the first id whose lookup returns null is the
    // one the exception names.
    missingId: {
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.tv_app_name;
      TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tv_disclaimer_scroll;
      ScrollView tvDisclaimerScroll = ViewBindings.findChildViewById(rootView, id);
      if (tvDisclaimerScroll == null) {
        break missingId;
      }

      id = R.id.tv_disclaimer_text;
      TextView tvDisclaimerText = ViewBindings.findChildViewById(rootView, id);
      if (tvDisclaimerText == null) {
        break missingId;
      }

      id = R.id.tv_disclaimer_title;
      TextView tvDisclaimerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDisclaimerTitle == null) {
        break missingId;
      }

      id = R.id.tv_mail_address;
      Button tvMailAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvMailAddress == null) {
        break missingId;
      }

      id = R.id.tv_privacy_policy;
      Button tvPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.tv_translator;
      TextView tvTranslator = ViewBindings.findChildViewById(rootView, id);
      if (tvTranslator == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The ConstraintLayout cast happens only after every child is found, so a wrong root type
      // throws ClassCastException rather than the missing-id error.
      return new DialogAboutAppBinding((ConstraintLayout) rootView, imageView, tvAppName,
          tvDisclaimerScroll, tvDisclaimerText, tvDisclaimerTitle, tvMailAddress, tvPrivacyPolicy,
          tvTranslator, tvVersion);
    }
    // The int id is translated to its resource name so the message shows the layout id, not a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
