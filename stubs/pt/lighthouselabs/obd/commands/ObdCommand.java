/*
 * Stand-in for the old package name of obd-java-api (pt.lighthouselabs.obd), which no registry
 * serves. Its commands hand on to com.github.pires:obd-java-api:1.0, the same library under its
 * later name, which sends each request and reads and decodes the ELM327 reply.
 */
package pt.lighthouselabs.obd.commands;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An OBD-II command that is run over a dongle's streams.
 */
public abstract class ObdCommand extends com.github.pires.obd.commands.ObdCommand {

    public ObdCommand(String command) {
        super(command);
    }

    @Override
    public String getCalculatedResult() {
        return getFormattedResult();
    }

    /**
     * A command of the old package that runs the library's own command of the same meaning.
     */
    public abstract static class Delegating<T extends com.github.pires.obd.commands.ObdCommand> extends ObdCommand {

        protected final T command;

        protected Delegating(T command) {
            super("");
            this.command = command;
        }

        @Override
        public void run(InputStream in, OutputStream out) throws IOException, InterruptedException {
            command.run(in, out);
        }

        @Override
        protected void performCalculations() {
        }

        @Override
        public String getFormattedResult() {
            return command.getFormattedResult();
        }

        @Override
        public String getName() {
            return command.getName();
        }
    }
}
