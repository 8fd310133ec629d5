/*
 * Holds one sensor's name, its reading as text, an ok flag and six double thresholds, upper and
 * lower at three levels of severity. Fields are set only through constructors and read through
 * getters, so an instance does not change once built. The three-argument constructor chains to the
 * full one with every threshold at zero. The no-argument constructor leaves name and reading null,
 * the flag false and every threshold zero.
 */
package com.ibm.bedrock.appliance;

public class Sensor {
	
	private String name;
	/**
	 * The reading is stored as text, and nothing here parses it or compares it with the numeric
	 * thresholds below.
	 */
	private String reading;
	private boolean isOk;
	
	private double upperNonRecoverableThreshold;
	private double upperCriticalThreshold;
	private double upperNonCriticalThreshold;
	private double lowerNonRecoverableThreshold;
	private double lowerCriticalThreshold;
	private double lowerNonCriticalThreshold;
	
	public Sensor(String name, String reading, boolean isOk) {
		// A zero threshold set here cannot be told apart from a threshold that really is zero.
		this(name, reading, isOk, 0, 0, 0, 0, 0, 0);
	}
	
	public Sensor(String name, String reading, boolean isOk,
			double upperNonRecoverableThreshold,
			double upperCriticalThreshold, double upperNonCriticalThreshold,
			double lowerNonRecoverableThreshold,
			double lowerCriticalThreshold, double lowerNonCriticalThreshold) {
		this.name = name;
		this.reading = reading;
		this.isOk = isOk;
		
		this.upperNonRecoverableThreshold = upperNonRecoverableThreshold;
		this.upperCriticalThreshold = upperCriticalThreshold;
		this.upperNonCriticalThreshold = upperNonCriticalThreshold;
		this.lowerNonRecoverableThreshold = lowerNonRecoverableThreshold;
		this.lowerCriticalThreshold = lowerCriticalThreshold;
		this.lowerNonCriticalThreshold = lowerNonCriticalThreshold;
	}

	public Sensor() {}

	public String getName() {
		return name;
	}

	public String getReading() {
		return reading;
	}

	public boolean getIsOk() {
		return isOk;
	}

	public double getUpperNonRecoverableThreshold() {
		return upperNonRecoverableThreshold;
	}

	public double getUpperCriticalThreshold() {
		return upperCriticalThreshold;
	}

	public double getUpperNonCriticalThreshold() {
		return upperNonCriticalThreshold;
	}

	public double getLowerNonRecoverableThreshold() {
		return lowerNonRecoverableThreshold;
	}

	public double getLowerCriticalThreshold() {
		return lowerCriticalThreshold;
	}

	public double getLowerNonCriticalThreshold() {
		return lowerNonCriticalThreshold;
	}

	@Override
	public String toString() {
		// Only name, reading and flag are printed, with the thresholds left out, e.g. "Sensor
		// name=Fan1, reading=3000, isOk=true".
		StringBuilder builder = new StringBuilder();
		builder.append("Sensor name=");
		builder.append(this.name);
		builder.append(", reading=");
		builder.append(this.reading);
		builder.append(", isOk=");
		builder.append(this.isOk);
		return builder.toString();
	}
	
	
}
