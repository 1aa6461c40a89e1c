/*
 * Exercises the vitals screens the plugin opens: the peripheral list fragment, the Bluetooth read
 * dialog, the record list adapter, and the pairing and help screens. setUp starts a session for
 * SdkTestHost.USER, registers the image provider, fills the peripheral catalog and puts coroutine
 * Main on the main looper. It then attaches the plugins to a host activity whose
 * "belnovel_package" channel records every call's arguments in toFlutter, so saved readings can be
 * checked as JSON. Helpers build the list from catalog entries, find rows by model text, and feed
 * readings or failures straight into the read dialog's listener. Tests then check shown text,
 * dialogs, toasts, started intents and the stored recent devices.
 */
package com.selbevan.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.belnovel.mobile.SdkTestHost;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.ble.BluetoothController;
import com.belnovel.mobile.ble.BluetoothError;
import com.belnovel.mobile.ble.BluetoothPeripheral;
import com.belnovel.mobile.ble.BluetoothPeripheralControllerListener;
import com.belnovel.mobile.ble.RxBelnovelBluetoothKt;
import com.belnovel.mobile.ble.SigControllersTest;
import com.belnovel.mobile.ble.VendorControllersTest;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.selbevan.belnovel_package.R;
import com.selbevan.belnovel_package.activity.BelnovelHelpActivity;
import com.selbevan.belnovel_package.activity.BluetoothActivity;
import com.selbevan.belnovel_package.adapter.RecordPeripheralAdapter;
import com.selbevan.belnovel_package.fragment.BluetoothReadFragment;
import com.selbevan.belnovel_package.fragment.SelectedPeripheralFragment;
import com.selbevan.belnovel_package.model.PeripheralType;
import com.selbevan.belnovel_package.model.UserData;
import com.selbevan.belnovel_package.utils.CustomTypeFaceSpan;
import com.selbevan.belnovel_package.utils.FragmentUtils;
import com.selbevan.belnovel_package.widget.SwipeRevealLayout;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.android.HandlerDispatcherKt;
import kotlinx.coroutines.test.TestDispatchers;

/** The vitals screens as the plugin opens them, from where the SDK's licence check has passed. */
@RunWith(RobolectricTestRunner.class)
public class VitalsScreensTest {

    /**
     * Five permissions, so the grant-result arrays in the tests also carry five codes, one per
     * entry in this order.
     */
    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Arguments of each call the plugin sends toward Dart, in order; tests parse element 0 as a
     * JSON array string.
     */
    private final List<Object> toFlutter = new ArrayList<>();
    /**
     * Kept so a test can pause and resume the first host after its list is shown.
     */
    private org.robolectric.android.controller.ActivityController<AppCompatActivity> hostController;
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        SdkTestHost.start().close();
        // The session is started for the test user before any screen is built.
        Session.getInstance().startSession(SdkTestHost.USER);
        // Registers PicassoProvider under this authority so image loading in the rows has a
        // context to start from.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.selbevan.belnovel_package.com.squareup.picasso");
        // loadPeripherals is private, so it is called by reflection; it fills the static catalog
        // that entry searches.
        ReflectionHelpers.callStaticMethod(BluetoothPeripheral.class, "loadPeripherals");
        // Coroutines dispatched to Main run on the main looper, so idle() also runs the work the
        // screens launch there.
        TestDispatchers.setMain(Dispatchers.INSTANCE, HandlerDispatcherKt.from(new Handler(Looper.getMainLooper())));
        hostController = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host = hostController.get();
        FlutterEngine engine = FlutterHostExample.attachPlugins(host);
        // This handler receives what the plugin sends toward Dart on the channel, and appends each
        // call's arguments to toFlutter.
        new MethodChannel(engine.getDartMessenger(), "belnovel_package").setMethodCallHandler((call, result) -> toFlutter.add(call.arguments));
    }

    @After
    public void tearDown() {
        // Puts Main back so the next test's setUp starts from the default dispatcher.
        TestDispatchers.resetMain(Dispatchers.INSTANCE);
    }

    /**
     * Linear search of the loaded catalog by id; an unknown id fails the test with an
     * AssertionError naming the id.
     */
    private static BluetoothPeripheral entry(int id) {
        List<BluetoothPeripheral> catalog = ReflectionHelpers.getStaticField(BluetoothPeripheral.class, "peripherals");
        for (BluetoothPeripheral peripheral : catalog) {
            if (peripheral.getPeripheralID() == id) return peripheral;
        }
        throw new AssertionError("no peripheral " + id);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void bluetooth(boolean on) {
        // Flips the enabled flag on the shadow adapter, which decides whether the list asks to
        // turn Bluetooth on before a read.
        shadowOf(application.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(on);
    }

    /** The list as SelectedPeripheralActivity hosts it, with the catalog's lists that getPeripheralModel would give. */
    private SelectedPeripheralFragment showList(boolean fromManagedDevice, BluetoothPeripheral recent, BluetoothPeripheral... others) {
        // The fragment is never guided; the type is always BLOOD_PRESSURE_MONITOR, whatever
        // entries are passed.
        Bundle arguments = new Bundle();
        arguments.putBoolean("fromGuidedSession", false);
        arguments.putBoolean("fromManagedDevice", fromManagedDevice);
        // recent fills the "Recent devices" group alone, and others fill "All devices", each as a
        // serializable ArrayList.
        arguments.putSerializable("past_peripheral_list", new ArrayList<>(Arrays.asList(recent)));
        arguments.putSerializable("peripheral_list", new ArrayList<>(Arrays.asList(others)));
        arguments.putSerializable("peripheral_type", PeripheralType.BLOOD_PRESSURE_MONITOR);
        SelectedPeripheralFragment list = new SelectedPeripheralFragment();
        list.setArguments(arguments);
        // Added straight into the host's content view without a back stack, then idled so the rows
        // are laid out before the test reads them.
        FragmentUtils.addFragmentWithOutStack(host, list, android.R.id.content);
        idle();
        return list;
    }

    /** The row that shows the model. */
    private static View row(View view, String model) {
        // Depth-first search for the model TextView, matched with endsWith so leading text before
        // the model is allowed; the first match found is used.
        if (view instanceof TextView && view.getId() == R.id.adapter_select_peripheral_text2
                && ((TextView) view).getText().toString().endsWith(model)) {
            View row = view;
            while (!(row instanceof SwipeRevealLayout)) row = (View) row.getParent();
            return row;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), model);
                if (found != null) return found;
            }
        }
        // null means no row in this subtree shows the model; aDeletedRecentDeviceStaysGone relies
        // on that.
        return null;
    }

    private View row(String model) {
        View found = row(host.getWindow().getDecorView(), model);
        // Fails with the model name when no row shows it.
        assertNotNull(model, found);
        return found;
    }

    @Test
    public void theListGroupsRecentAndAllDevicesAndPairsOnceBluetoothIsAllowed() {
        bluetooth(true);
        SelectedPeripheralFragment list = showList(false, entry(36), entry(2), entry(8), entry(10), entry(40));
        List<String> texts = FlutterHostExample.visibleTexts(host.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Recent devices") && texts.contains("All devices"));
        // Every device of each group has its row, with a picture where the catalog has none.
        List<Integer> rows = new ArrayList<>();
        // groups returns each rvPeripheralItem list in view order, recent group first.
        for (RecyclerView group : groups(host.getWindow().getDecorView(), new ArrayList<>())) {
            // Child count equal to item count means every device of the group is laid out.
            assertEquals(group.getAdapter().getItemCount(), group.getChildCount());
            rows.add(group.getChildCount());
        }
        // One recent row for entry 36, and four in All devices for entries 2, 8, 10 and 40.
        assertEquals(List.of(1, 4), rows);
        assertNotNull(((ImageView) row("BP7250").findViewById(R.id.adapter_select_peripheral_icon)).getDrawable());

        // The row ending in BP7250 belongs to entry 8, as the pairing intent checks below; tapping
        // it without permissions asks for them, BLUETOOTH_SCAN first.
        row("BP7250").findViewById(R.id.mainLayout).performClick();
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 2 with all five results -1 (denied) gives the toast.
        list.onRequestPermissionsResult(2, BLUETOOTH, new int[] {-1, -1, -1, -1, -1});
        assertEquals("Bluetooth permission denied", ShadowToast.getTextOfLatestToast());
        // An interrupted request comes back with no results.
        ShadowToast.reset();
        // Empty arrays are treated as denied too.
        list.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertEquals("Bluetooth permission denied", ShadowToast.getTextOfLatestToast());

        shadowOf(application).grantPermissions(BLUETOOTH);
        // With the permissions granted and all five results 0 (granted), a device that is not
        // among the recent ones goes to pairing.
        list.onRequestPermissionsResult(2, BLUETOOTH, new int[] {0, 0, 0, 0, 0});
        Intent pairing = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("com.selbevan.belnovel_package.activity.BluetoothActivity", pairing.getComponent().getClassName());
        // The intent carries entry 8 and isPairing true, and is started for a result.
        assertEquals(8, ((BluetoothPeripheral) pairing.getSerializableExtra("peripheral")).getPeripheralID());
        assertTrue(pairing.getBooleanExtra("isPairing", false));
    }

    private static List<RecyclerView> groups(View view, List<RecyclerView> found) {
        // Checks the id on every view, then descends into groups, appending to the same list.
        if (view.getId() == R.id.rvPeripheralItem) found.add((RecyclerView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) groups(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Taps the recent device's row in the list and switches Bluetooth on when asked. */
    private SelectedPeripheralFragment askToRead(BluetoothPeripheral recent, BluetoothPeripheral other, String model) {
        // Permissions are granted up front, so the only thing left before the read is turning
        // Bluetooth on.
        shadowOf(application).grantPermissions(BLUETOOTH);
        // Bluetooth off: the dialog asks to switch it on instead of starting the licensed read.
        bluetooth(false);
        SelectedPeripheralFragment list = showList(false, recent, other);
        row(model).findViewById(R.id.mainLayout).performClick();
        // The user switches Bluetooth on when asked.
        list.onActivityResult(1, android.app.Activity.RESULT_OK, null);
        idle();
        return list;
    }

    private BluetoothReadFragment openReadDialog() {
        // Entry 2 is recent and entry 8 is the other device; the recent row is tapped.
        SelectedPeripheralFragment list = askToRead(entry(2), entry(8), "Blood Pressure Monitor");
        // The read dialog is a child fragment of the list under the tag "dialog".
        BluetoothReadFragment dialog = (BluetoothReadFragment) list.getChildFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        return dialog;
    }

    private static BluetoothPeripheralControllerListener readingListener(BluetoothReadFragment dialog) {
        // Reads the private READING_LISTENER field, so tests can hand readings or failures to the
        // dialog without a device.
        return ReflectionHelpers.getField(dialog, "READING_LISTENER");
    }

    private static Biometrics pressure(int systolic, int diastolic, int pulse, Date taken) {
        // Each record belongs to entry 2.
        Biometrics record = new Biometrics(entry(2));
        record.setSystolic(BigDecimal.valueOf(systolic));
        record.setDiastolic(BigDecimal.valueOf(diastolic));
        record.setRestingHeartrate(BigDecimal.valueOf(pulse));
        record.setTimestamp(taken);
        // The id combines systolic value and time, so the two readings of a test differ.
        record.setActivityID("bp-" + systolic + "-" + taken.getTime());
        return record;
    }

    @Test
    public void aReadingIsShownAndSavedToFlutter() throws Exception {
        BluetoothReadFragment dialog = openReadDialog();
        // One reading a minute old and one taken now; the newer 122 / 79 is the one expected on
        // screen.
        List<Record> read = Arrays.asList(pressure(118, 76, 64, new Date(System.currentTimeMillis() - 60_000)),
                pressure(122, 79, 68, new Date()));
        readingListener(dialog).onSuccess(null, entry(2), read);
        idle();
        String shown = ((TextView) dialog.getView().findViewById(R.id.fragment_bluetooth_instructions)).getText().toString();
        assertTrue(shown, shown.contains("122 / 79") && shown.contains("mmHg"));
        CharSequence styled = ((TextView) dialog.getView().findViewById(R.id.fragment_bluetooth_instructions)).getText();
        // At least one CustomTypeFaceSpan on the text shows the reading is styled.
        assertTrue(((android.text.Spanned) styled).getSpans(0, styled.length(), CustomTypeFaceSpan.class).length > 0);
        assertEquals("Save", ((TextView) dialog.getView().findViewById(R.id.saveButton)).getText().toString());

        // Saving sends the readings toward Dart as JSON and finishes the host activity.
        dialog.getView().findViewById(R.id.saveButton).performClick();
        idle();
        JSONArray saved = new JSONArray((String) toFlutter.get(0));
        assertTrue(saved.toString(), saved.length() > 0 && saved.toString().contains("122"));
        assertTrue(host.isFinishing());
    }

    @Test
    public void aScaleReadingWithoutAnActivityIdIsShownAndSavedToFlutter() throws Exception {
        SelectedPeripheralFragment list = askToRead(entry(11), entry(1), "PHLSCBT4");
        BluetoothReadFragment dialog = (BluetoothReadFragment) list.getChildFragmentManager().findFragmentByTag("dialog");
        // The Pyle scale's reader, as the read request creates it, reads the device from behind the licence check.
        bluetooth(true);
        bledevice.SimulatedPeripheral scale = new bledevice.SimulatedPeripheral(application, "AA:BB:CC:00:01:02", "Pyle Scale")
                .characteristic("FFF0", "FFF4", android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        // The weight record comes from a read-mode controller built for entry 11, fed this
        // notification on FFF4; the test expects it to show 72.5 kg.
        Record weight = VendorControllersTest.readFirst(scale, RxBelnovelBluetoothKt.createController(entry(11),
                BluetoothController.ControllerMode.READ, SigControllersTest.device("AA:BB:CC:00:01:02"), null),
                "FFF4", new byte[] {0x00, 0x00, 0x00, 0x00, 0x02, (byte) 0xD5});
        // The record carries no activity id, unlike the pressure readings, and is still shown and
        // saved.
        readingListener(dialog).onSuccess(null, entry(11), Arrays.asList(weight));
        idle();
        String shown = ((TextView) dialog.getView().findViewById(R.id.fragment_bluetooth_instructions)).getText().toString();
        assertTrue(shown, shown.contains("72.5") && shown.contains("kg"));

        dialog.getView().findViewById(R.id.saveButton).performClick();
        idle();
        // The JSON sent toward Dart has to carry the same 72.5 value that was shown.
        assertTrue(toFlutter.toString(), new JSONArray((String) toFlutter.get(0)).toString().contains("72.5"));
    }

    @Test
    public void aGlucoseReadingTakenBeforeAMealShowsInEitherUnitAndIsSaved() throws Exception {
        SelectedPeripheralFragment list = askToRead(entry(3), entry(15), "Glucose Meter");
        // For the glucose meter a confirmation dialog appears first; its positive button goes on
        // to the read, and the host stays open.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.txtPositiveButton).performClick();
        idle();
        assertFalse(host.isFinishing());
        BluetoothReadFragment dialog = (BluetoothReadFragment) list.getChildFragmentManager().findFragmentByTag("dialog");
        // A glucose meter's record carries only its hashed activity id.
        Diabetes glucose = new Diabetes(entry(3));
        glucose.setBloodGlucose(BigDecimal.valueOf(110));
        glucose.setHashedActivityId("SN-0042-7");
        TextView shown = dialog.getView().findViewById(R.id.fragment_bluetooth_instructions);

        // The unit preference is saved before each onSuccess, so the same 110 record is shown as
        // 6.1 mmol/L and then as 110 mg/dL.
        UserData.getInstance(application).savePreferredGlucoseUnit(Unit.Glucose.MMOLL);
        readingListener(dialog).onSuccess(null, entry(3), Arrays.asList(glucose));
        idle();
        assertTrue(shown.getText().toString(), shown.getText().toString().contains("6.1") && shown.getText().toString().contains("mmol/L"));
        UserData.getInstance(application).savePreferredGlucoseUnit(Unit.Glucose.MGDL);
        readingListener(dialog).onSuccess(null, entry(3), Arrays.asList(glucose));
        idle();
        assertTrue(shown.getText().toString(), shown.getText().toString().contains("110") && shown.getText().toString().contains("mg/dL"));

        // Saving after the mg/dL display sends JSON carrying 110.
        dialog.getView().findViewById(R.id.saveButton).performClick();
        idle();
        assertTrue(toFlutter.toString(), new JSONArray((String) toFlutter.get(0)).toString().contains("110"));
    }

    @Test
    public void aGlucoseMeterAsksBeforeReadingWhenBluetoothIsAlreadyOn() {
        shadowOf(application).grantPermissions(BLUETOOTH);
        bluetooth(true);
        // Permissions granted and Bluetooth already on, so no enable request comes between the tap
        // and this meter's confirmation dialog.
        SelectedPeripheralFragment list = showList(false, entry(3), entry(15));
        row("Glucose Meter").findViewById(R.id.mainLayout).performClick();
        idle();
        // No read dialog yet: only the confirmation dialog is shown.
        assertEquals(null, list.getChildFragmentManager().findFragmentByTag("dialog"));
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.txtPositiveButton));
    }

    @Test
    public void aStaleReadingOrAFailureShowsItsDialog() {
        BluetoothReadFragment dialog = openReadDialog();
        // A reading timestamped at the epoch, new Date(0), gets the already-stored-or-too-old
        // dialog instead of a save.
        readingListener(dialog).onSuccess(null, entry(2), Arrays.asList(pressure(118, 76, 64, new Date(0))));
        idle();
        assertTrue(FlutterHostExample.visibleTexts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("This reading is already stored or too old to save."));

        // A new host, so the second read dialog opens on a fresh list; hostController still refers
        // to the first host.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        dialog = openReadDialog();
        // ReadingTimeout gives an alert with OK, Try again and Pair buttons.
        readingListener(dialog).onFail(null, entry(2), BluetoothError.ReadingTimeout);
        idle();
        androidx.appcompat.app.AlertDialog failure = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("OK", failure.getButton(android.app.AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Try again", failure.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Pair", failure.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void aDeletedRecentDeviceStaysGone() {
        // Stored as a recent device first, so the check below depends on the delete reaching
        // UserData.
        UserData.getInstance(application).addRecentPeripheral(entry(2));
        showList(true, entry(2), entry(8));
        // The delete layout of the swipe row opens a confirmation dialog.
        row("Blood Pressure Monitor").findViewById(R.id.deleteLayout).performClick();
        idle();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        try {
            confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        } catch (PackageAccessException licensed) {
            // The list is then rebuilt from the licensed catalog.
        }
        // Kept with the user's data, and not back on resume.
        ReflectionHelpers.setStaticField(UserData.class, "data", null);
        assertTrue(UserData.getInstance(application).getRecentPeripherals().stream().noneMatch(p -> p.getPeripheralID() == 2));
        // Pausing and resuming the first host must not bring the row back.
        hostController.pause().resume();
        idle();
        assertEquals(null, row(host.getWindow().getDecorView(), "Blood Pressure Monitor"));
    }

    @Test
    public void theRecordListsDeleteRemovesARecentDeviceOnYesOnly() {
        UserData.getInstance(application).addRecentPeripheral(entry(2));
        // The adapter is used directly, outside the list fragment.
        RecordPeripheralAdapter adapter = new RecordPeripheralAdapter(host);
        adapter.setPastPeripherals(new ArrayList<>(List.of(entry(2))));
        adapter.setPeripherals(new ArrayList<>(List.of(entry(8))));
        // Position 1 holds the recent entry 2 in this setup, as the delete check on id 2 shows.
        RecyclerView.ViewHolder recent = adapter.createViewHolder(new android.widget.FrameLayout(host), adapter.getItemViewType(1));
        adapter.bindViewHolder(recent, 1);
        // Negative first and positive second: the first pass has to keep the device, and the
        // second removes it; the other order would find it already gone.
        for (int button : new int[] {android.app.AlertDialog.BUTTON_NEGATIVE, android.app.AlertDialog.BUTTON_POSITIVE}) {
            recent.itemView.findViewById(R.id.deleteButton).performClick();
            ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button).performClick();
            idle();
            ReflectionHelpers.setStaticField(UserData.class, "data", null);
            boolean kept = UserData.getInstance(application).getRecentPeripherals().stream().anyMatch(p -> p.getPeripheralID() == 2);
            assertEquals(button == android.app.AlertDialog.BUTTON_NEGATIVE, kept);
        }
        // Back in the regular list, with no recent section left.
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void pairingRunsTheControllerWithTheLoaderShownAndHelpOpensAndCloses() throws Exception {
        bluetooth(true);
        shadowOf(application).grantPermissions(BLUETOOTH);
        // A simulated device named 1BP100 advertises service 7809, with an indicate characteristic
        // 8A91.
        new bledevice.SimulatedPeripheral(application, "AA:BB:CC:00:03:01", "1BP100")
                .characteristic("7809", "8A91", android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE, null).advertise("7809", null);
        // Entry 36 is opened straight on the pairing screen with isPairing true.
        Intent intent = new Intent(application, BluetoothActivity.class).putExtra("peripheral", entry(36)).putExtra("isPairing", true);
        org.robolectric.android.controller.ActivityController<BluetoothActivity> screen = Robolectric.buildActivity(BluetoothActivity.class, intent).setup();
        BluetoothActivity pairing = screen.get();
        assertTrue(FlutterHostExample.visibleTexts(pairing.getWindow().getDecorView()).containsAll(List.of("Pairing", "Help", "Connect")));
        // Back from another screen before pairing.
        screen.pause().stop().restart().start().resume();

        pairing.findViewById(R.id.pairButton).performClick();
        // The loading indicator shows as soon as pairing starts.
        assertEquals(View.VISIBLE, pairing.findViewById(R.id.fragment_bluetooth_loading_indicator).getVisibility());
        // Polls up to 500 times, idling and sleeping 20 ms, until a toast appears.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        // Its device operation is licensed: the pairing fails there.
        assertEquals(BluetoothError.CommunicationFailure.getMessage(), ShadowToast.getTextOfLatestToast());
        // After the failure the instructions read "Failed".
        assertEquals("Failed", ((TextView) pairing.findViewById(R.id.fragment_bluetooth_instructions)).getText().toString());

        pairing.findViewById(R.id.helpButton).performClick();
        // The help button starts the help screen; it is built from that intent, and continue
        // finishes it.
        Intent help = shadowOf(pairing).getNextStartedActivity();
        BelnovelHelpActivity helpScreen = Robolectric.buildActivity(BelnovelHelpActivity.class, help).setup().get();
        helpScreen.findViewById(R.id.continue_button).performClick();
        assertTrue(helpScreen.isFinishing());
    }
}
