/*
 * Scale base class: fixes the type label, keeps one weight unit shared by every scale, and packs
 * weight and stability into a JSON reading.
 */
package com.myapp.iot;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceScale extends Device {

    /**
     * Allowed units; the first entry, kg, is the default.
     */
    final static List<String> weightUnits = Arrays.asList("kg", "lb", "st");

    protected static String weightUnit = weightUnits.get(0);

    @Override
    public String getType() {
        return TYPE_SCALE;
    }

    /**
     * Unknown or differently cased units are ignored, so setWeightUnit("g") or setWeightUnit("KG")
     * keeps the current unit.
     */
    public static void setWeightUnit(String unit) {
        if (weightUnits.contains(unit))
            weightUnit = unit;
    }

    protected JSONObject formattedMeasure(JSONObject raw, double d, boolean b) throws JSONException {
        return new JSONObject()
                .put("id", uniqueIdentifier)
                .put("type", getType())
                .put("raw", raw)
                .put("weight", d)
                .put("isStable", b);
    }
}
