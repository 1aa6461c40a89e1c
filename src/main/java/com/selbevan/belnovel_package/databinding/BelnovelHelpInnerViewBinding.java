/*
 * Wraps the inner help panel, a LinearLayout root with one required continue button. inflate
 * creates belnovel_help_inner_view and passes it to bind, which looks up the button and builds the
 * binding only when it is present. If the button is absent, the exception names continue_button by
 * resource name.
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
import com.selbevan.belnovel_package.widget.AppButton;

/**
 * Binding for belnovel_help_inner_view, exposing only the continue button besides the root.
 */
public final class BelnovelHelpInnerViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Resolved below the root by R.id.continue_button, never from the root itself.
   */
  @NonNull
  public final AppButton continueButton;

  private BelnovelHelpInnerViewBinding(@NonNull LinearLayout rootView,
      @NonNull AppButton continueButton) {
    this.rootView = rootView;
    this.continueButton = continueButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BelnovelHelpInnerViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BelnovelHelpInnerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so root is the LinearLayout itself; the optional addView then
    // attaches it, which needs a non-null parent.
    View root = inflater.inflate(R.layout.belnovel_help_inner_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BelnovelHelpInnerViewBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by resource name.
    int id;
    // With one lookup, any early exit from this block leaves id equal to R.id.continue_button.
    missingId: {
      id = R.id.continue_button;
      // A view with this id that is not an AppButton causes ClassCastException here instead of the
      // missing-view error.
      AppButton continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      // Casting the root last means a root that is not a LinearLayout is only detected after the
      // button was found.
      return new BelnovelHelpInnerViewBinding((LinearLayout) rootView, continueButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
