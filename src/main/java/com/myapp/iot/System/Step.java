/*
 * Stores one step-sensor sample as a Realm object. Each sample holds the time it was written, the
 * raw cumulative sensor count, the steps added since the previous sample, and a running total that
 * StepCounterService carries forward across sensor resets.
 */
package com.myapp.iot.System;

import io.realm.RealmObject;

public class Step extends RealmObject {
    /**
     * Wall-clock milliseconds at write time. Queries filter and sort on this field by its name
     * string, so renaming it breaks them.
     */
    private long timestamp;

    /**
     * Steps added since the prior stored sample. StepCounter sums this field over a time range.
     */
    private long deltastep;
    private long totalstep;
    private long counterstep;

    public Step() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDeltastep() {
        return deltastep;
    }

    public void setDeltastep(long deltastep) {
        this.deltastep = deltastep;
    }

    public long getTotalstep() {
        return totalstep;
    }

    public void setTotalstep(long totalstep) {
        this.totalstep = totalstep;
    }

    public long getCounterstep() {
        return counterstep;
    }

    public void setCounterstep(long counterstep) {
        this.counterstep = counterstep;
    }
}
