/*
 * Shows peripherals in a RecyclerView, one swipeable row each, with the manufacturer, the model, a
 * badge for the connection type and an image loaded through Picasso. Row taps and confirmed
 * deletes go to a single listener that is held only weakly, so the caller must keep its own strong
 * reference or the events are silently dropped. The isPaired flag is fixed for the whole adapter.
 * It is passed to onClick and also decides whether rows can be swiped open to reveal delete.
 */
package com.selbevan.patient.vitals.belnovel.ui.adapter

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.selbevan.belnovel_package.R
import com.selbevan.belnovel_package.databinding.BelnovelAdapterSelectPeripheralBinding
import com.selbevan.belnovel_package.utils.ImageLoaderUtils
import com.selbevan.belnovel_package.widget.AppDialog
import com.squareup.picasso.Picasso
import com.belnovel.mobile.Peripheral

import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * RecyclerView Adapter that shows a list of peripherals.
 */
class PeripheralChildListAdapter(
    val context: Context,
    private val peripherals: ArrayList<Peripheral>?,
    val isPaired: Boolean,
    val picasso: Picasso
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This starts as an empty reference, so any click before setOnClickListener is ignored.
     */
    private var wOnClickListener: WeakReference<OnClickListener?> = WeakReference(null)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToParent is false because RecyclerView attaches the row view itself.
        return PeripheralHolder(BelnovelAdapterSelectPeripheralBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates PeripheralHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as PeripheralHolder).bind(if (peripherals != null) peripherals[position] else null)
    }

    /**
     * A null list is treated as empty, so onBindViewHolder is then never called.
     */
    override fun getItemCount() = if (peripherals != null) peripherals.size else 0

    /**
     * Registers this class's event listener; it is held through a weak reference.
     */
    fun setOnClickListener(onClickListener: OnClickListener) {
        // Replaces any earlier listener, since only one is kept.
        wOnClickListener = WeakReference(onClickListener)
    }

    /**
     * Interface with event listeners.
     */
    interface OnClickListener {
        /**
         * isPaired is the adapter-wide flag, not a property of the tapped peripheral.
         */
        fun onClick(peripheral: Peripheral?, isPaired: Boolean)
        fun onDeleteClick(peripheral: Peripheral?)
    }

    /**
     * ViewHolder describes an item view */
    inner class PeripheralHolder(private val binding: BelnovelAdapterSelectPeripheralBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Binds a peripheral to the item view and wires its click events.
         */
        fun bind(pastPeripheral: Peripheral?) {
            // Shows a blank manufacturer when there is no peripheral.
            binding.adapterSelectPeripheralText.text = pastPeripheral?.manufacturer ?: ""
            // The model is appended straight after the localized label with no separator.
            binding.adapterSelectPeripheralText2.text =
                binding.root.context.resources.getString(R.string.str_model_belnovel) + "" + pastPeripheral?.model
            // Only BT and OCR show a badge. Every other case hides it, which also clears a badge
            // left on a recycled row.
            when (pastPeripheral?.connectionType) {
                Peripheral.ConnectionType.BT -> {
                    binding.adapterSelectPeripheralBleIcon.visibility = View.VISIBLE
                    binding.adapterSelectPeripheralBleIcon.setImageResource(R.drawable.belnovel_ic_bluetooth_badge)
                }
                Peripheral.ConnectionType.OCR -> {
                    binding.adapterSelectPeripheralBleIcon.visibility = View.VISIBLE
                    binding.adapterSelectPeripheralBleIcon.setImageResource(R.drawable.belnovel_vital_snap)
                }
                else -> binding.adapterSelectPeripheralBleIcon.visibility = View.GONE
            }
            (if(pastPeripheral!=null) Log.d("jordan",pastPeripheral.imageUrl) else Log.d("jordan","Image url is null"))
            // The URL is passed through even when it is null, and loading is left to
            // ImageLoaderUtils.
            ImageLoaderUtils.loadImageInViewHolder(pastPeripheral?.imageUrl, binding.adapterSelectPeripheralIcon, picasso)
            binding.mainLayout.setOnClickListener { v: View? ->
                val onClickListener = wOnClickListener.get()
                if (onClickListener != null) {
                    onClickListener.onClick(pastPeripheral, isPaired)
                }
            }
            binding.swipeLayout.deleteLayout.setOnClickListener { v: View? ->
                showDeleteDialog(pastPeripheral, context)
            }
            // Both branches set the lock so that a recycled row never keeps the previous row's
            // drag state. Unpaired rows cannot be swiped open.
            if (isPaired) {
                binding.lytContainer.setLockDrag(false)
            } else {
                binding.lytContainer.setLockDrag(true)
            }
        }
    }

    /**
     * Asks the user to confirm removing the peripheral.
     */
    private fun showDeleteDialog(pastPeripheral: Peripheral?, context: Context) {
        // Uses the adapter's context rather than the row view's context. The negative button only
        // dismisses the dialog.
        AppDialog(context).setTitle(context.resources.getString(R.string.delete))
            .setMessage(context.resources.getString(R.string.are_you_sure_you_want_to_remove))
            .setPositiveButton(context.getString(R.string.cp_yes)) { dialog: DialogInterface, which: Int ->
                val onClickListener = wOnClickListener.get()
                if (onClickListener != null) {
                    onClickListener.onDeleteClick(pastPeripheral)
                }
            }
            .setNegativeButton(context.getString(R.string.cp_no)) { dialog: DialogInterface, id: Int -> dialog.dismiss() }.show()
    }
}
