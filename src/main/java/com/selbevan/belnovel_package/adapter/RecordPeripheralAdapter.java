/*
 * Drives a RecyclerView list of Peripheral objects drawn from two lists: recently used peripherals
 * and the remaining regular ones. When the recent list is empty, the rows are just the regular
 * list. Otherwise a header row comes first, then the recent rows, a second header, and then the
 * regular rows. getItemViewType, getItemCount and the two index helpers share that position
 * arithmetic, so onBindViewHolder can map each position back into the right list. Row taps go to a
 * weakly held OnClickListener with a flag saying which list the peripheral came from, and recent
 * rows have a delete button that asks for confirmation before moving the peripheral back into the
 * regular list.
 */
package com.selbevan.belnovel_package.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevan.belnovel_package.R;
import com.selbevan.belnovel_package.model.UserData;
import com.selbevan.belnovel_package.utils.ImageLoaderUtils;
import com.selbevan.belnovel_package.widget.AppDialog;
import com.belnovel.mobile.Peripheral;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordPeripheralAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Regular peripherals, shown after the second header; setPeripherals replaces them, and a
     * confirmed delete appends to them and re-sorts them.
     */
    private final List<Peripheral> items = new ArrayList<>();
    /**
     * Held weakly, so the caller must keep its own reference to the listener; once the listener is
     * collected, taps do nothing.
     */
    private WeakReference<OnClickListener> wOnClickListener = new WeakReference<>(null);
    /**
     * Recent peripherals; whether this list is empty decides whether any header rows exist at all.
     */
    private final List<Peripheral> pastPeripherals = new ArrayList<>();
    private final LayoutInflater inflater;
    /**
     * Used for string lookups, the delete dialog and the user data store.
     */
    private Context ctx;

    public RecordPeripheralAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.ctx = context;
    }

    public void setOnClickListener(OnClickListener listener) {
        wOnClickListener = new WeakReference<>(listener);
    }

    /**
     * Replaces the regular list with a copy of the given contents, unsorted, and redraws every
     * row; a null list makes addAll throw, unlike in setPastPeripherals.
     */
    public void setPeripherals(final List<Peripheral> peripherals) {
        items.clear();
        items.addAll(peripherals);
        notifyDataSetChanged();
    }

    /**
     * A null list is treated as empty, which also removes both header rows from the layout.
     */
    public void setPastPeripherals(final List<Peripheral> peripherals) {
        pastPeripherals.clear();
        if (peripherals != null) {
            pastPeripherals.addAll(peripherals);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // viewType is the ordinal returned by getItemViewType, so it indexes straight back into
        // ViewTypes.
        final ViewTypes types = ViewTypes.values()[viewType];
        switch (types) {
            case HEADER: {
                return new HeaderViewHolder(
                        inflater.inflate(R.layout.belnovel_adapter_select_peripheral_type_header, parent, false));
            }
            // Recent and regular rows share one layout; they differ only in binding, where recent
            // rows show the delete button.
            case PERIPHERAL:
            case PASTPERIPHERAL: {
                return new PeripheralHolder(
                        inflater.inflate(R.layout.belnovel_adapter_select_peripheral, parent, false));
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        final ViewTypes type = ViewTypes.values()[getItemViewType(position)];
        switch (type) {
            case HEADER: {
                final HeaderViewHolder view = (HeaderViewHolder) viewHolder;
                // Position 0 is the header above the recent rows, so inside this branch the
                // recent-devices label is always the one chosen.
                if (position == 0) {
                    view.text.setVisibility(View.VISIBLE);
                    view.text.setText(
                            position == 0 ? R.string.recent_devices : R.string.all_devices
                    );
                } else {
                    // This is the second header, at position pastPeripherals.size() + 1; it is
                    // hidden when the regular list is empty, so no label appears without rows
                    // under it.
                    if (items.size() > 0) {
                        view.text.setVisibility(View.VISIBLE);
                        view.text.setText(ctx.getString(R.string.all_devices));
                    } else {
                        view.text.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case PASTPERIPHERAL: {
                // Recent rows start at position 1, right after the first header.
                final int pastDeviceIndex = toDeviceIndex(position);
                final Peripheral peripheral = pastPeripherals.get(pastDeviceIndex);
                final PeripheralHolder view = (PeripheralHolder) viewHolder;
                view.manufacturerName.setText(peripheral.getManufacturer());
                view.deviceModel.setText(ctx.getResources().getString(R.string.str_model_belnovel) + " " + peripheral.getModel());
                view.deleteButton.setVisibility(View.VISIBLE);

                if (peripheral.getConnectionType() == Peripheral.ConnectionType.BT) {
                    view.bleIcon.setVisibility(View.VISIBLE);
                    view.bleIcon.setImageResource(R.drawable.belnovel_ic_bluetooth_badge);
                } else if (peripheral.getConnectionType() == Peripheral.ConnectionType.OCR) {
                    view.bleIcon.setVisibility(View.VISIBLE);
                    view.bleIcon.setImageResource(R.drawable.belnovel_vital_snap);
                } else {
                    view.bleIcon.setVisibility(View.GONE);
                }
                ImageLoaderUtils.INSTANCE.loadImage(peripheral.getImageUrl(), view.icon);

                // Passes true so the listener knows the tap came from a recent peripheral.
                view.itemView.setOnClickListener((view1) -> {
                    final OnClickListener listener = wOnClickListener.get();
                    if (listener != null) {
                        listener.onClick(peripheral, true);
                    }
                });
                // The peripheral is moved only after the dialog's positive button is pressed, not
                // on this tap.
                view.deleteButton.setOnClickListener((view1) -> {
                    showDeleteDialog(peripheral);
                });
                break;
            }
            case PERIPHERAL: {
                // Subtracts the recent rows and both headers to get the index into the regular
                // list.
                final int deviceIndex = toPeripheralTypeIndex(position);
                final Peripheral peripheral = items.get(deviceIndex);
                final PeripheralHolder view = (PeripheralHolder) viewHolder;
                view.manufacturerName.setText(peripheral.getManufacturer());
                view.deviceModel.setText(ctx.getResources().getString(R.string.str_model_belnovel) + " " + peripheral.getModel());

                if (peripheral.getConnectionType() == Peripheral.ConnectionType.BT) {
                    view.bleIcon.setVisibility(View.VISIBLE);
                    view.bleIcon.setImageResource(R.drawable.belnovel_ic_bluetooth_badge);
                } else if (peripheral.getConnectionType() == Peripheral.ConnectionType.OCR) {
                    view.bleIcon.setVisibility(View.VISIBLE);
                    view.bleIcon.setImageResource(R.drawable.belnovel_vital_snap);
                } else {
                    view.bleIcon.setVisibility(View.GONE);
                }
                ImageLoaderUtils.INSTANCE.loadImage(peripheral.getImageUrl(), view.icon);

                // Passes false because this row shows a regular peripheral.
                view.itemView.setOnClickListener((view2) -> {
                    final OnClickListener listener = wOnClickListener.get();
                    Log.d("jdoe", "click working");
                    if (listener != null) {
                        listener.onClick(peripheral, false);
                    }
                });
            }
        }
    }

    /**
     * The move runs in the positive-button callback. The negative callback only dismisses the
     * dialog.
     */
    private void showDeleteDialog(Peripheral peripheral) {

        AppDialog dialog = new AppDialog(ctx);
        dialog.setTitle(ctx.getResources().getString(R.string.delete)).setMessage(ctx.getResources().getString(R.string.are_you_sure_you_want_to_remove)).setNegativeButton(ctx.getString(R.string.cp_no), (dialog1, which) -> {
            dialog1.dismiss();
        }).setPositiveButton(ctx.getString(R.string.cp_yes), (dialog1, which) -> {
            // The peripheral goes back into the regular list, which is re-sorted by name. It is
            // also removed from the user's recent peripherals, kept with the user's data, not only
            // from this adapter.
            if (pastPeripherals != null) {
                // The same object moves from the recent list into the regular list; remove finds
                // it through Peripheral's equality.
                pastPeripherals.remove(peripheral);
                items.add(peripheral);
                // Re-sorting by getName puts the returned peripheral in name order instead of at
                // the end.
                sortData(items);
                UserData.getInstance(ctx).removeRecentPeripheral(peripheral);
                // A full refresh is needed because the move shifts every later position, and if
                // the recent list is now empty both headers disappear.
                notifyDataSetChanged();
                dialog1.dismiss();
            }
        }).show();
    }

    /**
     * Sorts the list in place using getName's compareTo; a null list is ignored.
     */
    private void sortData(List<Peripheral> peripheralList) {
        if (peripheralList != null) {
            Collections.sort(peripheralList, (peripheral1, peripheral2) -> peripheral1.getName().compareTo(peripheral2.getName()));
        }
    }

    /**
     * Example: with 2 recent and 3 regular peripherals, position 4 maps to 4 - (2 + 2) = 0, the
     * first regular peripheral. With no recent peripherals there are no headers, and the position
     * is used as is.
     */
    int toPeripheralTypeIndex(final int index) {
        return pastPeripherals.isEmpty() ? index : index - (pastPeripherals.size() + 2);

    }

    /**
     * Example with 2 recent peripherals: position 0 is a header, 1 and 2 are recent rows, 3 is the
     * second header, and 4 onward are regular rows.
     */
    @Override
    public int getItemViewType(final int position) {
        if (pastPeripherals.isEmpty()) {
            return ViewTypes.PERIPHERAL.ordinal();
        }
        final int headerIndex = pastPeripherals.size() + 1;
        if (position == 0 || position == headerIndex) {
            return ViewTypes.HEADER.ordinal();
        } else if (position <= pastPeripherals.size()) {
            return ViewTypes.PASTPERIPHERAL.ordinal();
        } else {
            return ViewTypes.PERIPHERAL.ordinal();
        }
    }

    /**
     * Makes the same decision as getItemViewType but returns it as the enum, for callers outside
     * the adapter.
     */
    public ViewTypes getViewType(final int position) {
        return ViewTypes.values()[getItemViewType(position)];
    }

    @Override
    public int getItemCount() {
        // The extra 2 counts the two header rows, which exist only when there are recent
        // peripherals; for example, 2 recent and 3 regular give 7 rows.
        return pastPeripherals.isEmpty() ? items.size() : pastPeripherals.size() + items.size() + 2;
    }

    /**
     * Only meaningful for recent-row positions: position 1 maps to index 0.
     */
    int toDeviceIndex(final int index) {
        return index - 1;
    }

    /**
     * isPastPeripheral is true for taps on recent rows and false for taps on regular rows.
     */
    public interface OnClickListener {

        void onClick(final Peripheral peripheral, boolean isPastPeripheral);

    }

    /**
     * The ordinals serve as RecyclerView view-type ints and are read back with values()[...] in
     * onCreateViewHolder and onBindViewHolder.
     */
    public enum ViewTypes {
        HEADER,
        PASTPERIPHERAL,
        PERIPHERAL,
    }


    /**
     * The header layout's root view is itself the TextView, so it is cast directly rather than
     * looked up by id.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {


        public final TextView text;

        public HeaderViewHolder(@NonNull final View itemView) {
            super(itemView);
            this.text = (TextView) itemView;
        }

    }

    public static class PeripheralHolder extends RecyclerView.ViewHolder {

        public final ImageView icon;
        public final TextView manufacturerName;
        public final TextView deviceModel;
        final ImageView bleIcon;
        final ImageView deleteButton;

        /**
         * Looks up the row's child views once per holder, so each bind only sets their content.
         */
        PeripheralHolder(@NonNull final View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.adapter_select_peripheral_icon);
            this.bleIcon = itemView.findViewById(R.id.adapter_select_peripheral_ble_icon);
            this.deleteButton = itemView.findViewById(R.id.deleteButton);
            this.manufacturerName = itemView.findViewById(R.id.adapter_select_peripheral_text);
            this.deviceModel = itemView.findViewById(R.id.adapter_select_peripheral_text2);
        }

    }

}
