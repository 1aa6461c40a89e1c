/*
 * Gives typed access to the item_peropheral_list_view layout, a LinearLayout holding a header
 * TextView and a nested RecyclerView. inflate builds the tree, and bind requires both children,
 * reporting the first missing one by resource name in a NullPointerException.
 */
package com.selbevan.belnovel_package.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbevan.belnovel_package.R;

public final class ItemPeropheralListViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvPeripheralItem;

  @NonNull
  public final TextView tvHeaderName;

  private ItemPeropheralListViewBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvPeripheralItem, @NonNull TextView tvHeaderName) {
    this.rootView = rootView;
    this.rvPeripheralItem = rvPeripheralItem;
    this.tvHeaderName = tvHeaderName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPeropheralListViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPeropheralListViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; with attachToParent true the root is added to parent afterwards, so
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.item_peropheral_list_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPeropheralListViewBinding bind(@NonNull View rootView) {
    // When a view is missing, id holds the id of the failed lookup.
    int id;
    missingId: {
      id = R.id.rvPeripheralItem;
      RecyclerView rvPeripheralItem = ViewBindings.findChildViewById(rootView, id);
      if (rvPeripheralItem == null) {
        break missingId;
      }

      // The layout id is tv_header_name while the field is tvHeaderName, so renaming the id in the
      // layout means changing this lookup too.
      id = R.id.tv_header_name;
      TextView tvHeaderName = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderName == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ItemPeropheralListViewBinding((LinearLayout) rootView, rvPeripheralItem,
          tvHeaderName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
