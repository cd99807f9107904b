/*
 * Keeps one shared serial link to the OBD-II dongle: connect opens a socket to a device,
 * disconnect closes it, and each change of state goes through setState to the handler set last.
 * The socket sits in a static field so getBluetoothSocket can hand it on to whoever runs the
 * commands; it is null before any connection and after a failure or a disconnect.
 */
package com.cyrivo.saec.core.obd.io;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyrivo.saec.util.Constants;

import java.io.IOException;
import java.util.UUID;

/**
 * Serial-port link to the OBD-II dongle. Each state change is sent to the handler as
 * MESSAGE_OBD_STATE_CHANGE with the state under "OBD_STATE".
 */
public class ObdConnector {

	private static final String TAG = ObdConnector.class.getName();
	/**
	 * The standard Serial Port Profile service UUID, which RFCOMM serial adapters such as ELM327
	 * dongles listen on.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static ObdConnector INSTANCE;
	private static BluetoothSocket _socket;

	private Handler _handler;
	private int _state = Constants.STATE_OBD_NONE;

	public static synchronized ObdConnector getInstance() {
		if (INSTANCE == null)
			INSTANCE = new ObdConnector();
		return INSTANCE;
	}

	public static BluetoothSocket getBluetoothSocket() {
		return _socket;
	}

	public void setHandler(Handler handler) {
		_handler = handler;
	}

	public synchronized int getState() {
		return _state;
	}

	private synchronized void setState(int state) {
		_state = state;
		// With no handler set yet, the state still changes but no one is told of it.
		if (_handler != null) {
			Message msg = _handler.obtainMessage(Constants.MESSAGE_OBD_STATE_CHANGE);
			Bundle bundle = new Bundle();
			bundle.putInt("OBD_STATE", state);
			msg.setData(bundle);
			_handler.sendMessage(msg);
		}
	}

	/**
	 * Opens the link; a device that does not answer leaves the state at STATE_OBD_NONE.
	 */
	public synchronized void connect(BluetoothDevice device) {
		setState(Constants.STATE_OBD_CONNECTING);
		try {
			_socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			_socket.connect();
			setState(Constants.STATE_OBD_CONNECTED);
		} catch (IOException e) {
			Log.d(TAG, "Connection failed : " + e.getMessage());
			// A failed connect goes through disconnect, which closes the half-open socket, clears
			// it and reports STATE_OBD_NONE, so listeners see CONNECTING followed by NONE.
			disconnect();
		}
	}

	public synchronized void disconnect() {
		if (_socket != null) {
			try {
				_socket.close();
			} catch (IOException e) {
				Log.d(TAG, e.getMessage());
			}
			_socket = null;
		}
		setState(Constants.STATE_OBD_NONE);
	}
}
