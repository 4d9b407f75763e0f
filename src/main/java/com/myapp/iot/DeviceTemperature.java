/*
 * Thermometer base class that fixes the type label and packs one float temperature with the raw
 * payload into JSON.
 */
package com.myapp.iot;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceTemperature extends Device {

    @Override
    public String getType() {
        return TYPE_TEMPERATURE;
    }

    /**
     * Protected, so only subclasses and this package can build readings.
     */
    protected JSONObject formattedMeasure(JSONObject raw, float temp) throws JSONException {
        return new JSONObject()
                .put("id", uniqueIdentifier)
                .put("type", getType())
                .put("raw", raw)
                .put("temperature", temp);
    }
}
