/*
 * Receives the outcome of a trip upload. Each trip emitted as uploaded is recorded in the database
 * through RxDao on an IO-scheduler thread, while completion and errors are only logged.
 */
package com.cyrivo.saec.core.io.net;

import android.util.Log;

import com.cyrivo.saec.core.io.db.RxDao;
import com.cyrivo.saec.core.trip.Trip;

import rx.Observer;
import rx.schedulers.Schedulers;

public class UploadObserver implements Observer<Trip>
{

	private String TAG = UploadObserver.class.getName();


	@Override
	public void onCompleted()
	{
		Log.d(TAG, "End upload trip");
	}


	@Override
	public void onError(Throwable e)
	{
		Log.d(TAG, "Erreur upload : " + e.getMessage());
	}


	@Override
	public void onNext(Trip trip)
	{
		Log.d(TAG, "Trip Data uploaded !");
		// The returned Subscription is not kept and the Boolean result is ignored; only the DAO's
		// completion or failure is logged.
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
					public void onNext(Boolean tripUpdated)
					{
						// Do Nothing

					}

				});

	}
}
