// Stand-in for the iHealth SDK (not served by any registry): the PO3 oximeter's control.
package com.ihealth.communication.control;

public class Po3Control extends DeviceControl {
    public void startMeasure() {
        asked.add("startMeasure");
    }
}
