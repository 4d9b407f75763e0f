/*
 * Base type for every health device: identity, display data and connection state, plus connect,
 * disconnect, measure and formatting hooks that vendor classes fill in. Equality and hashing both
 * rest on uniqueIdentifier, so hashed collections treat two instances with the same identifier as
 * one device.
 */
package com.myapp.iot;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Device implements Serializable {

    /**
     * Connection states, stored in state through setState.
     */
    public static final int DEVICE_STATE_CONNECTING = 0;
    public static final int DEVICE_STATE_CONNECTED = 1;
    public static final int DEVICE_STATE_DISCONNECTED = 2;
    public static final int DEVICE_STATE_CONNECTIONFAIL = 3;
    public static final int DEVICE_STATE_RECONNECTING = 4;

    /**
     * Labels that the subclasses return from getType and put in the type field of their JSON.
     */
    public static String TYPE_TEMPERATURE = "Temperature";
    public static String TYPE_SCALE = "Scale";
    public static String TYPE_BLOOD_PRESSURE = "Blood Pressure";
    public static String TYPE_PULSE_OXIMETER = "Pulse Oximeter";
    public static String TYPE_GLUCO_METER = "Blood Glucose";
    public static String TYPE_STEP_COUNTER = "Step Counter";

    public String name;
    public String uniqueIdentifier;
    public byte[] image;
    public int state;
    public abstract void connect();
    public abstract void disconnect();
    public abstract void measure(
            JSONObject j);

    public abstract String getType();
    public abstract JSONObject formattedMeasure(String value) throws JSONException;

    public void setState(int state) {
        this.state = state;
    }

    /**
     * uniqueIdentifier must be non-null before a device is hashed or compared.
     */
    @Override
    public int hashCode() {
        return uniqueIdentifier.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = super.equals(obj);
        if(!isEqual && obj!=null && obj instanceof Device){
            Device other=(Device)obj;
            isEqual = this.uniqueIdentifier.equals(other.uniqueIdentifier);
        }
        return isEqual;
    }
}
