/* Stand-in for the cloud SDK's DeviceCommandUtils (makes the common device commands). */
package com.modulotech.epos.device;

import com.modulotech.epos.models.Command;

public class DeviceCommandUtils {
    public static Command getOnCommand() {
        return new Command("on");
    }

    public static Command getOffCommand() {
        return new Command("off");
    }

    public static Command getOpenCommand() {
        return new Command("open");
    }

    public static Command getCloseCommand() {
        return new Command("close");
    }

    public static Command getCycleCommand() {
        return new Command("cycle");
    }

    public static Command getCommandForLock() {
        return new Command("lock");
    }

    public static Command getCommandForUnlock() {
        return new Command("unlock");
    }

    public static Command getCommandForAlarmOff() {
        return new Command("alarmOff");
    }
}
