/*
 * Wraps the Bluetooth pairing screen, whose FrameLayout root holds instruction, pairing, progress
 * and reading-display areas. inflate creates the layout and bind resolves all sixteen required
 * children in a fixed order, wrapping the loading-indicator and pBar children in LoaderBinding.
 * Callers reach the views only through the public fields after bind returns; nothing here changes
 * their state. The first child found missing, in lookup order, is the one named in the thrown
 * exception.
 */
package com.selbevan.belnovel_package.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selbevan.belnovel_package.R;
import com.selbevan.belnovel_package.widget.AppButton;
import com.selbevan.belnovel_package.widget.AppTextView;

/**
 * Binding for belnovel_fragment_bluetooth. The loading indicator and pBar are exposed as nested
 * LoaderBinding objects, not plain views; every other field is a direct child lookup.
 */
public final class BelnovelFragmentBluetoothBinding implements ViewBinding {
  /**
   * The FrameLayout returned by getRoot; not exposed as a public field.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout displayRecordLayout;

  @NonNull
  public final RelativeLayout fragmentBluetoothCircleBackground;

  @NonNull
  public final AppCompatImageView fragmentBluetoothDeviceImage;

  @NonNull
  public final AppTextView fragmentBluetoothInstructions;

  /**
   * Built by LoaderBinding.bind on the fragment_bluetooth_loading_indicator child.
   */
  @NonNull
  public final LoaderBinding fragmentBluetoothLoadingIndicator;

  /**
   * Typed only as View, so subclass methods need a cast by the caller.
   */
  @NonNull
  public final View fragmentBluetoothSuccess;

  @NonNull
  public final AppButton helpButton;

  @NonNull
  public final LinearLayout instructionLayout;

  /**
   * Also a LoaderBinding, built from the pBar child.
   */
  @NonNull
  public final LoaderBinding pBar;

  @NonNull
  public final AppButton pairButton;

  @NonNull
  public final RelativeLayout pairLayout;

  @NonNull
  public final RelativeLayout progressBarLayout;

  /**
   * One of four AppTextView children resolved by separate ids; any one of them missing stops bind.
   */
  @NonNull
  public final AppTextView unit1Tv;

  @NonNull
  public final AppTextView unit2Tv;

  @NonNull
  public final AppTextView value1Tv;

  @NonNull
  public final AppTextView value2Tv;

  private BelnovelFragmentBluetoothBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout displayRecordLayout,
      @NonNull RelativeLayout fragmentBluetoothCircleBackground,
      @NonNull AppCompatImageView fragmentBluetoothDeviceImage,
      @NonNull AppTextView fragmentBluetoothInstructions,
      @NonNull LoaderBinding fragmentBluetoothLoadingIndicator, @NonNull View fragmentBluetoothSuccess,
      @NonNull AppButton helpButton, @NonNull LinearLayout instructionLayout,
      @NonNull LoaderBinding pBar, @NonNull AppButton pairButton, @NonNull RelativeLayout pairLayout,
      @NonNull RelativeLayout progressBarLayout, @NonNull AppTextView unit1Tv,
      @NonNull AppTextView unit2Tv, @NonNull AppTextView value1Tv, @NonNull AppTextView value2Tv) {
    this.rootView = rootView;
    this.displayRecordLayout = displayRecordLayout;
    this.fragmentBluetoothCircleBackground = fragmentBluetoothCircleBackground;
    this.fragmentBluetoothDeviceImage = fragmentBluetoothDeviceImage;
    this.fragmentBluetoothInstructions = fragmentBluetoothInstructions;
    this.fragmentBluetoothLoadingIndicator = fragmentBluetoothLoadingIndicator;
    this.fragmentBluetoothSuccess = fragmentBluetoothSuccess;
    this.helpButton = helpButton;
    this.instructionLayout = instructionLayout;
    this.pBar = pBar;
    this.pairButton = pairButton;
    this.pairLayout = pairLayout;
    this.progressBarLayout = progressBarLayout;
    this.unit1Tv = unit1Tv;
    this.unit2Tv = unit2Tv;
    this.value1Tv = value1Tv;
    this.value2Tv = value2Tv;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BelnovelFragmentBluetoothBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root with no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BelnovelFragmentBluetoothBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attachment is done by the addView below, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.belnovel_fragment_bluetooth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BelnovelFragmentBluetoothBinding bind(@NonNull View rootView) {
    // Look up each required child; the first missing one is reported by resource name.
    int id;
    // Lookups run top to bottom in this block; for example, if both unit2_tv and value1_tv are
    // missing, the break after unit2_tv fires first and only unit2_tv is named in the exception.
    missingId: {
      id = R.id.displayRecordLayout;
      LinearLayout displayRecordLayout = ViewBindings.findChildViewById(rootView, id);
      if (displayRecordLayout == null) {
        break missingId;
      }

      id = R.id.fragment_bluetooth_circle_background;
      RelativeLayout fragmentBluetoothCircleBackground = ViewBindings.findChildViewById(rootView, id);
      if (fragmentBluetoothCircleBackground == null) {
        break missingId;
      }

      id = R.id.fragment_bluetooth_device_image;
      AppCompatImageView fragmentBluetoothDeviceImage = ViewBindings.findChildViewById(rootView, id);
      if (fragmentBluetoothDeviceImage == null) {
        break missingId;
      }

      id = R.id.fragment_bluetooth_instructions;
      AppTextView fragmentBluetoothInstructions = ViewBindings.findChildViewById(rootView, id);
      if (fragmentBluetoothInstructions == null) {
        break missingId;
      }

      id = R.id.fragment_bluetooth_loading_indicator;
      // Fetched as a plain View so it can be passed to LoaderBinding.bind rather than stored
      // directly.
      View fragmentBluetoothLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (fragmentBluetoothLoadingIndicator == null) {
        break missingId;
      }
      // Bound right after its null check: if LoaderBinding.bind throws, that exception leaves bind
      // before any later id is checked.
      LoaderBinding binding_fragmentBluetoothLoadingIndicator = LoaderBinding.bind(fragmentBluetoothLoadingIndicator);

      id = R.id.fragment_bluetooth_success;
      View fragmentBluetoothSuccess = ViewBindings.findChildViewById(rootView, id);
      if (fragmentBluetoothSuccess == null) {
        break missingId;
      }

      id = R.id.helpButton;
      AppButton helpButton = ViewBindings.findChildViewById(rootView, id);
      if (helpButton == null) {
        break missingId;
      }

      id = R.id.instructionLayout;
      LinearLayout instructionLayout = ViewBindings.findChildViewById(rootView, id);
      if (instructionLayout == null) {
        break missingId;
      }

      id = R.id.pBar;
      View pBar = ViewBindings.findChildViewById(rootView, id);
      if (pBar == null) {
        break missingId;
      }
      // Handled like the loading indicator; a failure here ends bind before pairButton and the
      // remaining ids are looked up.
      LoaderBinding binding_pBar = LoaderBinding.bind(pBar);

      id = R.id.pairButton;
      AppButton pairButton = ViewBindings.findChildViewById(rootView, id);
      if (pairButton == null) {
        break missingId;
      }

      id = R.id.pairLayout;
      RelativeLayout pairLayout = ViewBindings.findChildViewById(rootView, id);
      if (pairLayout == null) {
        break missingId;
      }

      id = R.id.progressBarLayout;
      RelativeLayout progressBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressBarLayout == null) {
        break missingId;
      }

      id = R.id.unit1_tv;
      AppTextView unit1Tv = ViewBindings.findChildViewById(rootView, id);
      if (unit1Tv == null) {
        break missingId;
      }

      id = R.id.unit2_tv;
      AppTextView unit2Tv = ViewBindings.findChildViewById(rootView, id);
      if (unit2Tv == null) {
        break missingId;
      }

      id = R.id.value1_tv;
      AppTextView value1Tv = ViewBindings.findChildViewById(rootView, id);
      if (value1Tv == null) {
        break missingId;
      }

      id = R.id.value2_tv;
      AppTextView value2Tv = ViewBindings.findChildViewById(rootView, id);
      if (value2Tv == null) {
        break missingId;
      }

      // The root cast runs only after every child check passes, so a root that is some other
      // ViewGroup type with all children present throws ClassCastException here.
      return new BelnovelFragmentBluetoothBinding((FrameLayout) rootView, displayRecordLayout,
          fragmentBluetoothCircleBackground, fragmentBluetoothDeviceImage,
          fragmentBluetoothInstructions, binding_fragmentBluetoothLoadingIndicator,
          fragmentBluetoothSuccess, helpButton, instructionLayout, binding_pBar, pairButton,
          pairLayout, progressBarLayout, unit1Tv, unit2Tv, value1Tv, value2Tv);
    }
    // Reached only through a break; id then holds the last id assigned, which is the one whose
    // lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
