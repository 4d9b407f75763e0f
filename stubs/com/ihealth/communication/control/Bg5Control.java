// Stand-in for the iHealth SDK (not served by any registry): the BG5 glucose meter's control.
package com.ihealth.communication.control;

public class Bg5Control extends DeviceControl {
    public void startMeasure(int type) {
        asked.add("startMeasure " + type);
    }
}
