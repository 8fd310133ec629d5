/*
 * Wraps a DB2 JDBC connection so that statement preparation can be served from pre-bound static
 * sections held in a statement-descriptor map, falling back to the inherited dynamic path when no
 * section matches. The prepare entry points first call checkAndSetReqInfo, which lazily reads the
 * database and schema names or initializes the runtime map. Then, in execution mode 7 or 20 with
 * an input capture file name set, they build a statement key, fetch a cloned section through
 * getProfileSectionFromMap and prepare it through the SQLJConnection API. When literal
 * substitution is active, the SQL with its literals replaced is tried first, and the literal
 * values are type-checked against the section's parameters and bound. On a mismatch that handler
 * is closed and the original SQL is tried. A nested map tracks result-set handlers per cursor
 * name, and close() clears it.
 */
package com.ibm.pdq.runtime.internal.wrappers.db2;

import com.ibm.db2.jcc.DB2BaseDataSource;
import com.ibm.db2.jcc.DB2Connection;
import com.ibm.db2.jcc.SQLJColumnMetaData;
import com.ibm.db2.jcc.SQLJConnection;
import com.ibm.db2.jcc.SQLJPackage;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.db.LiteralsInfo;
import com.ibm.pdq.runtime.internal.db.ProfileSection;
import com.ibm.pdq.runtime.internal.db.SqlStatementKey;
import com.ibm.pdq.runtime.internal.db.StaticProfileCaptureHelper;
import com.ibm.pdq.runtime.internal.db.db2.DB2JdbcData;
import com.ibm.pdq.runtime.internal.db.db2.DB2StaticProfileCaptureHelper;
import com.ibm.pdq.runtime.internal.db.db2.PDQConnectionCallbackImpl;
import com.ibm.pdq.runtime.internal.db.db2.StaticProfileSection;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;
import com.ibm.pdq.runtime.internal.wrappers.ConnectionExecutionHandler;
import com.ibm.pdq.runtime.internal.wrappers.ExecutionHandler;
import com.ibm.pdq.runtime.internal.wrappers.ResultSetExecutionHandler;
import com.ibm.pdq.runtime.internal.wrappers.StatementExecutionHandler;
import com.ibm.pdq.tools.internal.PDQDB2Types;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

public class DB2ConnectionExecutionHandler extends ConnectionExecutionHandler implements ExecutionHandler {

	/**
	 * Registry from cursor name to the result-set handlers open on that cursor. The constructor
	 * creates it when it is null, and close() empties it before the connection itself is closed.
	 */
	protected CursorNameToResultSetMap staticCursorPositionUpdateMap_ = null;

	protected CallableStatement dummyStatementForLiteralSubstitution_ = null;

	public DB2ConnectionExecutionHandler(Connection physicalConnection,
			DB2BaseDataSource baseDS, String jccGlobalPropertyString)
			throws SQLException {
		super(physicalConnection, baseDS, jccGlobalPropertyString);

		// logger_ stays null unless a global logger exists with a level other than OFF (see
		// checkForNullAndSetLogWriter), so every logging call in this class is guarded by a null
		// check.
		if (logger_ != null) {
			logger_.logSplRegWithDSApiAndJCCGlobalProp(this,
					"ConnectionProxyHandler", baseDS, jccGlobalPropertyString);
		}

		if (staticCursorPositionUpdateMap_ == null) {
			staticCursorPositionUpdateMap_ = new CursorNameToResultSetMap();
		}

		if (logger_ != null) {
			logger_.logMonitorMessage(this,
					"ConnectionExecutionHandler constructor",
					"connection execution handler proxy created for: "
							+ physicalConnection);

			logger_.logSplRegWithDSApiAndJCCGlobalProp(this,
					"ConnectionExecutionHandler constructor", baseDS,
					jccGlobalPropertyString);
			// This extra capture warning is logged only when capture mode is 5 and the data source
			// has deferred prepares turned on.
			if (captureMode_ == 5
					&& ((DB2BaseDataSource) baseDS).getDeferPrepares()) {
				logger_.logCaptureOnWithDeferPrepareEnabled(this,
						"ConnectionExecutionHandler");
			}
		}

	}

	@Override
	protected StatementExecutionHandler getAutoGenStaticPrepStmt(String sql,
			String[] autoGenColNames, int[] autoGenColIndexes,
			int autoGenIndicator, boolean isWithLiteralSubstitution)
			throws SQLException {
		PreparedStatement ps = null;
		StatementExecutionHandler executionHandler = null;
		SqlStatementKey stmtKey = SqlStatementKey.generateStmtKey(sql,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
				physicalConnection_.getHoldability(), autoGenColNames,
				autoGenColIndexes, autoGenIndicator);
		if (getExecutionMode() == 7
				|| getExecutionMode() == 20) {
			StaticProfileSection spSection = (StaticProfileSection) getProfileSectionFromMap(stmtKey);
			if (spSection != null) {
				String autoGenSql = sql;
				int role = 2;
				if (spSection.isInsert()) {
					if (autoGenIndicator == -1) {
						autoGenSql = spSection.getAutoGenKeySql();
						role = 576;
					} else if (autoGenIndicator == Statement.RETURN_GENERATED_KEYS) {
						role = 1;
					}
				}
				ps = ((SQLJConnection) physicalConnection_).prepareSQLJStatement(
						autoGenSql,
						role,
						(StaticProfileSection) spSection,
						(SQLJColumnMetaData) spSection.getParamMetaData(),
						(SQLJColumnMetaData) spSection.getResultSetMetaData(),
						false, true, spSection.getResutSetType(),
						spSection.getResultSetConcurrency(),
						spSection.getResultSetHoldability(), 0);
				if (ps != null) {
					executionHandler = new DB2PreparedStatementExecutionHandler(
							this, ps, sql, ResultSet.TYPE_FORWARD_ONLY,
							ResultSet.CONCUR_READ_ONLY,
							physicalConnection_.getHoldability(),
							autoGenColNames, autoGenColIndexes,
							autoGenIndicator, (StaticProfileSection) spSection);
					// The static callable path in getStaticCallableStmt sets the same two flags.
					executionHandler.defStackTrcCaptured_ = true;
					executionHandler.isPStmtAPI_ = true;
				}
			}
		}
		// Runs whether or not a section was found, so ps may be null here; the null case is
		// handled by the inherited check, with the literal-substitution flag passed through.
		checkForStaticPreparedStatementNotFound(sql, ps, stmtKey,
				isWithLiteralSubstitution);

		return executionHandler;
	}

	
	
@Override
  public StatementExecutionHandler prepareStatement(String sql, Object args) throws SQLException {
      // Lazy initialization has to happen before the inherited prepare runs, because the static
      // lookups depend on the runtime map it sets up.
      checkAndSetReqInfo();
      return super.prepareStatement(sql, args);
  }


	/**
	 * Tries three sources in order: the static section for the literal-replaced SQL, then the
	 * static section for the SQL as written, then dynamic preparation in the superclass. The
	 * litInfo passed to the superclass carries the disallow flag if substitution was tried and
	 * failed, so the dynamic path does not try substitution again.
	 */
	@Override
	protected ExecutionHandler prepareStatement(String sql,
			int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
	   checkAndSetReqInfo();
		LiteralsInfo litInfo = null;
		ExecutionHandler executionHandler = null;
		// When sqlLiteralSubstitution_ is not 22, litInfo stays null, which both skips the first
		// attempt below and tells the superclass that no literal information exists.
		if (sqlLiteralSubstitution_ == 22) 
		{
			// this might deal with a non-prepared statement since we are
			// running the literal detection algorithm for regular statements.
			litInfo = new LiteralsInfo(sql);
		}
		
		// Static lookup needs both a static execution mode (7 or 20) and a capture file name; when
		// either is missing, the code goes straight to the dynamic fallback.
		if ((executionMode_ == 7 || executionMode_ == 20)
				&& inputCaptureFileName_ != null) 
		{
			
			if (litInfo != null && litInfo.literalSubstitutionAllowed()) 
			{
				// Passing true marks this lookup as a substitution attempt for the not-found
				// check, so a miss on the replaced SQL is treated differently from a miss on the
				// SQL as written.
				executionHandler = getStaticPreparedStmt(
						litInfo.getLiteralReplacedSql(), resultSetType,
						resultSetConcurrency, resultSetHoldability, true);
				if (executionHandler != null) 
				{
					// this means literal substitution is going ok so far.
					// lets confirm if the datatypes are correct.
					if (verifyParameterDataTypesAndSetLiteralValue(
							(DB2PreparedStatementExecutionHandler) executionHandler, litInfo)) 
					{
						// data types are matching. Set litinfo for use later
						// during capture.
						((DB2PreparedStatementExecutionHandler) executionHandler)
								.setLiteralsInfo(litInfo);
						return executionHandler;
					} 
					else 
					{
						if (logger_ != null) 
						{
							// The warning is logged at level FINE the first
							// time, at level FINER afterwards.
							Level level = Level.FINE;
							if (literalSubstitutionFailedEarlier_)
								level = Level.FINER;
							else
								literalSubstitutionFailedEarlier_ = true;
							logger_.logWarningForLiteralSubstitutionNotSuccessful(
									this, "prepareStatement", sql, level);
						}
						// The handler prepared for the replaced SQL is closed before the retry so
						// it is not left open, and the flag on litInfo keeps later steps from
						// trying substitution again.
						litInfo.disallowLiteralSubstitution();
						((DB2PreparedStatementExecutionHandler) executionHandler)
								.close();
						executionHandler = null;
					}
				}
			}

			// Try to find a static statement matching the original input sql.
			executionHandler = getStaticPreparedStmt(sql, resultSetType,
					resultSetConcurrency, resultSetHoldability, false);
			// This second lookup uses the unmodified SQL, so a statement captured without literal
			// replacement still runs statically.
			if (executionHandler != null) {
				return executionHandler;
			}

		}
		// Dynamic fallback, reached when static execution is off, no capture file is set, or
		// neither lookup found a section.
		return super.prepareStatement(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability, litInfo);

	}

	
	
	/**
	 * Reads the current server and current schema special registers in a single-row query and
	 * stores them through saveDatabaseName and saveSchemaName. An SQLException from the query is
	 * swallowed, which leaves the saved names unchanged. The statement and result set are always
	 * closed in finally, and any failure while closing them is ignored.
	 */
	public void getDbNameAndSchema() {
  	ResultSet rs = null;
  	Statement stmt =  null;
    try {
      stmt = physicalConnection_.createStatement();
      rs = stmt.executeQuery("select current server, current schema from sysibm.sysdummy1");
      // If the query returns no row, nothing is saved and the earlier values stay in place.
      if (rs.next()) {
          saveDatabaseName(rs.getString(1));
          saveSchemaName(rs.getString(2));
      } 
    } catch (SQLException e) {
    } finally {
      try { 
        if (rs != null) rs.close();
        if (stmt != null) stmt.close();
      } catch (SQLException sqle) { }
    }   
  }

	/**
	 * Same static-then-dynamic order as prepareStatement, but callable statements get no
	 * literal-substitution attempt.
	 */
	@Override
	protected StatementExecutionHandler prepareCall(String sql,
			int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
	   checkAndSetReqInfo();
		StatementExecutionHandler executionHandler = null;
		if ((executionMode_ == 7 
		    || executionMode_ == 20)
				&& inputCaptureFileName_ != null) {

			executionHandler = getStaticCallableStmt(sql, resultSetType,
					resultSetConcurrency, resultSetHoldability);
			if (executionHandler != null) {
				return executionHandler;
			}

		}
		return super.prepareCall(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	@Override
	protected void checkForNullAndSetLogWriter(Connection physicalConnection,
			Object baseDS) throws SQLException {
		// The System.out writer (with autoflush) is set before the null checks, so a writer exists
		// even when one of the exceptions below is thrown.
		driverLogWriter_ = new PrintWriter(System.out, true);
		if (physicalConnection == null) {
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,
					Messages
							.getText("ERR_PROFILER_INVALID_OPERATION_CONNECTION_NULL"),
					null, null,
					10752);
		}
		if (baseDS == null) {
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,
					Messages
							.getText("ERR_PROFILER_INVALID_OPERATION_DATASOURCE_NULL"),
					null, null,
					10748);
		}
		// When the driver connection already has a JCC log writer, that writer replaces
		// System.out, driver tracing is flagged on, and a millisecond timestamp formatter and
		// calendar are set up in the JVM's default time zone.
		if (((DB2Connection) physicalConnection).getJccLogWriter() != null) {
			driverTraceOn_ = true;
			driverLogWriter_ = ((DB2Connection) physicalConnection)
					.getJccLogWriter();
			TimeZone defaultTimeZone = TimeZone.getDefault();
			String DATE_FORMAT = "yyyy-MM-dd-HH:mm:ss.SSS";
			simpleDateFormat_ = new SimpleDateFormat(DATE_FORMAT);
			simpleDateFormat_.setTimeZone(defaultTimeZone);
			calendar_ = Calendar.getInstance(defaultTimeZone);
		}

		// logger_ is assigned only when the global logger exists and is not set to OFF; otherwise
		// it keeps its previous value.
		DataLogger globalLogger = Log.getGlobalLogger();
		if (globalLogger != null
				&& !Level.OFF.equals(globalLogger.getLevel())) {
			logger_ = globalLogger;
		}
	}

	
	
	/**
	 * Checks literals against the types the driver reports through ParameterMetaData for an
	 * already prepared statement, and binds each literal value as it goes. It returns false on the
	 * first type mismatch (the loop breaks) or on any exception. An exception raised while binding
	 * a numeric parameter marks the result false but lets the loop continue with the next
	 * parameter.
	 */
	@Override
	protected boolean verifyAndSetActualLiteralsDataType(PreparedStatement prpStmt, LiteralsInfo litInfo) {
		boolean areLiteralsSimilarAsGuessed = true;
		int type = 0;
		short guessedType = 0;

		// called for its side effect; the returned value is not used
		litInfo.getLiteralTypes();

		try {
			ParameterMetaData pmd = prpStmt.getParameterMetaData();
			for (int i = 0; i < pmd.getParameterCount(); i++) {
				type = pmd.getParameterType(i + 1);

				// A DECFLOAT parameter is reported as Types.OTHER with the type name DECFLOAT. It
				// is remapped to -100001 so that it goes through the numeric checks, where every
				// numeric kind accepts it.
				if (type == Types.OTHER
						&& pmd.getParameterTypeName(i + 1).equals("DECFLOAT")) {
					// DECFLOAT
					type = -100001;
				}

				guessedType = litInfo.getLiteralType(i + 1);
				// For numeric parameter types, the value is bound according to the guessed literal
				// kind. A kind not handled below leaves that parameter unbound without changing
				// the result.
				if (type == Types.INTEGER || type == Types.DOUBLE
						|| type == Types.FLOAT || type == Types.REAL
						|| type == Types.DECIMAL || type == Types.SMALLINT
						|| type == Types.BIGINT || type == Types.NUMERIC
						|| type == Types.TINYINT
						|| type == -100001) {
					// this is guessed as a numeric type. lets check it now.
					try {
						// Example: the literal 42 guessed as kind 33 against an INTEGER parameter
						// is bound with setLong(…, 42L). Long.parseLong throws on text such as
						// 42.0, and the catch below then turns the result false.
						if (guessedType == 33) {
							if (type == Types.BIGINT || type == Types.INTEGER
									|| type == Types.DOUBLE
									|| type == Types.FLOAT
									|| type == Types.NUMERIC
									|| type == Types.REAL
									|| type == Types.SMALLINT
									|| type == Types.DECIMAL
									|| type == Types.TINYINT
									|| type == -100001) {
								prpStmt.setLong(i + 1, Long
										.parseLong(litInfo.getLiteralValueforIndex(i+1)));
							} else {
								areLiteralsSimilarAsGuessed = false;
								break;
							}
						} else if (guessedType == 34) {
							// Example: 1.5 guessed as kind 34 against an INTEGER or SMALLINT
							// parameter is rejected; only the decimal and floating types and
							// DECFLOAT accept it.
							if (type == Types.DECIMAL || type == Types.FLOAT
									|| type == Types.DOUBLE
									|| type == Types.NUMERIC
									|| type == Types.REAL
									|| type == -100001) {
								prpStmt.setBigDecimal(i + 1, new BigDecimal(litInfo.getLiteralValueforIndex(i+1)));
							} else {
								areLiteralsSimilarAsGuessed = false;
								break;
							}
						} else if (guessedType == 36) {
							if (type == Types.FLOAT || type == -100001
									|| type == Types.REAL
									|| type == Types.DOUBLE) {
								prpStmt.setDouble(i + 1, Double.parseDouble(litInfo.getLiteralValueforIndex(i+1)));
							} else {
								areLiteralsSimilarAsGuessed = false;
								break;
							}
						} else if (guessedType == 35) {
							// A literal guessed as kind 35 is accepted only by a DECFLOAT
							// parameter, and its text is bound as a BigDecimal.
							if (type == -100001) {
								prpStmt.setBigDecimal(i + 1, new BigDecimal(litInfo.getLiteralValueforIndex(i+1)));
							} else {
								areLiteralsSimilarAsGuessed = false;
								break;
							}
						} else if (guessedType == 40) {
							// Kind 40 is bound as a string even on a numeric parameter, leaving
							// the conversion to the driver.
							prpStmt.setString(i + 1, litInfo.getLiteralValueforIndex(i+1));
						} else if (guessedType == 41) {
							// literal string was NULL; set null regardless of
							// the parameter data type.
							prpStmt.setNull(i + 1, type);
						}
					} catch (Exception exp) {
						areLiteralsSimilarAsGuessed = false;
						// output the exception stack trace
						if (logger_ != null) {
							DataLogger.logThrowable(logger_, exp);
						}
					}
				} 
				else {
					// Date, time and timestamp literals are bound as strings only when the
					// parameter has the matching JDBC type. Any other pairing falls to setNull or
					// setObject below and never fails the match by itself.
					if ((type == Types.DATE && guessedType == 37)
							|| (type == Types.TIME && guessedType == 38)
							|| (type == Types.TIMESTAMP && guessedType == 39)) 
					{
						prpStmt.setString(i + 1, litInfo
								.getLiteralValueforIndex(i + 1));
					} else {
						if (guessedType == 41) {
							// literal string was NULL; set null regardless of
							// the parameter data type.
							prpStmt.setNull(i + 1, type); 																		 
						} else {
							// setObject with the target JDBC type hands the literal text to the
							// driver for conversion; a conversion failure surfaces as the
							// SQLException caught below.
							prpStmt.setObject(i + 1, litInfo
								.getLiteralValueforIndex(i + 1), type);
						}
					}
				}
			}
		} catch (SQLException sqle) {
			// Catches failures outside the per-parameter numeric try, such as reading the metadata
			// or binding a non-numeric parameter. Such a failure ends the loop.
			areLiteralsSimilarAsGuessed = false;
			// output the exception stack trace
			if (logger_ != null) {
				DataLogger.logThrowable(logger_, sqle);
			}
		}
		return areLiteralsSimilarAsGuessed;
	}
 
	
	
	@Override
	protected String getPdqPropertiesForDataSource() {
		// Both accessors cast baseDS_ to DB2BaseDataSource, so the data source given to the
		// constructor must be of that type.
		DB2BaseDataSource ds = (DB2BaseDataSource) baseDS_;
		return ds.getPdqProperties();
	}

	@Override
	protected String getDataSourceName() {
		DB2BaseDataSource ds = (DB2BaseDataSource) baseDS_;
		return ds.getDataSourceName();
	}

	/**
	 * Logs the concurrent access resolution setting once per connection, only in capture mode 5
	 * and only when a logger exists. The cleared flag is then copied into the cached resolved
	 * states for this class loader and data source name, if such an entry exists.
	 */
	@Override
	protected void logAccessResolution(ClassLoader appClassLoader, String dsName) {
		if (logger_ != null) {
			if (getCaptureMode() == 5) {
			  if (isAccessResolutionNotLogged_) {
  			  logger_.logAccessResolution(this,
  					"ConnectionProxyHandler",
  					getAccessResolutionStringVal(((DB2BaseDataSource) baseDS_)
  							.getConcurrentAccessResolution()), true);
  			  isAccessResolutionNotLogged_ = false;
  			  CachedResolvedStates crs = 
  	        (CachedResolvedStates)appClsLoaderToResolvedStatesMap_.getValueForClsLoaderAndDS(appClassLoader, dsName);
  			  if (crs != null) {
  	        crs.setAccessResolutionNotLogged(isAccessResolutionNotLogged_);
  	      }
			  } 
			}
		}
	}

	

	/**
	 * Prepares a static statement from a section. The role is 6 when the section names a non-empty
	 * positioned-update cursor and 2 otherwise. The last argument is 1 when the driver reports
	 * that duplicate static queries are enabled and 0 otherwise. The result-set attributes come
	 * from the section, not from the caller.
	 */
	protected PreparedStatement getStaticPreparedStmtForSection(String sqlStr,
			StaticProfileSection spSection) throws SQLException {
		boolean dupQueriesEnabled = ((SQLJConnection) physicalConnection_)
				.enableDuplicateStaticQueries();
		int role = 2;
		if (spSection.getPosUpdateCursorName()!=null && spSection.getPosUpdateCursorName().length()>0) {
		  role = 6;
		}
		StaticProfileSection staticSection = (StaticProfileSection) spSection;
		PreparedStatement pstmt = ((SQLJConnection) physicalConnection_)
				.prepareSQLJStatement(sqlStr, role, staticSection,
						(SQLJColumnMetaData) staticSection.getParamMetaData(),
						(SQLJColumnMetaData) staticSection.getResultSetMetaData(),
						false, false, spSection.getResutSetType(),
						spSection.getResultSetConcurrency(),
						spSection.getResultSetHoldability(), (dupQueriesEnabled ? 1 : 0));
		return pstmt;
	}

	private DB2PreparedStatementExecutionHandler getStaticPreparedStmt(
			String sqlStr, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability, boolean isWithLiteralSubstitution)
			throws SQLException {
		DB2PreparedStatementExecutionHandler preparedStatementExecutionHandler = null;
		SqlStatementKey stmtKey = SqlStatementKey.generateStmtKey(sqlStr,
				resultSetType, resultSetConcurrency, resultSetHoldability, null,
				null, 0);
		StaticProfileSection staticSection = (StaticProfileSection) getProfileSectionFromMap(stmtKey);
		PreparedStatement pstmt = null;
		if (staticSection != null) {
			pstmt = getStaticPreparedStmtForSection(sqlStr, staticSection);
			preparedStatementExecutionHandler = new DB2PreparedStatementExecutionHandler(
					this, pstmt, sqlStr, pstmt.getResultSetType(), pstmt
							.getResultSetConcurrency(), pstmt
							.getResultSetHoldability(), null, null, 0,
					staticSection);
		}
		checkForStaticPreparedStatementNotFound(sqlStr, pstmt, stmtKey,
				isWithLiteralSubstitution);

		return preparedStatementExecutionHandler;
	}

	/**
	 * Prepares a positioned update against a static cursor. It works on a clone so that switching
	 * the section number to the section's for-update section does not alter the caller's section.
	 * The statement is always forward-only, read-only and held over commit, with role 6.
	 */
	protected PreparedStatement getDynamicPosUpdateStmtForStaticCursor(
			String sqlStr, StaticProfileSection spSection) throws SQLException {
		boolean dupQueriesEnabled = ((SQLJConnection) physicalConnection_)
				.enableDuplicateStaticQueries();
		StaticProfileSection posUpdtSection = null;
		try {
			posUpdtSection = (StaticProfileSection) spSection.clone();
		} catch (CloneNotSupportedException cns) {
			throw ExceptionFactory.createDataSQLExceptionForOptimizer(this,
					cns.getMessage(), null, null,
					10502);
		}
		posUpdtSection.setSectionNumber(spSection.getForUpdateSection());

		// The parameter metadata is sized by the number of '?' characters in the text. For
		// example, "UPDATE T SET A=?, B=? WHERE CURRENT OF C1" gives 2; text with no '?' passes
		// null metadata.
		int numQmarks = 0;
		// get number of question marks (? signs)
		for (int i = 0; i < sqlStr.length(); i++) {
			if (sqlStr.charAt(i) == '?') {
				numQmarks++;
			}
		}

		SQLJColumnMetaData paramMetaData = (numQmarks > 0) ? new SQLJColumnMetaData(
				numQmarks)
				: null;

		return ((SQLJConnection) physicalConnection_)
				.prepareSQLJStatement(
						sqlStr,
						6,
						posUpdtSection, paramMetaData, null, true, false,
						ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT,
						(dupQueriesEnabled ? 1 : 0));

	}

	private DB2CallableStatementExecutionHandler getStaticCallableStmt(
			String sqlStr, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		SqlStatementKey stmtKey = SqlStatementKey.generateStmtKey(sqlStr,
				resultSetType, resultSetConcurrency, resultSetHoldability, null,
				null, 0);
		StaticProfileSection staticSection = (StaticProfileSection) getProfileSectionFromMap(stmtKey);
		DB2CallableStatementExecutionHandler csExecutionHandler = null;
		CallableStatement cstmt = null;
		if (staticSection != null) {
			cstmt = getStaticCallableStmtForSection(sqlStr, staticSection);
			csExecutionHandler = new DB2CallableStatementExecutionHandler(this,
					cstmt, sqlStr, cstmt.getResultSetType(), cstmt
							.getResultSetConcurrency(), cstmt
							.getResultSetHoldability(), staticSection);
			csExecutionHandler.defStackTrcCaptured_ = true;
			csExecutionHandler.isPStmtAPI_ = true;

		}
		checkForStaticPreparedStatementNotFound(sqlStr, cstmt, stmtKey, false);

		return csExecutionHandler;
	}

	private CallableStatement getStaticCallableStmtForSection(String sqlStr,
			StaticProfileSection spSection) throws SQLException {
		boolean dupQueriesEnabled = ((SQLJConnection) physicalConnection_)
				.enableDuplicateStaticQueries();
		StaticProfileSection staticSection = (StaticProfileSection) spSection;
		// Callable statements are prepared with role 4, and they follow the same
		// duplicate-static-queries rule as prepared statements.
		CallableStatement cstmt = ((SQLJConnection) physicalConnection_)
				.prepareSQLJCall(sqlStr,
						4,
						staticSection,
						(SQLJColumnMetaData) staticSection.getParamMetaData(),
						(SQLJColumnMetaData) staticSection.getResultSetMetaData(),
						false, false, spSection.getResutSetType(),
						spSection.getResultSetConcurrency(),
						spSection.getResultSetHoldability(), (dupQueriesEnabled ? 1 : 0));
		return cstmt;
	}

	/**
	 * Checks literal kinds against the parameter types captured in the static section's
	 * SQLJColumnMetaData instead of describing the statement, and binds each value straight onto
	 * the underlying statement. Unlike verifyAndSetActualLiteralsDataType, CHAR and VARCHAR
	 * parameters accept every guessed kind. Also, a single try surrounds the whole loop, so the
	 * first exception ends the check with false.
	 */
	@Override
	protected boolean verifyParameterDataTypesAndSetLiteralValue(
			ExecutionHandler executionHandler, LiteralsInfo litInfo) {
		boolean areDataTypesSimilar = true;
		// get the datatypes of the parameters from the column meta data
		StaticProfileSection staticSection = ((DB2PreparedStatementExecutionHandler) executionHandler)
				.getStaticSectionForThisStmt();
		int[] parameterType = ((SQLJColumnMetaData) staticSection
				.getParamMetaData()).getSqlTypes();
		// The section's parameter count drives the loop. The length and CCSID arrays are indexed
		// with the same i, so they must hold at least as many entries as the type array.
		int totalParameterCount = parameterType.length;

		// get the length from the column meta data
		SQLJColumnMetaData columnMetaData = ((SQLJColumnMetaData) staticSection
				.getParamMetaData());
		long[] length = columnMetaData.getLengths();
		boolean isDescribed = columnMetaData.isDescribed;
		int[] ccsid = columnMetaData.getCcsids();

		// get the guessed datatypes from the literalsInfo
		short guessedLiteralType = 0;
		// literalSting still has the original list of parameters passed in the
		// sql string. So lets verify if they are of the same type.
		try {
			// Each DB2 type is turned into a JDBC type from its described flag, length and CCSID.
			// The same DB2 type can therefore map differently depending on length or CCSID, for
			// example a character type with a binary CCSID.
			for (int i = 0; i < totalParameterCount; i++) {
				// map the DB2 parameter type to its JDBC type
				int type = PDQDB2Types.mapDB2DataTypeToJDBCType(isDescribed,
						parameterType[i], length[i], ccsid[i]);

				guessedLiteralType = litInfo.getLiteralType(i + 1);
				// Rules : 
				//        case 1 : a long literal must match BIGINT, DECIMAL, DOUBLE, FLOAT, INTEGER,
				//                 NUMERIC, REAL, SMALLINT, TINYINT, DECFLOAT, CHAR or VARCHAR
				//        case 2 : a big decimal literal must match DECIMAL, DOUBLE, FLOAT, NUMERIC,
				//                 REAL, DECFLOAT, CHAR or VARCHAR
				//        case 3 : a double literal must match DOUBLE, FLOAT, REAL, DECFLOAT,
				//                 CHAR or VARCHAR
				//        case 4 : a decfloat literal must match DECFLOAT, CHAR or VARCHAR
				//        case 5 : a date literal must match DATE, CHAR or VARCHAR
				//        case 6 : a time literal must match TIME, CHAR or VARCHAR
				//        case 7 : a timestamp literal must match TIMESTAMP, CHAR or VARCHAR
				//        otherwise the value is set with setObject using the parameter type
				if (guessedLiteralType == 33) // case #1
				{
					if (type == Types.BIGINT || type == Types.INTEGER
							|| type == Types.DOUBLE || type == Types.FLOAT
							|| type == Types.NUMERIC || type == Types.REAL
							|| type == Types.SMALLINT
							|| type == Types.DECIMAL || type == Types.TINYINT
							|| type == -100001
							|| type == Types.CHAR || type==Types.VARCHAR) 
					{
						((DB2PreparedStatementExecutionHandler) executionHandler)
								.getUnderlyingPreparedStatement().setLong(i + 1,
										Long.parseLong(litInfo.getLiteralValueforIndex(i + 1)));
					} else {
						areDataTypesSimilar = false;
						break;
					}
				} else if (guessedLiteralType == 34) // case #2
				{
					if (type == Types.NUMERIC || type == Types.DECIMAL
							|| type == Types.FLOAT || type == Types.REAL
							|| type == Types.DOUBLE
							|| type == -100001 
							|| type == Types.CHAR || type==Types.VARCHAR) 
					{
						((DB2PreparedStatementExecutionHandler) executionHandler)
								.getUnderlyingPreparedStatement().setBigDecimal(
										i + 1,
										new BigDecimal(litInfo.getLiteralValueforIndex(i + 1)));
					} else {
						areDataTypesSimilar = false;
						break;
					}
				} else if (guessedLiteralType == 36) // case #3
				{
					if (type == Types.FLOAT || type == Types.REAL
							|| type == Types.DOUBLE
							|| type == -100001 
							|| type == Types.CHAR || type==Types.VARCHAR) 
					{
						((DB2PreparedStatementExecutionHandler) executionHandler)
								.getUnderlyingPreparedStatement().setDouble(
										i + 1,
										Double.parseDouble(litInfo.getLiteralValueforIndex(i + 1)));
					} else {
						areDataTypesSimilar = false;
						break;
					}
				} 
				else if (guessedLiteralType == 35) // case #4
        {
          if (type == -100001 
                  || type == Types.CHAR || type==Types.VARCHAR) 
          {
            ((DB2PreparedStatementExecutionHandler) executionHandler)
                .getUnderlyingPreparedStatement().setBigDecimal(i + 1, new BigDecimal(litInfo.getLiteralValueforIndex(i + 1)));
          } else {
            areDataTypesSimilar = false;
            break;
          }
        } 
				else if (guessedLiteralType == 37) // case #5
				{
					// Example: a literal guessed as a date (kind 37) fails against a TIMESTAMP
					// parameter and ends the loop, but is accepted and bound as a string against
					// CHAR, VARCHAR or DATE.
					if (type == Types.DATE
							|| type == Types.CHAR || type==Types.VARCHAR)
					 {
						((DB2PreparedStatementExecutionHandler) executionHandler)
								.getUnderlyingPreparedStatement().setString(i + 1,
										litInfo.getLiteralValueforIndex(i + 1));
					} else {
						areDataTypesSimilar = false;
						break;
					}
				} else if (guessedLiteralType == 38) // case #6
				{
					if (type == Types.TIME || type == Types.CHAR
							|| type==Types.VARCHAR)
					 {
						((DB2PreparedStatementExecutionHandler) executionHandler)
								.getUnderlyingPreparedStatement().setString(i + 1,
										litInfo.getLiteralValueforIndex(i + 1));
					} else {
						areDataTypesSimilar = false;
						break;
					}
				} else if (guessedLiteralType == 39) // case #7
				{
					if (type == Types.TIMESTAMP || type == Types.CHAR
							|| type==Types.VARCHAR) 
					{
						((DB2PreparedStatementExecutionHandler) executionHandler)
								.getUnderlyingPreparedStatement().setString(i + 1,
										litInfo.getLiteralValueforIndex(i + 1));
					} else {
						areDataTypesSimilar = false;
						break;
					}
				} else {
					((DB2PreparedStatementExecutionHandler) executionHandler)
							.getUnderlyingPreparedStatement().setObject(i + 1,
									litInfo.getLiteralValueforIndex(i + 1), type);
				}
			}
		} catch (Exception exp) {
			areDataTypesSimilar = false;
			// output the exception stack trace
			if (logger_ != null) {
				DataLogger.logThrowable(logger_, exp);
			}
		}

		return areDataTypesSimilar;
	}

	
	
	/**
	 * Same three-step order as prepareStatement: literal-replaced static SQL, then original static
	 * SQL, then dynamic. Literal detection is skipped for batching statements, and the dynamic
	 * fallback also receives the cursor name.
	 */
	@Override
	protected StatementExecutionHandler getPrepStmtForThisStmt(String sql, int resultSetType,
	        int resultSetConcurrency, int resultSetHoldability, String cursorName, boolean isBatchingStatement)
	    throws SQLException {
	   checkAndSetReqInfo();
	  StatementExecutionHandler executionHandler = null;
	  LiteralsInfo litInfo = null;
	  if (sqlLiteralSubstitution_ == 22 && !isBatchingStatement)
	    litInfo = new LiteralsInfo(sql);
	
	  if ((executionMode_ == 7
	      || executionMode_ == 20)
	      && inputCaptureFileName_ != null) {
	    if (litInfo != null && litInfo.literalSubstitutionAllowed()) {
	      executionHandler = getStaticPreparedStmt(litInfo.getLiteralReplacedSql(),
	          resultSetType, resultSetConcurrency, resultSetHoldability, true);
	      if (executionHandler != null) {
	        // this means literal substitution is going ok so far.
	        // lets confirm if the datatypes are correct.
	        if (verifyParameterDataTypesAndSetLiteralValue(
	            (DB2PreparedStatementExecutionHandler) executionHandler, litInfo)) {
	          ((DB2PreparedStatementExecutionHandler) executionHandler).setLiteralsInfo(litInfo);
	          return executionHandler;
	        } else {
	          if (logger_ != null) {
	            // The warning is logged at level FINE the first time, at
	            // level FINER afterwards.
	            Level level = Level.FINE;
	            if (literalSubstitutionFailedEarlier_)
	              level = Level.FINER;
	            else
	              literalSubstitutionFailedEarlier_ = true;
	            logger_.logWarningForLiteralSubstitutionNotSuccessful(this, "prepareStatement",
	                sql, level);
	          }
	          litInfo.disallowLiteralSubstitution();
	          // Closing through the handler before retrying keeps the statement prepared for the
	          // replaced SQL from staying open.
	          executionHandler.close();
	          executionHandler = null;
	        }
	      }
	    }
	
	    // Try to find a static statement matching the original input sql.
	    executionHandler = getStaticPreparedStmt(sql, resultSetType, resultSetConcurrency,
	        resultSetHoldability, false);
	    if (executionHandler != null) {
	      return executionHandler;
	    }
	  }
	  // The cast relies on the superclass returning a DB2PreparedStatementExecutionHandler on the
	  // dynamic path.
	  DB2PreparedStatementExecutionHandler psExecutionHandler = (DB2PreparedStatementExecutionHandler) super
	      .getPrepStmtForThisStmt(sql, resultSetType, resultSetConcurrency, resultSetHoldability,
	          cursorName, litInfo);
	
	  return psExecutionHandler;
	}

	/**
	 * <p>
	 * Returns a copy of the static section that corresponds to the given
	 * statement key from the map.
	 * 
	 * @param stmtKey
	 *            key that identifies the run time section in the descriptors
	 *            file.
	 * @return the section that corresponds to the key, or null if there is
	 *         none.
	 * @throws SQLException
	 *                if the section cannot be cloned
	 */
	@Override
	protected ProfileSection getProfileSectionFromMap(SqlStatementKey stmtKey)
			throws SQLException {
		// Returns a clone so that the per-connection package name set below never changes the
		// shared descriptor entry. Unless the section forces a single bind isolation, the package
		// name is the root name followed by the isolation number for the connection's current
		// transaction isolation. Because the isolation is read at each lookup, changing it between
		// prepares selects a different package. Null is returned when the map is null or holds no
		// entry for the key.
		StaticProfileSection staticSection = null;
		HashMap stmtMap = (HashMap) getStaticProfileHelperInstance()
				.getStmtDescriptorMap(this);
		if (stmtMap != null) {
			Object obj = stmtMap.get(stmtKey);
			if (obj != null) {
				try {
					staticSection = (StaticProfileSection) ((StaticProfileSection) obj)
							.clone();
				} catch (CloneNotSupportedException cns) {
					throw ExceptionFactory.createDataSQLExceptionForOptimizer(
							this, cns.getMessage(), null, null,
							10478);
				}
				// the package name depends on the isolation level of the
				// connection
				String pkgName = null;
				if (staticSection.isForceSingleBindIsolation()) {
					// dont append any isolation number to the package name here
					pkgName = staticSection.getStaticProfilePackage()
							.getRootPkgName();
				} else {
					pkgName = staticSection.getStaticProfilePackage()
							.getRootPkgName()
							+ SQLJPackage
									.getPackageIsolationNumber(physicalConnection_
											.getTransactionIsolation());
				}
				staticSection.getStaticProfilePackage().setPackageName(pkgName);
			}
		}
		return staticSection;
	}

	/**
	 * <p>
	 * Method to return the database name without taking whether the db2 driver
	 * type or the type of the application.
	 * 
	 * @return String that contains the database name for this connection.
	 */
	@Override
	public String getDatabaseName() {
		try {
			// A driver failure is reported as a null name instead of an exception.
			return ((SQLJConnection) physicalConnection_).getDatabaseName();
		} catch (SQLException ex) {
			return null;
		}
	}

	/**
	 * <p>
	 * Method to return the ipName of the database without taking whether the db2
	 * driver type or the type of the application.
	 * 
	 * @return String that contains ip name of the database for this connection.
	 */
	@Override
	public String getIpName() {
		// Host name and port come from the data source's configuration, not from the live
		// connection.
		return ((DB2BaseDataSource) baseDS_).getServerName();
	}

	/**
	 * <p>
	 * Method to return the port number of the database without taking whether
	 * the db2 driver type or the type of the application.
	 * 
	 * @return int that contains the port number of the database for this
	 *         connection.
	 */
	@Override
	public int getPort() {
		return ((DB2BaseDataSource) baseDS_).getPortNumber();
	}

	@Override
	public String getConnectionSchema() throws SQLException {
		// A current schema set on the data source takes precedence; the inherited lookup runs only
		// when it is null.
		String currentSchema = ((DB2BaseDataSource) baseDS_).getCurrentSchema();
		if (currentSchema != null) {
			return currentSchema;
		} else {
			return super.getConnectionSchema();
		}
	}

	/**
	 * Maps a cursor name to the list of result-set handlers opened on it, keeping them in
	 * insertion order. A name may carry several handlers, and adding the same handler twice stores
	 * it twice. The map uses no synchronization.
	 */
	class CursorNameToResultSetMap {
		private Map<String, ArrayList<ResultSetExecutionHandler>>  cursorNameTable = 
		  new HashMap<String, ArrayList<ResultSetExecutionHandler>>();

		public CursorNameToResultSetMap() {
		}

		public void clear() {
			cursorNameTable.clear();
		}

		/**
		 * Returns the live stored list, not a copy, so changes made by the caller show up in the
		 * map. It returns null when the name has no entry.
		 */
		public List getAllRSProxiesForCursor(String cursorName) {
			ArrayList listOfRSProxies = (ArrayList) cursorNameTable
					.get(cursorName);
			return (listOfRSProxies != null) ? listOfRSProxies : null;
		}

		public void putRSProxyForCursor(String cursorName,
				ResultSetExecutionHandler rsExecHandler) {
			ArrayList<ResultSetExecutionHandler> listOfRSProxies = cursorNameTable
					.get(cursorName);
			// The list is created on the first handler for a name; later handlers are appended to
			// the existing list.
			listOfRSProxies = (listOfRSProxies == null) ? new ArrayList<ResultSetExecutionHandler>()
					: listOfRSProxies;
			listOfRSProxies.add(rsExecHandler);
			cursorNameTable.put(cursorName, listOfRSProxies);
		}

		public void removeCursor(String cursorName) {
			cursorNameTable.remove(cursorName);
		}

		public void removeRSProxyForCursor(String cursorName,
				Object rsExecHandler) {
			List listOfRSProxies = (List) cursorNameTable.get(cursorName);
			if (listOfRSProxies != null) {
				// List.remove drops only the first equal element. An emptied list also removes its
				// key, so a later lookup returns null instead of an empty list.
				listOfRSProxies.remove(rsExecHandler);
				if (listOfRSProxies.isEmpty()) {
					cursorNameTable.remove(cursorName);
				}
			}
		}
	}

@Override
  protected ExecutionHandler createStatement() throws SQLException {
    return new DB2StatementExecutionHandler (this, physicalConnection_.createStatement(), 
                                             ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                                             physicalConnection_.getHoldability(), 
                                             null, null, 0);
  }

@Override
  protected ExecutionHandler createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    return new DB2StatementExecutionHandler (this, physicalConnection_.createStatement(resultSetType, resultSetConcurrency), 
                                             resultSetType, resultSetConcurrency, 
                                             physicalConnection_.getHoldability(), 
                                             null, null, 0);
  }

@Override
  protected ExecutionHandler createStatement(int resultSetType, int resultSetConcurrency, 
                                             int resultSetHoldability) throws SQLException {
    return new DB2StatementExecutionHandler (this, physicalConnection_.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), 
                                             resultSetType, resultSetConcurrency, resultSetHoldability, 
                                             null, null, 0);
  }    

@Override
  protected StatementExecutionHandler wrapPreparedStatement(PreparedStatement ps, String sql, 
                                                                int resultSetType, int resultSetConcurrency, 
                                                                int resultSetHoldability, 
                                                                String[] agColNames, int[] agColIndexes, int agIndicator)
    throws SQLException {
    
    DB2PreparedStatementExecutionHandler psExecutionHandler = null;
    
    // A null section marks this handler as wrapping a dynamically prepared statement.
    psExecutionHandler = 
      new DB2PreparedStatementExecutionHandler(this, ps, sql, resultSetType, 
                                               resultSetConcurrency, resultSetHoldability, 
                                               agColNames, agColIndexes, agIndicator, null);

    return psExecutionHandler;
    
  }
  
@Override
  protected StatementExecutionHandler wrapCallableStatement(CallableStatement cs, String sql,
    int resultSetType, int resultSetConcurrency, 
    int resultSetHoldability) throws SQLException {
    
    StatementExecutionHandler proxy = null;
    
    // As with prepared statements, the null section marks a dynamically prepared call.
    proxy = new DB2CallableStatementExecutionHandler(this, cs, sql, resultSetType, resultSetConcurrency, 
      resultSetHoldability, null); 

    return proxy;
    
  }

@Override
protected void close() throws SQLException {
    // Both cursor maps are emptied before the inherited close runs. The static map is assumed
    // non-null because the constructor creates it.
    staticCursorPositionUpdateMap_.clear();
    getCursorNameToSelectStmtMap().clear();
    super.close();
  }

@Override
  public StaticProfileCaptureHelper createCaptureHelper() throws SQLException {
    return new DB2StaticProfileCaptureHelper(this);
  }

@Override
  protected boolean checkIfPQStaticAndCallbackRegistered() {
    boolean isPQCallbackRoute = false;
    // Returns true only when the callback's thread-local context exists and the current thread's
    // JDBC data is flagged for static execution.
    if (PDQConnectionCallbackImpl.threadLocalContext_ != null) {
      DB2JdbcData currJdbcData = PDQConnectionCallbackImpl.threadLocalContext_.get();
      if (currJdbcData != null && currJdbcData.isStaticExecution_){
        isPQCallbackRoute = true;
      }
    }

    return isPQCallbackRoute;
  }
  
@Override
protected PreparedStatement prepareStatement_(String sql, int resultSetType, 
                                                        int resultSetConcurrency, int resultSetHoldability)
    throws SQLException {
    // Prepares directly on the physical connection with no wrapping and no static lookup; the wrap
    // methods above add the handlers.
    PreparedStatement pstmt = 
      physicalConnection_.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    return pstmt;
  }  

@Override
  protected CallableStatement prepareCall_(String sql, int resultSetType, 
                                                 int resultSetConcurrency, int resultSetHoldability) 
    throws SQLException {
    return physicalConnection_.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }  

public int getAtomicMRIProperty() {
		return ((DB2BaseDataSource) baseDS_).getAtomicMultiRowInsert();
	}

	public boolean getDeferPreparesProperty() {
		return ((DB2BaseDataSource) baseDS_).getDeferPrepares();
	}

  /**
   * Must run before any static section lookup, because the runtime map that
   * getProfileSectionFromMap reads is initialized here. In capture mode 5 with execution mode 8,
   * the names are read on every call until the helper has both of them; if the query failed,
   * whatever names were saved earlier are passed on. In execution mode 7 or 20 the runtime map is
   * initialized once, and clearing deferInitRuntimeMap_ keeps later calls from repeating it.
   */
  public void checkAndSetReqInfo()
    throws SQLException {

    /* 
     * Part of the initialization is done here on first use:
     *   - in capture mode 5 with execution mode 8, the database and schema names
     *     are read and handed to the static profile helper if not set yet
     *   - in static execution modes, the runtime map is initialized once
     */
    
    if ((!getStaticProfileHelperInstance().isDbNameSet() || !getStaticProfileHelperInstance().isSchemaNameSet()) &&
        (getCaptureMode()==5) && 
        (getExecutionMode()==8)) {
      
      // The database and schema names are read into the saved fields first, and then handed to the
      // shared helper.
      getDbNameAndSchema();
      this.getStaticProfileHelperInstance().setDbAndSchemaName (this.getSavedDatabaseName(), this.getSavedSchemaName());

    } else if (((this.getExecutionMode() == 7
        || this.getExecutionMode() == 20)
            && deferInitRuntimeMap_)) {
      getDbNameAndSchema();
      this.getStaticProfileHelperInstance().initRuntimeMapForStaticExecution(this);
      deferInitRuntimeMap_=false;
    }    
    
  }

}
