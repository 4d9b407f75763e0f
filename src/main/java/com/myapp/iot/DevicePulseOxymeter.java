/*
 * Pulse-oximeter base class that fixes the type label and packs heart rate, oxygen saturation and
 * pulse intensity into one JSON reading.
 */
package com.myapp.iot;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DevicePulseOxymeter extends Device {

    @Override
    public String getType() {
        return TYPE_PULSE_OXIMETER;
    }

    /**
     * Keys follow the parameter order: bpm, spo2, then intensity as pulseIntensity.
     */
    public JSONObject formattedMeasure(JSONObject raw, int bpm, int spo2, double intensity) throws JSONException {
        return new JSONObject()
                .put("id", uniqueIdentifier)
                .put("type", getType())
                .put("raw", raw)
                .put("bpm", bpm)
                .put("spo2", spo2)
                .put("pulseIntensity", intensity);
    }
}
