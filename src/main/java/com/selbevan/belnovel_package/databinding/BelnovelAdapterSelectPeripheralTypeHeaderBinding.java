/*
 * Wraps a section-header row whose whole layout is a single TextView, so the binding exposes
 * nothing but that root. inflate builds the view from
 * belnovel_adapter_select_peripheral_type_header and passes it to bind, which only checks for null
 * and casts.
 */
package com.selbevan.belnovel_package.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.selbevan.belnovel_package.R;

public final class BelnovelAdapterSelectPeripheralTypeHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private BelnovelAdapterSelectPeripheralTypeHeaderBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static BelnovelAdapterSelectPeripheralTypeHeaderBinding inflate(
      @NonNull LayoutInflater inflater) {
    // No parent is given, so the header is returned detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BelnovelAdapterSelectPeripheralTypeHeaderBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.belnovel_adapter_select_peripheral_type_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BelnovelAdapterSelectPeripheralTypeHeaderBinding bind(@NonNull View rootView) {
    // With no children to look up there is no missing-id path; a null root is the only failure
    // reported, under the name rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any class other than TextView throws ClassCastException here.
    return new BelnovelAdapterSelectPeripheralTypeHeaderBinding((TextView) rootView);
  }
}
