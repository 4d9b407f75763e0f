/*
 * Declares paired long getters and setters for four step-count and time fields, using realmGet$
 * and realmSet$ names.
 */
package io.realm;

public interface StepRealmProxyInterface {
    public long realmGet$counterstep();
    public void realmSet$counterstep(long value);
    public long realmGet$deltastep();
    public void realmSet$deltastep(long value);
    public long realmGet$totalstep();
    public void realmSet$totalstep(long value);
    public long realmGet$timestamp();
    public void realmSet$timestamp(long value);
}
