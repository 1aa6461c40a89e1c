/*
 * Wraps the swipeable part of a device row: a LinearLayout root holding a delete layout. It is
 * built either by its own inflate or, from the row binding, by calling bind on an already inflated
 * swipe_layout view. bind checks its single required child and throws with that child's resource
 * name when it is absent.
 */
package com.selbevan.belnovel_package.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbevan.belnovel_package.R;

public final class BelnovelDevicesSwipableViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by R.id.deleteLayout somewhere below the root.
   */
  @NonNull
  public final LinearLayout deleteLayout;

  /**
   * Not a separate child: the same LinearLayout as the root, set by cast in bind.
   */
  @NonNull
  public final LinearLayout swipeableContent;

  private BelnovelDevicesSwipableViewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout deleteLayout, @NonNull LinearLayout swipeableContent) {
    this.rootView = rootView;
    this.deleteLayout = deleteLayout;
    this.swipeableContent = swipeableContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BelnovelDevicesSwipableViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BelnovelDevicesSwipableViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so root is the inflated LinearLayout itself; attachToParent true
    // therefore requires a non-null parent for the addView below.
    View root = inflater.inflate(R.layout.belnovel_devices_swipable_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BelnovelDevicesSwipableViewBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by resource name.
    int id;
    // There is only one lookup, so whenever this block is left early id is R.id.deleteLayout.
    missingId: {
      id = R.id.deleteLayout;
      LinearLayout deleteLayout = ViewBindings.findChildViewById(rootView, id);
      if (deleteLayout == null) {
        break missingId;
      }

      // The root is reused for swipeableContent instead of a lookup, and a root that is not a
      // LinearLayout throws ClassCastException here.
      LinearLayout swipeableContent = (LinearLayout) rootView;

      return new BelnovelDevicesSwipableViewBinding((LinearLayout) rootView, deleteLayout,
          swipeableContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
