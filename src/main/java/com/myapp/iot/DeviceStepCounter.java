/*
 * Step-counter base class that fixes the type label and packs a step count with its from and to
 * values into JSON.
 */
package com.myapp.iot;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceStepCounter extends Device {

    @Override
    public String getType() {
        return TYPE_STEP_COUNTER;
    }

    /**
     * from and to are put as given, with no check that from precedes to.
     */
    protected JSONObject formattedMeasure(JSONObject raw, long nstep, long from, long to) throws JSONException {
        return new JSONObject()
                .put("id", uniqueIdentifier)
                .put("type", getType())
                .put("raw", raw)
                .put("numberOfSteps", nstep)
                .put("from", from)
                .put("to", to);
    }
}
