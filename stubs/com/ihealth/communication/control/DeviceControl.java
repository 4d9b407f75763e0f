// Stand-in for the iHealth SDK (not served by any registry): a device's control, which keeps
// what the app asked of it, in order, for a run to read.
package com.ihealth.communication.control;

import java.util.ArrayList;
import java.util.List;

public class DeviceControl {
    public final List<String> asked = new ArrayList<>();
}
