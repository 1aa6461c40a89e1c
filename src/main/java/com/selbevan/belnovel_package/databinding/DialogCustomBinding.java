/*
 * Gives typed access to the dialog_custom layout: an AppCardView root with header and confirm
 * RelativeLayouts, header and body AppTextViews, and an ok AppButton. The inflate overloads build
 * the view tree and pass it to bind. bind looks up all five children by id and throws a
 * NullPointerException naming the first one it cannot find.
 */
package com.selbevan.belnovel_package.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbevan.belnovel_package.R;
import com.selbevan.belnovel_package.widget.AppButton;
import com.selbevan.belnovel_package.widget.AppCardView;
import com.selbevan.belnovel_package.widget.AppTextView;

public final class DialogCustomBinding implements ViewBinding {
  @NonNull
  private final AppCardView rootView;

  @NonNull
  public final AppTextView bodyText;

  @NonNull
  public final RelativeLayout confirmLayout;

  @NonNull
  public final RelativeLayout headerLayout;

  @NonNull
  public final AppTextView headerText;

  @NonNull
  public final AppButton okButton;

  private DialogCustomBinding(@NonNull AppCardView rootView, @NonNull AppTextView bodyText,
      @NonNull RelativeLayout confirmLayout, @NonNull RelativeLayout headerLayout,
      @NonNull AppTextView headerText, @NonNull AppButton okButton) {
    this.rootView = rootView;
    this.bodyText = bodyText;
    this.confirmLayout = confirmLayout;
    this.headerLayout = headerLayout;
    this.headerText = headerText;
    this.okButton = okButton;
  }

  @Override
  @NonNull
  public AppCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCustomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCustomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached during inflation; it is added to parent only when attachToParent
    // is true, and parent must then be non-null.
    View root = inflater.inflate(R.layout.dialog_custom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCustomBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id of the failed lookup.
    int id;
    // Each check that finds null breaks past the return to the error code, carrying the id of the
    // view that failed.
    missingId: {
      id = R.id.bodyText;
      AppTextView bodyText = ViewBindings.findChildViewById(rootView, id);
      if (bodyText == null) {
        break missingId;
      }

      id = R.id.confirmLayout;
      RelativeLayout confirmLayout = ViewBindings.findChildViewById(rootView, id);
      if (confirmLayout == null) {
        break missingId;
      }

      id = R.id.headerLayout;
      RelativeLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.headerText;
      AppTextView headerText = ViewBindings.findChildViewById(rootView, id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.okButton;
      AppButton okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      // The cast needs the layout root to be an AppCardView; any other root type throws
      // ClassCastException.
      return new DialogCustomBinding((AppCardView) rootView, bodyText, confirmLayout, headerLayout,
          headerText, okButton);
    }
    // The message uses the resource name rather than the raw numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
