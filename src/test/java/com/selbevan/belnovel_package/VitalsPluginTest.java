/*
 * Drives the "belnovel_package" method channel and the "belnovel_event" channel on an engine from
 * FlutterHostExample.attachPlugins, as Dart would. The call helper records each reply as a list
 * entry. The tests check the platform version text and the notImplemented reply for an unhandled
 * method. They check how getPeriphalList stores preferences in UserData and starts
 * SelectedPeripheralActivity, and that "result" broadcasts reach the event handler only between
 * listen and cancel.
 */
package com.selbevan.belnovel_package;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.belnovel.mobile.record.Unit;
import com.selbevan.belnovel_package.activity.SelectedPeripheralActivity;
import com.selbevan.belnovel_package.model.UserData;
import com.selbevan.host.FlutterHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The belnovel_package plugin as the start example attaches it, called from the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class VitalsPluginTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh FragmentActivity through its full lifecycle, so each test gets its own host
     * and engine.
     */
    private FlutterEngine engine() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        return FlutterHostExample.attachPlugins(host);
    }

    /**
     * Each reply becomes one entry: the result itself, "error " plus the code, or
     * "notImplemented". The tests compare the list right after invokeMethod returns, so they see
     * only replies given before then.
     */
    private static List<Object> call(FlutterEngine engine, String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        new MethodChannel(engine.getDartMessenger(), "belnovel_package").invokeMethod(method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                replies.add(result);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                replies.add("error " + errorCode);
            }

            public void notImplemented() {
                replies.add("notImplemented");
            }
        });
        return replies;
    }

    @Test
    public void platformVersionAndUnknownMethods() {
        FlutterEngine engine = engine();
        // Built from the running SDK's release string, so the check holds at whatever SDK level
        // Robolectric runs.
        assertEquals(Arrays.asList("Android version is okkoi " + android.os.Build.VERSION.RELEASE), call(engine, "getPlatformVersion", null));
        // getVitals is not a handled method here, so the only reply is notImplemented.
        assertEquals(Arrays.asList("notImplemented"), call(engine, "getVitals", null));
    }

    @Test
    public void peripheralListSavesThePreferencesAndOpensTheVitalsList() {
        // Every value is a string, the two flags included; the plugin has to turn "true" and
        // "false" into the boolean extras checked below.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("type", "BloodSugar");
        arguments.put("unitPreference", "imperial");
        arguments.put("bloodGlucosPreference", "mmol/L");
        arguments.put("fromGuidedSession", "true");
        arguments.put("fromManagedDevice", "false");

        call(engine(), "getPeriphalList", arguments);

        UserData preferences = UserData.getInstance(application);
        assertEquals("imperial", preferences.getUnitPreference());
        assertEquals("mmol/L", preferences.getGlucoseUnit());
        // "imperial" comes back as Pounds and "mmol/L" as MMOLL through the typed getters, besides
        // the raw strings above.
        assertEquals(Unit.Weight.Pounds, preferences.getPreferredWeightUnit());
        assertEquals(Unit.Glucose.MMOLL, preferences.getPreferredGlucoseUnit());
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(SelectedPeripheralActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("BloodSugar", started.getStringExtra("type"));
        assertTrue(started.getBooleanExtra("fromGuidedSession", false));
        assertFalse(started.getBooleanExtra("fromManagedDevice", true));
    }

    @Test
    public void resultBroadcastsReachDartWhileTheEventStreamIsListenedTo() {
        FlutterEngine engine = engine();
        List<Object> events = new ArrayList<>();
        // Keeps element 1 of each message arriving on belnovel_event; that element is what the
        // assertion compares with the broadcast's "result" extra.
        engine.getDartMessenger().setMessageHandler("belnovel_event", (message, reply) -> events.add(((Object[]) message)[1]));

        // Sending listen opens the stream; the broadcasts are made explicit with setPackage and
        // are delivered when the main looper idles.
        engine.getDartMessenger().send("belnovel_event", new MethodCall("listen", null), null);
        application.sendBroadcast(new Intent("result").putExtra("result", "[{\"weight\":70}]").setPackage(application.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // After cancel, the second broadcast carrying "[]" must not arrive, so only the first
        // payload is expected.
        engine.getDartMessenger().send("belnovel_event", new MethodCall("cancel", null), null);
        application.sendBroadcast(new Intent("result").putExtra("result", "[]").setPackage(application.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("[{\"weight\":70}]"), events);
    }
}
