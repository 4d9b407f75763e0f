/*
 * Receives Tucky's parsed readings, error codes and connection status changes, each tagged with
 * the Tucky that raised it.
 */
package com.zaldelin.tuckySdk;

@SuppressWarnings("unused")
public interface TuckyCallback {
    void onNewTemperature(Tucky tucky, TuckyTemperature temperature);
    void onNewBattery(Tucky tucky, TuckyBattery battery);
    void onError(Tucky tucky, int errorId);
    void onConnectionStatusChange(Tucky tucky, int connectionStatus);
}
