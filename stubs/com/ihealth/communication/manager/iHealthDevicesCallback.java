// Stand-in for the iHealth SDK (not served by any registry): the events a registered callback hears.
package com.ihealth.communication.manager;

public interface iHealthDevicesCallback {
    void onScanDevice(String mac, String deviceType, int rssi);

    void onDeviceConnectionStateChange(String mac, String deviceType, int status, int errorID);

    void onDeviceNotify(String mac, String deviceType, String action, String message);

    void onUserStatus(String username, int userStatus);

    void onScanFinish();
}
