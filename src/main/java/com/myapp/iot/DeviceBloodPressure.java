/*
 * Blood-pressure base class: fixes the type label and builds the measurement JSON that concrete
 * monitors report.
 */
package com.myapp.iot;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceBloodPressure extends Device {

    @Override
    public String getType() {
        return TYPE_BLOOD_PRESSURE;
    }

    /**
     * Overloads the abstract one-argument formattedMeasure rather than implementing it, so
     * concrete subclasses must still supply that one; isArr is sent as isIrregular.
     */
    public JSONObject formattedMeasure(
            JSONObject raw, int ps, int pd, int pulse, boolean isArr) throws JSONException {
        return new JSONObject()
                .put("id", uniqueIdentifier)
                .put("type", getType())
                .put("raw", raw)
                .put("systolicPressure",ps)
                .put("diastolicPressure", pd)
                .put("heartRate", pulse)
                .put("isIrregular", isArr);
    }
}
