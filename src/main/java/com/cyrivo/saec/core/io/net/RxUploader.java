package com.cyrivo.saec.core.io.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.inject.Inject;
import com.cyrivo.saec.core.trip.Trip;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

public class RxUploader
{
	@Inject
	private SharedPreferences preferences;

	private static final String TAG = RxUploader.class.getName();


	public RxUploader(Context ctx)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);

	}


	public Observable<Trip> uploadTrip(final Trip trip)
	{
		return Observable.create(new Observable.OnSubscribe<Trip>() {

			@Override
			public void call(Subscriber<? super Trip> s)
			{
				try
				{
					Log.d(TAG, "Start upload !");
					String remoteServer = preferences.getString(
							"upload_url_preference", null);
					String driver = preferences.getString(
							"general_driver_preference", "Driver");
					Boolean upload = preferences.getBoolean(
							"upload_data_preference", false);

					// With uploading switched off in preferences, this throw ends the stream in
					// onError, not in onCompleted.
					if (!upload)
						throw new IndexOutOfBoundsException("No data to upload");

					// With no URL set, getString returns null and this call throws, which is also
					// reported through onError.
					if (!remoteServer.endsWith("?"))
						remoteServer += "?";

					// JSON OBJECT
					JSONObject json = trip.toJsonObject(driver);

					// A trip is emitted only after a successful send. A failed send still
					// completes without emitting, so the trip is not marked uploaded.
					if (sendPostRequest(remoteServer, json))
					{
						trip.setUploaded(true);
						s.onNext(trip);
					}

					s.onCompleted();

				} catch (Exception e)
				{
					// Only the message is passed on. The exception type and its stack trace do not
					// reach the subscriber.
					s.onError(new Throwable(e.getMessage()));
				}

			}

		});
	}


	/**
	 * Prepare and spawn the post request to the remote server containing the
	 * trip data
	 * 
	 * @param remoteServer
	 *            The url to send the request to
	 * @return boolean : isDataCorrectlySent ?
	 */
	public boolean sendPostRequest(String remoteServer, JSONObject json)
	{
		boolean sent = false;

		// DEFAULT HTTP ACTIONS
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httpost = new HttpPost(remoteServer);

		// SET HEADER
		httpost.setHeader("Content-type", "application/json");

		try
		{
			httpost.setEntity(new ByteArrayEntity(json.toString().getBytes(
					"UTF8")));
		} catch (UnsupportedEncodingException e)
		{
			Log.d(TAG, e.getMessage());
			return sent;
		}

		try
		{
			// Only a 2xx answer counts as sent. An error status or an IOException leaves the
			// result false.
			sent = httpclient.execute(httpost).getStatusLine().getStatusCode() / 100 == 2;
		} catch (IOException ex)
		{
			Log.d(TAG, ex.getMessage());
		}
		// Releases the connection and the client's connection manager.
		httpclient.getConnectionManager().shutdown();
		return sent;
	}
}
