/*
 * Callbacks the manager uses to push scan lists, connection events, and measurement results with
 * their status object to the app.
 */
package com.myapp.iot;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface MainInterface {
    public void DataScanCallBack(JSONArray data) throws JSONException;
    public void DataConnectCallBack(JSONObject data) throws JSONException;
    public void DataMeasureCallBack(JSONObject data, JSONObject error) throws JSONException;
}
