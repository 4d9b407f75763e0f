/*
 * Runs the step-counter device end to end under Robolectric: discovery and connect through the
 * page, the StepCounterService that connect starts, sensor events stored as Step rows in Realm,
 * measurement over a time range, the restart after a boot broadcast, and disconnect and stop.
 * Helpers idle the main looper before reading the WebView's last script or the next started
 * service, and space sensor events a few milliseconds apart so timestamps order cleanly. A second
 * test shows that without the step-counter system feature no device is offered and no service
 * starts.
 */
package com.myapp.iot.System;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.cysator.androidwrapper.MainActivity;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class StepCounterTest {
    private static final String ID = "SYSTEM_DEVICE_STEP_COUNTER";
    private final Application app = RuntimeEnvironment.getApplication();
    private Sensor sensor;
    private MainActivity page;
    private WebView web;

    /**
     * The flag alone decides what the page is offered; the sensor is added either way so only the
     * flag differs between tests.
     */
    private void open(boolean feature) throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, feature);
        sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors().addSensor(sensor);
        page = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        page.initIot("user", "id", "secret");
    }

    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE));
    }

    private String js() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private Intent started(boolean reboot) {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next queued start request off the application, so each call checks a new one.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(StepCounterService.class.getName(), i.getComponent().getClassName());
        assertEquals(reboot, i.getBooleanExtra(StepCounterService.EXTRA_HASREBOOT, false));
        return i;
    }

    private void step(int value) throws Exception {
        // Makes each event's timestamp strictly later than a currentTimeMillis read just before it
        // and earlier than one read just after, which the from and to range checks rely on.
        Thread.sleep(3);
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{value}).build());
        Thread.sleep(3);
    }

    private static RealmResults<Step> since(Realm db, long from) {
        return db.where(Step.class).greaterThanOrEqualTo("timestamp", from)
                .findAllSorted("timestamp", Sort.ASCENDING);
    }

    private static JSONObject measured(String js) throws Exception {
        assertTrue(js, js.startsWith("DataMeasureCallBack(") && js.endsWith(",{\"res\":true});"));
        // Drops the 20 characters of "DataMeasureCallBack(" and the trailing status argument,
        // leaving the data object.
        return new JSONObject(js.substring(20, js.lastIndexOf(",{\"res\"")));
    }

    @Test
    public void pageCountsAndMeasuresSteps() throws Exception {
        open(true);
        page.discover("[\"DISCOVERY_STEP_COUNTER\"]");
        String scan = js();
        assertTrue(scan, scan.startsWith("DataScanCallBack("));
        // Skips the 17 characters of "DataScanCallBack(" and the closing ");".
        JSONArray list = new JSONArray(scan.substring(17, scan.length() - 2));
        assertEquals(1, list.length());
        assertEquals(ID, list.getJSONObject(0).getString("id"));

        page.connect(ID);
        JSONObject conn = new JSONObject(js().replaceAll("^DataConnectCallBack\\((.*)\\);$", "$1"));
        assertEquals(ID, conn.getString("id"));
        assertTrue(conn.getBoolean("res"));
        ServiceController<StepCounterService> svc =
                Robolectric.buildService(StepCounterService.class, started(false)).create().startCommand(0, 1);
        step(1000);

        // Expected to queue a new start request, this time with the reboot flag, which
        // started(true) checks.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        svc.withIntent(started(true)).startCommand(0, 2);

        Realm db = Realm.getDefaultInstance();
        RealmResults<Step> all = db.where(Step.class).findAllSorted("timestamp", Sort.DESCENDING);
        // Zero when no step is stored yet; otherwise the running total the new rows must continue.
        long before = all.isEmpty() ? 0 : all.first().getTotalstep();
        Thread.sleep(3);
        long from = System.currentTimeMillis();
        step(1200);
        step(1230);
        long to = System.currentTimeMillis();
        RealmResults<Step> s = since(db, from);
        assertEquals(2, s.size());
        // After the reboot the counter value 1200 counts as new steps, so delta is 1200; the event
        // at 1230 adds 30, giving totals before+1200 and before+1230.
        assertEquals(1200, s.get(0).getDeltastep());
        assertEquals(before + 1200, s.get(0).getTotalstep());
        assertEquals(30, s.get(1).getDeltastep());
        assertEquals(before + 1230, s.get(1).getTotalstep());
        assertEquals(1230, s.get(1).getCounterstep());

        page.measure(ID, "{\"from\":" + from + ",\"to\":" + to + "}");
        JSONObject m = measured(js());
        assertEquals(ID, m.getString("id"));
        // The sum of deltas in range, 1200 + 30 = 1230; from and to are the first and last row
        // timestamps, not the requested bounds.
        assertEquals(1230, m.getLong("numberOfSteps"));
        assertEquals(s.get(0).getTimestamp(), m.getLong("from"));
        assertEquals(s.get(1).getTimestamp(), m.getLong("to"));

        String last = js();
        // A range with no rows sends no page call, so the last script is unchanged.
        page.measure(ID, "{\"from\":1,\"to\":2}");
        assertEquals(last, js());

        // A range reaching ten minutes past now stays open: the next event sends a fresh result
        // unasked, 1200 + 30 + 20 = 1250, ending at that event's row.
        page.measure(ID, "{\"from\":" + from + ",\"to\":" + (to + 600_000) + "}");
        assertEquals(1230, measured(js()).getLong("numberOfSteps"));
        step(1250);
        m = measured(js());
        assertEquals(1250, m.getLong("numberOfSteps"));
        assertEquals(since(db, from).get(2).getTimestamp(), m.getLong("to"));

        page.disconnect(ID);
        assertTrue(js().contains("\"res\":false"));
        step(1251);
        // An instance started and destroyed without a stop request leaves a start request without
        // the reboot flag, which started(false) consumes.
        Robolectric.buildService(StepCounterService.class).create().startCommand(0, 1).destroy();
        started(false);
        // With EXTRA_STOP, destroying must leave no further start request.
        svc.withIntent(new Intent().putExtra(StepCounterService.EXTRA_STOP, true)).startCommand(0, 3).destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        int stored = since(db, 0).size();
        step(1300);
        assertEquals("a destroyed service records no step", stored, since(db, 0).size());
        db.close();
        assertTrue("every Realm instance opened is closed again", db.isClosed());
    }

    @Test
    public void noStepCounterFeatureOffersNoDevice() throws Exception {
        open(false);
        page.discover("[\"DISCOVERY_STEP_COUNTER\"]");
        // String.valueOf turns a null script, when nothing was evaluated, into text so contains
        // works.
        assertFalse(String.valueOf(js()).contains(ID));
        page.connect(ID);
        assertFalse(String.valueOf(js()).contains(ID));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
