/* Stand-in for the cloud SDK's Command (one named command sent to a device). */
package com.modulotech.epos.models;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
