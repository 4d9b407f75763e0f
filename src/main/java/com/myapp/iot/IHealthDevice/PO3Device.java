/*
 * Wraps one PO3 pulse oximeter by MAC address. The constructor builds its image from a drawable
 * through the provider's context, so initIhealth must run first. measure starts a reading, and the
 * SDK then streams notifications that formattedMeasure filters. A pulse, oxygen and perfusion
 * result is reported only when pulse or oxygen differs from the last reported pair.
 */
package com.myapp.iot.IHealthDevice;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.ihealth.communication.control.Po3Control;
import com.ihealth.communication.manager.iHealthDevicesManager;
import com.myapp.iot.DevicePulseOxymeter;
import com.myapp.iot.R;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class PO3Device extends DevicePulseOxymeter implements Serializable {

    private transient Bitmap bitmap = ((BitmapDrawable) IHealthProvider.getInstance().context.getResources().getDrawable(R.drawable.oxymeter)).getBitmap();
    private static final String TAG = "Po3Device";
    Po3Control po3Control;
    public static final String ihealth_type = "PO3";
    /**
     * The last reported pair, both starting at 0; they persist for the object's life, across
     * measurements.
     */
    private int previous_bpm = 0;
    private int previous_spo2 = 0;

    public PO3Device(String mac) {
        super();

        this.uniqueIdentifier = mac;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        this.image = baos.toByteArray();
        this.name = "PO3";
    }

    @Override
    public int hashCode() {
        return TAG.hashCode();
    }

    @Override
    public org.json.JSONObject formattedMeasure(String measure) throws org.json.JSONException {

        org.json.JSONObject jsonObject = new org.json.JSONObject(measure);
        org.json.JSONObject meas = null;

        int bpm = jsonObject.getInt("heartrate");
        int spo2 = jsonObject.getInt("bloodoxygen");
        // only report a measure when the values changed
        if( previous_bpm != bpm || previous_spo2 != spo2 ) {
            previous_bpm = bpm;
            previous_spo2 = spo2;
            // pi is read only for a changed reading, so a missing pi key throws only then.
            double pi = jsonObject.getDouble("pi");
            meas = formattedMeasure(jsonObject, bpm, spo2, pi);
        }
        return meas;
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
        switch (state) {
            case DEVICE_STATE_CONNECTED :
                // The cached control is set on connect and cleared on disconnect; measure below
                // fetches its own copy anyway.
                po3Control = iHealthDevicesManager.getInstance().getPo3Control( this.uniqueIdentifier );
                break;
            case DEVICE_STATE_DISCONNECTED :
                po3Control = null;
                break;
        }
    }

    @Override
    public void measure(org.json.JSONObject body) {
        po3Control = iHealthDevicesManager.getInstance().getPo3Control(this.uniqueIdentifier);
        Log.d(TAG, "action" + po3Control);
        if (po3Control != null) {
            po3Control.startMeasure();
        }
    }


}
