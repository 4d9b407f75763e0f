/*
 * Receives scan results as address and RSSI, errors, and scan start and stop.
 */
package com.zaldelin.tuckySdk;

@SuppressWarnings("unused")
public interface TuckyScannerCallback {
    void onTuckyScanned(String address, int rssi);
    void onError(int errorId);
    void onScanStart();
    void onScanStop();
}
