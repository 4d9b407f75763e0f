/*
 * Wraps one BG5 glucose meter, identified by its MAC address, for the shared glucose-meter base
 * class. connect and disconnect go through the IHealthProvider singleton, and measure asks the SDK
 * for the device's control object. Readings come back as JSON strings, which formattedMeasure
 * turns into result objects. Unlike the other device classes, it keeps no image and does not
 * override setState.
 */
package com.myapp.iot.IHealthDevice;

import android.util.Log;

import com.ihealth.communication.control.Bg5Control;
import com.ihealth.communication.manager.iHealthDevicesManager;
import com.myapp.iot.DeviceGlucoMeter;

public class BG5Device extends DeviceGlucoMeter {

    private static final String TAG = "BG5";
    private Bg5Control bg5Control;
    public static final String ihealth_type = "BG5";

    public BG5Device(String mac) {
        super();

        this.uniqueIdentifier = mac;
        this.name = "BG5";
    }

    @Override
    public int hashCode() {
        return ihealth_type.hashCode();
    }

    @Override
    public org.json.JSONObject formattedMeasure(String measure) throws org.json.JSONException {

        org.json.JSONObject jsonObject = new org.json.JSONObject(measure);
        org.json.JSONObject meas;

        // An error payload ends the session: the device is disconnected before the failure object
        // is returned, carrying res false, the error code and its description.
        if (jsonObject.has("error_num")) {
            int code = jsonObject.getInt("error_num");
            String msg = jsonObject.getString("description");
            disconnect();
            meas = new org.json.JSONObject().put( "res", false )
                    .put( "id", this.uniqueIdentifier )
                    .put( "type", getType() )
                    .put( "code", code )
                    .put( "msg", msg );

        } else {

            double glucose = jsonObject.getDouble("result");
            meas = super.formattedMeasure(jsonObject, glucose );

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
    public void measure(org.json.JSONObject body) {
        // The control is looked up again on each call; if the SDK has none for this MAC, nothing
        // is started.
        bg5Control = iHealthDevicesManager.getInstance().getBg5Control(this.uniqueIdentifier);
        if( bg5Control != null ) {
            bg5Control.startMeasure( 1 );
        }
    }


}
