// Stand-in for the iHealth SDK (not served by any registry): the BP7S's control.
package com.ihealth.communication.control;

public class Bp7sControl extends DeviceControl {
    public void getOfflineData() {
        asked.add("getOfflineData");
    }

    public void disconnect() {
        asked.add("disconnect");
    }
}
