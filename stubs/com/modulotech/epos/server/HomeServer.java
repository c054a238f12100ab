/*
 * Stand-in for the home-automation cloud server that the SDK talks to: one in-process server whose
 * state (accounts, home location, gateway, devices, action groups, executions, schedule) lives in
 * memory, seeded from a JSON file (system property "epos.home", default stubs/home.json).
 */
package com.modulotech.epos.server;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.modulotech.epos.manager.DashboardManager;
import com.modulotech.epos.models.Action;
import com.modulotech.epos.models.ActionGroup;
import com.modulotech.epos.models.Command;
import com.modulotech.epos.models.EPOvkApi;
import com.modulotech.epos.models.ScheduledActionGroup;
import com.modulotech.epos.models.UserLocation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class HomeServer {
    private static HomeServer instance;

    private final Map<String, String> accounts = new LinkedHashMap<>();
    private final boolean gatewayReachable;
    private final UserLocation location;
    private final List<JSONObject> devices = new ArrayList<>();
    private final Map<String, ActionGroup> actionGroups = new LinkedHashMap<>();
    private final List<ScheduledActionGroup> scheduled = new ArrayList<>();
    private final List<String> executedOids = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EPOvkApi signedInApi;

    public static synchronized HomeServer get() {
        if (instance == null) instance = new HomeServer(read(System.getProperty("epos.home", "stubs/home.json")));
        return instance;
    }

    /** Drops the server; the next get() reads the file again. */
    public static synchronized void reset() {
        if (instance != null) instance.handler.removeCallbacksAndMessages(null);
        instance = null;
    }

    private static JSONObject read(String path) {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read home data " + path, e);
        }
    }

    private HomeServer(JSONObject data) {
        JSONArray list = data.optJSONArray("accounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject account = list.optJSONObject(i);
            accounts.put(account.optString("login"), account.optString("password"));
        }
        JSONObject gateway = data.optJSONObject("gateway");
        gatewayReachable = gateway == null || gateway.optBoolean("reachable", true);
        JSONObject home = data.optJSONObject("location");
        location = home == null ? null : new UserLocation(home.optString("latitude"), home.optString("longitude"));
        list = data.optJSONArray("devices");
        for (int i = 0; list != null && i < list.length(); i++) devices.add(list.optJSONObject(i));
        list = data.optJSONArray("actionGroups");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject group = list.optJSONObject(i);
            String oid = group.optString("oid");
            actionGroups.put(oid, new ActionGroup(oid, group.optString("name"), group.optString("metadata", null),
                    readActions(group.optJSONArray("actions"))));
        }
    }

    private static List<Action> readActions(JSONArray list) {
        List<Action> actions = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject json = list.optJSONObject(i);
            Action action = new Action(json.optString("deviceURL"));
            JSONArray commands = json.optJSONArray("commands");
            for (int j = 0; commands != null && j < commands.length(); j++)
                action.addCommand(new Command(commands.optJSONObject(j).optString("name")));
            actions.add(action);
        }
        return actions;
    }

    public boolean checkAccount(String login, String password) {
        return login != null && password != null && password.equals(accounts.get(login));
    }

    /** Checks the account and, when accepted, records the api the log-in was signed with. */
    public boolean signIn(String login, String password, EPOvkApi api) {
        if (!checkAccount(login, password)) return false;
        signedInApi = api;
        return true;
    }

    public EPOvkApi getSignedInApi() {
        return signedInApi;
    }

    public boolean isGatewayReachable() {
        return gatewayReachable;
    }

    public UserLocation getLocation() {
        return location;
    }

    public List<JSONObject> getDeviceJsons() {
        return Collections.unmodifiableList(devices);
    }

    public List<ActionGroup> getActionGroups() {
        return new ArrayList<>(actionGroups.values());
    }

    public ActionGroup getActionGroup(String oid) {
        return oid == null ? null : actionGroups.get(oid);
    }

    /** Stores a copy under a new oid and returns that oid. */
    public String createActionGroup(ActionGroup group) {
        String oid = UUID.randomUUID().toString();
        actionGroups.put(oid, copy(oid, group));
        return oid;
    }

    /** Replaces the group with the same oid; false when there is none. */
    public boolean updateActionGroup(ActionGroup group) {
        String oid = group.getActionGroupOID();
        if (getActionGroup(oid) == null) return false;
        actionGroups.put(oid, copy(oid, group));
        return true;
    }

    public boolean deleteActionGroup(String oid) {
        return oid != null && actionGroups.remove(oid) != null;
    }

    private static ActionGroup copy(String oid, ActionGroup group) {
        return new ActionGroup(oid, group.getActionGroupName(), group.getMetadata(), group.getActions());
    }

    /**
     * Runs the group and records the run. Returns the labels of its devices that fail (marked
     * "available": false, or unknown: then the device URL), empty on success; null when there is no such group.
     */
    public List<String> execute(String oid) {
        ActionGroup group = getActionGroup(oid);
        if (group == null) return null;
        executedOids.add(oid);
        List<String> failures = new ArrayList<>();
        for (Action action : group.getActions()) {
            JSONObject device = findDevice(action.getDeviceUrl());
            if (device == null) failures.add(action.getDeviceUrl());
            else if (!device.optBoolean("available", true)) failures.add(device.optString("label"));
        }
        return failures;
    }

    private JSONObject findDevice(String deviceUrl) {
        for (JSONObject device : devices)
            if (device.optString("deviceURL").equals(deviceUrl)) return device;
        return null;
    }

    public List<String> getExecutedOids() {
        return executedOids;
    }

    /** Schedules the group to run after delayMs; returns the trigger id, null when there is no such group. */
    public String schedule(String oid, long delayMs) {
        if (getActionGroup(oid) == null) return null;
        final String triggerId = UUID.randomUUID().toString();
        scheduled.add(new ScheduledActionGroup(triggerId, oid, SystemClock.elapsedRealtime() + delayMs));
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                runDue();
                DashboardManager.getInstance().fireScheduledEvent();
            }
        }, triggerId, SystemClock.uptimeMillis() + delayMs);
        DashboardManager.getInstance().fireScheduledEvent();
        return triggerId;
    }

    public List<ScheduledActionGroup> getScheduled() {
        runDue();
        return new ArrayList<>(scheduled);
    }

    private void runDue() {
        long now = SystemClock.elapsedRealtime();
        List<String> due = new ArrayList<>();
        for (Iterator<ScheduledActionGroup> it = scheduled.iterator(); it.hasNext(); ) {
            ScheduledActionGroup entry = it.next();
            if (entry.getDueTime() > now) continue;
            it.remove();
            due.add(entry.getActionGroupOID());
        }
        for (String oid : due) execute(oid);
    }

    public void stopTrigger(String triggerId) {
        for (ScheduledActionGroup entry : new ArrayList<>(scheduled))
            if (entry.getTriggerId().equals(triggerId)) unschedule(entry);
        DashboardManager.getInstance().fireScheduledEvent();
    }

    public void stopActionGroup(String oid) {
        for (ScheduledActionGroup entry : new ArrayList<>(scheduled))
            if (entry.getActionGroupOID().equals(oid)) unschedule(entry);
        DashboardManager.getInstance().fireScheduledEvent();
    }

    public void stopAll() {
        for (ScheduledActionGroup entry : new ArrayList<>(scheduled)) unschedule(entry);
        DashboardManager.getInstance().fireScheduledEvent();
    }

    private void unschedule(ScheduledActionGroup entry) {
        scheduled.remove(entry);
        handler.removeCallbacksAndMessages(entry.getTriggerId());
    }
}
