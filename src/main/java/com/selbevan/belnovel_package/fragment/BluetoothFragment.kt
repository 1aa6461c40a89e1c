/*
 * Runs one Bluetooth peripheral screen in either pairing or reading mode. The host must call
 * setPairMode or setReadMode before the view is created, because initView reads the lateinit
 * peripheral. The pair button calls connect. In pairing mode it starts the controller's pairing
 * and shows progress, and pairingListener posts each result to the UI thread and reports it to the
 * weakly held Listener. In read mode the peripheral is saved as recent, and the screen either
 * opens a BluetoothReadFragment dialog, whose vitals come back through peripheralListener and are
 * returned to the calling activity, or finishes at once. onStop cancels the controller and
 * silences the failures that follow.
 */
package com.selbevan.belnovel_package.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.selbevan.belnovel_package.R
import com.selbevan.belnovel_package.databinding.BelnovelFragmentBluetoothBinding
import com.selbevan.belnovel_package.listener.PeripheralDataListener
import com.selbevan.belnovel_package.model.UserData
import com.selbevan.belnovel_package.utils.ImageLoaderUtils
import com.selbevan.belnovel_package.utils.VitalsNavigationHelper
import com.belnovel.mobile.ble.BluetoothError
import com.belnovel.mobile.ble.BluetoothPeripheral
import com.belnovel.mobile.ble.BluetoothPeripheralController
import com.belnovel.mobile.ble.BluetoothPeripheralControllerListener
import com.belnovel.mobile.record.Record
import java.lang.ref.WeakReference
import org.json.JSONArray
import unnamed.ActiveVital

class BluetoothFragment : Fragment() {
    private lateinit var binding: BelnovelFragmentBluetoothBinding

    interface Listener {
        fun onSuccess(records: List<Record>?)
        fun onFail(error: BluetoothError)
    }

    private var controller: BluetoothPeripheralController? = null
    private lateinit var peripheral: BluetoothPeripheral

    /**
     * Held weakly, so this fragment does not keep the listener alive; if it has been collected,
     * its callbacks are skipped without notice.
     */
    private var weakListener: WeakReference<Listener?> = WeakReference(null)
    private var isPairingMode = true
    /**
     * Set by onStop and cleared only when connect starts a new pairing.
     */
    private var isCanceling = false
    private var isFromGuidedDashboard: Boolean = false
    private var isFromManageDevices: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        binding = BelnovelFragmentBluetoothBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private val peripheralListener = object : PeripheralDataListener {
        override fun updatePeripheralVitalData(vitalJson: String?) {
            // Parsed only to test whether the array is empty. In the guided-dashboard case the
            // data is thrown away and the activity finishes with result code 123 and no extras.
            val jsonArray = JSONArray(vitalJson)
            if (isFromGuidedDashboard) {
                val returnIntent = Intent()
                activity?.setResult(123, returnIntent)
                requireActivity().finish()
            } else {
                // An empty array leaves the activity open and returns nothing.
                if (jsonArray.length() > 0 && vitalJson != null) {
                    returnDataToFlutter(vitalJson)
                }
            }
        }

        override fun cancelPeripheralVital() {
            Log.d("BluetoothFragment", "cancelPeripheralVital")
        }
    }


    fun connect() {
        if (isPairingMode) {
            // Pair flow
            binding.fragmentBluetoothInstructions.setText(peripheral.pairingInstruction)
            // A new pairing reports its failures again after onStop cancelled the last one.
            isCanceling = false
            controller?.pairPeripheral(peripheral, pairingListener)
            binding.fragmentBluetoothLoadingIndicator.layoutRoot.visibility = View.VISIBLE
            layoutShowHide(true)
        } else {
            // Reading Vitals
            binding.fragmentBluetoothInstructions.setText(peripheral.instruction)
            // The peripheral is recorded as recent before any reading takes place.
            UserData.getInstance(requireContext()).addRecentPeripheral(peripheral)
            if (!isFromManageDevices) {
                showBelnovelDialog(peripheral)
            } else {
                Toast.makeText(
                    context, R.string.belnovel_pairing_success,
                    Toast.LENGTH_LONG
                ).show()
                // From manage devices, no reading is taken; the activity finishes with RESULT_OK
                // and an empty string as the vital extra.
                returnDataToFlutter("")
            }
        }
    }

    private val pairingListener = object : BluetoothPeripheralControllerListener {
        override fun onPeripheralDiscovered(
            controller: BluetoothPeripheralController,
            peripheral: BluetoothPeripheral
        ) {
            // post runs the update on the view's UI thread, whichever thread the controller calls
            // back on.
            binding.fragmentBluetoothInstructions.post {
                binding.fragmentBluetoothInstructions.setText(R.string.pairing)
            }
        }

        override fun onSuccess(
            controller: BluetoothPeripheralController,
            peripheral: BluetoothPeripheral,
            records: List<Record>
        ): Boolean {
            binding.fragmentBluetoothInstructions.post {
                success()
                // The listener gets null instead of the records the controller delivered.
                weakListener.get()?.onSuccess(null)
            }
            return false
        }

        override fun onFail(
            controller: BluetoothPeripheralController,
            peripheral: BluetoothPeripheral,
            error: BluetoothError
        ) {
            // Once onStop has started a cancel, later failures of that pairing are neither shown
            // nor reported to the listener.
            if (!isCanceling) {
                binding.fragmentBluetoothInstructions.post {
                    fail(error)
                }
            }
        }
    }

    private fun initView() {
        // A new controller is made each time the view is created, so a controller from an earlier
        // view is not reused.
        controller = BluetoothPeripheralController()

        binding.fragmentBluetoothLoadingIndicator.layoutRoot.visibility = View.INVISIBLE
        binding.fragmentBluetoothSuccess.visibility = View.INVISIBLE
        // Fails if neither setPairMode nor setReadMode has set the peripheral yet.
        ImageLoaderUtils.loadImage(peripheral.imageUrl, binding.fragmentBluetoothDeviceImage)
        binding.fragmentBluetoothInstructions.setText(peripheral.pairingInstruction)
        binding.pairButton.setOnClickListener { connect() }
        // opening belnovel help
        binding.helpButton.setOnClickListener {
            VitalsNavigationHelper.navigateToBelnovelHelp(requireContext())
        }
    }

    private fun showBelnovelDialog(bluetoothPeripheral: BluetoothPeripheral) {
        val bluetoothReadFragment = BluetoothReadFragment()
        if (!bluetoothReadFragment.isDialogVisible()) {
            val dialog =
                BluetoothReadFragment.newInstance(bluetoothPeripheral, peripheralListener, true)
            // The dialog gets the active vitals list from ActiveVital.activeVitals before it is
            // shown.
            dialog.setActiveVitalsList(ActiveVital.activeVitals)
            dialog.show(childFragmentManager, "dialog")
        }
    }

    private fun returnDataToFlutter(vitalJson: String) {
        val returnIntent = Intent()
        returnIntent.putExtra(BluetoothReadFragment.KEY_VITAL, vitalJson)
        // The vital JSON goes back under BluetoothReadFragment.KEY_VITAL, and the activity is then
        // finished.
        activity?.setResult(Activity.RESULT_OK, returnIntent)
        requireActivity().finish()
    }

    /**
     * Must run before the view is created. Pairing mode makes connect start pairing instead of
     * reading.
     */
    fun setPairMode(
        peripheral: BluetoothPeripheral,
        listener: Listener,
        isFromGuidedDashboard: Boolean,
        isFromManageDevices: Boolean
    ) {
        this.isPairingMode = true
        this.isFromManageDevices = isFromManageDevices
        this.weakListener = WeakReference(listener)
        this.peripheral = peripheral
        this.isFromGuidedDashboard = isFromGuidedDashboard
    }

    /**
     * Same inputs as setPairMode, but connect will then take a reading or finish, with no pairing
     * step.
     */
    fun setReadMode(
        peripheral: BluetoothPeripheral,
        listener: Listener,
        isFromGuidedDashboard: Boolean,
        isFromManageDevices: Boolean
    ) {
        this.isPairingMode = false
        this.weakListener = WeakReference(listener)
        this.peripheral = peripheral
        this.isFromGuidedDashboard = isFromGuidedDashboard
        this.isFromManageDevices = isFromManageDevices
    }

    /**
     * Hides the loading indicator and shows the pair layout again; success, fail and onStop all
     * start with this.
     */
    private fun stopLoad() {
        binding.fragmentBluetoothLoadingIndicator.layoutRoot.visibility = View.GONE
        layoutShowHide(false)
    }

    private fun layoutShowHide(showProgress: Boolean) {
        if (showProgress) {
            binding.pairLayout.visibility = View.GONE
            binding.progressBarLayout.visibility = View.VISIBLE
        } else {
            binding.pairLayout.visibility = View.VISIBLE
            binding.progressBarLayout.visibility = View.GONE
        }
    }

    /**
     * Beyond stopLoad, this shows the success mark and the success text.
     */
    private fun success() {
        stopLoad()
        binding.fragmentBluetoothInstructions.setText(R.string.success)
        binding.fragmentBluetoothSuccess.visibility = View.VISIBLE
        layoutShowHide(false)
    }

    private fun fail(error: BluetoothError) {
        stopLoad()
        binding.fragmentBluetoothInstructions.setText(R.string.failed)
        // The listener is told only after the screen has been reset, and not at all if it has been
        // collected.
        weakListener.get()?.onFail(error)
    }


    /**
     * If the screen stops while pairing runs, the pairing is cancelled, isCanceling stops its late
     * failures from being shown, and stopLoad leaves the pair layout ready for a retry.
     */
    override fun onStop() {
        super.onStop()
        controller?.let {
            isCanceling = true
            it.cancel()
        }
        stopLoad()
    }
}
