/*
 * Contract for a vendor provider: discover devices of the requested types, connect, start an
 * action and stop discovery.
 */
package com.myapp.iot;

abstract public class ManufacturerManager {
    public enum DevicesType {
        DISCOVERY_SCALE, DISCOVERY_BP, DISCOVERY_PO, DISCOVERY_BG, DISCOVERY_STEP_COUNTER,DISCOVERY_TEMPERATURE
    }
    abstract public void discover(DevicesType... type);
    abstract public boolean connectTo(String deviceId, String name, String type);
    abstract public void startAction();
    abstract public void stopDiscover();
}
