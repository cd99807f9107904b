package com.cyrivo.saec.core.obd.config;

import android.content.Context;

import com.cyrivo.saec.core.obd.command.EcoWidgetObdCommand;

import java.util.ArrayList;
import java.util.List;

import pt.lighthouselabs.obd.commands.ObdCommand;
import pt.lighthouselabs.obd.commands.engine.EngineRPMObdCommand;

/**
 * The commands polled on the OBD-II dongle.
 */
public class ObdConfig {

	/**
	 * Name of the eco-widget command: EcoWidgetObdCommand.getName gives it, LiveService matches on it
	 */
	public static final String ECO_WIDGET = "Eco-Widget";

	/**
	 * Polled while the engine is off : engine RPM only
	 */
	public static List<ObdCommand> getStartCommands() {
		List<ObdCommand> commands = new ArrayList<ObdCommand>();
		commands.add(new EngineRPMObdCommand());
		return commands;
	}

	/**
	 * Polled during a trip : engine RPM and the eco-widget command
	 */
	public static List<ObdCommand> getTripCommands(Context ctx) {
		List<ObdCommand> commands = getStartCommands();
		commands.add(new EcoWidgetObdCommand(ctx));
		return commands;
	}
}
