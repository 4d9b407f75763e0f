// Stand-in for the iHealth SDK (not served by any registry): the BP7's control.
package com.ihealth.communication.control;

public class Bp7Control extends DeviceControl {
    public void startMeasure() {
        asked.add("startMeasure");
    }

    public void conformAngle() {
        asked.add("conformAngle");
    }
}
