/*
 * Shows peripherals in groups: each row of the outer list is one key of the map, with the key as
 * its header and a nested RecyclerView that lists that key's peripherals through a
 * PeripheralChildListAdapter. Row order and count come from a copy of the map's keys taken once at
 * construction. Every nested adapter gets the same click callback and Picasso instance.
 */
package com.selbevan.belnovel_package.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selbevan.patient.vitals.belnovel.ui.adapter.PeripheralChildListAdapter
import com.selbevan.belnovel_package.R
import com.selbevan.belnovel_package.databinding.ItemPeropheralListViewBinding
import com.selbevan.belnovel_package.utils.SimpleDividerItemDecoration
import com.squareup.picasso.Picasso
import com.belnovel.mobile.Peripheral

class PeripheralListAdapter(
    val context: Context,
    private val map: HashMap<String, ArrayList<Peripheral>>,
    private val callback: PeripheralChildListAdapter.OnClickListener,
    private val picasso: Picasso
) : RecyclerView.Adapter<PeripheralListAdapter.PeripheralViewHolder>() {
    /**
     * Positions index into this copy, so keys added to the map later never get a row, and a key
     * removed later gives bind a null list. Row order is whatever order the HashMap iterates in.
     */
    private val allKeys: List<String> = map.keys.toList()

    override fun onBindViewHolder(holder: PeripheralViewHolder, position: Int) {
        val key = allKeys[position]
        holder.bind(key, map[key])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PeripheralViewHolder {
        val binding = ItemPeropheralListViewBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return PeripheralViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return allKeys.size
    }

    inner class PeripheralViewHolder(private val binding: ItemPeropheralListViewBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(title: String, peripherals: ArrayList<Peripheral>?) {
            binding.tvHeaderName.text = title
            // A rebound row keeps the divider it already has.
            if (binding.rvPeripheralItem.itemDecorationCount == 0)
                binding.rvPeripheralItem.addItemDecoration(SimpleDividerItemDecoration(context))
            // Only the group whose title equals the recent_devices string marks its child adapter
            // as history.
            val isHistory = title == context.getString(R.string.recent_devices)
            // A new child adapter is built on every bind and replaces the one a recycled holder
            // had before.
            val peripheralChildListAdapter =
                PeripheralChildListAdapter(context, peripherals, isHistory, picasso)
            peripheralChildListAdapter.setOnClickListener(callback)
            binding.rvPeripheralItem.adapter = peripheralChildListAdapter
        }

    }

}
