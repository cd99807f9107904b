package com.cyrivo.saec.core.trip;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cyrivo.saec.core.obd.command.EcoWidgetObdCommand;
import com.cyrivo.saec.core.obd.config.ObdConfig;
import com.cyrivo.saec.core.obd.io.ObdCommandJob;
import com.cyrivo.saec.core.obd.io.ObdConnector;
import com.cyrivo.saec.core.obd.io.ObdRequestWorker;
import com.cyrivo.saec.core.provider.AbstractService;
import com.cyrivo.saec.core.provider.BluetoothProvider;
import com.cyrivo.saec.ui.tabs.TabsActivity;
import com.cyrivo.saec.util.Constants;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Queue;

import pt.lighthouselabs.obd.commands.engine.EngineRPMObdCommand;
import pt.lighthouselabs.obd.enums.AvailableCommandNames;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * 
 * @name : LiveService
 * @description : Manage the bluetooth connection with the OBDII dongle and listen to RPM values. If RPM > 0 a new trip is found.
 */
public class LiveService extends AbstractService {

	private final static String TAG = LiveService.class.getName();

	private final IBinder _binder = new LiveServiceBinder();

	private ObdRequestWorker _engineWorker;
	private ObdConnector _obdConnector;

	private Subscription btSubscription;
	/**
	 * Bonded devices are tried one at a time from this queue, which is refilled only once it is
	 * empty.
	 */
	private Queue<BluetoothDevice> _btDevices = new ArrayDeque<BluetoothDevice>();
	BluetoothDevice remoteDevice;

	private boolean _routineOn = true;
	private boolean _connected = false;
	private boolean tripRunning = false;
	private int counter = 0;
	private CheckConnectionThread _checkStatusThread = new CheckConnectionThread();
	/**
	 * Set together with tripRunning in startTrip and cleared together with it in stopTrip.
	 */
	TripLive currentTrip;
	/**
	 * Moment the vehicle speed dropped to zero
	 */
	private Date engineStopped;

	public boolean isConnected() {
		return _connected;
	}

	public boolean isTripRunning() {
		return tripRunning;
	}

	/**
	 * Periodic task : while disconnected, tries the next paired device
	 */
	private Runnable _runnable = new Runnable() {
		@Override
		public void run() {
			// If connector exists and is disconnected
			if (_obdConnector != null && _obdConnector.getState() == Constants.STATE_OBD_NONE) {
				// Cleared first, so startService connects only if a device is polled. poll returns
				// null when no bonded device is left.
				remoteDevice = null;
				// Get bluetooth paired devices
				if (_btDevices.size() == 0)
					_btDevices.addAll(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
				// Poll new device
				remoteDevice = _btDevices.poll();
				// Start connection service
				startService();
			}
			// Reschedules itself every 1000 ms on the check thread's looper until stopService
			// clears _routineOn; then the looper quits, which ends the check thread.
			if (_routineOn) {
				new Handler().postDelayed(_runnable, 1000);
			} else
				Looper.myLooper().quit();
		}
	};

	/**
	 * Thread running the connection check loop
	 */
	private class CheckConnectionThread extends Thread {
		@Override
		public void run() {
			// The looper lets the Handlers created in _runnable post to this thread. loop() blocks
			// for the life of the thread.
			Looper.prepare();
			new Handler().post(_runnable);
			Looper.loop();
		}
	}

	/**
	 * Handler
	 */
	private int _lastRPM = 0;
	private final Handler _tripHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.MESSAGE_OBD_STATE_CHANGE:
				switch (msg.getData().getInt("OBD_STATE")) {
				case Constants.STATE_OBD_CONNECTED:
					// Each connection gets a new worker that starts with the start command set, from a
					// stopped engine, so trip commands replace it when RPM rises above zero.
					_lastRPM = 0;
					_engineWorker = new ObdRequestWorker(_tripHandler, ObdConfig.getStartCommands(), ObdConnector.getBluetoothSocket());
					_engineWorker.start();
					_connected = true;
					if (TabsActivity.instance() != null)
						isObdConnected(true).subscribe(TabsActivity.instance().obdSubscriber);
					break;
				case Constants.STATE_OBD_NONE:
					if (TabsActivity.instance() != null) {
						isObdConnected(false).subscribe(TabsActivity.instance().obdSubscriber);
						isLive(false).subscribe(TabsActivity.instance().liveSubscriber);
					}
					// A trip can only be running while connected. stopTrip also pushes a null trip
					// to the UI.
					if (_connected)
						stopTrip();
					_connected = false;
					if (_engineWorker != null && _engineWorker.isOn())
						_engineWorker.cancel();
					_engineWorker = null;
					break;
				}
				break;
			case Constants.MESSAGE_OBD_READ:
				handleObdMessage(msg);
				break;
			}
		}
	};

	/**
	 * Broadcast BT subscriber
	 */
	private Action1<? super Intent> btSubscriber = new Action1<Intent>() {
		@Override
		public void call(Intent intent) {
			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int intentValue = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				if (intentValue == BluetoothAdapter.STATE_ON) {
					startObd();
				}
			}
		}
	};

	/**
	 * Constructor
	 */
	public LiveService() {
		super(TAG);
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyrivo.saec.core.provider.AbstractService#onStartCommand(android.content.Intent, int, int)
	 * Define what the app does when the service is started via a call to Context.startService()
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Starting service..");
		startService(); // Start obd service
		// onStartCommand can run more than once for the same service, so the check thread is
		// started only once; it may have ended after stopService.
		if (_checkStatusThread.getState() == Thread.State.NEW)
			_checkStatusThread.start(); // Start check connection thread
		if (btSubscription == null || btSubscription.isUnsubscribed())
			btSubscription = BluetoothProvider.getInstance().fromBroadcast(this).subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread()).subscribe(btSubscriber);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 * Define what the app does when the service is called for the first time via a call to Context.startService() or Context.bindService()
	 */
	@Override
	public void onCreate() {
		Log.d(TAG, "Creating service..");
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "Destroying service..");
		// Once this is null, stopService skips the interrupt.
		_checkStatusThread = null;
		super.onDestroy();
	}

	public void startService() {
		Log.d(TAG, "Starting obd service..");
		if (_obdConnector == null) {
			_obdConnector = ObdConnector.getInstance();
			_obdConnector.setHandler(_tripHandler);
		}
		// Connects only while disconnected, so a repeated start command keeps a live link, and only
		// when there is a device to try. Otherwise the next _runnable pass fills the queue from the
		// bonded devices.
		if (_obdConnector.getState() == Constants.STATE_OBD_NONE && (_btDevices.size() > 0 || remoteDevice != null))
			startObd();
	}

	@Override
	public void stopService() {
		Log.d(TAG, "Stopping obd service..");
		if (_checkStatusThread != null)
			_checkStatusThread.interrupt();
		// Stops _runnable from rescheduling itself. A run that is already posted still executes
		// once.
		_routineOn = false;
		stopRoutines();
		if (_obdConnector != null)
			_obdConnector.disconnect();
		if (_engineWorker != null)
			_engineWorker.cancel();
		if (btSubscription != null && !btSubscription.isUnsubscribed())
			btSubscription.unsubscribe();
		stopSelf();
	}

	/**
	 * Cancels the engine worker thread.
	 */
	public void stopRoutines() {
		if (_engineWorker != null && _engineWorker.isOn()) {
			_engineWorker.cancel();
			_engineWorker.interrupt();
		}
		_engineWorker = null;
	}

	/**
	 * Connect to the selected device if disconnected
	 */
	public void startObd() {
		// Any state other than disconnected is reset first, so the connect below starts from
		// STATE_OBD_NONE.
		if (_obdConnector.getState() != Constants.STATE_OBD_NONE)
			_obdConnector.disconnect();
		// Connects only to a device that is still bonded. Errors are printed. While the state
		// stays STATE_OBD_NONE, the next _runnable pass polls the next device.
		if (remoteDevice != null && remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED && _obdConnector.getState() == Constants.STATE_OBD_NONE) {
			System.out.println("Try connect : " + remoteDevice.getName());
			try {
				_obdConnector.connect(remoteDevice);
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}

	/**
	 * Handle OBDII messages : read job returns from the connector.
	 * 
	 * @param msg
	 */
	private void handleObdMessage(Message msg) {
		final ObdCommandJob job = (ObdCommandJob) msg.getData().getSerializable("OBD_JOB");
		Log.d(TAG, String.format("Read job return : %s ", job.getCommand().getName()));
		String job_key = job.getCommand().getName();
		if (job_key.equals(AvailableCommandNames.ENGINE_RPM.getValue()))
			handleRPMMessage(job);
		else if (job_key.equals(ObdConfig.ECO_WIDGET) && tripRunning) {
			EcoWidgetObdCommand cmd = (EcoWidgetObdCommand) job.getCommand();

			TripData data = new TripData();
			// RPM comes from the last RPM reply, not from this command.
			data.setRpm(_lastRPM);
			data.setEngineLoad(cmd.getEngineLoad());
			data.setSpeed(cmd.getSpeed());
			data.setConso(cmd.getConso());
			data.setEmission(cmd.getEmission());

			// Keep one sample out of three
			if (counter == 0)
				currentTrip.addTripData(data);

			// counter cycles 0, 1, 2, so samples 1, 4, 7… are stored. Stop time and UI updates
			// still run for every sample.
			counter++;

			if (counter == 3)
				counter = 0;

			// Stop time accumulates over the gaps between eco samples while speed stays 0. Samples
			// at 0 s and 2 s, both at speed 0, add 2000 ms.
			if (engineStopped != null)
				// Add time period elapsed
				currentTrip.addTimeStoppedElasped(new Date().getTime() - engineStopped.getTime());

			// Check speed
			if (cmd.getSpeed() == 0)
				engineStopped = new Date();
			else if (cmd.getSpeed() > 0)
				engineStopped = null;
			if (TabsActivity.instance() != null)
				updateTrip(currentTrip).subscribe(TabsActivity.instance().updateTripSubscriber);
		}
	}

	/**
	 * Change rpm state according to its value
	 * 
	 * @param job
	 */
	private void handleRPMMessage(ObdCommandJob job) {
		// A null job is treated as the engine stopping.
		if (job == null)
			stopTrip();
		else {
			int rpm = 0;
			final String value = job.getCommand().getFormattedResult();
			try {
				rpm = ((EngineRPMObdCommand) job.getCommand()).getRPM();
				// Only the edge from 0 to a positive value starts a trip. Repeated positive
				// readings do nothing.
				if (rpm > 0 && _lastRPM == 0) {
					_engineWorker.setCommands(ObdConfig.getTripCommands(getApplicationContext()));
					if (TabsActivity.instance() != null)
						isLive(true).subscribe(TabsActivity.instance().liveSubscriber);
					Log.d(TAG, String.format("Engine started : %s", value));
					startTrip();
				}
				else if (rpm != _lastRPM && rpm == 0) {
					_engineWorker.setCommands(ObdConfig.getStartCommands());
					if (TabsActivity.instance() != null)
						isLive(false).subscribe(TabsActivity.instance().liveSubscriber);
					Log.d(TAG, String.format("Engine stopped : %s", value));
					stopTrip();
				}
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			} finally {
				// Negative readings are ignored and keep the previous value for edge detection.
				_lastRPM = rpm < 0 ? _lastRPM : rpm;
			}
		}
	}

	/**
	 * Start a new trip
	 */
	private void startTrip() {
		currentTrip = new TripLive();
		// remoteDevice must be non-null here. Its Bluetooth MAC address is the vehicle id.
		currentTrip.setVehiculeId(remoteDevice.getAddress()); // BT mac used as vehicule id
		currentTrip.start(this);
		tripRunning = true;
	}

	/**
	 * Stop current trip
	 */
	private void stopTrip() {
		// Cleared even when there is no trip, so eco samples stop being recorded.
		tripRunning = false;
		if (currentTrip != null) {
			currentTrip.stop();
			currentTrip = null;
			// Reset so the next trip does not count the gap before it as stopped time.
			engineStopped = null;
			if (TabsActivity.instance() != null)
				updateTrip(null).subscribe(TabsActivity.instance().updateTripSubscriber);
		}
	}

	/**
	 * Emits the given trip to subscribers
	 */
	public Observable<TripLive> updateTrip(final TripLive trip) {
		// Each subscription emits the given trip once, or null after stopTrip, and then completes.
		// isObdConnected and isLive follow the same pattern.
		return Observable.create(new Observable.OnSubscribe<TripLive>() {
			@Override
			public void call(Subscriber<? super TripLive> subscriber) {
				try {
					if (!subscriber.isUnsubscribed()) {
						subscriber.onNext(trip);
						subscriber.onCompleted();
					}
				}
				catch (Exception e) {
					subscriber.onError(e);
				}
			}
		});
	}

	public Observable<Boolean> isObdConnected(final Boolean connected) {
		return Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {
				try {
					if (!subscriber.isUnsubscribed()) {
						subscriber.onNext(connected);
						subscriber.onCompleted();
					}
				}
				catch (Exception e) {
					subscriber.onError(e);
				}
			}
		});

	}

	public Observable<Boolean> isLive(final Boolean live) {
		return Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {
				try {
					if (!subscriber.isUnsubscribed()) {
						subscriber.onNext(live);
						subscriber.onCompleted();
					}
				}
				catch (Exception e) {
					subscriber.onError(e);
				}
			}
		});

	}

	/**
	 * Class for clients to access the service.
	 */
	public class LiveServiceBinder extends Binder {
		public LiveService getService() {
			return LiveService.this;
		}
	}
}
