/* Stand-in for the cloud SDK's Action (the commands an action group sends to one device). */
package com.modulotech.epos.models;

import java.util.ArrayList;
import java.util.List;

public class Action {
    private final String deviceUrl;
    private final List<Command> commands = new ArrayList<>();

    public Action(String deviceUrl) {
        this.deviceUrl = deviceUrl;
    }

    public void addCommand(Command command) {
        commands.add(command);
    }

    public String getDeviceUrl() {
        return deviceUrl;
    }

    public List<Command> getCommands() {
        return commands;
    }
}
