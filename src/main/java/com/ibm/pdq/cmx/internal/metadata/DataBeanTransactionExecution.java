/*
 * Times one transaction, collects its statement executions and merges transactions that share a
 * key into one bean. beginTransaction and completeTransaction bracket the transaction, and
 * addStatementExecution gathers its statements. prepareForAggregation is called on the first bean
 * of a key and turns that bean's own figures into totals; aggregate then adds every further bean
 * of that key. Without the prepare step the first bean's own transaction is left out of the
 * counts.
 */
package com.ibm.pdq.cmx.internal.metadata;

import com.ibm.pdq.cmx.internal.json4j.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The monitoring data of one transaction and the statement executions in it. Once prepared for
 * aggregation it holds the totals of all transactions with the same key in the interval.
 */
public class DataBeanTransactionExecution
{
	public String authid_;
	// user, workstation, application information, accounting
	public String[] clientInfoFields = new String[4];
	public List<DataBeanStatementExecution> statementExecutions_ = new ArrayList<DataBeanStatementExecution>();
	public Object[] wasGetConnectionData_;
	public int aggregatedClientInfoCacheIndex_ = -1;
	public long aggregatedWasMaxPoolWaitTime_ = -1;
	public int aggregatedWasMaxPoolWaitTimeType_ = -1;

	private long startNanos_ = -1;
	private long elapsedNanos_ = 0;
	private int firstErrorCode_ = 0;

	// totals, valid after prepareForAggregation
	private int transactions_ = 0;
	private int statements_ = 0;
	private int errors_ = 0;
	private long totalNanos_ = 0;
	private long maxNanos_ = 0;

	public void beginTransaction()
	{
		startNanos_ = System.nanoTime();
	}

	public boolean transactionStarted()
	{
		return startNanos_ >= 0;
	}

	public void completeTransaction()
	{
		// Without a running timer the elapsed time stays as it was. Resetting the start to -1
		// makes transactionStarted false afterwards.
		if (startNanos_ >= 0)
			elapsedNanos_ = System.nanoTime() - startNanos_;
		startNanos_ = -1;
	}

	public void addStatementExecution(DataBeanStatementExecution statementExecution)
	{
		statementExecutions_.add(statementExecution);
	}

	public void setFirstErrorCode(int errorCode)
	{
		if (firstErrorCode_ == 0)
			firstErrorCode_ = errorCode;
	}

	public String getClientInfoString()
	{
		// String.valueOf turns a null field into the text "null", e.g. fields {"u", "h", null,
		// null} give "u|h|null|null".
		return String.join("|", String.valueOf(clientInfoFields[0]), String.valueOf(clientInfoFields[1]),
				String.valueOf(clientInfoFields[2]), String.valueOf(clientInfoFields[3]));
	}

	/**
	 * transactions of the same user and client information are aggregated together
	 */
	public String getKey()
	{
		// A null authid likewise appears as "null", so it still forms a usable key.
		return authid_ + "|" + getClientInfoString();
	}

	public void prepareForAggregation()
	{
		transactions_ = 1;
		// Counts the statement executions added to this transaction, not distinct statements.
		statements_ = statementExecutions_.size();
		errors_ = firstErrorCode_ != 0 ? 1 : 0;
		totalNanos_ = elapsedNanos_;
		maxNanos_ = elapsedNanos_;
	}

	public void aggregate(DataBeanTransactionExecution transaction)
	{
		transactions_++;
		statements_ += transaction.statementExecutions_.size();
		if (transaction.firstErrorCode_ != 0)
		{
			errors_++;
			setFirstErrorCode(transaction.firstErrorCode_);
		}
		totalNanos_ += transaction.elapsedNanos_;
		// Example: a 3 ms transaction with 2 statements merged with a 4 ms one with 1 statement
		// gives 2 transactions, 3 statements, total 7 ms and maximum 4 ms.
		maxNanos_ = Math.max(maxNanos_, transaction.elapsedNanos_);
	}

	/**
	 * [authid, client info index, transactions, statement executions, errors, first error code,
	 * total microseconds, maximum microseconds]
	 */
	public JSONArray toJSON()
	{
		JSONArray json = new JSONArray();
		json.add(authid_);
		json.add(aggregatedClientInfoCacheIndex_);
		json.add(transactions_);
		json.add(statements_);
		json.add(errors_);
		json.add(firstErrorCode_);
		json.add(totalNanos_ / 1000);
		json.add(maxNanos_ / 1000);
		return json;
	}
}
