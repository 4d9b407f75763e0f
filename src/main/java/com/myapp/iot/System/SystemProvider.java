/*
 * Manages the sensors built into the phone, handling only the step-counter discovery type, and
 * relays their events to the ManufacturerInterface passed to init. discover offers the StepCounter
 * singleton when the platform reports a step-counter sensor. connectTo and disconnectFrom report a
 * connection result for a device, and notifyResult forwards measurement JSON. init must run before
 * StepCounter is first used, because StepCounter reads the context stored here.
 */
package com.myapp.iot.System;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.myapp.iot.Device;
import com.myapp.iot.ManufacturerInterface;
import com.myapp.iot.ManufacturerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemProvider extends ManufacturerManager {
    private final String TAG = "SystemProvider";
    private Context context;

    // Singleton instantiation
    private static SystemProvider ourInstance = new SystemProvider();
    public static SystemProvider getInstance() {
        return ourInstance;
    }
    private SystemProvider() { }

    public Context getContext() {
        return context;
    }

    private ManufacturerInterface asyncTaskListener;

    public void init(Context context, ManufacturerInterface asyncTaskListener) {
        this.context = context;
        this.asyncTaskListener = asyncTaskListener;
    }

    @Override
    public void startAction() {

    }

    @Override
    public void discover(DevicesType... typesToDiscover) {
        Log.d(TAG,"discover");
        // Any other type leaves d null and is skipped. A type listed twice produces two
        // ScannedDevices calls.
        for (DevicesType type : typesToDiscover) {
            Device d = null;
            switch(type) {
                case DISCOVERY_STEP_COUNTER:
                    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)) {
                        d = StepCounter.getInstance();
                    }
                    break;
            }

            try {
                if (d!= null && this.asyncTaskListener != null) this.asyncTaskListener.ScannedDevices(d);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens no link. It only tells the listener res is true, and returns false.
     */
    @Override
    public boolean connectTo(String deviceId, String name, String type) {
        try {
            if (this.asyncTaskListener != null) this.asyncTaskListener.ConnectedDevices(new JSONObject().put("id", deviceId).put("type", type).put("res", true));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Called by StepCounter.connect after it has set its state to connected.
     */
    public void connectTo(Device d) {
        connectTo(d.uniqueIdentifier,d.name,d.getType());
    }

    public void disconnectFrom(Device d) {
        try {
            if (this.asyncTaskListener != null) this.asyncTaskListener.ConnectedDevices(new JSONObject().put("id", d.uniqueIdentifier).put("type", d.getType()).put("res", false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopDiscover() {

    }

    /**
     * A null result, such as a query window with no records, sends nothing.
     */
    public void notifyResult(JSONObject res) throws JSONException {
        if (res != null) asyncTaskListener.NotifyDevice(res);
    }
}
