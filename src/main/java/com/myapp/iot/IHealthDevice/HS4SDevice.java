/*
 * Wraps one HS4S scale by MAC address. The constructor builds its image from a drawable through
 * the provider's context, so initIhealth must have run first. measure starts an online weighing in
 * the unit chosen by unit(). Each notification's value field is passed to the scale base class as
 * the weight. setState caches or clears the control as the connection changes.
 */
package com.myapp.iot.IHealthDevice;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.ihealth.communication.control.Hs4sControl;
import com.ihealth.communication.manager.iHealthDevicesManager;
import com.myapp.iot.DeviceScale;
import com.myapp.iot.R;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class HS4SDevice extends DeviceScale implements Serializable{

    private transient Bitmap bitmap = ((BitmapDrawable) IHealthProvider.getInstance().context.getResources().getDrawable(R.drawable.scale)).getBitmap();
    private static final String TAG = "Hs4sDevice";
    Hs4sControl hs4sControl;
    public static final String ihealth_type = "HS4S";

    public HS4SDevice(String mac) {
        super();

        this.uniqueIdentifier = mac;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        this.image = baos.toByteArray();
        this.name = "HS4S";
    }

    @Override
    public int hashCode() {
        // Every instance hashes the same constant.
        return TAG.hashCode();
    }

    @Override
    public JSONObject formattedMeasure(String measure) throws JSONException {

        JSONObject jsonObject = new JSONObject(measure);
        // A payload without value throws JSONException, which the provider's notify handler
        // catches and logs.
        double weight = jsonObject.getDouble("value");
        return formattedMeasure( jsonObject, weight, false );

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
                hs4sControl = iHealthDevicesManager.getInstance().getHs4sControl( this.uniqueIdentifier );
                break;
            case DEVICE_STATE_DISCONNECTED :
                hs4sControl = null;
                break;
        }
    }

    /**
     * Maps the base class weightUnit string to the numeric unit passed to measureOnline: "kg"
     * gives 1, "lb" gives 2 and "st" gives 3. Any other string falls back to 1, the same as kg.
     */
    protected int unit() {
        int unit;
        switch( this.weightUnit ) {
            case "kg" :
                unit = 1;
                break;
            case "lb" :
                unit = 2;
                break;
            case "st" :
                unit = 3;
                break;
            default:
                unit = 1;
                break;
        }

        return unit;
    }

    @Override
    public void measure(JSONObject body) {
        // Looks the control up on each call; if the SDK has none for this MAC, no weighing starts.
        hs4sControl = iHealthDevicesManager.getInstance().getHs4sControl(this.uniqueIdentifier);
        Log.d(TAG, "action" + hs4sControl);
        if (hs4sControl != null) {
            hs4sControl.measureOnline( unit(), 123 );
        }
    }

}
