/* Stand-in for the cloud SDK's ActionGroup (a scenario kept on the home-automation server). */
package com.modulotech.epos.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActionGroup {
    private final String oid;
    private final String name;
    private final String metadata;
    private final List<Action> actions = new ArrayList<>();

    /** Copies the actions, so later changes to the given ones do not reach this group. */
    public ActionGroup(String oid, String name, String metadata, List<Action> actions) {
        this.oid = oid;
        this.name = name;
        this.metadata = metadata;
        if (actions == null) return;
        for (Action action : actions) {
            Action copy = new Action(action.getDeviceUrl());
            for (Command command : action.getCommands()) copy.addCommand(command);
            this.actions.add(copy);
        }
    }

    public String getActionGroupOID() {
        return oid;
    }

    public String getActionGroupName() {
        return name;
    }

    public String getMetadata() {
        return metadata;
    }

    public List<Action> getActions() {
        return Collections.unmodifiableList(actions);
    }

    public static class Builder {
        private String oid;
        private String name;
        private String metadata;
        private List<Action> actions = new ArrayList<>();

        public Builder() {
        }

        /** Starts from an existing group, keeping its oid (an update). */
        public Builder(ActionGroup group) {
            oid = group.oid;
            name = group.name;
            metadata = group.metadata;
            actions = new ArrayList<>(group.actions);
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder setActions(List<Action> actions) {
            this.actions = new ArrayList<>(actions);
            return this;
        }

        public Builder metadata(String metadata) {
            this.metadata = metadata;
            return this;
        }

        public ActionGroup build() {
            return new ActionGroup(oid, name, metadata, actions);
        }
    }
}
