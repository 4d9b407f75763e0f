/*
 * Callbacks a vendor provider uses to report found devices, connection changes and readings, and
 * to look up a scanned device by identifier.
 */
package com.myapp.iot;

import org.json.JSONException;
import org.json.JSONObject;

public interface ManufacturerInterface {
    void ScannedDevices(Device device) throws JSONException;
    void ConnectedDevices(JSONObject data) throws JSONException;
    void NotifyDevice(JSONObject data) throws JSONException;
    Device retreiveDevice(String uniqueIdentifier);
}
