package com.cyrivo.saec.core.trip;

/**
 * 
 * @name EcoWidget
 * @description EcoWidget Data Model
 */
public class EcoWidget {

	/**
	 * EcoWidget parameters
	 */
	private double distance = 0;
	private double value;

	/**
	 * Constructor
	 */
	public EcoWidget() {
	}

	public EcoWidget(double distance, double value) {
		this.distance = distance;
		this.value = value;
	}

	public double getDistance() {
		return distance;
	}

	/**
	 * Adds the given distance to the current one
	 */
	public void setDistance(double distance) {
		// Adds to the stored distance instead of replacing it: calling with 5 and then 3 leaves 8,
		// so pass increments only.
		this.distance += distance;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

}
