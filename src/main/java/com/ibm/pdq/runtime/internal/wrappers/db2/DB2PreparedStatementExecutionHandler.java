package com.ibm.pdq.runtime.internal.wrappers.db2;

import com.ibm.db2.jcc.DB2BlobFileReference;
import com.ibm.db2.jcc.DB2ClobFileReference;
import com.ibm.db2.jcc.DB2PreparedStatement;
import com.ibm.db2.jcc.DB2XmlAsBlobFileReference;
import com.ibm.db2.jcc.DB2XmlAsClobFileReference;
import com.ibm.db2.jcc.DBPreparedStatementInfoInterface;
import com.ibm.db2.jcc.SQLJPreparedStatement;
import com.ibm.db2.jcc.SQLJResultSet;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.StaticProfileConstants;
import com.ibm.pdq.runtime.internal.db.SqlStatementKey;
import com.ibm.pdq.runtime.internal.db.StaticProfileCaptureHelper;
import com.ibm.pdq.runtime.internal.db.db2.StaticProfileSection;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.wrappers.ConnectionExecutionHandler;
import com.ibm.pdq.runtime.internal.wrappers.PreparedStatementExecutionHandler;
import com.ibm.pdq.runtime.internal.wrappers.ResultSetExecutionHandler;
import com.ibm.pdq.runtime.statement.SqlStatementType;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

/**
 *  Proxy Handler for the PreparedStatement implementation for the IBM data server (DB2) driver.
 *
 */
public class DB2PreparedStatementExecutionHandler extends DB2StatementExecutionHandler implements PreparedStatementExecutionHandler
{
		
	/** The underlying prepared statement on the IBM data server driver */
	private PreparedStatement physicalPreparedStatement_ = null;
			
	/** Static Profiling related */
	private StaticProfileSection staticSectionForThisStmt_;
	
	/** Batched Addbatch Statements. Let's assume for now that this is homogeneous */
	private boolean isHomogeneousBatch_=false;
	
	/** Multi Row Insert */
	private boolean isMRI_=false;
	
	boolean isDBBatch_=false; /* Whether the batch is to be sent in a single network flow */
	
	boolean isAddBatchDone_=false; /* Whether this prepared statement has seen at least one addbatch call */
	
	/**
	 * DB2-prepared-stmt constructor 
	 *
	 * @param connProxyHandler  proxy connection handler that created this statement
	 * @param physicalPreparedStatement
	 * @param sql
	 * @param resultSetType
	 * @param resultSetConcurrency
	 * @param resultSetHoldability
	 * @param autoGenKeyColNames
	 * @param autoGenKeyColIndexes
	 * @param autoGenKeyIndicator
	 * @param staticSectionForThisStmt
	 * @throws SQLException
	 */
	public DB2PreparedStatementExecutionHandler(DB2ConnectionExecutionHandler connProxyHandler, PreparedStatement physicalPreparedStatement, String sql,
															int resultSetType, int resultSetConcurrency, int resultSetHoldability, 
															String[] autoGenKeyColNames, int[] autoGenKeyColIndexes, int autoGenKeyIndicator,
															StaticProfileSection staticSectionForThisStmt) throws SQLException {
		// The superclass constructor runs before any field here is assigned. Anything it triggers
		// sees staticSectionForThisStmt_ as null and sqlStr_ unset, so statement classification
		// and the named parameter map are built only after the assignments below.
		super(connProxyHandler, physicalPreparedStatement, resultSetType, resultSetConcurrency, resultSetHoldability, autoGenKeyColNames, autoGenKeyColIndexes, autoGenKeyIndicator);
		sqlStr_=sql;
		physicalPreparedStatement_=physicalPreparedStatement;
		staticSectionForThisStmt_=staticSectionForThisStmt;
		String unCommentedSQL = null;
		
		if(null!=staticSectionForThisStmt_)
		{
			isQuery_ = staticSectionForThisStmt_.isQuery();
			isInsert_= staticSectionForThisStmt_.isInsert();
			cursorName_ = staticSectionForThisStmt_.getCursorName();			
			((SQLJPreparedStatement)physicalPreparedStatement_).setSection(staticSectionForThisStmt_);
		}
		else
		{
			/* Strip off any comments*/
			unCommentedSQL = filterComments(sqlStr_, false);
		
			/* Find if the statement is a query/update*/
			isQuery_ = StaticProfileCaptureHelper.checkIfQuery(unCommentedSQL);
		
			/** Initialize if the statement is a insert statement */
			isInsert_=StaticProfileCaptureHelper.checkIfInsertStmt(unCommentedSQL);	
		}
		
		/* Initialize the NamedParamMap_ in the base class, either from the static section or by parsing the sql. */
		initNamedParamMap();		
		
	}
	
	/**
	 * This is called at the end of the constructor, after staticSectionForThisStmt_ is set. A
	 * static statement takes its name-to-positions map from the section. Otherwise the base class
	 * builds it from the SQL text.
	 */
	@Override
	protected void initNamedParamMap() 
	{
		if(staticSectionForThisStmt_ != null)
		{
			NamedParamMap_ = staticSectionForThisStmt_.getNamedParamMap(); 
		}
		else
		{
			super.initNamedParamMap();
		}
	}
	
	@Override
	public Object invoke(String methodName, Method method, Object [] args) throws Throwable
	{		
		
		// Every call through any statement of one physical connection is serialized on that
		// connection. Capture, tracing and the shared dummy statement are therefore never driven
		// from two threads at once for the same connection.
		synchronized (connectionExecutionHandler_.physicalConnection_) {
		Object retVal=null;
		try
		{			
			/* Is driver tracing on? */
	        if (connectionExecutionHandler_.driverTraceOn_) 
	        	connectionExecutionHandler_.driverLogWriter_.println(connectionExecutionHandler_.buildDriverTraceHeader(this, "invoke") + "[" + methodName + "] enter...");
			
			/* Is profiler tracing on? */
			if (connectionExecutionHandler_.logger_ != null)
				connectionExecutionHandler_.logger_.enter(this, "invoke: " + methodName, args);
						
			// Only two- or three-argument setters come here. A single-argument setXXX, or one with
			// none, falls through to the plain forward at the end. The parameterized flag is
			// raised before routing, so capture later treats the statement as having host
			// variables.
			if (methodName.startsWith("set" )&& (args!=null)&&((args.length==2)||(args.length==3)))
			{
				/**
				 * setJccXXXAtName calls are resolved through the named parameter map. Other setXXX calls are
				 * forwarded to the dummy statement when literal substitution requires it.
				 */
				 setIsParameterize();
				 // A setJccXXXAtName call is taken apart here rather than forwarded. It is
				 // rewritten to positional setXXX calls on every position the name occupies.
				 if (methodName.startsWith("setJcc") && NamedParamMap_ != null ){
					setJccXXXAtName(method, args);				 	
				 }
				 else if(checkIfForwardToDummyStatementRequired(methodName,args))
	     			retVal=method.invoke(connectionExecutionHandler_.dummyStatementForLiteralSubstitution_, args);	     		
				 else
				 	retVal = method.invoke(physicalPreparedStatement_, args);
			}
			else if (methodName.equals("getParameterMetaData")) 
			{				
				/**
	     		 * If literal substitution is allowed, the parameter metadata is taken from the dummy statement
	     		 * so that it is not confused by the presence of literals.
	     		 */
	     		if(checkIfForwardToDummyStatementRequired(methodName, args))
	     			retVal = method.invoke(connectionExecutionHandler_.dummyStatementForLiteralSubstitution_, args);
	     		else
	     			retVal = method.invoke(physicalPreparedStatement_, args);
			}
			else if (methodName.equals("executeQuery")&& (args==null)) 
			{				
				retVal = executeQuery();
				
			} else if (methodName.equals("executeUpdate")&& (args==null)) 
			{				
				retVal = executeUpdate();	
			}
			else if (methodName.equals("execute")&& (args==null)) 
			{
				retVal = execute();
				
			}
			else if (methodName.equals("setCursorName"))
			   /* DB2PreparedStatements can change the cursor names */
			{
			   
			   cursorName_=(String)args[0];

			   // For a static statement the new name is kept only in cursorName_ and never reaches
			   // the driver. The cursor of the bound section is the one that is used.
			   if (this.isStaticStmt()) return null;
				
			   if (connectionExecutionHandler_.logger_ != null) /* Is profiler tracing on? */
			   {
			   
			      /* Log warning for use of cursor prefixed with "DB_PDQ_SPC" */
			      if (cursorName_ != null && cursorName_.startsWith("DB_PDQ_SPC"))
			      {
			         connectionExecutionHandler_.logger_.logCursorPrefix(this, "invoke: " + methodName);
			      }
		         
			      /* Log warning for use cursor name already in use */
			      if ((cursorName_ != null) && connectionExecutionHandler_.getCursorNameToSelectStmtMap().containsKey(cursorName_))
			      {
			         connectionExecutionHandler_.logger_.logWarningForCursorReuse(this, "invoke: " + methodName, cursorName_, sqlStr_);
			      }
			   		
			   }
				
				retVal = method.invoke(physicalPreparedStatement_, args);
				
			}
			else if (methodName.equals("executeBatch"))
			{
				retVal=executeBatch();
			}
			else if (methodName.equals("close"))
			{
				close();
				
			}
			else if (methodName.equals("getGeneratedKeys"))
			{
				retVal = getGeneratedKeys();
				
			}
			else if(methodName.equals("executeDB2QueryBatch")) {
				executeDB2QueryBatch();
			}
			else if (methodName.equals("getMoreResults")) 
			{
				if (args == null) {
					retVal = getMoreResults();
				} else {		
					retVal = getMoreResults(((Integer)args[0]).intValue());
				}						
			}		
			else if (methodName.equals("addBatch"))
			{
			    /* Selects the multi row insert section if applicable and forwards the addBatch */
				retVal = addBatch(method, args, retVal);
			}
			else if ( methodName.equals("prepareDB2OptimisticLockingQuery "))
			{
				logWarningForOptimisticLocking(methodName, (String)args[0]);
				retVal = method.invoke(physicalPreparedStatement_, args);
			}
			else if ( methodName.equals("getUpdateCount"))
			{
				/* getUpdateCount is a special case*/
				retVal = getUpdateCount();
			}
			else
			{				
		         retVal = method.invoke(physicalPreparedStatement_, args);
			}
			
		 }
		 catch (InvocationTargetException ite)
		 {
			// Reflection wraps driver exceptions. The original throwable is logged and rethrown,
			// so the application sees the driver's own SQLException and not
			// InvocationTargetException.
			Throwable targetException = ite.getTargetException();
			DataLogger.logThrowable(connectionExecutionHandler_.logger_, targetException); 
			throw targetException;
		 }
		 catch (IllegalAccessException iae)
		 {
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_PROFILER_ILLEGAL_ACCESS_EXCEPTION", method.getName(), iae.getMessage()), iae, 10449);
		
		 }
		 
		   /* Is driver tracing on? */
		    if (connectionExecutionHandler_.driverTraceOn_) 
			{
				// Exit tracing runs only on a normal return. A thrown exception leaves without an
				// exit record.
				connectionExecutionHandler_.driverLogWriter_.println(connectionExecutionHandler_.buildDriverTraceHeader(this, "invoke") + "[" + methodName + "] exit...");
			}
			
			if (connectionExecutionHandler_.logger_ != null)  // Is Profiler Tracing on?
				 connectionExecutionHandler_.logger_.exit(this, "invoke: " + methodName, retVal);
			
		    return retVal;
		}
	}

	private Object addBatch(Method method, Object[] args, Object retVal)
			throws SQLException, IllegalAccessException,
			InvocationTargetException {		
			
		// The multi-row insert section is chosen before the driver sees addBatch. The section
		// number stays switched until executeBatch or executeUpdate resets it to the original.
		if (isCandidateForZosStaticMRI()) {
			setAppropriateMRISection(staticSectionForThisStmt_);
		}
		
		/* addBatch to some DBs like db2 overload the addbatch to set certain properties like
		 * multirowinsert etc.  check before invoking method on real db2 driver. 
		 */
		if (checkIfaddBatchAllowed())
		   retVal = method.invoke(physicalPreparedStatement_, args);
		
		/* If we reach here it means that the application called addbatch -This means that we have a homogeneous batch.
		   Let's capture a MRI section.*/
		isHomogeneousBatch_=true;	
		
		// Capture happens once, on the first addBatch. isHomogeneousBatch_ is already true at this
		// point, and isAddBatchDone_ is still false. That lets checkAndCaptureNonQueryStmt inspect
		// parameter metadata and classify the statement as multi-row insert. Setting
		// isAddBatchDone_ first would skip that check.
		if(!isQuery_ && !isAddBatchDone_)
		{
			checkAndCaptureNonQueryStmt(null);  /* This captures an MRI statement where applicable */		
			isAddBatchDone_=true;
		}
		
		return retVal;
	}
	
	protected void setJccXXXAtName(Method method, Object[] args) throws SQLException {
		// Lookup uses the upper-cased name, whatever case the caller passed.
		String paramName = ((String)args[0]).toUpperCase();
		ArrayList positions =  NamedParamMap_.get(paramName);
		String methodName = method.getName();
		/* setJccXXXAtName -> setXXX */
		String temp = methodName.substring(6, (methodName.length() - 6));
		// The prefix "setJcc" and the suffix "AtName" are both six characters. For example,
		// "setJccStringAtName" has length 18, substring(6, 12) gives "String", and the result is
		// "setString". The first argument, the name, is then dropped from the values.
		String methodNm = "set" + temp;
		Object[] args1 = new Object[args.length-1];
		for (int i = 1; i < args.length; i++) {
			args1[i-1] = args[i];
		}
		// A named marker may occur several times in the SQL. Each occurrence receives the same
		// value.
		Iterator j = positions.iterator();
		while (j.hasNext()) {
			int position = ((Integer) j.next()).intValue();	
			setX(position, methodNm, args1);			
		}
	}

	/**
	 * The method is chosen by name and by the number of remaining values. For example, setTime
	 * with one value uses the plain overload and with two uses the Calendar overload. Primitive
	 * setters unbox their argument, so a null value there throws NullPointerException; setNull
	 * must be used instead. Names not listed here set nothing.
	 */
	protected void setX(int position, String methodNm, Object[] args) throws SQLException{
		PreparedStatement ps = (PreparedStatement)physicalStatement_;
		if (methodNm.equals("setString"))
		   ps.setString(position, (String)args[0]); 
		else if (methodNm.equals("setInt"))
			   ps.setInt(position, (Integer)args[0]);
		else if(methodNm.equals("setLong"))
			ps.setLong(position, (Long)args[0]);
		else if(methodNm.equals("setDouble"))
			ps.setDouble(position, (Double)args[0]);
		else if(methodNm.equals("setFloat"))
			ps.setFloat(position, (Float)args[0]);
		else if(methodNm.equals("setBoolean"))
			ps.setBoolean(position, (Boolean)args[0]);
		else if(methodNm.equals("setShort"))
			ps.setShort(position, (Short)args[0]);
		else if(methodNm.equals("setTime")&& args.length==1){
			ps.setTime(position, (Time)args[0]);
		}
		else if(methodNm.equals("setTime")&& args.length==2){
			ps.setTime(position, (Time)args[0], (Calendar)args[1]);
		}
		else if(methodNm.equals("setTimestamp")&& args.length==1){
			ps.setTimestamp(position, (Timestamp)args[0]);
		}
		else if(methodNm.equals("setTimestamp")&& args.length==2){
			ps.setTimestamp(position, (Timestamp)args[0], (Calendar)args[1]);
		}
		else if(methodNm.equals("setByte"))
			ps.setByte(position, (Byte)args[0]);
		else if(methodNm.equals("setBytes"))
			ps.setBytes(position, (byte[])args[0]);
		else if(methodNm.equals("setNull")&& args.length==1){
			ps.setNull(position, (Integer)args[0]);
		}
		else if(methodNm.equals("setNull")&& args.length==2){
			ps.setNull(position,(Integer)args[0],(String)args[1]);
		}
		else if(methodNm.equals("setObject")&& args.length==1){
			ps.setObject(position, (Object)args[0]);
		}
		else if(methodNm.equals("setObject")&& args.length==2){
			ps.setObject(position, (Object)args[0],(Integer)args[1]);
		}
		else if(methodNm.equals("setObject")&& args.length==3){
			ps.setObject(position, (Object)args[0],(Integer)args[1],(Integer)args[2]);
		}
		else if(methodNm.equals("setArray")){
			ps.setArray(position, (Array)args[0]);
		}
		else if(methodNm.equals("setAsciiStream")){
			ps.setAsciiStream(position, (InputStream)args[0], (Integer)args[1]);
		}
		else if(methodNm.equals("setBigDecimal")){
			ps.setBigDecimal(position, (BigDecimal)args[0]);
		}
		else if(methodNm.equals("setBinaryStream")){
			ps.setBinaryStream(position, (InputStream)args[0], (Integer)args[1]);
		}
		else if(methodNm.equals("setBlob")){
			ps.setBlob(position, (Blob)args[0]);
		}
		else if(methodNm.equals("setCharacterStream")){
			ps.setCharacterStream(position, (Reader)args[0], (Integer)args[1]);
		}
		else if(methodNm.equals("setClob")){
			ps.setClob(position, (Clob)args[0]);
		}
		else if(methodNm.equals("setDate")&& args.length==1){
			ps.setDate(position, (Date)args[0]);
		}
		else if(methodNm.equals("setDate")&& args.length==2){
			ps.setDate(position, (Date)args[0],(Calendar)args[1]);
		}
		else if(methodNm.equals("setUnicodeStream")){
			ps.setUnicodeStream(position,(InputStream)args[0],(Integer)args[1]);
		}
		else if(methodNm.equals("setDB2BlobFileReference")){
			((DB2PreparedStatement)physicalPreparedStatement_).setDB2BlobFileReference(position, (DB2BlobFileReference)args[0]);
		}
		else if(methodNm.equals("setDB2ClobFileReference")){
			((DB2PreparedStatement)physicalPreparedStatement_).setDB2ClobFileReference(position, (DB2ClobFileReference)args[0]);

		}
		else if(methodNm.equals("setDB2XmlAsBlobFileReference")){
			((DB2PreparedStatement)physicalPreparedStatement_).setDB2XmlAsBlobFileReference(position, (DB2XmlAsBlobFileReference)args[0]);
		}
		else if(methodNm.equals("setDB2XmlAsClobFileReference")){
			((DB2PreparedStatement)physicalPreparedStatement_).setDB2XmlAsClobFileReference(position, (DB2XmlAsClobFileReference)args[0]);
		}
	}

	protected void setIsParameterize() {
		isParameterized_=true;
	}

	protected ConnectionExecutionHandler getConnectionProxyHandler() {
		return connectionExecutionHandler_;
	}	
	
	/**
	 * Captures the query that has been batched. 
	 * 
	 * @param stmtKey
	 * @param executionTraceInfo
	 * @param ps
	 */
	@Override
	protected void captureBatchedQueryStmt_(SqlStatementKey stmtKey, String [][] executionTraceInfo, 
			                 PreparedStatement ps) throws SQLException
	{
		/* Unwrap the db2 statement from the underlying dbprepared stmt info */
		DBPreparedStatementInfoInterface db2StmtInfo = ((DB2PreparedStatement)ps).getDBPreparedStatementInfo();
		
		/* call into the capture API */
		connectionExecutionHandler_.getStaticProfileHelperInstance().captureQueryStmt( 
			connectionExecutionHandler_,
			sqlStr_, db2StmtInfo.getDBParameterMetaData(), db2StmtInfo.getDBResultSetMetaData(), stmtKey, null, 
			db2StmtInfo.getPrepareAttributes(), db2StmtInfo.getSQLString(), this.getCurrentSqlType(), 
			definitionTraceInfo_, executionTraceInfo, db2StmtInfo.getNamedParameterMarkerMap());		
		
	}
	
	/**
	 * Check if Query Statement has already been captured, if not capture it.
	 *
	 **/
	protected void checkAndCaptureBatchedQueryStmt() throws SQLException
	{
		/* Only when capture mode is active */
		if (connectionExecutionHandler_.getCaptureMode() == 5)
		{
			synchronized(connectionExecutionHandler_.getStaticProfileHelperInstance())
			{							
				/* Generate a key from sql string, ResultSet Type, Result Set  Concurrency, and resultset holdability */
				SqlStatementKey stmtKey = SqlStatementKey.generateStmtKey(sqlStr_, resultSetType_, resultSetConcurrency_, resultSetHoldability_, autoGenKeyColNames_,autoGenKeyColIndexes_,autoGenKeyIndicator_);
				
				if (!connectionExecutionHandler_.getStaticProfileHelperInstance().determineIfStmtAlreadyCaptured(stmtKey, false))
				{											
					findAndSetStatementType(sqlStr_);
								
					/** Check if statement is capturable */
					if (isCapturableNonParameter()) 
					{
						/* Incorporate trace info*/
						String[][] executionTraceInfo = null;
						if ((connectionExecutionHandler_.getMaxStackTracesCaptured()) != 0 && connectionExecutionHandler_.getStackTraceDepth() != 0)
						{
							executionTraceInfo = connectionExecutionHandler_.getStaticProfileHelperInstance().createMultiLevelTraceInfo(connectionExecutionHandler_.getStackTraceDepth(), connectionExecutionHandler_.getPackagePrefixArray());
							if (definitionTraceInfo_ == null) definitionTraceInfo_ = executionTraceInfo;
						}		
						
						/* capture it! */
						captureBatchedQueryStmt_(stmtKey, executionTraceInfo, physicalPreparedStatement_);
					}
				}
				else if (!isStaticStmt())
				{
					/* Determine index */
					int sqlIndex = connectionExecutionHandler_.getStaticProfileHelperInstance().computeSqlIndexInOutputFile(stmtKey);
					/* Incorporate trace info */
					if (sqlIndex >= 0 && connectionExecutionHandler_.getStackTraceDepth() != 0 && connectionExecutionHandler_.getMaxStackTracesCaptured() != 0)
					{
						String[][] multipleTraceInfo = connectionExecutionHandler_.getStaticProfileHelperInstance().createMultiLevelTraceInfo(connectionExecutionHandler_.getStackTraceDepth(), connectionExecutionHandler_.getPackagePrefixArray());
						
						if (!defStackTrcCaptured_) 
						{
							connectionExecutionHandler_.getStaticProfileHelperInstance().captureTrace(definitionTraceInfo_, multipleTraceInfo, sqlIndex, connectionExecutionHandler_.getStackTraceDepth(), connectionExecutionHandler_.getMaxStackTracesCaptured(), connectionExecutionHandler_.getPackagePrefixArray());
							defStackTrcCaptured_ = true;
						}
						else
							connectionExecutionHandler_.getStaticProfileHelperInstance().captureTrace(null, multipleTraceInfo, sqlIndex, connectionExecutionHandler_.getStackTraceDepth(), connectionExecutionHandler_.getMaxStackTracesCaptured(), connectionExecutionHandler_.getPackagePrefixArray());
					}
				}
			}
		}
	}
	
	
	/* Capture for non Query statements i.e. Update, Insert, Delete, Merge. */
	@Override
	protected void checkAndCaptureNonQueryStmt(String rsProxyCursorName) throws SQLException
	{
		
		/* Only when capture mode is active */
		if (connectionExecutionHandler_.getCaptureMode() == 5)
		{			
			findAndSetStatementType(filterComments(sqlStr_, false));
			/** Are we invoked via a batch. i.e. was addBatch called before. */
			 if (isHomogeneousBatch_==true && !isAddBatchDone_) {
			 	// This runs only on the first batched capture. Parameter metadata decides whether
			 	// the statement has markers, because no setXXX call may have been routed through
			 	// invoke yet.
			 	ParameterMetaData pMetaData = physicalPreparedStatement_.getParameterMetaData();
			 	if (pMetaData != null && pMetaData.getParameterCount()>0){
			 		setIsParameterize();
			 	}			
			 }
			 /** piggyback on isHomogeneousBatch to make life simpler in the capture API */		
			if ((((isHomogeneousBatch_==true)||(isDBBatch_==true)) && (getCurrentSqlType() == SqlStatementType.INSERT||
			getCurrentSqlType() == SqlStatementType.MERGE)) && isParameterized_==true)
			{		
				// The statement is recorded as multi-row insert only when all three hold: it is
				// batched (addBatch or a database batch), it is an INSERT or MERGE, and it has
				// parameters. The flag is also part of the already-captured lookup, so MRI and
				// non-MRI captures of the same SQL are distinguished.
				isMRI_=true;
			}
			else isMRI_=false;		
					
			/* Determine if you are recording a positioned update statement.*/
			String posUpdateCursorName = null;	
			String posUpdateSql = null;
			String refQueryStr = null;
			Matcher m = null;
			String [] retVal = null;
			
			/* Select capture match, then parse into cursor name and real update sql*/
			if ((getCurrentSqlType() == SqlStatementType.UPDATE) || (getCurrentSqlType() == SqlStatementType.DELETE))
				m = StaticProfileConstants.WCOPat_.matcher(sqlStr_);
			
			/* lock our synchronization monitor */
			synchronized(connectionExecutionHandler_.getStaticProfileHelperInstance())
			{
			   // For UPDATE or DELETE ... WHERE CURRENT OF, group 2 of the match is the cursor
			   // name. The key is built from the rewritten statement that embeds the cursor's
			   // SELECT. Positioned updates against different queries therefore get separate keys.
			   if (m != null && m.find())
			   {
			      /* capture the cursor name */
			      posUpdateCursorName = m.group(2);
			      
			      /* Get base query string */
			      refQueryStr = (String) connectionExecutionHandler_.getCursorNameToSelectStmtMap().get(posUpdateCursorName);
			      
			      /* replace cursor name with query string and strip off the 'where current of' clause */
			      retVal = connectionExecutionHandler_.replacePosUpdateCursorName(sqlStr_, refQueryStr);
			      if (retVal != null)
			      	posUpdateSql = retVal[0];		 
			   }
			
				/* Generate a key from sql string, ResultSet Type, Result Set  Concurrency, and resultset holdability */
				SqlStatementKey stmtKey = SqlStatementKey.generateStmtKey((posUpdateSql == null) ? sqlStr_ : posUpdateSql, resultSetType_, resultSetConcurrency_, resultSetHoldability_, autoGenKeyColNames_, this.autoGenKeyColIndexes_, this.autoGenKeyIndicator_); 
				
				
				// Only a first sighting is captured in full. Later executions add stack traces to
				// the existing entry, located by its index in the output.
				if (!connectionExecutionHandler_.getStaticProfileHelperInstance().determineIfStmtAlreadyCaptured(stmtKey, isMRI_))
				{									
					/** Check if statement is capturable */
					if (isCapturableNonParameter()) 
					{
						String statementTemplate[]=null;
													
						DBPreparedStatementInfoInterface db2StmtInfo = ((DB2PreparedStatement)physicalPreparedStatement_ ).getDBPreparedStatementInfo();
						
						/* Retrieve SQL Template from prepared stmt */
						
						/*To fetch the instrumented sql if:	
						 * 1. it is autogenerated
						 * 2. in case of named parameters*/						
						
					if ( autoGenKeyColNames_ != null || autoGenKeyColIndexes_ != null || db2StmtInfo.getNamedParameterMarkerMap() != null )
							statementTemplate = (String[])db2StmtInfo.getSQLString();
						
						/* Incorporate trace info */
						String[][] executionTraceInfo = null;
					
						// Stack traces are gathered only when both the trace depth and the maximum
						// trace count are non-zero. Database batches take no execution trace here.
						if ((connectionExecutionHandler_.getMaxStackTracesCaptured()) != 0 && !isDBBatch_&& connectionExecutionHandler_.getStackTraceDepth() != 0)
						{
							executionTraceInfo = connectionExecutionHandler_.getStaticProfileHelperInstance().createMultiLevelTraceInfo(connectionExecutionHandler_.getStackTraceDepth(), connectionExecutionHandler_.getPackagePrefixArray());
							if (definitionTraceInfo_ == null) definitionTraceInfo_ = executionTraceInfo;
						}						
						
						/* call into the capture API */
						connectionExecutionHandler_.getStaticProfileHelperInstance().captureNonQueryStmt( connectionExecutionHandler_,
							                   sqlStr_, db2StmtInfo.getDBParameterMetaData(), null, stmtKey, 
							                   posUpdateCursorName, statementTemplate, this.getCurrentSqlType(), isMRI_, 
							                   definitionTraceInfo_, executionTraceInfo, db2StmtInfo.getNamedParameterMarkerMap(),refQueryStr);
						
						// The definition trace belongs to this first capture only. It is cleared
						// so later executions do not attach it again.
						definitionTraceInfo_=null;
						defStackTrcCaptured_ = true;					
					}					
				}
				else 
				{
					
					if (!isStaticStmt())
					{
						/* Determine index */
						int sqlIndex = connectionExecutionHandler_.getStaticProfileHelperInstance().computeSqlIndexInOutputFile(stmtKey);
						
						/* Incorporate trace info */
						if (sqlIndex >= 0 && connectionExecutionHandler_.getStackTraceDepth() != 0 && connectionExecutionHandler_.getMaxStackTracesCaptured() != 0)
						{
							String[][] multipleTraceInfo = connectionExecutionHandler_.getStaticProfileHelperInstance().createMultiLevelTraceInfo(connectionExecutionHandler_.getStackTraceDepth(), connectionExecutionHandler_.getPackagePrefixArray());
							
														
							// Statements not created through the prepared-statement API record the
							// same trace as both definition and execution. Otherwise the
							// definition trace is attached once, guarded by defStackTrcCaptured_.
							if (!isPStmtAPI_)
							   connectionExecutionHandler_.getStaticProfileHelperInstance().captureTrace(multipleTraceInfo, multipleTraceInfo, sqlIndex, connectionExecutionHandler_.getStackTraceDepth(), connectionExecutionHandler_.getMaxStackTracesCaptured(), connectionExecutionHandler_.getPackagePrefixArray());
							else if (!defStackTrcCaptured_)
							{
							   connectionExecutionHandler_.getStaticProfileHelperInstance().captureTrace(definitionTraceInfo_, multipleTraceInfo, sqlIndex, connectionExecutionHandler_.getStackTraceDepth(), connectionExecutionHandler_.getMaxStackTracesCaptured(), connectionExecutionHandler_.getPackagePrefixArray());
							   defStackTrcCaptured_ = true;
							}
							else if (!isDBBatch_)
							   connectionExecutionHandler_.getStaticProfileHelperInstance().captureTrace(null, multipleTraceInfo, sqlIndex, connectionExecutionHandler_.getStackTraceDepth(), connectionExecutionHandler_.getMaxStackTracesCaptured(), connectionExecutionHandler_.getPackagePrefixArray());
						}
					}				
				}
				
			}
		}
	}
	
	protected boolean isStaticUpdatableCursor(DB2ResultSetExecutionHandler rsProxyHandler)
	{
		/* Return whether PreparedStatement has static section and is associated with an updatable cursor */
		if (staticSectionForThisStmt_ != null && rsProxyHandler.resultSetConcurrency_ == ResultSet.CONCUR_UPDATABLE)
			return true;
		else
			return false;		
	}

	/**
	 * The first result set proxy that is current for the cursor wins. As a side effect, its query
	 * instance id is set on the driver statement, so the following execute targets that open
	 * cursor. The method returns null when the statement is not static, has no positioned-update
	 * cursor, or no proxy is current.
	 */
	private ResultSet staticStmtSetQryIdAndGetCurrentRS()
	{
		/* Is this stmt static and does it have an associated cursor */
		if (this.isStaticStmt() && this.staticSectionForThisStmt_.getPosUpdateCursorName() != null && this.staticSectionForThisStmt_.getPosUpdateCursorName().length() > 0)
		{
			/* Obtain synchronized list for shared cursor name */
			List listOfRSProxies = connectionExecutionHandler_.staticCursorPositionUpdateMap_.getAllRSProxiesForCursor(this.staticSectionForThisStmt_.getPosUpdateCursorName());

			/* obtain appropriate resultset proxy */
			if (listOfRSProxies == null) return null;

			Iterator iter = listOfRSProxies.iterator();
			DB2ResultSetExecutionHandler rxp = null;

			/* Iterate through list of resultset proxies */
			if (iter != null) {
				while (iter.hasNext()) {
					rxp = (DB2ResultSetExecutionHandler) iter.next();

					/* Find the result set proxy that is current for a positioned update */
					if (rxp.isCurrentForPositionUpdate()) {
						/* Set the query id before calling into a real update execute */
						((SQLJPreparedStatement) physicalPreparedStatement_).setQueryInstanceIdentifier(rxp.getQueryInstanceId());

						return rxp.getUnderlyingResultSet();
					}
				}
			}
		}
		/* Otherwise return null */
		return null;
	}
	
	protected boolean isStaticStmt()
	{
		return (staticSectionForThisStmt_ != null);
	}
	
	public PreparedStatement getUnderlyingPreparedStatement()
	{
		return (PreparedStatement)physicalPreparedStatement_;
	}
	
	public boolean isAutoGenPrepStmt()
    {
       // RETURN_GENERATED_KEYS and NO_GENERATED_KEYS, or -1, mark an insert prepared with a
       // generated-key indicator. Because 0 is not accepted here, inside this flow only -1 fails
       // isReturnOrNoGeneratedKeys and takes the result-set path.
       return isInsert_ && (autoGenKeyIndicator_==Statement.RETURN_GENERATED_KEYS || 
                     autoGenKeyIndicator_==Statement.NO_GENERATED_KEYS || 
                     autoGenKeyIndicator_== -1
                     );
    }
    
    private boolean isReturnOrNoGeneratedKeys()
    {
       	return isInsert_ && (autoGenKeyIndicator_==Statement.RETURN_GENERATED_KEYS || 
                     autoGenKeyIndicator_==Statement.NO_GENERATED_KEYS || 
                     autoGenKeyIndicator_== 0
                     );
    }
	
	/**
	 * Wrapper method to capture the call to the capture API
	 *
	 * @param stmtKey
	 * @param executionTraceInfo
	 * @param ps
	 * @param rs
	 */
	@Override
	protected void captureQueryStmt_(SqlStatementKey stmtKey, String [][] executionTraceInfo, 
			PreparedStatement ps, ResultSet rs) throws SQLException{
		/* Unwrap the db2 statement from the underlying prepared stmt info */
		DBPreparedStatementInfoInterface db2StmtInfo = ((DB2PreparedStatement)ps).getDBPreparedStatementInfo();
		
		connectionExecutionHandler_.getStaticProfileHelperInstance().captureQueryStmt(connectionExecutionHandler_,
			                              sqlStr_, db2StmtInfo.getDBParameterMetaData(), db2StmtInfo.getDBResultSetMetaData(), 
			                              stmtKey, rs.getCursorName(), db2StmtInfo.getPrepareAttributes(), db2StmtInfo.getSQLString(), 
			                              this.getCurrentSqlType(), definitionTraceInfo_, executionTraceInfo, db2StmtInfo.getNamedParameterMarkerMap());
	}
	
	protected boolean checkIfForwardToDummyStatementRequired(String methodName, Object[] args) throws SQLException
	{
		boolean forwardToDummy=false;
		
		/** Forward to the dummy connection for methods which need to mask the presence of literals */
		if(litInfo_!=null&&(litInfo_.literalSubstitutionAllowed()))
		{			
			/* If the dummy statement is not yet initialized initialize it first */
			if(connectionExecutionHandler_.dummyStatementForLiteralSubstitution_ == null)
			{
				// The dummy statement is prepared once per connection and then shared by all its
				// statements. It stands in for setters and parameter metadata when literals have
				// been replaced by markers.
				connectionExecutionHandler_.dummyStatementForLiteralSubstitution_=connectionExecutionHandler_.physicalConnection_.prepareCall(
						"select 1 from sysibm.sysdummy1");	
			}			
			
			/** If this is a method where the metadata gets confused with the presence of literals we forward it to
			 * the dummy statement.*/
			if(methodName.startsWith("set") && args != null && args.length>=2)
			{
				forwardToDummy=true;
				
			}
			else if (methodName.equals("getParameterMetaData"))
			{
				forwardToDummy=true;
			}
		}
		return forwardToDummy;
	}
	
	
	
	 public ResultSetExecutionHandler executeQuery() throws SQLException
	 {				 	
	 	ResultSet rs = null;
	 	DB2ResultSetExecutionHandler rsProxyHandler = null;
	 		 	
	 	/* Capture mode is not active */
	 	if (connectionExecutionHandler_.getCaptureMode() != 5)
	 	{
	 		// Outside capture mode, a cursor is recorded only for updatable result sets (1008 is
	 		// ResultSet.CONCUR_UPDATABLE) or FOR UPDATE OF queries, and only when captured-only is
	 		// on. The key uses the driver's actual result set values rather than the requested
	 		// ones.
	 		rs = physicalPreparedStatement_.executeQuery();
	 		
	 		if(rs != null)
	 			{
	 				rsProxyHandler = new DB2ResultSetExecutionHandler(this, rs, rs.getType(), rs.getConcurrency(), 
	 										physicalPreparedStatement_.getResultSetHoldability(), rs.getCursorName());
	 				
	 				/*If CAPTURED_ONLY is enabled then update the cursor-Sqlstr Map */
		 			if (connectionExecutionHandler_.getCapturedOnly()&& (rs.getConcurrency() == 1008 || StaticProfileConstants.forUpdateOfPat.matcher(sqlStr_).find()))
		 			{
		 				SqlStatementKey stmtKey = SqlStatementKey.generateStmtKey(sqlStr_, 
		 																		 rs.getType(), 
		 																		 physicalPreparedStatement_.getResultSetConcurrency(), 
		 																		 physicalPreparedStatement_.getResultSetHoldability(), 
		 																		 null, 
		 																		 null, 
		 																		 0);
		 				connectionExecutionHandler_.getCursorNameToSelectStmtMap().put(rs.getCursorName(),stmtKey.toString());
		 			}
	 			}
	 	}
	 	else
	 	{
		 	/* Indicates whether the statement has been captured or not */
		 	boolean isStmtAlreadyCaptured = false;	 

			/* SqlStatementKey */
			SqlStatementKey stmtKey = null;		
					
		 	// The statement type must be known before capture classifies the query, so comments
		 	// are stripped first.
		 	findAndSetStatementType(filterComments(sqlStr_, false));		 	
		 	rs = physicalPreparedStatement_.executeQuery();			
			
			 synchronized(connectionExecutionHandler_.getStaticProfileHelperInstance())
			 {				 	
			 	/* Generate a key from sql string, ResultSet Type, Result Set Concurrency, and resultset holdability */
			 	stmtKey= SqlStatementKey.generateStmtKey(sqlStr_, resultSetType_, resultSetConcurrency_, resultSetHoldability_, autoGenKeyColNames_,autoGenKeyColIndexes_,autoGenKeyIndicator_);			 	
			 	
			 	isStmtAlreadyCaptured = connectionExecutionHandler_.getStaticProfileHelperInstance().determineIfStmtAlreadyCaptured(stmtKey, false);
			 	
			 	if (!isStmtAlreadyCaptured)
			 	{									
			 		/** Check if statement is capturable */
			 		if (isCapturableNonParameter()) 
			 		{						
			 			/* Incorporate trace info */
						String[][] executionTraceInfo = null;
						if ((connectionExecutionHandler_.getMaxStackTracesCaptured()) != 0 && connectionExecutionHandler_.getStackTraceDepth() != 0)
						{
							executionTraceInfo = connectionExecutionHandler_.getStaticProfileHelperInstance().createMultiLevelTraceInfo(connectionExecutionHandler_.getStackTraceDepth(), connectionExecutionHandler_.getPackagePrefixArray());
							 if (definitionTraceInfo_ == null) definitionTraceInfo_ = executionTraceInfo;
						}						
								
						/* capture it! */
						captureQueryStmt_(stmtKey, executionTraceInfo, physicalPreparedStatement_, rs);					
						 defStackTrcCaptured_ = true;
						
											
			 		}
			 		/* Check for existence of rowset in the prepare attributes and log a warning */
				 	DBPreparedStatementInfoInterface db2StmtInfo = ((DB2PreparedStatement)physicalPreparedStatement_ ).getDBPreparedStatementInfo();
				 	checkForExistenceOfRowsetAndLog(db2StmtInfo.getPrepareAttributes(), "executeQuery", sqlStr_);
			 	} 
			 	else
				{
					/* Determine index */
					int sqlIndex = connectionExecutionHandler_.getStaticProfileHelperInstance().computeSqlIndexInOutputFile(stmtKey);
							
					/* Incorporate trace info */
					if (sqlIndex >= 0 && connectionExecutionHandler_.getStackTraceDepth() != 0 && connectionExecutionHandler_.getMaxStackTracesCaptured() != 0 && !isStaticStmt())
					{						
						String[][] multipleTraceInfo = connectionExecutionHandler_.getStaticProfileHelperInstance().createMultiLevelTraceInfo(connectionExecutionHandler_.getStackTraceDepth(), connectionExecutionHandler_.getPackagePrefixArray());
						
						if (!isPStmtAPI_)
							connectionExecutionHandler_.getStaticProfileHelperInstance().captureTrace(multipleTraceInfo, multipleTraceInfo, sqlIndex, connectionExecutionHandler_.getStackTraceDepth(), connectionExecutionHandler_.getMaxStackTracesCaptured(), connectionExecutionHandler_.getPackagePrefixArray());
						else if (!defStackTrcCaptured_)
					   {
					      connectionExecutionHandler_.getStaticProfileHelperInstance().captureTrace(definitionTraceInfo_, multipleTraceInfo, sqlIndex, connectionExecutionHandler_.getStackTraceDepth(), connectionExecutionHandler_.getMaxStackTracesCaptured(), connectionExecutionHandler_.getPackagePrefixArray());
					      defStackTrcCaptured_ = true;
					   }
						else
						   connectionExecutionHandler_.getStaticProfileHelperInstance().captureTrace(null, multipleTraceInfo, sqlIndex, connectionExecutionHandler_.getStackTraceDepth(), connectionExecutionHandler_.getMaxStackTracesCaptured(), connectionExecutionHandler_.getPackagePrefixArray());
					}
				}
			 
			 }
			 
			  // Every executed query's cursor is mapped to its key. A later WHERE CURRENT OF
			  // statement can then find the SELECT it refers to.
			  connectionExecutionHandler_.getCursorNameToSelectStmtMap().put(rs.getCursorName(),stmtKey.toString());
				
			 
	 	}
	 	
	 		// A static updatable cursor is registered so that positioned updates on this
	 		// connection can locate it. close() removes it again.
	 		rsProxyHandler = new DB2ResultSetExecutionHandler(this, rs, rs.getType(), rs.getConcurrency(), physicalPreparedStatement_.getResultSetHoldability(), rs.getCursorName());
			
			/* Is this resultset static and is it associated with an updatable cursor */
			if (isStaticUpdatableCursor(rsProxyHandler))
			{
				/* Insert the resultset proxy for this prepared statement to synchronized list within cursorPositionUpdateMap */
				connectionExecutionHandler_.staticCursorPositionUpdateMap_.putRSProxyForCursor(rsProxyHandler.cursorName_, rsProxyHandler);		
			}	
			
			return rsProxyHandler;	 		
	 			
	 	
	  }
	  
	  
	  public int executeUpdate() throws SQLException
	  {
	  	int updateCount=0;

		  // For scrollable cursors, the server is moved to the client's current row before the
		  // positioned update runs. Forward-only cursors are already there.
		  ResultSet currentRS = staticStmtSetQryIdAndGetCurrentRS();
		  if (currentRS != null && currentRS.getType() != ResultSet.TYPE_FORWARD_ONLY)
		  {
		     ((SQLJResultSet)currentRS).positionServerToCurrentRow();	
		  }

		  // An earlier addBatch may have left a multi-row insert section selected. A single
		  // execution must run the original section.
		  if (isStaticStmt())
		   {
				//check to see if update request is for a normal insert statement 
				staticSectionForThisStmt_.setSectionNumber(staticSectionForThisStmt_.getOriginalStmtSectionNumber());
				
				if (isAutoGenPrepStmt())
				{
	
					//Indicates ExecuteUpdate flow, otherwise we have a result set flow
					if (isReturnOrNoGeneratedKeys())
	
				  		updateCount = physicalPreparedStatement_.executeUpdate();
	
					else
					{
						// In the result-set flow, generated keys come back as a result set. It is
						// kept in resultSet_ for getGeneratedKeys.
						ResultSet rs = physicalPreparedStatement_.executeQuery();
	
				 		if(rs != null)
				 		{
	
				 			resultSet_ = new DB2ResultSetExecutionHandler(this, rs, rs.getType(), rs.getConcurrency(), resultSetHoldability_, rs.getCursorName());
	
				  		}
	
						updateCount = physicalPreparedStatement_.getUpdateCount();
					}
	
			 		return updateCount;
	
				} //check if we see MRI section for a MERGE statement
				else if (staticSectionForThisStmt_.getOriginalStmtSectionNumber()==staticSectionForThisStmt_.getNonAtomicMRISection() && staticSectionForThisStmt_.isMerge()) {
				 // A MERGE whose original section is the non-atomic MRI section can only run as a
				 // batch. A single execution is sent as a one-row batch, and its count is element
				 // 0.
				 physicalPreparedStatement_.addBatch();
				((DB2PreparedStatement)physicalPreparedStatement_).setSupportsMultiRowInsert(true);
				int[] retVal = physicalPreparedStatement_.executeBatch();
				updateCount = retVal[0];

				return updateCount;
				}
			}	
		  updateCount = physicalPreparedStatement_.executeUpdate();
		  // Capture runs after execution, so a failed statement is not recorded.
		  checkAndCaptureNonQueryStmt(null);
		  
		  return updateCount;	
	}
	  
	  	  
	  public boolean execute() throws SQLException
	  {
	  	if (isQuery_ == true)
	  	{
	  		// Queries always report a result set. The handler is kept in resultSet_ for
	  		// getResultSet.
	  		resultSet_= executeQuery();
	  		return true;
	  	} 
	  		
		  SQLJResultSet currentRS = (SQLJResultSet)staticStmtSetQryIdAndGetCurrentRS();
		  if (currentRS != null && currentRS.getType() != ResultSet.TYPE_FORWARD_ONLY)
		  {
			currentRS.positionServerToCurrentRow();
	   } 
	
		  if (isStaticStmt())
		   {
			   //check to see if update request is for a normal insert statement
				 staticSectionForThisStmt_.setSectionNumber(staticSectionForThisStmt_.getOriginalStmtSectionNumber());

				if (isAutoGenPrepStmt())
				{

					if (isReturnOrNoGeneratedKeys()) //Indicates Execute Update flow, otherwise we have Result Set flow
				  		return physicalPreparedStatement_.execute();
	
				 	ResultSet rs = physicalPreparedStatement_.executeQuery();
	
				 	if(rs != null)
				 	{
						resultSet_ = new DB2ResultSetExecutionHandler(this, rs, rs.getType(), rs.getConcurrency(), resultSetHoldability_, rs.getCursorName());
					}
	
			 		// This flow reports false even though a key result set was produced.
			 		return false;

				} //check if we see MRI section for a MERGE statement
			 	else if (staticSectionForThisStmt_.getOriginalStmtSectionNumber()==staticSectionForThisStmt_.getNonAtomicMRISection() && staticSectionForThisStmt_.isMerge()) {
			 	   			
					 physicalPreparedStatement_.addBatch();
					((DB2PreparedStatement)physicalPreparedStatement_).setSupportsMultiRowInsert(true);
					int[] retVal = physicalPreparedStatement_.executeBatch();
					// The count is stored for getUpdateCount, which reads updateCount_ for this
					// section layout.
					updateCount_ = retVal[0];
		
					return false;
				}
		
			
		 }
	  	boolean ret_val = physicalPreparedStatement_.execute();
		checkAndCaptureNonQueryStmt(null);
		return ret_val;
	  	
	  }

	  @Override
	  protected int [] executeBatch() throws SQLException
	  {
		  boolean isZosMRI=false;
		  if (isCandidateForZosStaticMRI())
		  {
			if(((DB2PreparedStatement) physicalPreparedStatement_).isEligibleForMultiRowInsert()) {
				setAppropriateMRISection(staticSectionForThisStmt_);
				((DB2PreparedStatement)physicalPreparedStatement_).setSupportsMultiRowInsert(true);
				isZosMRI=true;
			} else {
				//only regular section is valid in this case.
				staticSectionForThisStmt_.setSectionNumber(staticSectionForThisStmt_.getOriginalStmtSectionNumber());
				// Atomic multi-row insert was requested and an atomic section exists, but the
				// driver cannot run this batch as a multi-row insert. It fails here rather than
				// silently running non-atomically.
				if (connectionExecutionHandler_.getAtomicMRIProperty() == 1 && staticSectionForThisStmt_.getAtomicMRISection() != 0)
					throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, Messages.getText("MSG_PROFILER_JCC_ERROR_ATOMIC_MRI_NOT_SUPPORTED"), null, null, 10761);
				//otherwise invoke original section
			}
		  } else if (isStaticStmt()) //static but not mri candidate.
		  {
			  staticSectionForThisStmt_.setSectionNumber(staticSectionForThisStmt_.getOriginalStmtSectionNumber());	
			  ((DB2PreparedStatement)physicalPreparedStatement_).setSupportsMultiRowInsert(false);
		  } 
		  
		  //do the same for MERGE
		  if ((isStaticStmt()&& staticSectionForThisStmt_.getOriginalStmtSectionNumber() == staticSectionForThisStmt_.getNonAtomicMRISection() && staticSectionForThisStmt_.isMerge()))
		   {
			  if(((DB2PreparedStatement) physicalPreparedStatement_).isEligibleForMultiRowInsert()) {
					staticSectionForThisStmt_.setSectionNumber(staticSectionForThisStmt_.getNonAtomicMRISection());
					((DB2PreparedStatement)physicalPreparedStatement_).setSupportsMultiRowInsert(true);
					isZosMRI=true;
				} else {
					// A MERGE bound only to an MRI section has no single-row section to fall back
					// on.
					throw ExceptionFactory.createDataSQLExceptionForOptimizer(this, Messages.getText("MSG_PROFILER_JCC_ERROR_NON_MRI_MERGE_NOT_SUPPORTED"), null, null, 10775);
				}
		   }
		  
		  int [] ret_val=null; try {
			  // This is set before execution so capture in the finally block classifies the
			  // statement as a batch.
			  isHomogeneousBatch_=true;
			  ret_val = physicalPreparedStatement_.executeBatch();
		  } finally {
		  
		  /** Restore the original section, and capture the statement if it was not already captured on addBatch */
		  if (isZosMRI) {
			  // The original section and MRI flag are restored even when executeBatch throws.
			  // Capture also runs on that path, but only when no addBatch call has already
			  // captured.
			  staticSectionForThisStmt_.setSectionNumber(staticSectionForThisStmt_.getOriginalStmtSectionNumber());

			  ((DB2PreparedStatement)physicalPreparedStatement_).setSupportsMultiRowInsert(false);
		  }
		  if (!isQuery_ && !isAddBatchDone_){
				  checkAndCaptureNonQueryStmt(null);
			  }
		  }
		  return ret_val;
	  }

	private boolean isCandidateForZosStaticMRI() {
		String parameterType;
		// The parameter type is read once into a local. A section without one is never a
		// candidate. The product name must equal "DB2" exactly.
		return isStaticStmt() && (parameterType = staticSectionForThisStmt_.getStmtParameterType()) != null && parameterType.equals("MULTI_ROW_PARAMETERS")
				&& !isAutoGenPrepStmt() && this.connectionExecutionHandler_.getDatabaseProductName().equals("DB2");
	}

	private void setAppropriateMRISection(StaticProfileSection staticSection) {
		// An atomic section number of 0 falls back to the non-atomic section.
		if (connectionExecutionHandler_.getAtomicMRIProperty() == 1 && staticSection.getAtomicMRISection() != 0) {
			staticSection.setSectionNumber(staticSection.getAtomicMRISection());
		} else {
			staticSection.setSectionNumber(staticSection.getNonAtomicMRISection());
		} 
	}

	
   @Override
   public void close() throws SQLException
   {	   
	   // Only the latest result set is unregistered from the static cursor map, so positioned
	   // updates stop resolving to it.
	   if (isStaticStmt() && resultSet_ != null)
	   {
		   DB2ResultSetExecutionHandler rsExecHandler = (DB2ResultSetExecutionHandler)resultSet_;
		   connectionExecutionHandler_.staticCursorPositionUpdateMap_.removeRSProxyForCursor(rsExecHandler.cursorName_, rsExecHandler);   
	   }
	   physicalPreparedStatement_.close();	   
   }
   
   protected Object getGeneratedKeys() throws SQLException {      	 
 		// For static inserts on the result-set flow, keys were read by executeQuery and kept in
 		// resultSet_. All other cases ask the driver.
 		if (isStaticStmt() && !isReturnOrNoGeneratedKeys() && isInsert_ )
		{
 			return resultSet_.getUnderlyingObject();
 		}
		return physicalPreparedStatement_.getGeneratedKeys();
  }
   
  protected void executeDB2QueryBatch() throws SQLException
  {
  	((DB2PreparedStatement)physicalPreparedStatement_).executeDB2QueryBatch();   
  	
  	// The batch is executed before capture, so driver prepare information is available to the
  	// capture API.
  	checkAndCaptureBatchedQueryStmt();
  }
   
   public ResultSetExecutionHandler getResultSet() throws SQLException
   {
   	   ResultSet rs = physicalPreparedStatement_.getResultSet();
   	   if (rs != null)
   	   {   	   		
   	   		/* If we already have a resultSet for this object, return it */
   	   		if ((resultSet_ != null) && (resultSet_.getUnderlyingObject().equals(rs)))
   	   			{
   	   				return resultSet_;
   	   			}	   				   	   		
   	   	    

	 			ResultSetExecutionHandler rsProxyHandler = null;
	 		
	 			if(rs != null)
	 			{
	 				rsProxyHandler = new DB2ResultSetExecutionHandler(this, rs, rs.getType(), rs.getConcurrency(), 
	 										physicalPreparedStatement_.getResultSetHoldability(), rs.getCursorName());
	 				
	 			}
	 		  	resultSet_ = rsProxyHandler;
	 			return rsProxyHandler;
   	   }
   	   else
   	   		return null;
   }
   
   @Override
   protected int getUpdateCount() throws SQLException {
   		// A statement whose original section is the non-atomic MRI section was run as a batch. Its
   		// count is the one stored from the batch array.
   		if (staticSectionForThisStmt_!=null && staticSectionForThisStmt_.getNonAtomicMRISection()==staticSectionForThisStmt_.getOriginalStmtSectionNumber()) {
   			//For MRI execute, we want to get the updateCount stored from array.
   			return this.updateCount_;
   		}
   		return physicalPreparedStatement_.getUpdateCount();
   }
   
   protected StaticProfileSection getStaticSectionForThisStmt()
   {
	   return staticSectionForThisStmt_;
   }
   
   @Override
   public String toString()
   {
   	return new String("PreparedStatementProxyHandler@" + Integer.toHexString(this.hashCode()) + ((physicalPreparedStatement_ == null) ? "" : ("[" + physicalPreparedStatement_.toString() + "]")));
   }

   protected void checkForExistenceOfRowsetAndLog(String cursorAttributes, String methodName, String sql) {
		Matcher m1 = null;
		if (cursorAttributes != null)
			m1 = StaticProfileConstants.ROWSETPat.matcher(cursorAttributes);
		
	     // The rowset warning is logged only when the prepare attributes are present and profiler
	     // tracing is on.
	     if (m1 != null){
	     		if (m1.find() && connectionExecutionHandler_.logger_ != null /* Is profiler tracing on? */){
	     			connectionExecutionHandler_.logger_.logRowsetWarning(this, methodName, sql);
	     		}     
	     	}
	}
}
