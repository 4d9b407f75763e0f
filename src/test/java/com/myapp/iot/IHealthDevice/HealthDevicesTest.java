/*
 * Drives the activity's JavaScript bridge under Robolectric and checks the commands sent to the
 * health-device SDK and the script calls the page gets back. Device events are injected through
 * the SDK instance's fromDevices, the main looper is idled so posted page calls run, and the last
 * evaluated script is parsed back into its arguments. Setup builds the activity, runs initIot,
 * reports a user status and clears the recorded commands, so each test sees only its own. Tests
 * cover discovery, connection state, measurement relays per device model and the scale unit.
 */
package com.myapp.iot.IHealthDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ihealth.communication.manager.iHealthDevicesCallback;
import com.ihealth.communication.manager.iHealthDevicesManager;

import io.cysator.androidwrapper.MainActivity;

import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HealthDevicesTest {
    /**
     * Distinct ids, one per device model, used as the device id in scans and page calls.
     */
    private static final String BP7 = "8CDE52000001", HS4S = "8CDE52000002", PO3 = "8CDE52000003", BG5 = "8CDE52000004", BP7S = "8CDE52000005";
    /**
     * Singleton shared with the app under test; its asked list records the commands sent, and is
     * cleared where a test checks only its own.
     */
    private final iHealthDevicesManager sdk = iHealthDevicesManager.getInstance();
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView page;

    @Before
    public void openApp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content view holds the WebView as its first child; its shadow exposes the last
        // evaluated script.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = shadowOf(webView);
        activity.initIot("user", "clientId", "clientSecret");
        // Status 0 does not release discovery: the first test calls discover after this and sees
        // no command until status 1 arrives.
        device(null, cb -> cb.onUserStatus("user", 0));
        sdk.asked.clear();
    }

    private void device(String type, Consumer<iHealthDevicesCallback> event) {
        sdk.fromDevices(type, event);
        // Page calls are posted to the UI thread, so the looper is idled before anything reads the
        // last script.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void find(String discovery, String type, String mac) throws Exception {
        // Status 1 first, so the discover below starts at once instead of waiting.
        device(null, cb -> cb.onUserStatus("user", 1));
        activity.discover("[\"" + discovery + "\"]");
        device(type, cb -> cb.onScanDevice(mac, type, -50));
    }

    private void notify(String type, String mac, JSONObject message) {
        device(type, cb -> cb.onDeviceNotify(mac, type, "action", message.toString()));
    }

    /** The arguments of the page function that the app called last. */
    private JSONArray pageCall(String function) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = page.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith(function + "(") && js.endsWith(");"));
        // Strips "function(" and ");" and wraps the rest in brackets so the comma-separated
        // arguments parse as one JSON array; DataMeasureCallBack({"a":1},{"res":true}); gives
        // [{"a":1},{"res":true}].
        return new JSONArray("[" + js.substring(function.length() + 1, js.length() - 2) + "]");
    }

    @Test
    public void discoverWaitsForTheSignInThenListsTheDevicesFound() throws Exception {
        // Sent before the status is 1, so it must be held rather than passed to the SDK.
        activity.discover("[\"DISCOVERY_BP\",\"DISCOVERY_SCALE\"]");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Arrays.asList(), sdk.asked);

        device(null, cb -> cb.onUserStatus("user", 1));
        // Two requested types produce three startDiscovery commands, in this order, once the
        // status turns 1.
        assertEquals(Arrays.asList("startDiscovery 67108864", "startDiscovery 16777216", "startDiscovery 268435456"), sdk.asked);
        device("BP7", cb -> cb.onScanDevice(BP7, "BP7", -50));
        device("HS4S", cb -> cb.onScanDevice(HS4S, "HS4S", -60));
        // A repeated scan of the same device is listed once: the final list has two entries.
        device("HS4S", cb -> cb.onScanDevice(HS4S, "HS4S", -60));
        // Only the first argument is the list; SDK types map to page names such as Blood Pressure
        // and Scale.
        assertEquals("[{\"id\":\"" + BP7 + "\",\"type\":\"Blood Pressure\"},{\"id\":\"" + HS4S + "\",\"type\":\"Scale\"}]",
                pageCall("DataScanCallBack").get(0).toString());
    }

    @Test
    public void connectReportsTheDeviceState() throws Exception {
        find("DISCOVERY_BP", "BP7", BP7);
        activity.connect(BP7);
        assertTrue(sdk.asked.contains("connectDevice " + BP7 + " BP7"));

        // State 1 with error 0 gives res true, state 3 with error 7 gives res false; errorID is
        // passed through unchanged.
        device("BP7", cb -> cb.onDeviceConnectionStateChange(BP7, "BP7", 1, 0));
        assertEquals("{\"id\":\"" + BP7 + "\",\"type\":\"Blood Pressure\",\"res\":true,\"errorID\":0}", pageCall("DataConnectCallBack").get(0).toString());
        device("BP7", cb -> cb.onDeviceConnectionStateChange(BP7, "BP7", 3, 7));
        assertEquals(false, pageCall("DataConnectCallBack").getJSONObject(0).getBoolean("res"));
    }

    @Test
    public void measureRelaysTheReadingToThePage() throws Exception {
        find("DISCOVERY_BP", "BP7", BP7);
        // Clears commands sent while connecting so the measure command is checked alone.
        sdk.getBp7Control(BP7).asked.clear();
        activity.measure(BP7, "{}");
        assertEquals(Arrays.asList("startMeasure"), sdk.getBp7Control(BP7).asked);

        // SDK field names are renamed for the page: sys to systolicPressure, dia to
        // diastolicPressure, arrhythmia to isIrregular; heartRate keeps its name.
        notify("BP7", BP7, new JSONObject().put("sys", 121).put("dia", 79).put("heartRate", 66).put("arrhythmia", true));
        JSONArray call = pageCall("DataMeasureCallBack");
        JSONObject data = call.getJSONObject(0);
        assertEquals(121, data.getInt("systolicPressure"));
        assertEquals(79, data.getInt("diastolicPressure"));
        assertEquals(66, data.getInt("heartRate"));
        assertTrue(data.getBoolean("isIrregular"));
        // The second argument is the status object, res true for a reading.
        assertTrue(call.getJSONObject(1).getBoolean("res"));
    }

    @Test
    public void measureBranches() throws Exception {
        // the cuff's angle is confirmed from 10 to 30 only
        find("DISCOVERY_BP", "BP7", BP7);
        sdk.getBp7Control(BP7).asked.clear();
        // A null options string is accepted for this model.
        activity.measure(BP7, null);
        for (int angle : new int[]{9, 10, 30, 31})
            notify("BP7", BP7, new JSONObject().put("value", angle));
        // startMeasure comes first, then one conformAngle each for 10 and 30; 9 and 31 send
        // nothing.
        assertEquals(Arrays.asList("startMeasure", "conformAngle", "conformAngle"), sdk.getBp7Control(BP7).asked);

        // a BP7S reports the last of its offline records
        find("DISCOVERY_BP", "BP7S", BP7S);
        activity.measure(BP7S, "{}");
        assertTrue(sdk.getBp7sControl(BP7S).asked.contains("getOfflineData"));
        notify("BP7S", BP7S, new JSONObject().put("data", new JSONArray()
                .put(new JSONObject().put("sys", 140).put("dia", 90).put("heartRate", 80).put("arrhythmia", false))
                .put(new JSONObject().put("sys", 118).put("dia", 76).put("heartRate", 61).put("arrhythmia", false))));
        // The last element of data, 118 over 76, is reported; the 140 over 90 record is not.
        assertEquals(118, pageCall("DataMeasureCallBack").getJSONObject(0).getInt("systolicPressure"));

        // a glucose meter's error reaches the page as the error, and drops the link
        find("DISCOVERY_BG", "BG5", BG5);
        notify("BG5", BG5, new JSONObject().put("error_num", 4).put("description", "strip used"));
        JSONArray call = pageCall("DataMeasureCallBack");
        // A failed reading sends null data and puts the error in the second argument.
        assertTrue(call.isNull(0));
        // error_num becomes code and description becomes msg, next to the device id and page type.
        assertEquals("{\"res\":false,\"id\":\"" + BG5 + "\",\"type\":\"Blood Glucose\",\"code\":4,\"msg\":\"strip used\"}", call.get(1).toString());
        assertTrue(sdk.asked.contains("disconnectDevice " + BG5 + " BG5"));

        // an oximeter reading repeated unchanged is reported once
        find("DISCOVERY_PO", "PO3", PO3);
        JSONObject reading = new JSONObject().put("heartrate", 72).put("bloodoxygen", 97).put("pi", 4.5);
        notify("PO3", PO3, reading);
        // bloodoxygen is reported as spo2.
        assertEquals(97, pageCall("DataMeasureCallBack").getJSONObject(0).getInt("spo2"));
        // A marker script: had the repeated reading produced a page call, it would have replaced
        // this as the last evaluated script.
        webView.evaluateJavascript("seen();", null);
        notify("PO3", PO3, reading);
        assertEquals("seen();", page.getLastEvaluatedJavascript());
    }

    @Test
    public void weightUnitChoosesTheScaleUnit() throws Exception {
        find("DISCOVERY_SCALE", "HS4S", HS4S);
        sdk.getHs4sControl(HS4S).asked.clear();
        activity.setWeightUnit("lb");
        activity.measure(HS4S, "{}");
        activity.setWeightUnit("oz");
        activity.measure(HS4S, "{}");
        activity.setWeightUnit("kg");
        activity.measure(HS4S, "{}");
        // lb and oz both send measureOnline 2, kg sends 1; the unit in force when measure runs is
        // the one used, since it changes between calls.
        assertEquals(Arrays.asList("measureOnline 2", "measureOnline 2", "measureOnline 1"), sdk.getHs4sControl(HS4S).asked);
    }
}
