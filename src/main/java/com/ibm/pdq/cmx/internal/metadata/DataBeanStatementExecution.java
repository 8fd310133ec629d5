/*
 * Times and counts statement executions and folds those of one statement into a single bean.
 * startTimer and stopTimer bracket one execution, and error codes are recorded meanwhile.
 * prepareForAggregation then turns the bean's own figures into totals, and aggregate adds each
 * further execution to them. It must run before aggregate: the totals start at zero, so without it
 * the bean's own execution would be left out.
 */
package com.ibm.pdq.cmx.internal.metadata;

import com.ibm.pdq.cmx.internal.json4j.JSONArray;

/**
 * The monitoring data of one statement execution. Once prepared for aggregation it holds the
 * totals of all executions of the statement in the interval.
 */
public class DataBeanStatementExecution
{
	public String sql_;
	public String authid_;
	public Object[] wasData_;
	public int numRowsReturned_ = 0;
	public int aggregatedClientInfoCacheIndex_ = -1;

	private long startNanos_ = -1;
	private long elapsedNanos_ = 0;
	private boolean hadResultSet_ = false;
	private int firstErrorCode_ = 0;

	// totals, valid after prepareForAggregation
	private int executions_ = 0;
	private int errors_ = 0;
	private long totalNanos_ = 0;
	private long maxNanos_ = 0;
	private long totalRows_ = 0;

	public void startTimer()
	{
		startNanos_ = System.nanoTime();
	}

	public boolean statementTimerStarted()
	{
		return startNanos_ >= 0;
	}

	public void stopTimer(boolean hasResultSet)
	{
		// Without a running timer, the previous elapsed time, initially 0, is kept. The result-set
		// flag is recorded either way, and the reset makes statementTimerStarted false afterwards.
		if (startNanos_ >= 0)
			elapsedNanos_ = System.nanoTime() - startNanos_;
		startNanos_ = -1;
		hadResultSet_ = hasResultSet;
	}

	/**
	 * keeps the first error code reported for this execution
	 */
	public void setFirstErrorCode(int errorCode)
	{
		// 0 stands for no error, so only the first nonzero code sticks: codes 5 then 7 leave 5.
		if (firstErrorCode_ == 0)
			firstErrorCode_ = errorCode;
	}

	public String getSqlHash()
	{
		// The hexadecimal String.hashCode of the text, where a null text gives "0". A negative
		// hash prints as eight digits, e.g. -1 gives "ffffffff".
		return Integer.toHexString(sql_ == null ? 0 : sql_.hashCode());
	}

	public void prepareForAggregation()
	{
		executions_ = 1;
		errors_ = firstErrorCode_ != 0 ? 1 : 0;
		totalNanos_ = elapsedNanos_;
		maxNanos_ = elapsedNanos_;
		totalRows_ = numRowsReturned_;
	}

	public void aggregate(DataBeanStatementExecution execution)
	{
		executions_++;
		if (execution.firstErrorCode_ != 0)
		{
			errors_++;
			setFirstErrorCode(execution.firstErrorCode_);
		}
		totalNanos_ += execution.elapsedNanos_;
		// Example: an own execution of 2 ms merged with one of 5 ms gives executions 2, total 7 ms
		// and maximum 5 ms. An error in the other bean raises the error count but keeps a code
		// already recorded here.
		maxNanos_ = Math.max(maxNanos_, execution.elapsedNanos_);
		totalRows_ += execution.numRowsReturned_;
		hadResultSet_ |= execution.hadResultSet_;
	}

	/**
	 * [sql, sql hash, authid, client info index, executions, errors, first error code,
	 * total microseconds, maximum microseconds, rows returned, had a result set]
	 */
	public JSONArray toJSON()
	{
		JSONArray json = new JSONArray();
		json.add(sql_);
		json.add(getSqlHash());
		json.add(authid_);
		json.add(aggregatedClientInfoCacheIndex_);
		json.add(executions_);
		json.add(errors_);
		json.add(firstErrorCode_);
		// Integer division to microseconds truncates, e.g. 1999 ns gives 1.
		json.add(totalNanos_ / 1000);
		json.add(maxNanos_ / 1000);
		json.add(totalRows_);
		json.add(hadResultSet_);
		return json;
	}
}
