package com.cyrivo.saec.core.io.net;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.cyrivo.saec.core.io.db.RxDao;
import com.cyrivo.saec.core.provider.AbstractService;
import com.cyrivo.saec.core.trip.Trip;
import com.cyrivo.saec.util.Utils;

import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Background Service which check 'Unuploaded' trips and send them to the
 * configured server
 */
public class UploaderService extends AbstractService
{
	private final IBinder _binder = new UploaderServiceBinder();
	private boolean routineOn = true;
	private boolean uploading = false;
	private CheckDbThread checkDbThread = new CheckDbThread();
	private static final String TAG = UploaderService.class.getName();
	Subscription subSelectUnupload;
	Subscription subUplaoder;

	// Handler that ping the Database each 30 seconds for Trips 'Unuploaded'
	// Then it upload its
	private Runnable _runnable = new Runnable() {

		@Override
		public void run()
		{
			// The uploading flag keeps at most one upload in flight. The query is skipped while
			// offline or while an upload is still running.
			if (!uploading && isOnline())
			{
				Log.d(TAG, "Getting Unupload trips");
				subSelectUnupload = RxDao.getInstance().selectUnuploadedTrip()
						.subscribeOn(Schedulers.newThread())
						.subscribe(obsSelectUnupload);
			}
			// new Handler() binds to the looper of the current thread, which is the CheckDbThread,
			// so each pass reposts itself 30 seconds later on that thread. Once routineOn is
			// false, no further pass is queued and the looper quits, which ends the thread.
			if (routineOn)
				new Handler().postDelayed(_runnable, 30000L);
			else
				Looper.myLooper().quit();
		}
	};

	Observer obsSelectUnupload = new Observer<Trip>() {

		@Override
		public void onCompleted()
		{
			Log.d(TAG, "End getting Unupload trips");
		}


		@Override
		public void onError(Throwable e)
		{
			Log.d(TAG, e.getMessage());
		}


		@Override
		public void onNext(Trip trip)
		{
			// Only the first trip seen while idle is uploaded. Trips emitted during that upload
			// are skipped until a later pass.
			if (!uploading && trip.getDatas().size() >= 0)
			{
				uploading = true;
				RxUploader rxUploader = new RxUploader(getApplicationContext());
				subUplaoder = rxUploader.uploadTrip(trip)
						.subscribeOn(Schedulers.newThread())
						.subscribe(obsUplaoder);
			}

		}
	};

	// Callback for the RxUploader
	Observer obsUplaoder = new Observer<Trip>() {

		private String TAG = UploaderService.class.getName();


		@Override
		public void onCompleted()
		{
			Log.d(TAG, "End upload trip");
			// The flag is cleared on both completion and error, so the next pass may start a new
			// upload.
			uploading = false;
		}


		@Override
		public void onError(Throwable e)
		{
			Log.d(TAG, "Erreur upload : " + e.getMessage());
			uploading = false;
		}


		@Override
		public void onNext(Trip trip)
		{
			Log.d(TAG, "Trip Data uploaded !");
			RxDao.getInstance().updateTripUploaded(trip).subscribeOn(Schedulers.io())
					.subscribe(new Observer<Boolean>() {

						@Override
						public void onCompleted()
						{
							Log.d(TAG, "Trip updated ! ");
						}


						@Override
						public void onError(Throwable e)
						{
							Log.d(TAG, "Erreur dao : " + e.getMessage());
						}


						@Override
						public void onNext(Boolean t)
						{
							// Do Nothing

						}

					});

		}
	};


	public UploaderService()
	{
		super(UploaderService.class.getName());

	}
	
	private boolean isOnline()
	{
		return Utils.isOnline(this);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Thread.start may run only once per thread object, so a second start command to the same
		// instance leaves the running routine as it is.
		if (checkDbThread.getState() == Thread.State.NEW)
			checkDbThread.start();
		return START_STICKY;
	}


	@Override
	public IBinder onBind(Intent arg0)
	{
		return _binder;
	}


	public class UploaderServiceBinder extends Binder
	{
		public UploaderService getService()
		{
			// Return this instance of UploaderService so clients can call public
			// methods
			return UploaderService.this;
		}
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{

	}


	private class CheckDbThread extends Thread
	{
		@Override
		public void run()
		{

			// The looper must be prepared before any Handler is created on this thread. loop()
			// then blocks and runs the posted routine and its delayed reposts.
			Looper.prepare();

			new Handler().post(_runnable);

			Looper.loop();
		}
	}


	@Override
	public void stopService()
	{
		Log.d(TAG, "Stopping upload service..");
		// Only the next reschedule is stopped. A pass that is already queued still runs once.
		routineOn = false;
		if (subSelectUnupload != null && !subSelectUnupload.isUnsubscribed())
			subSelectUnupload.unsubscribe();

		if (subUplaoder != null && !subUplaoder.isUnsubscribed())
			subUplaoder.unsubscribe();
		stopSelf();
	}

}
