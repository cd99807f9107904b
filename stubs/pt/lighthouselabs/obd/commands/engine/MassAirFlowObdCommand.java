/*
 * Stand-in for obd-java-api's old package name: hands on to com.github.pires:obd-java-api:1.0.
 */
package pt.lighthouselabs.obd.commands.engine;

import com.github.pires.obd.commands.engine.MassAirFlowCommand;

import pt.lighthouselabs.obd.commands.ObdCommand;

public class MassAirFlowObdCommand extends ObdCommand.Delegating<MassAirFlowCommand> {

    public MassAirFlowObdCommand() {
        super(new MassAirFlowCommand());
    }

    public double getMAF() {
        return command.getMAF();
    }
}
