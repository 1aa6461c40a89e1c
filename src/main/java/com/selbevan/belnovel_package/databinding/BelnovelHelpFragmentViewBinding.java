/*
 * Wraps the help screen's RelativeLayout root, with no child fields. inflate builds
 * belnovel_help_fragment_view and hands it to bind, which rejects a null root and casts it.
 */
package com.selbevan.belnovel_package.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.selbevan.belnovel_package.R;

public final class BelnovelHelpFragmentViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private BelnovelHelpFragmentViewBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BelnovelHelpFragmentViewBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so no container layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BelnovelHelpFragmentViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView after inflation, so attachToParent true with a null parent
    // fails there.
    View root = inflater.inflate(R.layout.belnovel_help_fragment_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BelnovelHelpFragmentViewBinding bind(@NonNull View rootView) {
    // Without child lookups, null is the only case reported, under the name rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a RelativeLayout.
    return new BelnovelHelpFragmentViewBinding((RelativeLayout) rootView);
  }
}
