/*
 * Gives typed access to the views of the activity_basetoolbar layout: a LinearLayout root holding
 * an AppToolBar and a FrameLayout container. Each inflate overload inflates the layout without
 * attaching it, adds it to the parent itself if asked, and hands the root to bind. bind finds both
 * children by id and fails with a NullPointerException naming the first missing id.
 */
package com.selbevan.belnovel_package.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbevan.belnovel_package.R;
import com.selbevan.belnovel_package.utils.AppToolBar;

public final class ActivityBasetoolbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppToolBar toolBar;

  @NonNull
  public final FrameLayout toolBarContainer;

  private ActivityBasetoolbarBinding(@NonNull LinearLayout rootView, @NonNull AppToolBar toolBar,
      @NonNull FrameLayout toolBarContainer) {
    this.rootView = rootView;
    this.toolBar = toolBar;
    this.toolBarContainer = toolBarContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBasetoolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBasetoolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false and added by hand below, so the returned root is always
    // the layout's own view; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_basetoolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBasetoolbarBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id of the failed lookup.
    int id;
    // Each failed lookup breaks out of this block past the return, reaching the error code with id
    // still set to the missing view.
    missingId: {
      id = R.id.toolBar;
      AppToolBar toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }

      id = R.id.toolBarContainer;
      FrameLayout toolBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (toolBarContainer == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so binding a view of another type throws
      // ClassCastException.
      return new ActivityBasetoolbarBinding((LinearLayout) rootView, toolBar, toolBarContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
