/* Stand-in for the cloud SDK's ScheduledActionGroup (an action group the server will run later). */
package com.modulotech.epos.models;

public class ScheduledActionGroup {
    private final String triggerId;
    private final String actionGroupOID;
    private final long dueTime;

    /** dueTime is on the SystemClock.elapsedRealtime() scale. */
    public ScheduledActionGroup(String triggerId, String actionGroupOID, long dueTime) {
        this.triggerId = triggerId;
        this.actionGroupOID = actionGroupOID;
        this.dueTime = dueTime;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public String getActionGroupOID() {
        return actionGroupOID;
    }

    public long getDueTime() {
        return dueTime;
    }
}
