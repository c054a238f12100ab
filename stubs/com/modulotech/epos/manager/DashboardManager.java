/* Stand-in for the cloud SDK's DashboardManager (the server's scheduled executions). */
package com.modulotech.epos.manager;

import com.modulotech.epos.listeners.DashboardManagerListener;
import com.modulotech.epos.models.ScheduledActionGroup;
import com.modulotech.epos.server.HomeServer;

import java.util.ArrayList;
import java.util.List;

public class DashboardManager {
    private static DashboardManager instance;
    private final List<DashboardManagerListener> listeners = new ArrayList<>();

    public static DashboardManager getInstance() {
        if (instance == null) instance = new DashboardManager();
        return instance;
    }

    /** The scheduled executions; null when there are none (the dashboard then hides its timers). */
    public List<ScheduledActionGroup> getScheduled() {
        List<ScheduledActionGroup> scheduled = AuthenticationManager.inSession() ? HomeServer.get().getScheduled() : null;
        return scheduled == null || scheduled.isEmpty() ? null : scheduled;
    }

    public boolean isActionGroupScheduled(String oid) {
        List<ScheduledActionGroup> scheduled = getScheduled();
        for (ScheduledActionGroup entry : scheduled == null ? new ArrayList<ScheduledActionGroup>() : scheduled)
            if (entry.getActionGroupOID().equals(oid)) return true;
        return false;
    }

    /** Schedules the group to run after delayMs; returns the trigger id, null when it cannot be scheduled. */
    public String scheduleActionGroup(String oid, long delayMs) {
        return AuthenticationManager.inSession() ? HomeServer.get().schedule(oid, delayMs) : null;
    }

    public void stopScheduledExecution(String triggerId) {
        if (AuthenticationManager.inSession()) HomeServer.get().stopTrigger(triggerId);
    }

    public void registerListener(DashboardManagerListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(DashboardManagerListener listener) {
        listeners.remove(listener);
    }

    /** Called by the server whenever its schedule changes. */
    public void fireScheduledEvent() {
        for (DashboardManagerListener listener : new ArrayList<>(listeners)) listener.onScheduledEvent();
    }
}
