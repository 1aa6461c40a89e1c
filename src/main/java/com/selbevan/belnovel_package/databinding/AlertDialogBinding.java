/*
 * Gives typed access to the alert_dialog layout: a CardView root holding a close icon, a text
 * input, positive and negative buttons, title and subtitle texts, and a RelativeLayout. inflate
 * creates the view tree, and bind resolves every child by id in field order. A binding is built
 * only when all eight child views are present; the first missing one aborts bind with a
 * NullPointerException that names its resource id.
 */
package com.selbevan.belnovel_package.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbevan.belnovel_package.R;
import com.selbevan.belnovel_package.widget.AppButton;
import com.selbevan.belnovel_package.widget.AppTextInputEditText;

public final class AlertDialogBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView close;

  @NonNull
  public final AppTextInputEditText editText;

  @NonNull
  public final AppButton txtNegativeButton;

  @NonNull
  public final AppButton txtPositiveButton;

  @NonNull
  public final TextView txtSubtitle;

  @NonNull
  public final TextView txtTitle;

  @NonNull
  public final TextView txtTitle2;

  @NonNull
  public final RelativeLayout viewLayout;

  private AlertDialogBinding(@NonNull CardView rootView, @NonNull ImageView close,
      @NonNull AppTextInputEditText editText, @NonNull AppButton txtNegativeButton,
      @NonNull AppButton txtPositiveButton, @NonNull TextView txtSubtitle,
      @NonNull TextView txtTitle, @NonNull TextView txtTitle2, @NonNull RelativeLayout viewLayout) {
    this.rootView = rootView;
    this.close = close;
    this.editText = editText;
    this.txtNegativeButton = txtNegativeButton;
    this.txtPositiveButton = txtPositiveButton;
    this.txtSubtitle = txtSubtitle;
    this.txtTitle = txtTitle;
    this.txtTitle2 = txtTitle2;
    this.viewLayout = viewLayout;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static AlertDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlertDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is not attached during inflation; when attachToParent is true it is added to parent
    // afterwards, which requires a non-null parent.
    View root = inflater.inflate(R.layout.alert_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlertDialogBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id of the failed lookup.
    int id;
    // Each lookup writes its id before searching, so when a check breaks out of this block the id
    // still names the view that was not found.
    missingId: {
      // Lookups are tried in this order, so when several views are missing only the first of them
      // in this sequence is reported.
      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.editText;
      AppTextInputEditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.txtNegativeButton;
      AppButton txtNegativeButton = ViewBindings.findChildViewById(rootView, id);
      if (txtNegativeButton == null) {
        break missingId;
      }

      id = R.id.txtPositiveButton;
      AppButton txtPositiveButton = ViewBindings.findChildViewById(rootView, id);
      if (txtPositiveButton == null) {
        break missingId;
      }

      id = R.id.txtSubtitle;
      TextView txtSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (txtSubtitle == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      id = R.id.txtTitle2;
      TextView txtTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle2 == null) {
        break missingId;
      }

      id = R.id.viewLayout;
      RelativeLayout viewLayout = ViewBindings.findChildViewById(rootView, id);
      if (viewLayout == null) {
        break missingId;
      }

      // The root must be a CardView for this cast to succeed.
      return new AlertDialogBinding((CardView) rootView, close, editText, txtNegativeButton,
          txtPositiveButton, txtSubtitle, txtTitle, txtTitle2, viewLayout);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
