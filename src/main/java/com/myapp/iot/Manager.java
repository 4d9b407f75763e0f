/*
 * Sends discovery and stop requests out to the three vendor providers and keeps the devices they
 * report. Providers call back through ManufacturerInterface; the manager records each new device,
 * forwards events to asyncMainListener, and later finds devices by identifier for connect, measure
 * and disconnect. The listener must be set before any provider reports, since every callback uses
 * it.
 */
package com.myapp.iot;

import android.content.Context;

import com.myapp.iot.IHealthDevice.IHealthProvider;
import com.myapp.iot.System.SystemProvider;
import com.myapp.iot.tucky.TuckyProvider;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manager implements ManufacturerInterface,MainInterface {
    private final String TAG = "Manager";

    private JSONObject jsonData = new JSONObject();

    private Set<Device> scanList = new HashSet<>();
    private JSONArray formated_scanList = new JSONArray();
    public MainInterface asyncMainListener;

    /**
     * Each provider is handed this manager as its callback target.
     */
    public Manager(Context ctx, String userName, String clientId, String clientSecret) throws JSONException {
        jsonData.put("scanned", new JSONArray());
        jsonData.put("connected", new JSONObject());
        jsonData.put("msg", new JSONArray());
        IHealthProvider.getInstance().initIhealth(ctx,this,userName, clientId, clientSecret);
        SystemProvider.getInstance().init(ctx, this);
        TuckyProvider.getInstance().init(ctx, this);

    }

    /**
     * Both lists are replaced before any provider starts, so devices from an earlier scan can no
     * longer be connected, measured or disconnected by identifier.
     */
    public void discover(ManufacturerManager.DevicesType... type) throws JSONException {
        scanList = new HashSet<Device>();
        formated_scanList = new JSONArray();
        IHealthProvider.getInstance().discover(type);
        SystemProvider.getInstance().discover(type);
        TuckyProvider.getInstance().discover(type);
    }

    /**
     * Only the first device with a matching identifier is connected; an unknown identifier does
     * nothing.
     */
    public void connect(String deviceId) throws JSONException {
        for (Device d : scanList)
            if (d.uniqueIdentifier.equals(deviceId)) {
                d.connect();
                break;
            }
    }

    public void measure(String deviceId, String json) throws JSONException {
        for (Device d: scanList){
            if(d.uniqueIdentifier.equals(deviceId)){
                JSONObject params=null;
                // Invalid or null json leaves params null, and the device's measure still runs
                // with null.
                try{params = new JSONObject(json);}catch (Exception e){}
                d.measure(params);
                break;
            }
        }
    }

    public void stopDiscover(){
        IHealthProvider.getInstance().stopDiscover();
        SystemProvider.getInstance().stopDiscover();
        TuckyProvider.getInstance().stopDiscover();
    }
    public void disconnect(String deviceId) throws JSONException {
        for (Device d : scanList)
            if (d.uniqueIdentifier.equals(deviceId)) {
                d.disconnect();
                break;
            }
    }

    @Override
    public void ScannedDevices(Device device) throws JSONException {
        // A device already in the set, by identifier, is not listed again, yet the listener still
        // receives the full list; a second report of the same id sends the unchanged array.
        if (scanList.add(device))
            formated_scanList.put(new JSONObject()
                    .put("id", device.uniqueIdentifier)
                    .put("type", device.getType()));
        asyncMainListener.DataScanCallBack(formated_scanList);
    }

    @Override
    public Device retreiveDevice(String uniqueIdentifier) {
        Device d = null;
        if (uniqueIdentifier != null) {
            for (Device d_itr : scanList) {
                if (d_itr.uniqueIdentifier.equals(uniqueIdentifier)) {
                    d = d_itr;
                    break;
                }
            }
        }
        return d;
    }

    @Override
    public void ConnectedDevices(JSONObject data) throws JSONException {
        asyncMainListener.DataConnectCallBack(data);
    }

    @Override
    public void NotifyDevice(JSONObject data) throws JSONException {
        // A data object with res false is passed as the error with null data; anything else,
        // including one with no res key, becomes the data with {"res": true} as status.
        if (data.has("res") && !data.getBoolean("res"))
            asyncMainListener.DataMeasureCallBack(null, data);
        else
            asyncMainListener.DataMeasureCallBack(data, (new JSONObject()).put("res", true));
    }

    @Override
    public void DataScanCallBack(JSONArray data) throws JSONException {}

    @Override
    public void DataConnectCallBack(JSONObject data) throws JSONException {}

    @Override
    public void DataMeasureCallBack(JSONObject data, JSONObject error) throws JSONException {}
}
