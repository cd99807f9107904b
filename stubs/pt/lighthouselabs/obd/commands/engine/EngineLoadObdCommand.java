/*
 * Stand-in for obd-java-api's old package name: hands on to com.github.pires:obd-java-api:1.0.
 */
package pt.lighthouselabs.obd.commands.engine;

import com.github.pires.obd.commands.engine.LoadCommand;

import pt.lighthouselabs.obd.commands.ObdCommand;

public class EngineLoadObdCommand extends ObdCommand.Delegating<LoadCommand> {

    public EngineLoadObdCommand() {
        super(new LoadCommand());
    }

    public float getPercentage() {
        return command.getPercentage();
    }
}
