/*
 * Manages Tucky temperature sensors. init stores the app context and listener and builds a scanner
 * whose callback wraps each scanned MAC address in a new TuckyDevice and passes it to the
 * listener. discover starts one scan when the temperature type is requested, and stopDiscover ends
 * it. connectTo looks the device up through the listener and calls its connect. TuckyDevice then
 * reports back through connectedDevice and onDeviceNotify, which forward JSON to the listener.
 * init must run before discovery, connection or notification.
 */
package com.myapp.iot.tucky;

import android.content.Context;

import com.zaldelin.tuckySdk.Tucky;
import com.zaldelin.tuckySdk.TuckyScanner;
import com.zaldelin.tuckySdk.TuckyScannerCallback;
import com.myapp.iot.Device;
import com.myapp.iot.ManufacturerInterface;
import com.myapp.iot.ManufacturerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TuckyProvider extends ManufacturerManager {

    private Context context;

    // Singleton instantiation
    private static TuckyProvider ourInstance = new TuckyProvider();

    public static TuckyProvider getInstance() {
        return ourInstance;
    }

    public Context getContext() {
        return context;
    }

    private ManufacturerInterface asyncTaskListener;
    private TuckyScanner tuckyScanner;

    public void init(Context context, final ManufacturerInterface asyncTaskListener) {
        this.context = context;
        this.asyncTaskListener = asyncTaskListener;
        this.tuckyScanner = new TuckyScanner(context, new TuckyScannerCallback() {
            @Override
            public void onScanStart() {

            }

            @Override
            public void onTuckyScanned(String mac, int rssi) {
                // Each scan result creates a new TuckyDevice, so a sensor reported twice reaches
                // the listener as two separate objects.
                TuckyDevice device = new TuckyDevice(mac);
                try {
                    asyncTaskListener.ScannedDevices(device);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onScanStop() {

            }

            @Override
            public void onError(int errorCode) {

            }
        });
    }

    @Override
    public void startAction() {

    }

    @Override
    public void discover(DevicesType... typesToDiscover) {
        for (DevicesType type : typesToDiscover) {
            // The break stops at the first match, so the scan starts only once even if the
            // temperature type is listed twice.
            if(type == DevicesType.DISCOVERY_TEMPERATURE) {
                this.tuckyScanner.startScan();
                break;
            }
        }
    }

    @Override
    public boolean connectTo(String deviceId, String name, String type) {
        // Only deviceId is used; name and type are ignored. Returns false when the listener knows
        // no device with that id.
        Device d = asyncTaskListener.retreiveDevice(deviceId);
        if(d != null) {
            d.connect();return true;
        }
        return false;
    }

    @Override
    public void stopDiscover() {
        // The isScanning check lets TuckyDevice.connect and disconnect call this when no scan is
        // running.
        if (tuckyScanner.isScanning())
            tuckyScanner.stopScan();
    }

    public void connectedDevice(Device dev, int errorID) {
        try {
            // res is true only when errorID equals Tucky.CONNECTION_STATUS_CONNECTED. The raw code
            // is also sent as errorID, so connection statuses and onError codes share one field.
            asyncTaskListener.ConnectedDevices(new JSONObject().put("id", dev.uniqueIdentifier).put("type", dev.getType()).put("res", errorID == Tucky.CONNECTION_STATUS_CONNECTED).put("errorID", errorID));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onDeviceNotify(JSONObject measure) {
        try {
            asyncTaskListener.NotifyDevice(measure);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
