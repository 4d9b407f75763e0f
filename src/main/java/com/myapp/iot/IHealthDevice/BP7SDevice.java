/*
 * Wraps one BP7S blood-pressure monitor by MAC address. The constructor renders a drawable into
 * PNG bytes for the base class image; because it reads the provider's context,
 * IHealthProvider.initIhealth must have run first. measure asks the device for its stored offline
 * records, and the SDK later delivers them as a JSON string to formattedMeasure, which turns the
 * last record into a blood-pressure result. setState keeps the control field in step with the
 * connection state.
 */
package com.myapp.iot.IHealthDevice;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.ihealth.communication.control.Bp7sControl;
import com.ihealth.communication.manager.iHealthDevicesManager;
import com.myapp.iot.DeviceBloodPressure;
import com.myapp.iot.R;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import org.json.JSONArray;

public class BP7SDevice extends DeviceBloodPressure implements Serializable{

    /**
     * Marked transient, so the bitmap is left out of serialization; only the PNG bytes in image
     * travel with the object.
     */
    private transient Bitmap bitmap = ((BitmapDrawable) IHealthProvider.getInstance().context.getResources().getDrawable(R.drawable.bp)).getBitmap();
    private static final String TAG = "Bp7sDevice";
    Bp7sControl bp7sControl;
    public static final String ihealth_type = "BP7S";

    public BP7SDevice(String mac) {
        super();

        this.uniqueIdentifier = mac;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        this.image = baos.toByteArray();
        this.name = "BP7S";
    }

    @Override
    public int hashCode() {
        return TAG.hashCode();
    }

    @Override
    public org.json.JSONObject formattedMeasure(String measure) throws org.json.JSONException {
        org.json.JSONObject callback = new org.json.JSONObject(measure);
        if (callback.has("data")) {
            JSONArray data = callback.getJSONArray("data");
            if (data.length() > 0) {
                // Only the last element of the data array is reported; earlier records in the same
                // payload are ignored.
                org.json.JSONObject cb = data.getJSONObject(data.length() - 1);
                if( cb.has("sys") && cb.has("dia") && cb.has("heartRate") && cb.has("arrhythmia")) {
                    int sys = cb.getInt("sys");
                    int dia = cb.getInt("dia");
                    int heartRate = cb.getInt("heartRate");
                    boolean isArr = cb.getBoolean("arrhythmia");
                    return formattedMeasure(cb, sys, dia, heartRate, isArr);
                }
            }
        }
        // Null means there is nothing to report; the provider's notify handler skips null results.
        return null;
    }

    @Override
    public void connect() {
        Log.d(TAG, "connect");
        IHealthProvider.getInstance().connectTo(this.uniqueIdentifier, this.name, ihealth_type);
    }

    @Override
    public void disconnect() {
        // Prefers the SDK control's own disconnect, and falls back to the provider only when no
        // control exists for this MAC.
        bp7sControl = iHealthDevicesManager.getInstance().getBp7sControl(this.uniqueIdentifier);
        if( bp7sControl != null ) {
            bp7sControl.disconnect();
        } else {
            IHealthProvider.getInstance().disconnectDevice(this.uniqueIdentifier, ihealth_type);
        }
    }

    @Override
    public void setState(int state) {
        super.setState(state);
        switch( state ) {
            case DEVICE_STATE_CONNECTED :
                bp7sControl = iHealthDevicesManager.getInstance().getBp7sControl(this.uniqueIdentifier);
                break;
            case DEVICE_STATE_DISCONNECTED :
                bp7sControl = null;
                break;
        }
    }

    @Override
    public void measure(org.json.JSONObject body) {
        bp7sControl = iHealthDevicesManager.getInstance().getBp7sControl(this.uniqueIdentifier);
        if( bp7sControl != null ) {
            bp7sControl.getOfflineData();
        }
    }


}
