/*
 * Holds typed references to the views of the select-peripheral fragment layout: a FrameLayout
 * root, a RecyclerView list, an included loader wrapped in LoaderBinding, and a no-data TextView.
 * Callers get an instance through inflate, which inflates the layout and passes the root to bind.
 * bind looks up each child by id and builds the binding only when all of them are found; otherwise
 * it throws. getRoot returns the root for the fragment to display.
 */
package com.selbevan.belnovel_package.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbevan.belnovel_package.R;

public final class BelnovelSelectPeripheralFragmentViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView activitySelectPeripheralList;

  @NonNull
  public final LoaderBinding progressBar;

  @NonNull
  public final TextView tvNoDataAvailable;

  private BelnovelSelectPeripheralFragmentViewBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView activitySelectPeripheralList, @NonNull LoaderBinding progressBar,
      @NonNull TextView tvNoDataAvailable) {
    this.rootView = rootView;
    this.activitySelectPeripheralList = activitySelectPeripheralList;
    this.progressBar = progressBar;
    this.tvNoDataAvailable = tvNoDataAvailable;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BelnovelSelectPeripheralFragmentViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no container layout params are applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BelnovelSelectPeripheralFragmentViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and adds the root by hand, so when attachToParent is true, parent
    // must be non-null.
    View root = inflater.inflate(R.layout.belnovel_select_peripheral_fragment_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BelnovelSelectPeripheralFragmentViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.activity_select_peripheral_list;
      RecyclerView activitySelectPeripheralList = ViewBindings.findChildViewById(rootView, id);
      if (activitySelectPeripheralList == null) {
        break missingId;
      }

      id = R.id.progressBar;
      View progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }
      // The progressBar id names an included layout, so its root is wrapped in its own
      // LoaderBinding instead of being kept as a plain view.
      LoaderBinding binding_progressBar = LoaderBinding.bind(progressBar);

      id = R.id.tvNoDataAvailable;
      TextView tvNoDataAvailable = ViewBindings.findChildViewById(rootView, id);
      if (tvNoDataAvailable == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout.
      return new BelnovelSelectPeripheralFragmentViewBinding((FrameLayout) rootView,
          activitySelectPeripheralList, binding_progressBar, tvNoDataAvailable);
    }
    // Turns the last id tried into its resource name, so the exception names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
