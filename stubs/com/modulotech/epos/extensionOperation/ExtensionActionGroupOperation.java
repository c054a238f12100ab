/*
 * Stand-in for the cloud SDK's ExtensionActionGroupOperation: runs, schedules and stops action groups
 * outside an app session (widget, geofence, boot), checking the given login and password on each call.
 */
package com.modulotech.epos.extensionOperation;

import android.text.TextUtils;

import com.modulotech.epos.manager.AuthenticationManager;
import com.modulotech.epos.manager.ExtensionManager;
import com.modulotech.epos.manager.InitManager;
import com.modulotech.epos.models.ActionGroup;
import com.modulotech.epos.models.ScheduledActionGroup;
import com.modulotech.epos.server.HomeServer;

import java.util.List;

public class ExtensionActionGroupOperation {
    private static ExtensionActionGroupOperation instance;

    public interface ExtensionActionGroupOperationListener {
        void onGetScheduledSuccess(List<ScheduledActionGroup> scheduledActionGroups);

        void onStopExecutionSuccess(String response);

        void onSuccess(List<ActionGroup> actionGroups);

        void onAuthenticationFailed(AuthenticationManager manager, InitManager.InitError error);

        void onExecutionSuccess(String response, String account, int uid);

        void onExecutionFailed(String response, String account);
    }

    public static ExtensionActionGroupOperation newInstance() {
        return new ExtensionActionGroupOperation();
    }

    public static ExtensionActionGroupOperation getInstance() {
        if (instance == null) instance = new ExtensionActionGroupOperation();
        return instance;
    }

    public void startActionGroup(String oid, String login, String pwd) {
        startActionGroup(oid, login, pwd, null);
    }

    public void startActionGroup(String oid, String login, String pwd, ExtensionActionGroupOperationListener listener) {
        if (!accept(login, pwd, listener)) return;
        answer(HomeServer.get().execute(oid), oid, login, listener);
    }

    public void startActionGroupWithScheduledTime(String oid, String scheduledOid, int delay, String login, String pwd) {
        startActionGroupWithScheduledTime(oid, scheduledOid, delay, login, pwd, null);
    }

    /** Runs oid now and schedules scheduledOid to run after delay milliseconds. */
    public void startActionGroupWithScheduledTime(String oid, String scheduledOid, int delay, String login, String pwd,
                                                  ExtensionActionGroupOperationListener listener) {
        if (!accept(login, pwd, listener)) return;
        List<String> failures = HomeServer.get().execute(oid);
        if (failures != null && HomeServer.get().schedule(scheduledOid, delay) == null) {
            if (listener != null) listener.onExecutionFailed("unknown action group " + scheduledOid, login);
            return;
        }
        answer(failures, oid, login, listener);
    }

    public void stopActionGroupWithOID(String oid, String login, String pwd) {
        if (accept(login, pwd, null)) HomeServer.get().stopActionGroup(oid);
    }

    public void stopAllCurrentExecution(String login, String pwd) {
        if (accept(login, pwd, null)) HomeServer.get().stopAll();
    }

    public void startGetScheduledActionGroups(String login, String pwd, ExtensionActionGroupOperationListener listener) {
        if (accept(login, pwd, listener)) listener.onGetScheduledSuccess(HomeServer.get().getScheduled());
    }

    /** A server must be selected and the account accepted; otherwise the listener, if any, hears why. */
    private boolean accept(String login, String pwd, ExtensionActionGroupOperationListener listener) {
        if (ExtensionManager.getInstance().getEposServer() == null) {
            if (listener != null) listener.onExecutionFailed("no server selected", login);
            return false;
        }
        if (HomeServer.get().checkAccount(login, pwd)) return true;
        if (listener != null)
            listener.onAuthenticationFailed(AuthenticationManager.getInstance(), InitManager.InitError.BAD_CREDENTIALS);
        return false;
    }

    private void answer(List<String> failures, String oid, String login, ExtensionActionGroupOperationListener listener) {
        if (listener == null) return;
        if (failures == null) listener.onExecutionFailed("unknown action group " + oid, login);
        else if (failures.isEmpty()) listener.onExecutionSuccess(oid, login, 0);
        else listener.onExecutionFailed("failed devices: " + TextUtils.join(", ", failures), login);
    }
}
