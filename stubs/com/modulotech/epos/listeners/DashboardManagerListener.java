/* Stand-in for the cloud SDK's DashboardManagerListener (hears schedule and execution changes). */
package com.modulotech.epos.listeners;

public interface DashboardManagerListener {
    void onScheduledEvent();

    void onHistoryEvent();

    void currentExecutionChange();
}
