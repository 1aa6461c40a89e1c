/*
 * Wraps one inflated device-list row whose root is a SwipeRevealLayout, giving typed access to its
 * icons, two text views, delete button, main layout and a nested swipeable-part binding. Both
 * inflate overloads lead into bind, which resolves every child by id before the constructor runs,
 * so a half-built binding is never returned. The swipe_layout child is handed to
 * BelnovelDevicesSwipableViewBinding.bind, so this row also depends on that layout's own required
 * children.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbevan.belnovel_package.R;
import com.selbevan.belnovel_package.widget.SwipeRevealLayout;

/**
 * Binding for the belnovel_adapter_select_peripheral layout. Every field is non-null once bind
 * returns, because bind throws rather than leave a view unset.
 */
public final class BelnovelAdapterSelectPeripheralBinding implements ViewBinding {
  /**
   * Same object as lytContainer; both hold the cast root view.
   */
  @NonNull
  private final SwipeRevealLayout rootView;

  @NonNull
  public final ImageView adapterSelectPeripheralBleIcon;

  @NonNull
  public final ImageView adapterSelectPeripheralIcon;

  @NonNull
  public final TextView adapterSelectPeripheralText;

  @NonNull
  public final TextView adapterSelectPeripheralText2;

  @NonNull
  public final ImageView deleteButton;

  @NonNull
  public final SwipeRevealLayout lytContainer;

  @NonNull
  public final RelativeLayout mainLayout;

  /**
   * Nested binding built by BelnovelDevicesSwipableViewBinding.bind from the swipe_layout child,
   * not a raw view.
   */
  @NonNull
  public final BelnovelDevicesSwipableViewBinding swipeLayout;

  private BelnovelAdapterSelectPeripheralBinding(@NonNull SwipeRevealLayout rootView,
      @NonNull ImageView adapterSelectPeripheralBleIcon,
      @NonNull ImageView adapterSelectPeripheralIcon, @NonNull TextView adapterSelectPeripheralText,
      @NonNull TextView adapterSelectPeripheralText2, @NonNull ImageView deleteButton,
      @NonNull SwipeRevealLayout lytContainer, @NonNull RelativeLayout mainLayout,
      @NonNull BelnovelDevicesSwipableViewBinding swipeLayout) {
    this.rootView = rootView;
    this.adapterSelectPeripheralBleIcon = adapterSelectPeripheralBleIcon;
    this.adapterSelectPeripheralIcon = adapterSelectPeripheralIcon;
    this.adapterSelectPeripheralText = adapterSelectPeripheralText;
    this.adapterSelectPeripheralText2 = adapterSelectPeripheralText2;
    this.deleteButton = deleteButton;
    this.lytContainer = lytContainer;
    this.mainLayout = mainLayout;
    this.swipeLayout = swipeLayout;
  }

  @Override
  @NonNull
  public SwipeRevealLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BelnovelAdapterSelectPeripheralBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent: the root gets no layout params from a container and is
    // returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BelnovelAdapterSelectPeripheralBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so inflate returns the row itself
    // rather than the parent, while passing parent still lets the inflater build layout params for
    // it. Because the view is added by hand afterwards, attachToParent true with a null parent
    // fails with a NullPointerException at addView.
    View root = inflater.inflate(R.layout.belnovel_adapter_select_peripheral, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BelnovelAdapterSelectPeripheralBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by resource name.
    int id;
    // The labeled block gives one exit for every failure: each break leaves id holding the id that
    // just failed, and the code after the block turns it into a resource name. For example, if
    // deleteButton is absent, the four earlier lookups succeed, id is R.id.deleteButton at the
    // break, and the exception names that id.
    missingId: {
      id = R.id.adapter_select_peripheral_ble_icon;
      // findChildViewById takes its result type from the variable, so a view with this id but
      // another class fails with ClassCastException here rather than with the missing-view error.
      ImageView adapterSelectPeripheralBleIcon = ViewBindings.findChildViewById(rootView, id);
      if (adapterSelectPeripheralBleIcon == null) {
        break missingId;
      }

      id = R.id.adapter_select_peripheral_icon;
      ImageView adapterSelectPeripheralIcon = ViewBindings.findChildViewById(rootView, id);
      if (adapterSelectPeripheralIcon == null) {
        break missingId;
      }

      id = R.id.adapter_select_peripheral_text;
      TextView adapterSelectPeripheralText = ViewBindings.findChildViewById(rootView, id);
      if (adapterSelectPeripheralText == null) {
        break missingId;
      }

      id = R.id.adapter_select_peripheral_text2;
      TextView adapterSelectPeripheralText2 = ViewBindings.findChildViewById(rootView, id);
      if (adapterSelectPeripheralText2 == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      ImageView deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      // The container is the root itself, so it is taken by cast instead of a lookup; id is not
      // reassigned, and a root that is not a SwipeRevealLayout throws ClassCastException here.
      SwipeRevealLayout lytContainer = (SwipeRevealLayout) rootView;

      id = R.id.mainLayout;
      RelativeLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.swipe_layout;
      View swipeLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeLayout == null) {
        break missingId;
      }
      // If the nested bind finds one of its own children missing, its exception propagates from
      // here and names that child's id, not swipe_layout.
      BelnovelDevicesSwipableViewBinding binding_swipeLayout = BelnovelDevicesSwipableViewBinding.bind(swipeLayout);

      return new BelnovelAdapterSelectPeripheralBinding((SwipeRevealLayout) rootView,
          adapterSelectPeripheralBleIcon, adapterSelectPeripheralIcon, adapterSelectPeripheralText,
          adapterSelectPeripheralText2, deleteButton, lytContainer, mainLayout, binding_swipeLayout);
    }
    // getResourceName yields the full package:type/entry form of the id reached before the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
