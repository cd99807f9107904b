package com.cyrivo.saec.core.obd.io;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyrivo.saec.util.Constants;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import pt.lighthouselabs.obd.commands.ObdCommand;

/**
 * Runs its commands on the dongle in turn, again and again, and sends each one that was run to
 * the handler as MESSAGE_OBD_READ with an ObdCommandJob under "OBD_JOB".
 */
public class ObdRequestWorker extends Thread {

	private static final String TAG = ObdRequestWorker.class.getName();
	/**
	 * Pause between two rounds of commands
	 */
	private static final long ROUND_PERIOD = 250;

	private final Handler _handler;
	private final BluetoothSocket _socket;
	private volatile List<ObdCommand> _commands;
	private volatile boolean _on = true;

	public ObdRequestWorker(Handler handler, List<ObdCommand> commands, BluetoothSocket socket) {
		_handler = handler;
		_commands = commands;
		_socket = socket;
	}

	/**
	 * Replaces the commands from the next one on
	 */
	public void setCommands(List<ObdCommand> commands) {
		_commands = commands;
	}

	public boolean isOn() {
		return _on;
	}

	public void cancel() {
		_on = false;
	}

	@Override
	public void run() {
		try {
			InputStream in = _socket.getInputStream();
			OutputStream out = _socket.getOutputStream();
			while (_on) {
				for (ObdCommand command : _commands) {
					command.run(in, out);
					Message msg = _handler.obtainMessage(Constants.MESSAGE_OBD_READ);
					Bundle bundle = new Bundle();
					bundle.putSerializable("OBD_JOB", new ObdCommandJob(command));
					msg.setData(bundle);
					_handler.sendMessage(msg);
				}
				Thread.sleep(ROUND_PERIOD);
			}
		} catch (Exception e) {
			// A broken link ends the worker, and the connector reports the disconnection.
			Log.d(TAG, "Link lost : " + e);
			if (_on) {
				_on = false;
				ObdConnector.getInstance().disconnect();
			}
		}
	}
}
