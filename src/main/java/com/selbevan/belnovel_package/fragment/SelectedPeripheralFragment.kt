/*
 * Shows a grouped list of Bluetooth peripherals, lets the user pick one, and takes the pick
 * through permissions, Bluetooth enabling and a connection-type check before reading vitals.
 * Arguments supply the flags and the recent and available lists, which are grouped into
 * peripheralMap and bound to the list adapter. A tap runs listener.onClick, then
 * requestBLEPermissions, then onBluetooth or onRequestPermissionsResult, then onActivityResult and
 * callBelnovel, and finally setResult. setResult either shows a BluetoothReadFragment dialog or
 * launches BluetoothActivity. Readings go out through BelnovelPackagePlugin.methodChannel as
 * "result" and the host activity finishes, and the peripheral and isPairing fields set by the tap
 * carry the choice through those callbacks.
 */
package com.selbevan.belnovel_package.fragment

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.selbevan.patient.vitals.belnovel.ui.adapter.PeripheralChildListAdapter
import com.selbevan.belnovel_package.R
import com.selbevan.belnovel_package.BelnovelPackagePlugin
import com.selbevan.belnovel_package.activity.BluetoothActivity
import com.selbevan.belnovel_package.adapter.PeripheralListAdapter
import com.selbevan.belnovel_package.databinding.BelnovelSelectPeripheralFragmentViewBinding
import com.selbevan.belnovel_package.listener.PeripheralDataListener
import com.selbevan.belnovel_package.model.PeripheralType
import com.selbevan.belnovel_package.model.UserData
import com.selbevan.belnovel_package.utils.BelnovelUtils
import com.selbevan.belnovel_package.utils.IntentKey
import com.selbevan.belnovel_package.widget.CustomizeAlertDialog
import com.squareup.picasso.Picasso
import com.belnovel.mobile.Peripheral
import com.belnovel.mobile.ble.BluetoothPeripheral
import org.json.JSONArray
import unnamed.ActiveVital
import java.io.Serializable

/*
 * @SelectedPeripheralFragment
 * This is a fragment class which contains the logic and calling belnovel api perform some operation.
 */
class SelectedPeripheralFragment : Fragment() {

    /**
     * Set to the host activity in setUpFragment and used for the permission-denied toast, so it
     * stays null until onViewCreated has run.
     */
    private var ctx: Context? = null
    /**
     * Holds at most two groups, keyed by the localized recent_devices and all_devices strings, and
     * the adapter is handed this same map instance.
     */
    var peripheralMap = HashMap<String, ArrayList<Peripheral>>()
    /**
     * When true, taps on paired items are ignored and a BluetoothActivity result is not forwarded
     * or followed by finishing the activity.
     */
    var isFromManageDevices: Boolean = false

    /**
     * Assigned only when the arguments carry PERIPHERAL_TYPE; onDeleteClick reads it, so deleting
     * needs that argument to have been present.
     */
    lateinit var peripheralType: PeripheralType
    private var peripheralListAdapter: PeripheralListAdapter? = null
    /**
     * Assigned by onClick from the tapped item; callBelnovel and setResult read it, so a tap must
     * set it before Bluetooth is enabled.
     */
    lateinit var peripheral: BluetoothPeripheral
    /**
     * Starts as an unshown instance so isDialogVisible can be asked before any reading dialog
     * exists; showDialog replaces it each time.
     */
    private var bluetoothReadFragment = BluetoothReadFragment()
    private var isFromGuidedDashboard: Boolean = false
    /**
     * Set from outside through isVitalActivityFinishRequired and acted on at the next onResume.
     */
    private var isActivityFinishRequired: Boolean = false
    /**
     * Comes from the tapped item and picks the reading dialog (true) or BluetoothActivity (false)
     * in setResult.
     */
    private var isPairing: Boolean = false
    private lateinit var binding: BelnovelSelectPeripheralFragmentViewBinding

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // The parent is not attached here because the fragment manager adds the returned root
        // itself.
        binding = BelnovelSelectPeripheralFragmentViewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpFragment()
    }

    /**
     * The flags are read before setPeripheralData because it checks isFromGuidedDashboard to show
     * the empty label.
     */
    private fun setUpFragment() {
        ctx = activity

        // requireArguments throws when the fragment was created without a Bundle; absent keys
        // leave both flags false.
        if (requireArguments().containsKey(IntentKey.IS_FROM_GUIDED_DASHBOARD)) {
            isFromGuidedDashboard =
                requireArguments().getBoolean(IntentKey.IS_FROM_GUIDED_DASHBOARD)
        }

        if (requireArguments().containsKey(IntentKey.IS_FROM_MANAGED_DEVICES)) {
            isFromManageDevices =
                requireArguments().getBoolean(IntentKey.IS_FROM_MANAGED_DEVICES)
        }

        setPeripheralData()
        setAdapter()
    }

    private fun setPeripheralData() {
        val pastPeripheralList: ArrayList<Peripheral>? =
                if (requireArguments().containsKey(IntentKey.PAST_PERIPHERAL_LIST)) {
                    // A missing or null list becomes null, and getPeripheralMapData then skips
                    // that group.
                    requireArguments().getSerializable(IntentKey.PAST_PERIPHERAL_LIST) as ArrayList<Peripheral>?
                } else {
                    null
                }

        val peripheralList: ArrayList<Peripheral>? =
                if (requireArguments().containsKey(IntentKey.PERIPHERAL_LIST)) {
                    requireArguments().getSerializable(IntentKey.PERIPHERAL_LIST) as ArrayList<Peripheral>?
                } else {
                    null
                }

        if (requireArguments().containsKey(IntentKey.PERIPHERAL_TYPE)) {
            peripheralType =
                requireArguments().getSerializable(IntentKey.PERIPHERAL_TYPE) as PeripheralType
        }

        // group the peripherals into recent and all devices
        getPeripheralMapData(pastPeripheralList, peripheralList)

        // The empty-state label is only ever shown here, never hidden, and only on the guided
        // dashboard with no recent devices.
        if (isFromGuidedDashboard) {
            if (pastPeripheralList.isNullOrEmpty()) {
                binding.tvNoDataAvailable.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A new adapter is built on every call rather than notifying the old one, so it always reads
     * the current map.
     */
    private fun setAdapter() {
        peripheralListAdapter = PeripheralListAdapter(requireContext(), peripheralMap, listener, Picasso.get())
        binding.activitySelectPeripheralList.adapter = peripheralListAdapter
    }

    private val listener: PeripheralChildListAdapter.OnClickListener = object :
        PeripheralChildListAdapter.OnClickListener {

        override fun onClick(bluetoothPeripheral: Peripheral?, isPaired: Boolean) {
            isPairing = isPaired

            // Coming from manage devices, tapping an already paired device does nothing at all.
            if (isFromManageDevices && isPairing) return

            // A null item leaves the earlier selection in place, and a non-Bluetooth Peripheral
            // fails the cast with ClassCastException.
            bluetoothPeripheral?.let {
                peripheral = it as BluetoothPeripheral
            }

            requestBLEPermissions()
        }

        override fun onDeleteClick(peripheral: Peripheral?) {
            // Remove the peripheral from the user's recent peripherals, kept with the user's data,
            // and from the arguments that onResume rebuilds the list from
            UserData.getInstance(requireContext()).removeRecentPeripheral(peripheral)
            (requireArguments().getSerializable(IntentKey.PAST_PERIPHERAL_LIST) as ArrayList<Peripheral>?)?.remove(peripheral)
            // Cleared first because getPeripheralMapData only adds groups, so a group whose list
            // is now empty would otherwise stay on screen.
            peripheralMap.clear()

            val peripheralModel = BelnovelUtils.getPeripheralModel(peripheralType, requireContext())
            val availablePeripheralList = peripheralModel.filteredPeripheralList
            val pastAvailablePeripheralList = peripheralModel.filteredPastPeripheralList
            // get matched peripheral data
            getPeripheralMapData(pastAvailablePeripheralList, availablePeripheralList)

            // Set adapter to recycler view
            setAdapter()
        }
    }

    /**
     * Adds only non-empty groups and never removes one. Example: with an empty past list and
     * available [A, B], only all_devices maps to [A, B], and any earlier recent_devices entry
     * survives unless the map was cleared. Callers ignore the returned map and read the field.
     */
    private fun getPeripheralMapData(
        pastAvailablePeripherals: ArrayList<Peripheral>?,
        availablePeripherals: ArrayList<Peripheral>?
    ): HashMap<String, ArrayList<Peripheral>> {
        // add older available peripherals into main group
        if (!pastAvailablePeripherals.isNullOrEmpty()) {
            peripheralMap[getString(R.string.recent_devices)] =
                pastAvailablePeripherals
        }

        // add new available peripherals into main group
        if (!availablePeripherals.isNullOrEmpty()) {
            peripheralMap[getString(R.string.all_devices)] =
                availablePeripherals
        }
        return peripheralMap
    }

    /**
     * Yes forces the pairing path, so the reading dialog opens for this peripheral; No only
     * dismisses, which ends the flow for that tap.
     */
    private fun showGlucoseReadingConfirmationDialog(bluetoothPeripheral: BluetoothPeripheral?) {
        CustomizeAlertDialog(
                requireContext(),
                object : CustomizeAlertDialog.OnDialogClickListener {
                    override fun onDialogPositiveButtonClick(dialog: CustomizeAlertDialog) {
                        // The !! throws on null; callBelnovel always passes the already assigned
                        // peripheral field.
                        peripheral = bluetoothPeripheral!!
                        isPairing = true
                        setResult()
                        dialog.dismiss()
                    }

                    override fun onDialogNegativeButtonClick(dialog: CustomizeAlertDialog) {
                        dialog.dismiss()
                    }

                })
                .setSubTitle(resources.getString(R.string.glucose_recording_confirmation_msg))
                .setPositiveButton(resources.getString(R.string.cp_yes))
                .setNegativeButton(resources.getString(R.string.cp_no))
                .showDialog()
    }

    private fun setResult() {

        // Read in the dialog while pairing, otherwise open the bluetooth activity
        if (isPairing) {
            showDialog(peripheral)
        } else {
            callBluetoothActivity(peripheral)
        }
    }

    /**
     * Guided dashboard is always sent as false, and the pairing extra is the peripheral's
     * requiresPairing value, or null for a null peripheral.
     */
    private fun callBluetoothActivity(bluetoothPeripheral: BluetoothPeripheral?) {
        val intent = Intent(requireContext(), BluetoothActivity::class.java)
        intent.putExtra(IntentKey.PERIPHERAL, bluetoothPeripheral as Serializable?)
        intent.putExtra(IntentKey.IS_FROM_GUIDED_DASHBOARD, false)
        intent.putExtra(IntentKey.IS_FROM_MANAGED_DEVICES, isFromManageDevices)
        intent.putExtra(IntentKey.IS_PAIRING, bluetoothPeripheral?.requiresPairing() as Serializable?)
        startForResult.launch(intent)
    }
    /**
     * Registered while the fragment is constructed, as registerForActivityResult must be called
     * before the fragment is created. A null KEY_VITAL extra is sent as the text "null", because
     * toString on a null String? returns that.
     */
    private val startForResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->

        if (result.resultCode == Activity.RESULT_OK) {
            if (!isFromManageDevices) {
                val data = result.data
                val resultJsonString = data?.getStringExtra(BluetoothReadFragment.KEY_VITAL)
                BelnovelPackagePlugin.methodChannel.invokeMethod("result", resultJsonString.toString())
                activity?.finish()
            }
        }
    }
    /**
     * Cancelling does nothing. An update must parse as a JSON array, or JSONArray throws, and only
     * a non-empty array is returned and closes the activity.
     */
    private val peripheralListener: PeripheralDataListener = object : PeripheralDataListener {
        override fun cancelPeripheralVital() {
        }

        override fun updatePeripheralVitalData(vitalJson: String) {
            val resultArray = JSONArray(vitalJson)
            if (resultArray.length() > 0) {
                returnDataToFlutter(vitalJson)
            }
        }
    }

    private fun showDialog(bluetoothPeripheral: BluetoothPeripheral) {
        // Guards against stacking a second reading dialog while one is already showing.
        if (!bluetoothReadFragment.isDialogVisible()) {
            bluetoothReadFragment =
                    BluetoothReadFragment.newInstance(
                        bluetoothPeripheral,
                        peripheralListener,
                        false
                    )

            // get active vitals data to read their values from bluetooth device
            bluetoothReadFragment.setActiveVitalsList(ActiveVital.activeVitals)

            bluetoothReadFragment.show(childFragmentManager, "dialog")
        }
    }

    /**
     * Sends the raw JSON string on the plugin's method channel and finishes the host activity, so
     * it needs the fragment to be attached.
     */
    private fun returnDataToFlutter(vitalJson: String) {
        BelnovelPackagePlugin.methodChannel.invokeMethod("result", vitalJson)
        requireActivity().finish()
    }

    /**
     * Compared in onActivityResult to recognise the enable-Bluetooth request.
     */
    private val REQUEST_ENABLE_BT = 1

    /**
     * When BelnovelUtils reports the permissions as granted, the flow goes straight to
     * onBluetooth; otherwise the answer arrives in onRequestPermissionsResult.
     */
    private fun requestBLEPermissions() {
        if (BelnovelUtils.isPermissionGranted(context)) {
            onBluetooth()
        } else {
            // From Android 12 the runtime Bluetooth permissions replace the old location-based
            // set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ), REQUEST_BLE_PERMISSIONS
                )
            } else {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ), REQUEST_BLE_PERMISSIONS
                )
            }
        }
    }

    /**
     * Declared after requestBLEPermissions, but it is initialised during construction, before any
     * tap can call that method.
     */
    private val REQUEST_BLE_PERMISSIONS = 2
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_BLE_PERMISSIONS) {
            // Only the first three grant results are checked. On S and later these are scan,
            // advertise and connect; on older versions they are BLUETOOTH, BLUETOOTH_ADMIN and
            // fine location. An interrupted request has none and counts as denied.
            if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED && grantResults.getOrNull(1) == PackageManager.PERMISSION_GRANTED
                && grantResults.getOrNull(2) == PackageManager.PERMISSION_GRANTED
            ) {
                onBluetooth()
            } else {
                Toast.makeText(
                    ctx,
                    resources.getString(R.string.str_permission_denied),
                    Toast.LENGTH_LONG
                ).show()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Reacts only to an accepted enable-Bluetooth request; a refusal ends the flow without any
     * message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ENABLE_BT) {
            callBelnovel()
        }
    }

    private fun callBelnovel() {
        // Check for the connection type and handle selected peripheral as per the connection type
        when (peripheral.connectionType ?: return) {
            Peripheral.ConnectionType.BT ->
                if (isPairing) {
                    // Matched ignoring case, so "glucose meter" also triggers the confirmation
                    // dialog before a paired reading.
                    if (peripheral.peripheralType.equals("Glucose Meter",true)) {
                        showGlucoseReadingConfirmationDialog(peripheral)
                    } else {
                        isPairing = true
                        setResult()
                    }
                } else {
                    isPairing = false
                    setResult()
                }
            else -> {}
        }
    }

    /**
     * The cast needs an attached fragment, since a null context cannot be cast to
     * BluetoothManager.
     */
    private fun onBluetooth() {
        val manager = context?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter: BluetoothAdapter? = manager.adapter

        // Ask to enable Bluetooth when the device has an adapter that is switched off
        if (adapter?.isEnabled == false) {
            val enableBTIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT)
        } else {
            callBelnovel()
        }
    }

    /**
     * Stores the flag and returns it unchanged; finishing happens only at the next onResume.
     */
    fun isVitalActivityFinishRequired(isVitalFinishRequired: Boolean): Boolean {
        isActivityFinishRequired = isVitalFinishRequired
        return isActivityFinishRequired
    }

    /**
     * The list is rebuilt from the arguments on every resume, including the first, which repeats
     * the build from onViewCreated, and even when finish has just been requested.
     */
    override fun onResume() {
        super.onResume()
        if (isActivityFinishRequired) requireActivity().finish()
        setPeripheralData()
        setAdapter()
    }

    companion object
}
