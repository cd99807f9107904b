/*
 * Stand-in for obd-java-api's old package name: hands on to com.github.pires:obd-java-api:1.0.
 */
package pt.lighthouselabs.obd.commands;

import com.github.pires.obd.commands.SpeedCommand;

public class SpeedObdCommand extends ObdCommand.Delegating<SpeedCommand> {

    public SpeedObdCommand() {
        super(new SpeedCommand());
    }

    public int getMetricSpeed() {
        return command.getMetricSpeed();
    }
}
