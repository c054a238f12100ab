/* Stand-in for the cloud SDK's ActionGroupManager (the signed-in user's action groups on the server). */
package com.modulotech.epos.manager;

import com.modulotech.epos.listeners.ActionGroupManagerListener;
import com.modulotech.epos.models.ActionGroup;
import com.modulotech.epos.server.HomeServer;

import java.util.ArrayList;
import java.util.List;

public class ActionGroupManager {
    private static ActionGroupManager instance;
    private final List<ActionGroupManagerListener> listeners = new ArrayList<>();

    public static ActionGroupManager getInstance() {
        if (instance == null) instance = new ActionGroupManager();
        return instance;
    }

    public List<ActionGroup> getActionGroups() {
        return AuthenticationManager.inSession() ? HomeServer.get().getActionGroups() : new ArrayList<ActionGroup>();
    }

    public ActionGroup getActionGroupById(String oid) {
        return AuthenticationManager.inSession() ? HomeServer.get().getActionGroup(oid) : null;
    }

    public void createActionGroup(ActionGroup group) {
        if (!canChange()) return;
        String oid = HomeServer.get().createActionGroup(group);
        for (ActionGroupManagerListener listener : new ArrayList<>(listeners)) listener.onActionGroupCreated(oid);
        fireEvent();
    }

    public void updateActionGroup(ActionGroup group) {
        if (!canChange() || !HomeServer.get().updateActionGroup(group)) return;
        for (ActionGroupManagerListener listener : new ArrayList<>(listeners))
            listener.onActionGroupUpdated(group.getActionGroupOID());
        fireEvent();
    }

    public void deleteActionGroup(String oid) {
        if (!canChange() || !HomeServer.get().deleteActionGroup(oid)) return;
        for (ActionGroupManagerListener listener : new ArrayList<>(listeners)) listener.onActionGroupDeleted(oid);
        fireEvent();
    }

    /** Runs the group: the labels of its devices that failed (empty = success); null when there is no such group. */
    public List<String> executeActionGroup(String oid) {
        return AuthenticationManager.inSession() ? HomeServer.get().execute(oid) : null;
    }

    public void registerListener(ActionGroupManagerListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(ActionGroupManagerListener listener) {
        listeners.remove(listener);
    }

    /** Changes need a session and a reachable gateway; an unreachable one is told to the gateway listeners. */
    private boolean canChange() {
        if (!AuthenticationManager.inSession()) return false;
        if (HomeServer.get().isGatewayReachable()) return true;
        GatewayManager.getInstance().fireSyncFailed();
        return false;
    }

    private void fireEvent() {
        for (ActionGroupManagerListener listener : new ArrayList<>(listeners)) listener.onActionGroupEvent();
    }
}
