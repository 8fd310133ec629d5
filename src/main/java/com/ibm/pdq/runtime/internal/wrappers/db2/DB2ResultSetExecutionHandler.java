package com.ibm.pdq.runtime.internal.wrappers.db2;

import com.ibm.db2.jcc.DB2ResultSet;
import com.ibm.db2.jcc.DBMetaData;
import com.ibm.db2.jcc.DBPreparedStatementInfoInterface;
import com.ibm.db2.jcc.DBProfilerResultSet;
import com.ibm.db2.jcc.SQLJPreparedStatement;
import com.ibm.db2.jcc.SQLJResultSet;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.db.SqlStatementKey;
import com.ibm.pdq.runtime.internal.db.db2.StaticProfileSection;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.wrappers.ExecutionHandler;
import com.ibm.pdq.runtime.internal.wrappers.ResultSetExecutionHandler;
import com.ibm.pdq.runtime.internal.wrappers.StatementExecutionHandler;
import com.ibm.pdq.runtime.statement.SqlStatementType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB2ResultSetExecutionHandler extends ResultSetExecutionHandler implements ExecutionHandler
{

	private DB2PreparedStatementExecutionHandler prepStmtExecutionHandler_; //parent
	/**
	 * The defaults are the JDBC values TYPE_FORWARD_ONLY, CONCUR_READ_ONLY and
	 * HOLD_CURSORS_OVER_COMMIT; the constructor always overwrites them.
	 */
	int resultSetType_ = 1003;
	int resultSetConcurrency_ = 1007;
	int resultSetHoldability_ = 1;
	protected String cursorName_;
	private boolean isCurrentForPosUpdate_;
	private long queryInstanceId_;

	/**
	 * Protected creator to build a result set proxy object 
	 * 
	 * @param prepStmtProxyHandler
	 * @param rs
	 * @param resultSetType
	 * @param resultSetConcurrency
	 * @param resultSetHoldability
	 * @param cursorName
	 * @throws SQLException
	 */
	protected DB2ResultSetExecutionHandler(DB2PreparedStatementExecutionHandler prepStmtProxyHandler, ResultSet rs, int resultSetType, int resultSetConcurrency, 
			int resultSetHoldability, String cursorName) throws SQLException
	{
		super(prepStmtProxyHandler, rs);
		this.prepStmtExecutionHandler_ = prepStmtProxyHandler;
		this.resultSetType_ = resultSetType;
		this.resultSetConcurrency_ = resultSetConcurrency;
		this.resultSetHoldability_ = resultSetHoldability;
		this.cursorName_ = cursorName;
		// physicalResultSet_ is set by the super constructor and must be a SQLJResultSet here, or
		// this cast throws ClassCastException.
		this.queryInstanceId_ = ((SQLJResultSet)physicalResultSet_).getQueryInstanceIdentifier();

		//if result set concurrency is CONCUR_UPDATABLE, treat this is a "current" result set for the purposes of position update.
		if(resultSetConcurrency_ == ResultSet.CONCUR_UPDATABLE)
			this.isCurrentForPosUpdate_ = true;
	}

	/* (non-Javadoc)
	 * @see com.ibm.pdq.runtime.internal.wrappers.ExecutionHandler#invoke(java.lang.String, java.lang.reflect.Method, java.lang.Object[])
	 */
	public Object invoke(String methodName, Method method, Object [] args) throws Throwable
	{
		// All work is serialized on the physical connection, so calls through this result set
		// never interleave on the driver with other proxies of the same connection.
		synchronized (this.prepStmtExecutionHandler_.connectionExecutionHandler_.physicalConnection_) {
			//be sure to zero this out before entering always
			Object retVal = null;

			try {
				if (this.prepStmtExecutionHandler_.connectionExecutionHandler_.driverTraceOn_)
					this.prepStmtExecutionHandler_.connectionExecutionHandler_.driverLogWriter_.println(this.prepStmtExecutionHandler_.connectionExecutionHandler_.buildDriverTraceHeader(this, "invoke") + "[" + methodName + "] enter...");

				if (this.prepStmtExecutionHandler_.connectionExecutionHandler_.logger_ != null)
					this.prepStmtExecutionHandler_.connectionExecutionHandler_.logger_.enter(this, "invoke: " + methodName, args);	

				//********************************************************************************
				//close, getCursorName, updateRow, insertRow, deleteRow 
				//********************************************************************************
				if (methodName.equals("close")) {
					// close is intercepted so that the cursor name is deregistered from the
					// connection maps, not only closed on the driver.
					close();
				} else if (methodName.equals("getCursorName"))
					retVal = getCursorName();

				else if (methodName.equals("updateRow"))
					updateRow();
				else if (methodName.equals("insertRow"))
					insertRow();
				else if (methodName.equals("deleteRow"))
					deleteRow();
				else
					retVal = method.invoke(this.physicalResultSet_, args); 
			} catch (InvocationTargetException ite) {
				// The reflective wrapper is unwrapped, so callers see the driver's own exception,
				// which is logged first.
				Throwable targetException = ite.getTargetException();
				DataLogger.logThrowable(this.prepStmtExecutionHandler_.connectionExecutionHandler_.logger_, targetException);
				throw targetException;
			} catch (IllegalAccessException iae) {
				throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null,
						Messages.getText("ERR_PROFILER_ILLEGAL_ACCESS_EXCEPTION", method.getName(), iae.getMessage()), iae, 10756);
			} 
			if (this.prepStmtExecutionHandler_.connectionExecutionHandler_.driverTraceOn_)
				this.prepStmtExecutionHandler_.connectionExecutionHandler_.driverLogWriter_.println(this.prepStmtExecutionHandler_.connectionExecutionHandler_.buildDriverTraceHeader(this, "invoke") + "[" + methodName + "] exit...");

			if (this.prepStmtExecutionHandler_.connectionExecutionHandler_.logger_ != null)
				this.prepStmtExecutionHandler_.connectionExecutionHandler_.logger_.exit(this, "invoke: " + methodName, retVal);

			return retVal;
		}
	}

	private void checkForNullResultSet() throws SQLException {
		if(this.physicalResultSet_ == null)
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, Messages.getText("ERR_PROFILER_UNDERLYING_RESULTSET_IS_NULL"), null, null, 10753);
	}

	@Override
	protected ResultSet getUnderlyingResultSet()
	{
		return physicalResultSet_;
	}
	
	protected boolean isCurrentForPositionUpdate()
	{
		return isCurrentForPosUpdate_;
	}

	public long getQueryInstanceId()
	{
		return queryInstanceId_;
	}


	private void capturePosUpdateStmt(DBMetaData metaData, String sqlStr, SqlStatementType stmtType) throws SQLException
	{
		String posUpdateCursor = null;
		String posUpdateSql = sqlStr;
		
		// Capture bookkeeping is shared by every statement on the connection. Locking the static
		// profile helper keeps the already-captured check and the capture that follows atomic, so
		// the same positioned statement is not captured twice.
		synchronized(this.prepStmtExecutionHandler_.connectionExecutionHandler_.getStaticProfileHelperInstance()) 
		{
			String refQueryStr = (String)this.prepStmtExecutionHandler_.connectionExecutionHandler_.getCursorNameToSelectStmtMap().get(this.cursorName_);
			
			//For UPDATE and DELETE, replace the cursor name using the referenced query
			if((SqlStatementType.UPDATE == stmtType || SqlStatementType.DELETE == stmtType) && refQueryStr!=null)
			{
				String[] retVal = this.prepStmtExecutionHandler_.connectionExecutionHandler_.replacePosUpdateCursorName(sqlStr, refQueryStr);
				if(retVal != null)
					posUpdateSql = retVal[0];
			}

			//Check to see if positional update captured already
			SqlStatementKey stmtKey = SqlStatementKey.generateStmtKey(posUpdateSql, 1003, 1007, 1, null, null, 0);
			if(!this.prepStmtExecutionHandler_.connectionExecutionHandler_.getStaticProfileHelperInstance().determineIfStmtAlreadyCaptured(stmtKey, false))
			{
				if(SqlStatementType.UPDATE == stmtType || SqlStatementType.DELETE == stmtType)
				{
					//Check for existence of rowset on the cursor; not applied to INSERT
					this.prepStmtExecutionHandler_.checkForExistenceOfRowsetAndLog(sqlStr, "updateRow", sqlStr);
					// INSERT is captured with a null cursor name; only UPDATE and DELETE take it
					// from the driver.
					posUpdateCursor = this.physicalResultSet_.getCursorName();
				}
				String[][] executionTraceInfo 	= (String[][])null;
				String[][] definitionTraceInfo 	= (String[][])null;

				// Stack traces are collected only when both the maximum count and the depth are
				// nonzero; zero in either disables them.
				if( (this.prepStmtExecutionHandler_.connectionExecutionHandler_.getMaxStackTracesCaptured().intValue() != 0) && (this.prepStmtExecutionHandler_.connectionExecutionHandler_.getStackTraceDepth().intValue() != 0)  )
				{
					executionTraceInfo = this.prepStmtExecutionHandler_.connectionExecutionHandler_.getStaticProfileHelperInstance().createMultiLevelTraceInfo(this.prepStmtExecutionHandler_.connectionExecutionHandler_.getStackTraceDepth(), this.prepStmtExecutionHandler_.connectionExecutionHandler_.getPackagePrefixArray());
		
					// On first capture the same call site serves as both the definition trace and
					// the execution trace.
					if (definitionTraceInfo == null && executionTraceInfo != null)
						definitionTraceInfo = executionTraceInfo;
				}	

				// The statement text passed here is sqlStr, while the key was built from the
				// cursor-rewritten text.
				this.prepStmtExecutionHandler_.connectionExecutionHandler_.getStaticProfileHelperInstance().captureNonQueryStmt(this.prepStmtExecutionHandler_.connectionExecutionHandler_, sqlStr, metaData, null, stmtKey, posUpdateCursor, null, stmtType, false, definitionTraceInfo, executionTraceInfo, null, refQueryStr);
			} else {
				//Already captured but might need capturePathStackTrace
				int sqlIndex = this.prepStmtExecutionHandler_.connectionExecutionHandler_.getStaticProfileHelperInstance().computeSqlIndexInOutputFile(stmtKey);
				// A negative index means the statement has no entry in the output file, so no
				// trace is added.
				if(sqlIndex >= 0) {
					if( (this.prepStmtExecutionHandler_.connectionExecutionHandler_.getStackTraceDepth().intValue() != 0) && (this.prepStmtExecutionHandler_.connectionExecutionHandler_.getMaxStackTracesCaptured().intValue() != 0) )
					{
						String executionTraceInfo[][] = this.prepStmtExecutionHandler_.connectionExecutionHandler_.getStaticProfileHelperInstance().createMultiLevelTraceInfo(this.prepStmtExecutionHandler_.connectionExecutionHandler_.getStackTraceDepth(), this.prepStmtExecutionHandler_.connectionExecutionHandler_.getPackagePrefixArray());
						this.prepStmtExecutionHandler_.connectionExecutionHandler_.getStaticProfileHelperInstance().captureTrace( executionTraceInfo, executionTraceInfo, sqlIndex, this.prepStmtExecutionHandler_.connectionExecutionHandler_.getStackTraceDepth(), Integer.valueOf(this.prepStmtExecutionHandler_.connectionExecutionHandler_.getMaxStackTracesCaptured().intValue()), this.prepStmtExecutionHandler_.connectionExecutionHandler_.getPackagePrefixArray() );
					}
				}
			}
		}
	}

	//prepares and returns a statement proxy for position update.
	private StatementExecutionHandler getPosUpdatePrepStmtProxy(String sql) throws SQLException
	{
		DB2PreparedStatementExecutionHandler preparedStatementExecutionHandler = null;
		int rsType = 1003;
		int rsConcurrency = 1007;
		int rsHoldability = 1;
		StaticProfileSection staticSection = null;

		// A statement is prepared only in execution modes 7 and 20; otherwise null is returned.
		if( (this.prepStmtExecutionHandler_.connectionExecutionHandler_.getExecutionMode() == 7 || this.prepStmtExecutionHandler_.connectionExecutionHandler_.getExecutionMode() == 20))
		{
			// The rowset clause is stripped before the key is built, matching the text that
			// capture stored for UPDATE and DELETE.
			sql = this.removeRowsetFromSQL(sql, null, false);
			SqlStatementKey stmtKey = SqlStatementKey.generateStmtKey(sql, rsType, rsConcurrency, rsHoldability, null, null, 0);
			staticSection = (StaticProfileSection)this.prepStmtExecutionHandler_.connectionExecutionHandler_.getProfileSectionFromMap(stmtKey);
			PreparedStatement ps = null;

			if(staticSection != null)
			{
				ps = this.prepStmtExecutionHandler_.connectionExecutionHandler_.getStaticPreparedStmtForSection(sql, staticSection);
				preparedStatementExecutionHandler = new DB2PreparedStatementExecutionHandler(this.prepStmtExecutionHandler_.connectionExecutionHandler_, ps, sql, rsType, rsConcurrency, rsHoldability, null, null, 0, staticSection);
			}

			if(ps == null)
			{
				// This is reached when no static section was found or it yielded no prepared
				// statement.
				this.prepStmtExecutionHandler_.connectionExecutionHandler_.checkForStaticPreparedStatementNotFound(sql, ps, stmtKey, false);

				//in execution mode 20, fall back to a dynamic position update statement for the static cursor
				if(this.prepStmtExecutionHandler_.connectionExecutionHandler_.getExecutionMode() == 20) 
				{
					ps = this.prepStmtExecutionHandler_.connectionExecutionHandler_.getDynamicPosUpdateStmtForStaticCursor(sql, this.prepStmtExecutionHandler_.getStaticSectionForThisStmt());
					preparedStatementExecutionHandler = new DB2PreparedStatementExecutionHandler(this.prepStmtExecutionHandler_.connectionExecutionHandler_, ps, sql, rsType, rsConcurrency, rsHoldability, null, null, 0, null);
				};
			}
		}
		return preparedStatementExecutionHandler; 
	}

	//Intercepts the close result set method. Deregisters itself from cursorname map
	public void close() throws SQLException
	{
		//deregister for this statementType proxy
		this.prepStmtExecutionHandler_.connectionExecutionHandler_.getCursorNameToSelectStmtMap().remove(this.cursorName_);	
		// The map entry is removed before the physical close, so the cursor name is deregistered
		// even if close throws.
		physicalResultSet_.close();
		//remove this proxy from the static cursor position update map
		this.prepStmtExecutionHandler_.connectionExecutionHandler_.staticCursorPositionUpdateMap_.removeRSProxyForCursor(cursorName_, this);
	}

	//intercepts and returns the cursor name of the result set.
	private String getCursorName() throws SQLException
	{
		if(this.prepStmtExecutionHandler_.isStaticStmt())
		{
			//static code path
			//mark this proxy as current for position update and reset "isCurrentForPosUpdate_" to false for all other proxies of the cursor
			List RSProxyList = this.prepStmtExecutionHandler_.connectionExecutionHandler_.staticCursorPositionUpdateMap_.getAllRSProxiesForCursor(cursorName_);
			// The list is null when no proxies are registered for this cursor.
			if( RSProxyList != null )
			{
				DB2ResultSetExecutionHandler rxp = null;
				Iterator iter = RSProxyList.iterator();
				if(iter != null)
				{
					while(iter.hasNext())
					{
						rxp = (DB2ResultSetExecutionHandler) iter.next();
						// After this loop exactly one proxy of the cursor, this one, is current
						// for positioned update.
						rxp.isCurrentForPosUpdate_ = (rxp.equals(this)) ? true:false; 
					}
				}
			}
			// The static path returns the section's cursor name, not the driver's.
			return this.prepStmtExecutionHandler_.getStaticSectionForThisStmt().getCursorName();
		}
		else
		{
			//dynamic code path. 
			//for updatable result sets, record the current position update cursor name for capture.
			if(this.resultSetConcurrency_ == ResultSet.CONCUR_UPDATABLE)
				this.prepStmtExecutionHandler_.connectionExecutionHandler_.setCurrentPosUpdateCursorNameForCapture(cursorName_);
			// The dynamic path reports the driver's own cursor name.
			return this.physicalResultSet_.getCursorName(); 
		}

	}

	//intercepts the "insertRow" method. If execution mode is what we want, will execute the position update
	public void insertRow() throws SQLException 
	{
		DB2PreparedStatementExecutionHandler psExecutionHandler = null;
		try
		{
			if((this.prepStmtExecutionHandler_.connectionExecutionHandler_.getExecutionMode() == 7 || this.prepStmtExecutionHandler_.connectionExecutionHandler_.getExecutionMode() == 20) && this.prepStmtExecutionHandler_.isStaticStmt())
			{
				// The driver supplies the positioned SQL text, and a statement prepared from it
				// carries out the row operation.
				String sqlStr = ((DBProfilerResultSet)physicalResultSet_).getPositionedCursorSQLString(1);
				psExecutionHandler = (DB2PreparedStatementExecutionHandler) getPosUpdatePrepStmtProxy(sqlStr);
				((DBProfilerResultSet)physicalResultSet_).insertRow((SQLJPreparedStatement)(SQLJPreparedStatement)psExecutionHandler.getUnderlyingPreparedStatement());
			}
			else
				physicalResultSet_.insertRow();

			// Capture runs only after the row operation succeeds; a failing operation throws
			// before reaching it.
			if(this.prepStmtExecutionHandler_.connectionExecutionHandler_.getCaptureMode() == 5)
				this.checkAndCapturePosUpdateStmt(SqlStatementType.INSERT);
		}
		finally
		{
			// The temporary positioned statement is closed even when the row operation throws. On
			// the non-static path it stays null.
			if( psExecutionHandler != null ) psExecutionHandler.close();
		}
	}

	//Intercepts "updateRow" method. If execution mode is what we want, will execute the position update
	private void updateRow() throws SQLException 
	{
		DB2PreparedStatementExecutionHandler psExecutionHandler = null;
		try
		{
			if((this.prepStmtExecutionHandler_.connectionExecutionHandler_.getExecutionMode() == 7 || this.prepStmtExecutionHandler_.connectionExecutionHandler_.getExecutionMode() == 20) && this.prepStmtExecutionHandler_.isStaticStmt())
			{
				String sqlStr = ((DBProfilerResultSet)physicalResultSet_).getPositionedCursorSQLString(2);
				psExecutionHandler = (DB2PreparedStatementExecutionHandler) getPosUpdatePrepStmtProxy(sqlStr);
				((DBProfilerResultSet)physicalResultSet_).updateRow((SQLJPreparedStatement)(SQLJPreparedStatement)psExecutionHandler.getUnderlyingPreparedStatement());
			}
			else
				physicalResultSet_.updateRow();

			// Capture runs only after updateRow succeeds.
			if(this.prepStmtExecutionHandler_.connectionExecutionHandler_.getCaptureMode() == 5)
				this.checkAndCapturePosUpdateStmt(SqlStatementType.UPDATE);

		}
		finally
		{
			// This closes the temporary positioned statement on every exit.
			if( psExecutionHandler != null ) psExecutionHandler.close();
		}

	}

	//Intercepts "deleteRow" method. If execution mode is what we want, will execute the position update
	private void deleteRow() throws SQLException 
	{
		DB2PreparedStatementExecutionHandler psExecutionHandler = null;

		try
		{
			if((this.prepStmtExecutionHandler_.connectionExecutionHandler_.getExecutionMode() == 7 || this.prepStmtExecutionHandler_.connectionExecutionHandler_.getExecutionMode() == 20) && this.prepStmtExecutionHandler_.isStaticStmt())
			{
				String sqlStr = ((DBProfilerResultSet)physicalResultSet_).getPositionedCursorSQLString(3);
				psExecutionHandler = (DB2PreparedStatementExecutionHandler) getPosUpdatePrepStmtProxy(sqlStr);
				((DBProfilerResultSet)physicalResultSet_).deleteRow((SQLJPreparedStatement)(SQLJPreparedStatement)psExecutionHandler.getUnderlyingPreparedStatement());
			}
			else
				physicalResultSet_.deleteRow();

			// Capture runs only after deleteRow succeeds.
			if(this.prepStmtExecutionHandler_.connectionExecutionHandler_.getCaptureMode() == 5)
				this.checkAndCapturePosUpdateStmt(SqlStatementType.DELETE);

		}
		finally
		{
			if( psExecutionHandler != null ) psExecutionHandler.close();
		}
	}

	/**
	 * Retrieves the prepared statement info for insert, update or delete based on the position update mode
	 * and calls the capturePosUpdateStmt method with its SQL string.
	 * 
	 * @param posUpdateMode - INSERT, UPDATE or DELETE
	 * @throws SQLException
	 */
	private void checkAndCapturePosUpdateStmt(SqlStatementType posUpdateMode) throws SQLException
	{
		DBPreparedStatementInfoInterface pstmtInfo = null;
		// Only INSERT, UPDATE and DELETE are handled; any other value leaves pstmtInfo null and
		// fails on the next dereference.
		if(SqlStatementType.DELETE == posUpdateMode)
			pstmtInfo = ((DB2ResultSet)physicalResultSet_).getPositionedDeletePrepStmt();
		else if(SqlStatementType.INSERT == posUpdateMode)
			pstmtInfo = ((DB2ResultSet)physicalResultSet_).getPositionedInsertPrepStmt();
		else if(SqlStatementType.UPDATE == posUpdateMode)
			pstmtInfo = ((DB2ResultSet)physicalResultSet_).getPositionedUpdatePrepStmt();

		DBMetaData dbMetaData = pstmtInfo.getDBParameterMetaData();
		// Only the first element of the driver's SQL string array is captured.
		String psString = pstmtInfo.getSQLString()[0];
		// INSERT is not positioned on a rowset, so its text and parameter count are kept as is.
		if(SqlStatementType.INSERT != posUpdateMode)
			psString = removeRowsetFromSQL(psString, dbMetaData, true);
		capturePosUpdateStmt(dbMetaData, psString, posUpdateMode);
	}

	/**
	 * Removes the FOR ROW ? OF ROWSET clause from the input sql string. Returns sql unchanged if the clause is not present
	 * 
	 * @param sql - Full sql string
	 * @param dbMetaData - Metadata that is tweaked for adjust parameter count
	 * @param capturePhase - true indicates that the metadata should also be tweaked 
	 * @return the sql string without the rowset clause
	 * @throws SQLException
	 */
	private String removeRowsetFromSQL(String sql, DBMetaData dbMetaData, boolean capturePhase) throws SQLException
	{
		// Matching is case-sensitive and replaces only the first occurrence, along with its
		// leading whitespace. For example, "DELETE FROM T WHERE CURRENT OF C1 FOR ROW ? OF ROWSET"
		// becomes "DELETE FROM T WHERE CURRENT OF C1 " with one trailing space.
		Pattern pat1 = Pattern.compile("\\s*FOR\\s+ROW\\s+[?]\\s+OF\\s+ROWSET"); //Optional whitespace followed by first keyword
		Matcher m1 = pat1.matcher(sql);
		StringBuffer tempSB = new StringBuffer();
		if(m1.find())
		{
			m1.appendReplacement(tempSB, " ");
			m1.appendTail(tempSB);
			sql = tempSB.toString();

			//The rowset clause has an extra input variable - subtract it from the param count.
			if(capturePhase) dbMetaData.columns--;
		}
		return sql;
	}

	/**
	 * remove the cursor name from the map when the cursor is garbage-collected.
	 */
	public void finalize() throws Throwable {
		// This repeats the cursor-name cleanup of close for result sets that are never closed.
		this.prepStmtExecutionHandler_.connectionExecutionHandler_.getCursorNameToSelectStmtMap().remove(this.cursorName_);
		super.finalize();
	}
	
	public String toString() {
	    // The physical result set is shown only when it is non-null.
	    return new String("ResultSetProxyHandler@" + Integer.toHexString(this.hashCode()) + ((this.physicalResultSet_ == null) ? "" : "[" + this.physicalResultSet_.toString() +"]"));
	}
	
	public Object getUnderlyingObject()
	{
		return this.physicalResultSet_;
	}

}
