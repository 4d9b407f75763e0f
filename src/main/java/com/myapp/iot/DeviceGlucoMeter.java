/*
 * Glucose-meter base class that fixes the type label and packs one reading with its raw payload
 * into JSON.
 */
package com.myapp.iot;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceGlucoMeter extends Device {

    @Override
    public String getType() {
        return TYPE_GLUCO_METER;
    }

    /**
     * glucose is stored as given, with no unit field.
     */
    public JSONObject formattedMeasure(JSONObject raw, double glucose) throws JSONException {
        return new JSONObject()
                .put("id", uniqueIdentifier)
                .put("type", getType())
                .put("raw", raw)
                .put("glucose", glucose);
    }
}
