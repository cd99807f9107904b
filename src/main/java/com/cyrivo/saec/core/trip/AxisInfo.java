package com.cyrivo.saec.core.trip;

/**
 * 
 * @name : AxisInfo
 * @description : Min / max values reached on one accelerometer axis
 */
public class AxisInfo {

	private double min;
	private double max;

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	/**
	 * Widens the limits so that they take in the given reading
	 * @param value
	 */
	public void setCoordonate(double value) {
		if (value < min)
			min = value;
		if (value > max)
			max = value;
	}
}
