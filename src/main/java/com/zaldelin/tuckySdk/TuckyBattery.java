/*
 * Holds the battery level from the first byte of a battery notification.
 */
package com.zaldelin.tuckySdk;

import java.util.Locale;

@SuppressWarnings("unused")
public
class TuckyBattery {

    private int level;

    TuckyBattery(byte[] data) {
        // Read as a signed byte, so levels 0 to 100 keep their value.
        level = data[0];
    }

    public int getLevel() { return level; }


    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "Battery: %d", level);
    }
}
