/*
 * Stand-in for obd-java-api's old package name: hands on to com.github.pires:obd-java-api:1.0.
 */
package pt.lighthouselabs.obd.commands.engine;

import com.github.pires.obd.commands.engine.RPMCommand;

import pt.lighthouselabs.obd.commands.ObdCommand;

public class EngineRPMObdCommand extends ObdCommand.Delegating<RPMCommand> {

    public EngineRPMObdCommand() {
        super(new RPMCommand());
    }

    public int getRPM() {
        return command.getRPM();
    }
}
