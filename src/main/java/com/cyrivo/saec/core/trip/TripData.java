/*
 * Holds one sample of a trip: RPM, speed, engine load, consumption and emission, plus an optional
 * location and an upload flag. The live service fills each sample from an eco widget reading and
 * the last RPM, and Trip averages the samples and writes them into its JSON as an array.
 */
package com.cyrivo.saec.core.trip;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @name : TripData
 * @description : TripData Data Model
 */
public class TripData {
	/**
	 * Trip Data parameters
	 */
	private long id;
	/**
	 * Upload state
	 */
	private boolean uploaded;
	private Location location;
	private int rpm = 0;
	private int speed = 0;
	private double conso = 0;
	private double emission = 0;
	private double engineLoad = 0;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location _location) {
		this.location = _location;
	}

	public int getRpm() {
		return rpm;
	}

	public void setRpm(int rpm) {
		this.rpm = rpm;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public double getConso() {
		return conso;
	}

	public void setConso(double conso) {
		// Rounds to one decimal place, e.g. 7.46 gives Math.round(74.6) = 75, so 7.5;
		// Trip.getAvgConsumption then skips values below 1.
		this.conso = Math.round(conso * 10.0) / 10.0;
	}

	public double getEmission() {
		return emission;
	}

	public void setEmission(double emission) {
		// Same one-decimal rounding as consumption.
		this.emission = Math.round(emission * 10.0) / 10.0;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public int getUploaded() {
		// Gives 1 or 0 in the same way as Trip.getUploaded.
		return uploaded ? 1 : 0;
	}

	public void setUploaded(boolean _uploaded) {
		this.uploaded = _uploaded;
	}

	@Override
	public String toString() {
		return String.format("Data [RPM : %d ; Speed : %d ; Conso : %.6f ; Emission : %.6f]", rpm, speed, conso, emission);
	}

	/**
	 * Convert trip data to json objects
	 * @return JSONObject
	 */
	public JSONObject toJsonObject() {
		JSONObject writer = new JSONObject();
		try {
			// Every value is written as a string, and engine load is left out.
			writer.put("id", String.valueOf(this.getId()));
			// A location must be set before this call, since getLocation() is dereferenced
			// directly; its fix time is written under both keys.
			writer.put("time", String.valueOf(this.getLocation().getTime()));
			writer.put("saec_gps_time", String.valueOf(this.getLocation().getTime()));
			writer.put("saec_gps_lat", String.valueOf(this.getLocation().getLatitude()));
			writer.put("saec_gps_long", String.valueOf(this.getLocation().getLongitude()));
			writer.put("saec_gps_conso", String.valueOf(this.getConso()));
			writer.put("saec_gps_emission", String.valueOf(this.getEmission()));
			writer.put("saec_gps_speed", String.valueOf(this.getSpeed()));
			writer.put("saec_gps_rpm", String.valueOf(this.getRpm()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return writer;
	}

	public void setEngineLoad(double engineLoad) {
		this.engineLoad = engineLoad;
	}
	public double getEngineLoad() {
		return engineLoad;
	}
}
