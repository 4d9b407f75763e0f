/*
 * Runs as an Android service that listens to the hardware step counter and writes one Step record
 * per sensor event into the default Realm. A record's delta is the raw cumulative count minus the
 * newest stored count, and its total is the newest stored total plus that delta. A start intent
 * can flag a reboot, so the next event counts its raw value as the delta, or it can ask the
 * service to stop. Unless a stop was requested, onDestroy broadcasts the restart action so a
 * receiver can start the service again.
 */
package com.myapp.iot.System;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class StepCounterService extends Service implements SensorEventListener {
    private static final String TAG = "StepCounterService";
    /**
     * Sent both by StepCounter.connect and by onDestroy when a restart is wanted.
     */
    public static final String ACTION = "com.myapp.iot.system.stepcounter.restart";

    public static final String EXTRA_STOP = "stop";
    public  static final String EXTRA_HASREBOOT = "hasreboot";

    private SensorManager sensorManager;
    private Sensor stepCounterSensor;

    private boolean hasReboot = false;
    /**
     * Cleared only by a stop request; any start command without the stop extra sets it back to
     * true.
     */
    private boolean shouldRestart = true;

    @Override
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();
        Realm.init(context);

        this.sensorManager = (SensorManager) context.getSystemService(SENSOR_SERVICE);
        this.stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

        // When the device has no step counter, no listener is registered and no records are ever
        // written.
        if (stepCounterSensor != null)
            sensorManager.registerListener(this, stepCounterSensor,
                    SensorManager.SENSOR_DELAY_UI);
        else
            Log.d(TAG,"Step count sensor not available");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both extras are checked independently, so a single intent can carry a reboot flag and a
        // stop request together.
        if (intent != null && intent.hasExtra(EXTRA_HASREBOOT)) hasReboot = intent.getExtras().getBoolean(EXTRA_HASREBOOT);
        if (intent != null && intent.hasExtra(EXTRA_STOP)) {
            Log.d(TAG,"stop");
            boolean shouldStop = intent.getExtras().getBoolean(EXTRA_STOP);
            // A stop extra of false keeps the service running and still allows a restart.
            shouldRestart = !shouldStop;
            if(shouldStop) stopSelf();
        }
        else {
            shouldRestart = true;
            Log.d(TAG,"start");
        }
        // START_STICKY asks the system to recreate the service after it is killed. The redelivered
        // intent may then be null, which is handled as a plain start.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);

        if(shouldRestart) {
            Intent broadcastIntent = new Intent(ACTION);
            sendBroadcast(broadcastIntent);
            Log.d(TAG,"restart");
        } else
            Log.d(TAG,"exit");

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        Realm realm = Realm.getDefaultInstance();

        long timestamp = System.currentTimeMillis();

        // The sensor value is a float count of steps. Example: the newest record has counter 1200
        // and total 5000; an event of 1250 gives delta 50 and total 5050. If hasReboot is set, an
        // event of 30 gives delta 30 and total 5030.
        long totalStep, deltaStep, counterStep = (long) event.values[0];
        totalStep = deltaStep = counterStep;

        RealmResults<Step> results = realm.where(Step.class)
                .findAllSorted("timestamp", Sort.DESCENDING);

        // When nothing is stored yet, the first event counts all its steps as both the delta and
        // the total.
        if (!results.isEmpty()) {
            if (hasReboot) Log.d(TAG,"has reboot");
            else deltaStep = (counterStep - results.first().getCounterstep());

            totalStep = results.first().getTotalstep() + deltaStep;
        }
        // The reboot flag applies to one event only.
        hasReboot = false;

        realm.beginTransaction();

        Step step = realm.createObject(Step.class);
        step.setTimestamp(timestamp);
        step.setTotalstep(totalStep);
        step.setDeltastep(deltaStep);
        step.setCounterstep(counterStep);

        realm.commitTransaction();
        realm.close();

        Log.d(TAG,"Step ["+timestamp+"] : "+totalStep+" - "+deltaStep+" - "+counterStep);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
