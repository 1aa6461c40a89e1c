/*
 * Reads vitals from one Bluetooth peripheral inside a dialog, lets the user confirm the newest
 * recent reading, and passes it on as a JSON string. newInstance puts the peripheral in the
 * arguments and sets two static flags. onViewCreated registers BLE_LISTENER through setReadMode,
 * makes sure the adapter is on, and connect then starts controller.readFromPeripheral with
 * READING_LISTENER. Controller callbacks are posted to the UI thread, and success reaches
 * setConfirmReading, which picks a reading and shows it through setReading. Save calls setRecord,
 * which turns the reading into JSON for PeripheralDataListener.updatePeripheralVitalData;
 * setRecordList is a second way in that skips the controller.
 */
package com.selbevan.belnovel_package.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selbevan.belnovel.belnovel.model.ReadingType;
import com.selbevan.belnovel_package.R;
import com.selbevan.belnovel_package.activity.BluetoothActivity;
import com.selbevan.belnovel_package.listener.PeripheralDataListener;
import com.selbevan.belnovel_package.model.UserData;
import com.selbevan.belnovel_package.utils.ImageLoaderUtils;
import com.selbevan.belnovel_package.utils.IntentKey;
import com.selbevan.belnovel_package.utils.RecordFormatter;
import com.selbevan.belnovel_package.utils.Utils;
import com.selbevan.belnovel_package.utils.VitalsNavigationHelper;
import com.selbevan.belnovel_package.widget.CustomizeAlertDialog;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.ble.BluetoothError;
import com.belnovel.mobile.ble.BluetoothPeripheral;
import com.belnovel.mobile.ble.BluetoothPeripheralController;
import com.belnovel.mobile.ble.BluetoothPeripheralControllerListener;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Routine;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This <code>DialogFragment</code> walks the user through reading vitals from a Bluetooth connected peripheral.
 */
public class BluetoothReadFragment extends DialogFragment
{
    /**
     * Callback contract for the result of a read. BLE_LISTENER is the only implementation here,
     * and it is held through weakListener.
     */
    public interface Listener
    {
        public void onFail(BluetoothError error);
        public void onSuccess(List<Record> records);
    }

    /**
     * Keys of the JSON objects built by createPeripheralJsonObj, for example
     * {"vital":"Weight","source":"bluetooth","device":"...","unit":"KG","data":[{"value":...,"date":...}]}.
     */
    public static final String KEY_VITAL = "vital";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_DEVICE = "device";
    public static final String KEY_UNIT = "unit";
    public static final String KEY_DATA = "data";
    public static final String KEY_VALUE = "value";
    public static final String KEY_DATE = "date";
    public static final String KEY_SYSTOLIC_VALUE = "systolicValue";
    public static final String KEY_DIASTOLIC_VALUE = "diastolicValue";
    public static final String KEY_BP_DATA = "bpData";

    /**
     * Comes from the fragment arguments in onViewCreated and can be replaced by setReadMode. It
     * supplies the instructions, the image URL and the device string.
     */
    private BluetoothPeripheral peripheral;
    private BluetoothPeripheralController controller;
    /**
     * Keeps at most one failure dialog open, because BLE_LISTENER.onFail dismisses the previous
     * one before it builds a new one.
     */
    private AlertDialog failDialog;

    private View loadingIndicator;
    private View successIndicator;
    private RelativeLayout confirmLayout;
    public Context context;
    private TextView instructions;
    private TextView peripheralModel;

    /**
     * Starts out empty, so success or failure reported before setReadMode runs reaches no
     * listener. Being weak, it does not keep the listener alive.
     */
    private WeakReference<Listener> weakListener = new WeakReference<Listener>(null);
    /**
     * While true, connect shows the spinner but does not ask the controller for a new read.
     */
    boolean isLoadingStart = false;
    /**
     * The reading chosen by setConfirmReading. It stays null until a reading inside the time
     * window is found, and until then Save does nothing.
     */
    Record mRecord;
    ReadingType readingType;
    public PeripheralDataListener listener;
    /**
     * Set by setRecord when checkActiveVital rejects a vital. notActiveVital then collects the
     * rejected names, each with a leading space, for example " Weight HeartRate".
     */
    boolean isNotActiveVital = false;
    String notActiveVital = "";
    /**
     * Request code that onActivityResult matches to recognise the answer to the Bluetooth enable
     * request.
     */
    public int REQUEST_ENABLE_BT = 1;
    /**
     * Unit preference read in onViewCreated. The value "standard" turns on weight and temperature
     * conversion in dataChangeForMeasurementUnit.
     */
    String metricUnit;
    /**
     * Both flags are static, so every instance shares them and each newInstance call overwrites
     * them. The most recently created fragment decides their values.
     */
    static boolean isProgressDialogVisible;
    static boolean isConvertUnits;
    private List<String> activeVitalsList;
    List<Record> mRecordList;

    /**
     * The peripheral goes into the argument bundle so it survives recreation of the fragment. The
     * listener and the active vitals list are plain fields and are not saved in the bundle. Unit
     * conversion is switched on here.
     */
    public static BluetoothReadFragment newInstance(BluetoothPeripheral peripheral, PeripheralDataListener listener, List<String> activeVitalsList) {
        BluetoothReadFragment fragment = new BluetoothReadFragment();
        isProgressDialogVisible = false;
        isConvertUnits = true;
        Bundle args = new Bundle();
        fragment.setListener(listener);
        fragment.setActiveVitalsList(activeVitalsList);
        args.putSerializable(IntentKey.PERIPHERAL, peripheral);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the other factory, except that the caller chooses whether units are converted and no
     * active vitals list is set.
     */
    public static BluetoothReadFragment newInstance(BluetoothPeripheral peripheral, PeripheralDataListener listener, boolean isConvertUnits) {
        BluetoothReadFragment fragment = new BluetoothReadFragment();
        isProgressDialogVisible = false;
        BluetoothReadFragment.isConvertUnits = isConvertUnits;
        Bundle args = new Bundle();
        fragment.setListener(listener);
        args.putSerializable(IntentKey.PERIPHERAL, peripheral);
        fragment.setArguments(args);
        return fragment;
    }



    public BluetoothReadFragment() {
    }

    public void setListener(PeripheralDataListener listener) {
        this.listener = listener;
    }

    public void setActiveVitalsList(List<String> activeVitalsList) {
        this.activeVitalsList = activeVitalsList;
    }

    public List<String> getActiveVitalsList() {
        return activeVitalsList;
    }

    /**
     * Feeds records in from outside the controller path, runs the confirmation logic and then
     * hides the spinner. The view must already exist, because instructions is used and
     * setConfirmReading calls requireContext.
     */
    public void setRecordList(List<Record> recordList) {
        this.mRecordList = recordList;
        setConfirmReading(instructions, recordList);
        stopLoad();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.belnovel_read_fragment_bluetooth_view, viewGroup, false);
    }

    /**
     * getArguments is expected to hold the bundle made by newInstance. The peripheral must be
     * present, because its image URL is loaded below without a null check.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        controller = new BluetoothPeripheralController();
        // Registering BLE_LISTENER here is what lets later controller results reach
        // setConfirmReading and the failure dialog. The peripheral is also recorded as recently
        // used.
        if(getArguments().getSerializable(IntentKey.PERIPHERAL)!=null){
            peripheral = (BluetoothPeripheral)getArguments().getSerializable(IntentKey.PERIPHERAL);
            setReadMode(peripheral, BLE_LISTENER);
            UserData.getInstance(requireContext()).addRecentPeripheral(peripheral);
        }
        metricUnit = UserData.getInstance(requireContext()).getUnitPreference();

        ImageView imageView = view.findViewById(R.id.fragment_bluetooth_device_image);
        instructions = view.findViewById(R.id.fragment_bluetooth_instructions);
        loadingIndicator = view.findViewById(R.id.fragment_bluetooth_loading_indicator);
        successIndicator = view.findViewById(R.id.fragment_bluetooth_success);
        Button saveButton = view.findViewById(R.id.saveButton);
        Button cancelButton = view.findViewById(R.id.cancelButton);
        confirmLayout = view.findViewById(R.id.confirmLayout);
        ImageView helpIcon = view.findViewById(R.id.helpIcon);
        peripheralModel = view.findViewById(R.id.peripherialModel);

        saveButton.setOnClickListener(saveClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        // Both indicators stay hidden until startLoad or success shows them.
        loadingIndicator.setVisibility(View.INVISIBLE);
        successIndicator.setVisibility(View.INVISIBLE);

        ImageLoaderUtils.INSTANCE.loadImage(peripheral.getImageUrl(), imageView);
        helpIcon.setOnClickListener(view1 ->
                VitalsNavigationHelper.INSTANCE.navigateToBelnovelHelp(context));

        // This must follow the findViewById calls, since connect writes to instructions and
        // peripheralModel. When the progress flag is set, only the loading state is shown and no
        // read is started.
        if (!isProgressDialogVisible) {
            vallidicBluetoothEnabled();
        } else {
            instructions.setText("");
            setDeviceInfo();
            startLoad();
        }

    }

    // Close the dialog and its activity.
    private final View.OnClickListener cancelClickListener = view -> {
        dismiss();
        Objects.requireNonNull(getActivity()).finish();
    };

    // Save the confirmed reading.
    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mRecord!=null){
                setRecord(mRecord);
            }
        }
    };

    // Listen for the success or failure of identifying a device
    private final Listener BLE_LISTENER = new Listener() {
        @Override
        public void onSuccess(List<Record> records) {
            try {
                Objects.requireNonNull(getActivity()).runOnUiThread(() -> setConfirmReading(instructions, records));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFail(final BluetoothError error) {
            try {
                Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                    if (failDialog != null) {
                        failDialog.dismiss();
                        failDialog = null;
                    }

                    // A Pair button is offered only when the peripheral needs pairing and the
                    // error is not itself a pairing failure. setCancelable(false) makes the user
                    // pick one of the buttons.
                    if (peripheral.requiresPairing() && error != BluetoothError.PairingFailure)
                        failDialog = new AlertDialog.Builder(getActivity()).setMessage(error.getMessage())
                                .setPositiveButton(R.string.ok, DIALOG_CANCEL).setNegativeButton(R.string.try_again, DIALOG_TRY_AGAIN)
                                .setNeutralButton(R.string.pair, DIALOG_PAIR).setCancelable(false).show();
                    else
                        failDialog = new AlertDialog.Builder(getActivity()).setMessage(error.getMessage())
                                .setPositiveButton(R.string.ok, DIALOG_CANCEL).setNegativeButton(R.string.try_again, DIALOG_TRY_AGAIN)
                                .setCancelable(false).show();
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Closes both this fragment and the alert.
     */
    private final DialogInterface.OnClickListener DIALOG_CANCEL = (dialog, which) -> {
        dismiss();
        dialog.dismiss();
    };

    /**
     * Starts another read through connect, reusing the same controller and the same listener.
     */
    private final DialogInterface.OnClickListener DIALOG_TRY_AGAIN = (dialog, which) -> {
        connect();
        dialog.dismiss();
    };

    /**
     * Closes both dialogs, then opens BluetoothActivity with the peripheral and its pairing
     * requirement, so pairing happens there.
     */
    private final DialogInterface.OnClickListener DIALOG_PAIR = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
            dismiss();

            final Intent intent = new Intent(context, BluetoothActivity.class);
            intent.putExtra(IntentKey.PERIPHERAL, peripheral);
            intent.putExtra(IntentKey.IS_PAIRING, peripheral.requiresPairing());
            startActivity(intent);
        }
    };

    // The listener responsible for attempting to read a Bluetooth enabled device.
    private final BluetoothPeripheralControllerListener READING_LISTENER = new BluetoothPeripheralControllerListener() {
        @Override
        public void onPeripheralDiscovered(BluetoothPeripheralController controller, BluetoothPeripheral peripheral) {
            instructions.post(() -> instructions.setText(BluetoothReadFragment.this.peripheral.getReadingInstruction()));
        }

        @Override
        public boolean onSuccess(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, final List<Record> records) {
            instructions.post(() -> {
                success();
                Listener listener = BluetoothReadFragment.this.weakListener.get();
                if (listener != null)
                    listener.onSuccess(records);
            });
            return false;
        }

        @Override
        public void onFail(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, final BluetoothError error) {
            instructions.post(() -> fail(error));
        }
    };

    /**
     * Shows the connection instruction and the device name. A peripheral whose connection type is
     * OCR gets only these instructions: no controller read starts and no spinner appears.
     */
    public void connect() {
        instructions.setText(peripheral.getInstruction());
        setDeviceInfo();
        // Begin reading.
        if (peripheral.getConnectionType() != Peripheral.ConnectionType.OCR) {
            if (!isLoadingStart) {
                controller.readFromPeripheral(peripheral, READING_LISTENER);
            }
            startLoad();
        }
    }


    private void setDeviceInfo() {
        if (peripheral != null)
            peripheralModel.setText(peripheral.getManufacturer() + " " + peripheral.getModel());
    }

    /**
     * If the device has no adapter or it is off, the system is asked to enable Bluetooth. The
     * answer arrives in onActivityResult, and only there does connect run.
     */
    private void vallidicBluetoothEnabled() {
        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

        final BluetoothAdapter bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
            connect();
        else
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A refusal, or any other request code, leaves the dialog showing its empty state with no
        // read started.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ENABLE_BT)
            connect();
    }

    // Set the handler to update this Dialog when a piece of data has been gathered or the process has failed.
    public void setReadMode(BluetoothPeripheral peripheral, Listener predicate) {
        weakListener = new WeakReference<>(predicate);
        this.peripheral = peripheral;
    }

    // Initiate the loading of a read.
    private void startLoad() {
        if (loadingIndicator != null)
            loadingIndicator.setVisibility(View.VISIBLE);
    }

    // Cancel the loading of a read.
    private void stopLoad() {
        if (loadingIndicator != null)
            loadingIndicator.setVisibility(View.GONE);
    }

    // Handle the success of receiving data from a device.
    private void success() {
        stopLoad();
        instructions.setText(R.string.success);
        successIndicator.setVisibility(View.VISIBLE);
    }

    // Handle the failure of receiving data from a device.
    private void fail(BluetoothError error) {
        stopLoad();
        instructions.setText(R.string.failed);
        Listener listener = weakListener.get();
        if (listener != null)
            listener.onFail(error);
    }

    /**
     * Cancels the controller so the read does not go on while the fragment is stopped. Nothing in
     * this class restarts the read when the fragment returns.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (controller != null)
            controller.cancel();

        stopLoad();
    }

    /**
     * Keeps only the records not already in the record store, sorts them newest first, and takes
     * the first one that isValidReadingDate accepts. For example, at 10:00 with records at 10:20,
     * 9:50 and 9:40, the 10:20 record is rejected as future and 9:50 (10 minutes old) is chosen.
     * An empty input, all records already stored, or no record in the window each close the
     * dialog.
     */
    private void setConfirmReading(TextView instructionsView, List<? extends Record> list) {
        List<Record> records = new ArrayList<>();
        for (Record record : list) {
            if (!UserData.getInstance(requireContext()).getRecordStore().contains(record)) {
                records.add(record);
            }
        }

        if (list.isEmpty()) {
            dismiss();
        } else if (records.isEmpty()) {
            Log.w("BluetoothActivity", "No new readings found!");
            dismiss();
        } else {
            if (records.size() > 0) {
                Collections.sort(records, new Comparator<Record>() {
                    public int compare(Record left, Record right) {
                        return right.getTimestamp().compareTo(left.getTimestamp());
                    }
                });

                // This placeholder is always overwritten by the loop and is used only when
                // foundValidReading is true.
                Record record = new Record();
                boolean foundValidReading = false;
                for (Record nextRecord : records) {
                    record = nextRecord;
                    if (isValidReadingDate(record.getTimestamp())) {
                        foundValidReading = true;
                        break;
                    }
                }
                if (foundValidReading) {
                    mRecord = record;
                    setReading(instructionsView, record);
                } else {
                    // The dialog is closed before the error is shown. The error dialog is built
                    // from requireContext, not from this fragment's view.
                    dismiss();
                    showVitalRecordErrorDialog();
                }
            }
        }
    }

    private void showVitalRecordErrorDialog() {
        new CustomizeAlertDialog(requireContext(), new CustomizeAlertDialog.OnDialogClickListener() {
            @Override
            public void onDialogPositiveButtonClick(CustomizeAlertDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onDialogNegativeButtonClick(CustomizeAlertDialog dialog) {
                dialog.dismiss();

            }
        }).setTitle(getResources().getString(R.string.belnovel_error_title))
                .setSubTitle(getResources().getString(R.string.updated_vitals_error_msg))
                .setPositiveButton(getResources().getString(R.string.ok))
                .showDialog();


    }

    /**
     * Configure the fragment to display a reading.
     *
     * @param record     The reading to display.
     */
    public void setReading(TextView instructionsView, Record record) {
        if (isVisible()) {


            instructionsView.setText(new RecordFormatter(getActivity(), ContextCompat.getColor(getActivity(), R.color.app_color), ContextCompat.getColor(getActivity(), R.color.app_color)).formatResult(record));
            successIndicator.setVisibility(View.INVISIBLE);
            confirmLayout.setVisibility(View.VISIBLE);

            isValidVital(record);
        }
    }

    /**
     * Checks the timestamp again against the current clock. A reading that has aged past the
     * window since it was chosen produces a message and closes the dialog.
     */
    private void isValidVital(Record record) {
        if (!isValidReadingDate(record.getTimestamp())) {
            Utils.showCustomDialog(context, "", context.getString(R.string.invalid_vital_value_msg));
            dismiss();
        }
    }


    public void dismissDialog() {
        dismiss();
    }

    /**
     * Fills three parallel lists (value, unit, date) plus vitalName, one entry per reported vital.
     * Blood pressure and pulse oximetry add a second heart-rate entry. For example, 120/80 with
     * pulse 72 gives values ["120/80","72"], units ["mmHg","bpm"] and names BloodPressure and
     * HeartRate.
     */
    public void setRecord(Record record) {

        // Determine the type of reading we have.
        readingType = ReadingType.interpretFromRecord(record);

        if (readingType != null) {
            List<String> valueList = new ArrayList<>();
            List<String> unitList = new ArrayList<>();
            List<Date> dateList = new ArrayList<>();
            // The integer format rounds and uses the locale's grouping, so in an English locale
            // 12345 steps becomes "12,345".
            NumberFormat numberFormat = DecimalFormat.getIntegerInstance();

            String vitalName[] = new String[2];

            try {
                switch (readingType) {
                    case ROUTINE:
                        Routine routine = (Routine) record;
                        record.getLastUpdated();
                        valueList.add(numberFormat.format(routine.getSteps()));
                        unitList.add("steps");
                        dateList.add(routine.getTimestamp());
                        vitalName[0] = "Activity";
                        break;

                    case WEIGHT:
                        Unit.Weight weightUnit = UserData.getInstance(context).getPreferredWeightUnit();
                        Weight weight = (Weight) record;
                        // Exactly one decimal place is always shown, for example 68.46 becomes
                        // "68.5" and 70 becomes "70.0".
                        NumberFormat decimalFormat = DecimalFormat.getInstance();
                        decimalFormat.setMaximumFractionDigits(1);
                        decimalFormat.setMinimumFractionDigits(1);
                        valueList.add(decimalFormat.format(weight.getWeightWithUnit(weightUnit)));
                        unitList.add(weightUnit.toString());
                        dateList.add(weight.getTimestamp());
                        vitalName[0] = "Weight";
                        break;

                    case HEART_RATE:
                        Biometrics biometrics = (Biometrics) record;
                        valueList.add(numberFormat.format(biometrics.getRestingHeartrate()));
                        unitList.add("bpm");
                        dateList.add(biometrics.getTimestamp());
                        vitalName[0] = "HeartRate";
                        break;

                    case BLOOD_PRESSURE:
                        Biometrics bp = (Biometrics) record;
                        valueList.add(numberFormat.format(bp.getSystolic()) + "/" + numberFormat.format(bp.getDiastolic()));
                        unitList.add("mmHg");
                        dateList.add(bp.getTimestamp());
                        vitalName[0] = "BloodPressure";

                        valueList.add(numberFormat.format(bp.getRestingHeartrate()));
                        unitList.add("bpm");
                        dateList.add(bp.getTimestamp());
                        vitalName[1] = "HeartRate";

                        break;

                    case PULSE_OXIMETRY:
                        Biometrics pulseOximeter = (Biometrics) record;
                        valueList.add(numberFormat.format(pulseOximeter.getSpo2()));
                        unitList.add("%");

                        dateList.add(pulseOximeter.getTimestamp());
                        vitalName[0] = "Oxygen";

                        valueList.add(numberFormat.format(pulseOximeter.getRestingHeartrate()));
                        unitList.add("bpm");
                        dateList.add(pulseOximeter.getTimestamp());
                        vitalName[1] = "HeartRate";
                        break;

                    case BLOOD_GLUCOSE:
                        Unit.Glucose glucoseUnit = UserData.getInstance(context).getPreferredGlucoseUnit();
                        NumberFormat bloodGlucoseDecimalFormat;
                        // mmol/L values get one decimal place, for example "5.6"; any other
                        // glucose unit is rounded to a whole number.
                        if (glucoseUnit == Unit.Glucose.MMOLL) {
                            bloodGlucoseDecimalFormat = DecimalFormat.getInstance();
                            bloodGlucoseDecimalFormat.setMinimumFractionDigits(1);
                            bloodGlucoseDecimalFormat.setMaximumFractionDigits(1);
                        } else {
                            bloodGlucoseDecimalFormat = DecimalFormat.getIntegerInstance();
                        }

                        Diabetes glucoseDiabetes = (Diabetes) record;
                        valueList.add(bloodGlucoseDecimalFormat.format(glucoseDiabetes.getBloodGlucoseWithUnit(glucoseUnit)));
                        unitList.add(glucoseUnit.toString());
                        dateList.add(glucoseDiabetes.getTimestamp());
                        vitalName[0] = "BloodSugar";

                        break;

                    case TEMPERATURE:
                        Unit.Temperature temperatureUnit = UserData.getInstance(context).getPreferredTemperatureUnit();
                        Biometrics temperatureBiometrics = (Biometrics) record;
                        NumberFormat temperatureDecimalFormat = DecimalFormat.getInstance();
                        temperatureDecimalFormat.setMaximumFractionDigits(1);
                        temperatureDecimalFormat.setMinimumFractionDigits(1);
                        valueList.add(temperatureDecimalFormat.format(temperatureBiometrics.getTemperatureWithUnit(temperatureUnit)));
                        unitList.add(temperatureUnit.toString());
                        dateList.add(temperatureBiometrics.getTimestamp());
                        vitalName[0] = "Temperature";
                        break;

                    default:
                        break;
                }

            } catch (Exception exception) {
                Log.e("Belnovel", "Unable to format record!");
            }

            JSONArray peripheralJsonArray = new JSONArray();
            String device = peripheral.getManufacturer() + " " + peripheral.getModel();
            // Only one or two entries are handled. Entry i is paired with vitalName[i] and with
            // the same index of the unit and date lists.
            switch (valueList.size()) {
                case 1:
                    if (checkActiveVital(vitalName[0])) {
                        peripheralJsonArray.put(createPeripheralJsonObj(vitalName[0], valueList.get(0), unitList.get(0), dateList.get(0), device));
                    } else {
                        isNotActiveVital = true;
                        notActiveVital = notActiveVital + " " + vitalName[0];
                    }
                    break;

                case 2:
                    if (checkActiveVital(vitalName[0])) {
                        peripheralJsonArray.put(createPeripheralJsonObj(vitalName[0], valueList.get(0), unitList.get(0), dateList.get(0), device));
                    } else {
                        isNotActiveVital = true;
                        notActiveVital = notActiveVital + " " + vitalName[0];
                    }
                    if (checkActiveVital(vitalName[1])) {
                        peripheralJsonArray.put(createPeripheralJsonObj(vitalName[1], valueList.get(1), unitList.get(1), dateList.get(1), device));
                    } else {
                        isNotActiveVital = true;
                        notActiveVital = notActiveVital + " " + vitalName[1];
                    }

                    break;
            }

            // The listener is called only when at least one vital was built, and the dialog closes
            // in every case. listener must have been set by a factory or by setListener.
            if (peripheralJsonArray.length() > 0) {
                Log.d("ReadingLog", "json array : " + peripheralJsonArray.toString());
                listener.updatePeripheralVitalData(peripheralJsonArray.toString());
            }
            dismiss();
        }
    }


    /**
     * Every vital is accepted, so the not-active branches in setRecord are reached only if this
     * ever returns false.
     */
    private boolean checkActiveVital(String vitalSign) {
        return true;
    }

    /**
     * A blood pressure value such as "120/80" is split into systolic "120" and diastolic "80"
     * under bpData, with its unit kept. Other vitals go through dataChangeForMeasurementUnit for
     * value and unit. A JSONException is printed, and the object built so far is returned.
     */
    private JSONObject createPeripheralJsonObj(String vital, String value, String unit, Date date, String device) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_VITAL, vital);
            jsonObject.put(KEY_SOURCE, "bluetooth");
            jsonObject.put(KEY_DEVICE, device);

            if (vital.equalsIgnoreCase("BloodPressure")) {
                jsonObject.put(KEY_UNIT, unit);
                String separated[] = value.split("/");
                JSONObject bpDataObj = new JSONObject();
                bpDataObj.put(KEY_SYSTOLIC_VALUE, separated[0]);
                bpDataObj.put(KEY_DIASTOLIC_VALUE, separated[1]);
                bpDataObj.put(KEY_DATE, Utils.convertDate(date));
                JSONArray bpDataArray = new JSONArray();
                bpDataArray.put(bpDataObj);
                jsonObject.put(KEY_BP_DATA, bpDataArray);
            } else {
                String[] data = dataChangeForMeasurementUnit(vital, value, unit);
                jsonObject.put(KEY_UNIT, data[1]);
                JSONObject dataObj = new JSONObject();
                dataObj.put(KEY_VALUE, data[0]);
                dataObj.put(KEY_DATE, Utils.convertDate(date));
                JSONArray dataArray = new JSONArray();
                dataArray.put(dataObj);
                jsonObject.put(KEY_DATA, dataArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * Whole minutes are counted by integer division, so a reading 15 min 59 s old counts as 15 and
     * passes, while one 16 minutes old fails. A future timestamp gives a negative difference and
     * is rejected by the before check.
     */
    private boolean isValidReadingDate(Date recordDate) {
        Date now = Calendar.getInstance().getTime();
        long difference = now.getTime() - recordDate.getTime();
        long minutes = difference / 1000 / 60;
        return minutes <= 15 && !now.before(recordDate);
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the activity has saved its
     * state, where a normal commit would throw. Any failure here is printed, and the dialog is
     * then not shown.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Returns {value, unit}. A blank sign leaves both entries null. Blood sugar is always reported
     * in mg/dL and is converted only when the user's glucose unit is mmol/L. With metricUnit
     * "standard" and conversion on, weight becomes "KG" and temperature becomes "C". Otherwise the
     * parsed number is sent, in Double.toString form such as "70.0", with the original unit label.
     */
    public String[] dataChangeForMeasurementUnit(String sign, String value, String unitLabel) {

        String[] data = new String[2];
        double actualValue = Utils.convertLocaleStringToServerNumber(value);
        if (!sign.trim().isEmpty()) {
            if (sign.equalsIgnoreCase("BloodPressure")) {
                data[0] = value;
                data[1] = unitLabel;
            } else if (sign.equalsIgnoreCase("BloodSugar")) {
                data[0] = UserData.getInstance(context).getGlucoseUnit().equalsIgnoreCase("mmol/L") ? "" + Utils.INSTANCE.convertMilliMolesToMilliGram(actualValue) : value;
                data[1] = "mg/dL";
            } else if (metricUnit.equalsIgnoreCase("standard")) {
                if (isConvertUnits) {
                    if (sign.equalsIgnoreCase("Weight")) {
                        data[0] = "" + Utils.INSTANCE.convertToKg(actualValue);
                        data[1] = "KG";
                    } else if (sign.equalsIgnoreCase("Temperature")) {
                        data[0] = "" + (Utils.INSTANCE.convertFahrenheitToCelsius(actualValue));
                        data[1] = "C";
                    } else {
                        data[0] = value;
                        data[1] = unitLabel;
                    }
                } else {
                    data[0] = "" + actualValue;
                    data[1] = unitLabel;
                }
            } else {
                data[0] = "" + actualValue;
                data[1] = unitLabel;
            }
        }
        return data;
    }

    /**
     * Reports whether the fragment is currently visible, so callers can check before showing it
     * again or feeding it records.
     */
    public boolean isDialogVisible(){
        return isVisible();
    }
}
