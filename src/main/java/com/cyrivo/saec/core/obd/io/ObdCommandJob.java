package com.cyrivo.saec.core.obd.io;

import java.io.Serializable;

import pt.lighthouselabs.obd.commands.ObdCommand;

/**
 * A command that was run on the dongle, handed to LiveService under "OBD_JOB".
 */
public class ObdCommandJob implements Serializable {

	private final ObdCommand command;

	public ObdCommandJob(ObdCommand command) {
		this.command = command;
	}

	public ObdCommand getCommand() {
		return command;
	}
}
