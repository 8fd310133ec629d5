package com.ibm.websphere.rainmaker.logging;

/**
 * Each constant is a duration in milliseconds, where 86400000 = 24 * 60 * 60 * 1000, one day.
 */
public enum TimePeriodConstants {
	
	/**
	 * A No leap year is assumed when multiplying by 365 days.
	 */
	YEAR(365 * 86400000L),
	
	/**
	 * Months use 31 days; real months can be shorter than this.
	 */
	MONTH(31 * 86400000L),
	
	/**
	 * Use 7 days
	 */
	WEEK(7 * 86400000L),
	
	/**
	 * Use 1 day
	 */
	DAY(86400000L),
	
	/**
	 * Use 1 hour
	 */
	HOUR(3600000L);
	
	/**
	 * The L suffix keeps the products in long arithmetic; 365 * 86400000 overflows an int.
	 */
	private final long milli;

	private TimePeriodConstants(long milli) {
		this.milli = milli;
	}

	public long getMilli() {
		return milli;
	}
	

}
