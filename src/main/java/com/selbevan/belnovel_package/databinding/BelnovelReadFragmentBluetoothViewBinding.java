/*
 * Wraps a card-style Bluetooth read view: a header with model text and help icon, instructions, a
 * loading area with a nested LoaderBinding, a success view, and cancel and save buttons. inflate
 * builds belnovel_read_fragment_bluetooth_view and bind resolves all ten children in order before
 * the constructor runs. Several ids match those used by BelnovelFragmentBluetoothBinding, but each
 * lookup is scoped to this binding's own root.
 */
package com.selbevan.belnovel_package.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbevan.belnovel_package.R;
import com.selbevan.belnovel_package.widget.AppButton;
import com.selbevan.belnovel_package.widget.AppCardView;
import com.selbevan.belnovel_package.widget.AppTextView;

/**
 * Binding for belnovel_read_fragment_bluetooth_view. The root is an AppCardView and the loading
 * indicator is exposed as a nested LoaderBinding.
 */
public final class BelnovelReadFragmentBluetoothViewBinding implements ViewBinding {
  /**
   * The AppCardView returned by getRoot.
   */
  @NonNull
  private final AppCardView rootView;

  @NonNull
  public final AppButton cancelButton;

  @NonNull
  public final RelativeLayout confirmLayout;

  @NonNull
  public final AppTextView fragmentBluetoothInstructions;

  /**
   * Built by LoaderBinding.bind on the loading-indicator child, not stored as a raw view.
   */
  @NonNull
  public final LoaderBinding fragmentBluetoothLoadingIndicator;

  /**
   * Stored as a plain View; any narrower type needs a cast by the caller.
   */
  @NonNull
  public final View fragmentBluetoothSuccess;

  @NonNull
  public final RelativeLayout headerLayout;

  @NonNull
  public final ImageView helpIcon;

  /**
   * Looked up by R.id.peripherialModel under the card root.
   */
  @NonNull
  public final AppTextView peripherialModel;

  @NonNull
  public final RelativeLayout progressBarLayout;

  @NonNull
  public final AppButton saveButton;

  private BelnovelReadFragmentBluetoothViewBinding(@NonNull AppCardView rootView,
      @NonNull AppButton cancelButton, @NonNull RelativeLayout confirmLayout,
      @NonNull AppTextView fragmentBluetoothInstructions,
      @NonNull LoaderBinding fragmentBluetoothLoadingIndicator, @NonNull View fragmentBluetoothSuccess,
      @NonNull RelativeLayout headerLayout, @NonNull ImageView helpIcon,
      @NonNull AppTextView peripherialModel, @NonNull RelativeLayout progressBarLayout,
      @NonNull AppButton saveButton) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.confirmLayout = confirmLayout;
    this.fragmentBluetoothInstructions = fragmentBluetoothInstructions;
    this.fragmentBluetoothLoadingIndicator = fragmentBluetoothLoadingIndicator;
    this.fragmentBluetoothSuccess = fragmentBluetoothSuccess;
    this.headerLayout = headerLayout;
    this.helpIcon = helpIcon;
    this.peripherialModel = peripherialModel;
    this.progressBarLayout = progressBarLayout;
    this.saveButton = saveButton;
  }

  @Override
  @NonNull
  public AppCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static BelnovelReadFragmentBluetoothViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns the card detached from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BelnovelReadFragmentBluetoothViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps root as the card; with attachToParent true a null parent makes
    // addView throw.
    View root = inflater.inflate(R.layout.belnovel_read_fragment_bluetooth_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BelnovelReadFragmentBluetoothViewBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by resource name.
    int id;
    // Children are checked in this fixed order, so the earliest missing one is reported; for
    // example, with headerLayout and saveButton both absent, the exception names headerLayout.
    missingId: {
      id = R.id.cancelButton;
      AppButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.confirmLayout;
      RelativeLayout confirmLayout = ViewBindings.findChildViewById(rootView, id);
      if (confirmLayout == null) {
        break missingId;
      }

      id = R.id.fragment_bluetooth_instructions;
      AppTextView fragmentBluetoothInstructions = ViewBindings.findChildViewById(rootView, id);
      if (fragmentBluetoothInstructions == null) {
        break missingId;
      }

      id = R.id.fragment_bluetooth_loading_indicator;
      // Kept as a View so LoaderBinding.bind can wrap it.
      View fragmentBluetoothLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (fragmentBluetoothLoadingIndicator == null) {
        break missingId;
      }
      // If LoaderBinding.bind throws, the error leaves bind before fragment_bluetooth_success and
      // the later ids are checked.
      LoaderBinding binding_fragmentBluetoothLoadingIndicator = LoaderBinding.bind(fragmentBluetoothLoadingIndicator);

      id = R.id.fragment_bluetooth_success;
      View fragmentBluetoothSuccess = ViewBindings.findChildViewById(rootView, id);
      if (fragmentBluetoothSuccess == null) {
        break missingId;
      }

      id = R.id.headerLayout;
      RelativeLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.helpIcon;
      ImageView helpIcon = ViewBindings.findChildViewById(rootView, id);
      if (helpIcon == null) {
        break missingId;
      }

      id = R.id.peripherialModel;
      AppTextView peripherialModel = ViewBindings.findChildViewById(rootView, id);
      if (peripherialModel == null) {
        break missingId;
      }

      id = R.id.progressBarLayout;
      RelativeLayout progressBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressBarLayout == null) {
        break missingId;
      }

      id = R.id.saveButton;
      AppButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // The card cast runs only after all ten lookups succeed; a root that is a different
      // ViewGroup type then throws ClassCastException.
      return new BelnovelReadFragmentBluetoothViewBinding((AppCardView) rootView, cancelButton,
          confirmLayout, fragmentBluetoothInstructions, binding_fragmentBluetoothLoadingIndicator,
          fragmentBluetoothSuccess, headerLayout, helpIcon, peripherialModel, progressBarLayout,
          saveButton);
    }
    // Only reached via break, with id holding the failed lookup's id; getResourceName turns it
    // into a package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
