// Stand-in for the iHealth SDK (not served by any registry): the HS4S scale's control.
package com.ihealth.communication.control;

public class Hs4sControl extends DeviceControl {
    public void measureOnline(int unit, int userId) {
        asked.add("measureOnline " + unit);
    }
}
