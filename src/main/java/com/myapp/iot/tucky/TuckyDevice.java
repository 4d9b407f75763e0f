/*
 * Wraps one Tucky temperature sensor, identified by its MAC address, as a device. connect stops
 * any scan running in TuckyProvider, builds a fresh Tucky client through initDevice, and opens the
 * link if the client is disconnected. The client's callbacks send connection results and
 * temperature readings back through TuckyProvider. Battery updates are ignored, and measure does
 * nothing, since readings are pushed by the callback.
 */
package com.myapp.iot.tucky;

import com.zaldelin.tuckySdk.Tucky;
import com.zaldelin.tuckySdk.TuckyBattery;
import com.zaldelin.tuckySdk.TuckyCallback;
import com.zaldelin.tuckySdk.TuckyTemperature;
import com.myapp.iot.DeviceTemperature;

import org.json.JSONException;
import org.json.JSONObject;

public class TuckyDevice extends DeviceTemperature {
    /**
     * Set by initDevice, which connect calls before disconnect reads this field.
     */
    private Tucky tucky;

    public TuckyDevice(String macAddress) {
        this.uniqueIdentifier = macAddress;
    }

    /**
     * Every call replaces the Tucky instance, disconnecting the one before. Status changes and
     * errors both go to connectedDevice, which treats 12 as success.
     */
    public void initDevice() {

        if (tucky != null)
            tucky.disconnect();
        tucky = new Tucky(this.uniqueIdentifier, TuckyProvider.getInstance().getContext(), new TuckyCallback() {

            @Override
            public void onConnectionStatusChange(Tucky tucky, int status) {
                // Other statuses, including disconnection, are not reported from here.
                if (status == Tucky.CONNECTION_STATUS_CONNECTED) {
                    TuckyProvider.getInstance().connectedDevice(TuckyDevice.this, status);

                }
            }

            @Override
            public void onNewTemperature(Tucky tucky, TuckyTemperature temperature) {
                try {
                    // Readings go through the inherited two-argument formattedMeasure, not the
                    // one-argument override below, which returns null.
                    TuckyProvider.getInstance().onDeviceNotify(formattedMeasure(new JSONObject(), temperature.getValue()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNewBattery(Tucky tucky, TuckyBattery battery) {

            }

            @Override
            public void onError(Tucky tucky, int error) {
                TuckyProvider.getInstance().connectedDevice(TuckyDevice.this, error);
            }
        });
    }

    @Override
    public JSONObject formattedMeasure(String value) throws JSONException {
        return null;
    }


    @Override
    public void connect() {
        // Stops the provider's scan first, so scanning does not continue while a link is opened.
        TuckyProvider.getInstance().stopDiscover();

        initDevice();
        if (tucky.getConnectionStatus() == Tucky.CONNECTION_STATUS_DISCONNECTED) {
            tucky.connect();
        }

    }

    @Override
    public void disconnect() {
        TuckyProvider.getInstance().stopDiscover();

        if (tucky.getConnectionStatus() == Tucky.CONNECTION_STATUS_CONNECTED) {
            tucky.disconnect();
        }
    }

    @Override
    public void measure(JSONObject params) {

    }
}
