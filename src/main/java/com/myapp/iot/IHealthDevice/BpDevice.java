/*
 * Wraps one BP7 blood-pressure monitor by MAC address. Its constructor needs
 * IHealthProvider.initIhealth to have set the context, since the image bytes come from a drawable.
 * After measure starts a reading, the SDK sends JSON notifications to formattedMeasure. A full
 * reading becomes a result object, while an angle notification may trigger conformAngle on the
 * control that setState stored when the device connected.
 */
package com.myapp.iot.IHealthDevice;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.ihealth.communication.control.Bp7Control;
import com.ihealth.communication.manager.iHealthDevicesManager;
import com.myapp.iot.DeviceBloodPressure;
import com.myapp.iot.R;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class BpDevice extends DeviceBloodPressure implements Serializable {

    private transient Bitmap bitmap = ((BitmapDrawable) IHealthProvider.getInstance().context.getResources().getDrawable(R.drawable.bp)).getBitmap();
    private static final String TAG = "Bp7Device";
    Bp7Control bp7Control;
    public static final String ihealth_type = "BP7";

    public BpDevice(String mac) {
        super();

        this.uniqueIdentifier = mac;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        this.image = baos.toByteArray();
        this.name = "BP7";
    }

    @Override
    public int hashCode() {
        return TAG.hashCode();
    }

    @Override
    public org.json.JSONObject formattedMeasure(String measure) throws org.json.JSONException {

        org.json.JSONObject jsonObject = new org.json.JSONObject(measure);
        org.json.JSONObject measureObject = null;

        // All four keys must be present; a payload missing any of them falls through to the angle
        // check.
        if( jsonObject.has("sys") && jsonObject.has("dia") && jsonObject.has("heartRate") && jsonObject.has("arrhythmia")) {
            int sys = jsonObject.getInt("sys");
            int dia = jsonObject.getInt("dia");
            int heartRate = jsonObject.getInt("heartRate");
            boolean isArr = jsonObject.getBoolean("arrhythmia");
            measureObject = formattedMeasure(jsonObject, sys, dia, heartRate, isArr);
        }
        else if (jsonObject.has("value")) {
            // angle notification: confirm when the cuff is held at a valid angle
            int value = jsonObject.getInt("value");
            // The bounds are inclusive: 10 and 30 confirm, while 9 or 31 do nothing. Either way
            // the method returns null for an angle message, so no result is passed on.
            if (value >= 10 && value <= 30) {
                bp7Control.conformAngle();
            }
        }
        return measureObject;
    }

    @Override
    public void connect() {
        Log.d(TAG, "connect");
        IHealthProvider.getInstance().connectTo(this.uniqueIdentifier, this.name, ihealth_type);
    }

    @Override
    public void disconnect() {
        IHealthProvider.getInstance().disconnectDevice(this.uniqueIdentifier, ihealth_type);
    }

    @Override
    public void setState(int state) {
        super.setState(state);
        switch( state ) {
            case DEVICE_STATE_CONNECTED :
                // Caches the control on connect so formattedMeasure can call conformAngle; it is
                // cleared on disconnect, and other states leave it unchanged.
                bp7Control = iHealthDevicesManager.getInstance().getBp7Control( this.uniqueIdentifier );
                break;
            case DEVICE_STATE_DISCONNECTED :
                bp7Control = null;
                break;
        }
    }

    @Override
    public void measure(org.json.JSONObject body) {
        // measure fetches the control again rather than relying on the cached one, so it works
        // even if setState has not run.
        bp7Control = iHealthDevicesManager.getInstance().getBp7Control(this.uniqueIdentifier);
        Log.d(TAG, "action" + bp7Control);
        if (bp7Control != null) {
            bp7Control.startMeasure();
        }
    }

}
