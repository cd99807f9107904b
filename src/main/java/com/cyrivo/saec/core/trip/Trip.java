package com.cyrivo.saec.core.trip;

import android.util.Log;

import com.cyrivo.saec.util.Utils;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @name : Trip
 * @description : Data Model for Trip
 */
public class Trip {
	/**
	 * Trip id
	 */
	private long id;
	/**
	 * Trip parameters
	 */
	private Date start;
	private Date end;
	private double distance;
	/**
	 * Datas of the trip
	 */
	private BlockingDeque<TripData> datas = new LinkedBlockingDeque<TripData>();
	/**
	 * Eco Avg : evaluation of the journey
	 */
	private double ecoAvg;
	/**
	 * Stopped time
	 */
	private long timeStoppedElasped;
	/**
	 * Min / max values on each axis
	 */
	private AxisInfo x = new AxisInfo();
	private AxisInfo y = new AxisInfo();
	private AxisInfo z = new AxisInfo();

	private String vehiculeId;
	/**
	 * Upload
	 */
	private boolean _uploaded;
	/**
	 * Two decimals and at least one integer digit: 3.14159 gives "3.14" and 0.5 gives "0.50". The
	 * separator follows the default locale.
	 */
	DecimalFormat df = new DecimalFormat("#0.00");

	/**
	 * Id getter
	 * @return
	 */
	public long getId() {
		return id;
	}

	/**
	 * Id setter
	 * @param _id
	 */
	public void setId(long _id) {
		this.id = _id;
	}

	/**
	 * Vehicule id getter
	 * @return
	 */
	public String getVehiculeId() {
		return vehiculeId;
	}

	/**
	 * Vehicule id setter
	 * @param _vehiculeId
	 */
	public void setVehiculeId(String _vehiculeId) {
		this.vehiculeId = _vehiculeId;
	}

	/**
	 * Start Date getter
	 * @return
	 */
	public Date getStart() {
		return start;
	}

	/**
	 * Start Date setter
	 * @param _start
	 */
	public void setStart(Date _start) {
		this.start = _start;
	}

	/**
	 * End Date getter 
	 * @return
	 */
	public Date getEnd() {
		return end;
	}

	/**
	 * End Date setter
	 * @param _end
	 */
	public void setEnd(Date _end) {
		this.end = _end;
	}

	/**
	 * X axis values getter
	 * @return
	 */
	public AxisInfo getX() {
		return x;
	}

	/**
	 * Y axis values getter
	 * @return
	 */
	public AxisInfo getY() {
		return y;
	}

	/**
	 * Z axis values getter
	 * @return
	 */
	public AxisInfo getZ() {
		return z;
	}

	/**
	 * Data getter
	 * @return
	 */
	public BlockingDeque<TripData> getDatas() {
		return datas;
	}

	/**
	 * Data setter
	 * @param datas
	 */
	public void setDatas(BlockingDeque<TripData> datas) {
		this.datas = datas;
	}

	/**
	 * Eco Avg getter
	 * @return
	 */
	public double getEcoAvg() {
		return ecoAvg;
	}

	/**
	 * Eco Avg setter : adds the value if the sum stays within [-3.1, 3.1]
	 * @param _ecoAvg
	 */
	public void setEcoAvg(double _ecoAvg) {
		// Accumulates rather than replaces. A step that would leave [-3.1, 3.1] is dropped whole:
		// from 3.0, adding 0.2 keeps 3.0.
		double temp = this.ecoAvg + _ecoAvg;
		if (temp >= -3.1 && temp <= 3.1)
			this.ecoAvg = temp;
	}

	/**
	 * Stopped time getter
	 * @return
	 */
	public long getTimeStoppedElasped() {
		return timeStoppedElasped;
	}

	/**
	 * Stopped time setter
	 * @param _timeStoppedElasped
	 */
	public void setTimeStoppedElasped(long _timeStoppedElasped) {
		this.timeStoppedElasped = _timeStoppedElasped;
	}

	/**
	 * Return true if the trip is uploaded
	 * @return boolean
	 */
	public boolean isUploaded() {
		return _uploaded;
	}

	/**
	 * Returns a db usable value for uploaded boolean
	 * @return 1 or 0
	 */
	public int getUploaded() {
		return _uploaded ? 1 : 0;
	}

	/**
	 * Change the _uploaded value
	 * @param _uploaded
	 */
	public void setUploaded(boolean _uploaded) {
		this._uploaded = _uploaded;
	}

	/**
	 * Distance getter
	 * @return
	 */
	public double getDistance() {
		return distance;
	}

	/**
	 * Distance setter
	 * @param distance
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * Getter : Returns the average consumption 
	 * (Cf EcoWidgetObdCommand)
	 * @return double
	 */
	public double getAvgConsumption() {
		List<Double> values = new ArrayList<Double>();
		// Only readings of 1 or more are averaged: samples 0, 6 and 8 average to 7.
		for (TripData tripDetail : datas)
			if (tripDetail.getConso() >= 1)
				values.add(tripDetail.getConso());
		return Utils.getAverage(values);
	}

	/**
	 * Getter : Returns the average emission 
	 * (Cf EcoWidgetObdCommand)
	 * @return double
	 */
	public double getAvgEmission() {
		List<Double> values = new ArrayList<Double>();
		for (TripData tripDetail : datas)
			values.add(tripDetail.getEmission());
		return Utils.getAverage(values);
	}

	/**
	 * Getter : Returns the average speed
	 * (Cf vehicule speed OBDII command)
	 * @return double
	 */
	public double getAvgSpeed() {
		List<Double> values = new ArrayList<Double>();
		for (TripData tripDetail : datas)
			values.add((double) tripDetail.getSpeed());
		return Utils.getAverage(values);
	}

	/**
	 * Getter : Returns the ratio of uploaded data
	 * @return double
	 */
	public double getUploadRatio() {
		double value = 0;
		// An empty trip reports 0 even when it is flagged uploaded.
		if (datas.size() == 0)
			value = 0;
		else if (_uploaded)
			value = 1;
		else {
			int count = 0;
			for (TripData data : datas) {
				if (data.isUploaded())
					count++;
			}
			// 3 uploaded samples out of 4 give 0.75.
			value = (double) count / datas.size();
		}
		return value;
	}

	/**
	 * Getter,returns the formatted start date
	 * @return String
	 */
	public String getFormattedStartDate() {
		// A new formatter is built on each call. start must be set.
		Format formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		return formatter.format(start);
	}

	/**
	 * Getter,returns the driving time elapsed by removing the stop time
	 * @return String
	 */
	public String getStrTimeElasped() {
		// A trip with no end is measured up to now. Stopped time is subtracted: 30 min total with
		// 5 min stopped gives 25 min.
		long timeElasped = end != null ? end.getTime() - start.getTime() : new Date().getTime() - start.getTime();
		return Utils.formatDuration(timeElasped - getTimeStoppedElasped());
	}

	/**
	 * Getter,returns the total time elapsed (or running)
	 * @return
	 */
	public String getStrTotalTime() {
		return Utils.formatDuration((end != null ? end.getTime() - start.getTime() : new Date().getTime() - start.getTime()));
	}

	/**
	 * Getter,returns the stop time 
	 * @return String
	 */
	public String getStrTimeStoppedElasped() {
		return Utils.formatDuration(timeStoppedElasped);
	}

	/**
	 * String representation for average speed.
	 * 
	 * @return String
	 */
	public String getStrAvgSpeed() {
		return df.format(getAvgSpeed());
	}

	/**
	 * String representation for consumption
	 * 
	 * @return String
	 */
	public String getStrAvgConsumption() {
		return df.format(getAvgConsumption());
	}

	/**
	 * String representation for emission
	 * 
	 * @return String
	 */
	public String getStrAvgEmission() {
		return df.format(getAvgEmission());
	}

	/**
	 * Convert to String for UI
	 * 
	 * @return String
	 */
	public String getStrConsumed() {
		// Distance is in metres and converted to km. Consumption is per 100 km: 15000 m at 6.0
		// gives 15 × 6.0 / 100 = "0.90".
		double d = getDistance() / 1000;
		return df.format(getAvgConsumption() * d / 100);
	}

	/**
	 * Same value as getStrConsumed, without formatting.
	 */
	public double getConsumed() {
		double d = getDistance() / 1000;
		return getAvgConsumption() * d / 100;
	}

	/**
	 * String representation for distance 
	 * 
	 * @return String
	 */
	public String getStrDistance() {
		return df.format(distance / 1000);
	}

	/**
	 * String representation for upload ratio
	 * 
	 * @return String
	 */
	public String getStrUploadRatio() {
		return df.format(getUploadRatio());
	}

	/**
	 * String representation for upload percent
	 * 
	 * @return String
	 */
	public String getStrUploadPercent() {
		// A ratio of 0.75 gives "75.00".
		return df.format(getUploadRatio() * 100);
	}

	/**
	 * Convert trip to json objects
	 * @param driver
	 * @return JSONObject
	 */
	public JSONObject toJsonObject(String driver) {
		JSONObject writer = new JSONObject();
		try {
			// Needs both start and end set. The session key is the start time in milliseconds,
			// sent as a string.
			writer.put("session", String.valueOf(this.getStart().getTime()));
			writer.put("saec_vehicule_id", this.getVehiculeId());
			writer.put("saec_driver", driver);
			writer.put("saec_start_date", String.valueOf(this.getStart().getTime()));
			writer.put("saec_end_date", String.valueOf(this.getEnd().getTime()));
			writer.put("saec_distance", String.valueOf(this.getDistance()));
			writer.put("saec_eco_avg", String.valueOf(this.getEcoAvg()));
			writer.put("saec_max_x", String.valueOf(this.getX().getMax()));
			writer.put("saec_min_x", String.valueOf(this.getX().getMin()));
			writer.put("saec_max_y", String.valueOf(this.getY().getMax()));
			writer.put("saec_min_y", String.valueOf(this.getY().getMin()));
			writer.put("saec_max_z", String.valueOf(this.getZ().getMax()));
			writer.put("saec_min_z", String.valueOf(this.getZ().getMin()));
			// Durations are sent as formatted strings from Utils.formatDuration, not as
			// milliseconds.
			writer.put("saec_stopped_time", String.valueOf(this.getStrTimeStoppedElasped()));
			writer.put("saec_driving_time", String.valueOf(this.getStrTimeElasped()));
			writer.put("saec_total_time", String.valueOf(this.getStrTotalTime()));

			JSONArray array = new JSONArray();
			for (TripData data : datas)
				array.put(data.toJsonObject());

			writer.put("datas", array);
			Log.d("Trip", writer.toString());
		} catch (JSONException e) {
			// On a JSON error, the partly filled object is still returned.
			e.printStackTrace();
		}
		return writer;
	}

}
