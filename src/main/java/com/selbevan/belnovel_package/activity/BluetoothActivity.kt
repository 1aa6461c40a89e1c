/*
 * Hosts one BluetoothFragment at a time. It is set up to pair with or to read the peripheral taken
 * from the intent, and both origin flags are passed on unchanged. The fragment reports back
 * through the Listener callbacks. onSuccess swaps in a fresh read-mode fragment in the container,
 * while onFail only shows the error message as a long toast and leaves the current fragment in
 * place.
 */
package com.selbevan.belnovel_package.activity

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.belnovel.mobile.ble.BluetoothError
import com.belnovel.mobile.ble.BluetoothPeripheral
import com.belnovel.mobile.record.Record
import com.selbevan.belnovel_package.R
import com.selbevan.belnovel_package.databinding.ActivityBluetoothBinding
import com.selbevan.belnovel_package.fragment.BluetoothFragment
import com.selbevan.belnovel_package.utils.FragmentUtils
import com.selbevan.belnovel_package.utils.IntentKey

/**
 * Pairs the "peripheral" extra, or reads it when "isPairing" is false; after a successful pairing
 * it goes on to reading. The result is the one that [BluetoothFragment] sets.
 */
class BluetoothActivity : AppCompatActivity(), BluetoothFragment.Listener {

    private lateinit var binding: ActivityBluetoothBinding
    private lateinit var peripheral: BluetoothPeripheral
    private var isFromGuidedSession = false
    private var isFromManagedDevice = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBluetoothBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The cast fails if the extra is missing or holds another type, so every caller must put a
        // BluetoothPeripheral under this key.
        peripheral = intent.getSerializableExtra(IntentKey.PERIPHERAL) as BluetoothPeripheral
        isFromGuidedSession = intent.getBooleanExtra(IntentKey.IS_FROM_GUIDED_DASHBOARD, false)
        isFromManagedDevice = intent.getBooleanExtra(IntentKey.IS_FROM_MANAGED_DEVICES, false)
        // Skipped on recreation, where the fragment manager brings back the existing fragment
        // instead of starting pairing or reading over again.
        if (savedInstanceState == null) {
            show(intent.getBooleanExtra(IntentKey.IS_PAIRING, false))
        }
    }

    /** A new screen in pair or read mode, set before its view exists. */
    private fun show(pairing: Boolean) {
        if (pairing) binding.title.setText(R.string.pairing) else binding.title.text = peripheral.name
        val fragment = BluetoothFragment()
        if (pairing) {
            fragment.setPairMode(peripheral, this, isFromGuidedSession, isFromManagedDevice)
        } else {
            fragment.setReadMode(peripheral, this, isFromGuidedSession, isFromManagedDevice)
        }
        FragmentUtils.replaceFragmentWithoutStack(this, fragment, R.id.container)
    }

    override fun onSuccess(records: List<Record>?) {
        // The records are ignored. This runs after either a pairing or a read succeeds, and each
        // time it replaces the fragment with a new read-mode one for the same peripheral.
        show(false)
    }

    override fun onFail(error: BluetoothError) {
        Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show()
    }
}
