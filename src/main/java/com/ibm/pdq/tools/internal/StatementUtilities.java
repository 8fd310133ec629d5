package com.ibm.pdq.tools.internal;

import com.ibm.db2.jcc.DB2DatabaseMetaData;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.Configuration;
import com.ibm.pdq.runtime.internal.StaticProfileConstants;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.statement.SqlStatementType;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.logging.Level;

import org.w3c.dom.NodeList;

/**
 *         This class has some utility methods about static SQL and this run-time.
 */
public class StatementUtilities {

    /**
     * Cached answer for rowset support; null means not computed yet. It is filled from the first
     * DatabaseMetaData passed in, and that answer is returned for every later call, whatever
     * database it describes.
     */
    private static Boolean doesDatabaseSupportRowsetCursors = null;

    /**
     * Check if the information known by this run-time and passed in as parameters to this method indicate that the SQL statement can be marked to run with a rowset cursor by
     * the JDBC driver.  These rules are stricter than the rules of the driver:
     * 
     * 1 - The statement is a query.
     * 2 - The statement is not a SELECT ... INTO statement marked as a singleton.
     * 3 - The statement is not some kind of updatable query.
     * 4 - None of the columns in the result set are lob or xml columns.
     * 
     * @param sql - the SQL to check.
     * @param sqlStatementType - the type of SQL statement.
     * @param isSingleRowSelect - boolean indicating if this is a singleton SELECT, as defined as all queries with INTO.
     * @param concurrency - the concurrency of the result set.
     * @param resultSetColumnsAsNodeList - the result set columns as a node list.
     * @param resultSetColumnAsIntArray - the result set column types.
     * @param reasonNotAllowedToUseRowsetCursor - optional buffer to which the reason why the SQL is not allowed to use a rowset cursor is appended.
     *        Nothing is appended if the SQL is allowed to use a rowset cursor.
     * @return a boolean indicating if the SQL is allowed to use a rowset cursor.  Note that even if the statement is allowed to use a rowset cursor, it is the driver
     *         that will ultimately decide whether to use the rowsets.
     */
    public static boolean doesPureQueryAllowSQLToUseRowsetCursors(String sql,
                                                                  SqlStatementType sqlStatementType,
                                                                  boolean isSingleRowSelect,
                                                                  int concurrency,
                                                                  NodeList resultSetColumnsAsNodeList,
                                                                  int[] resultSetColumnAsIntArray,
                                                                  StringBuffer reasonNotAllowedToUseRowsetCursor) {

        // The checks run in order and stop at the first that fails, so at most one reason is
        // appended per call. A null buffer only suppresses the reason; the result is the same.
        boolean isAllowed = true;
        if (SqlStatementType.QUERY != sqlStatementType) {
            isAllowed = false;
            if (null != reasonNotAllowedToUseRowsetCursor) {
                reasonNotAllowedToUseRowsetCursor.append(Messages.getText("ERR_REASON_NO_ROWSETS_NOTSELECT"));
            }
        } else if (isSingleRowSelect) {
            isAllowed = false;
            if (null != reasonNotAllowedToUseRowsetCursor) {
                reasonNotAllowedToUseRowsetCursor.append(Messages.getText("ERR_REASON_NO_ROWSETS_SELECTINTO"));
            }
        } else if (isSqlUpdatable(sql, concurrency)) {
            isAllowed = false;
            if (null != reasonNotAllowedToUseRowsetCursor) {
                reasonNotAllowedToUseRowsetCursor.append(Messages.getText("ERR_REASON_NO_ROWSETS_UPDATABLE"));
            }

        }
        // result sets with lob or xml columns are not allowed to use rowsets.
        else if (PDQDB2Types.doColumnsContainLobOrXml(resultSetColumnsAsNodeList) ||
            PDQDB2Types.doColumnsContainLobOrXml(resultSetColumnAsIntArray)) {
            isAllowed = false;
            if (null != reasonNotAllowedToUseRowsetCursor) {
                reasonNotAllowedToUseRowsetCursor.append(Messages.getText("ERR_REASON_NO_ROWSETS_LOBORXML"));
            }
        }

        return isAllowed;
    }

    private static boolean hasAlreadyLoggedThatDatabaseDoesNotSupportRowsets = false;

    /**
     * This method checks if the SQL is set to use rowset cursor, and if it is, then it checks if the database supports rowsets.
     * <p>
     * This method is only called during bind time and static execution time.
     * 
     * @param pdqxmlOrImplSaysToUseStaticRowsetCursor - boolean calculated by the run-time using information in the PDQXML files.
     * @param databaseMetaData - the database meta data.
     * @param isBindAttempt - boolean indicating if attempting a bind.
     * @return a boolean indicating if the SQL should be marked to use a rowset cursor (typically when executing). 
     */
    public static boolean checkIfShouldUseRowsetCursorInBindAndStaticExecution(boolean pdqxmlOrImplSaysToUseStaticRowsetCursor,
                                                                               DatabaseMetaData databaseMetaData,
                                                                               boolean isBindAttempt) {
        // When the statement is not marked, the database is never consulted, so no metadata call
        // is made and no prerequisite exception can be thrown.
        if (pdqxmlOrImplSaysToUseStaticRowsetCursor) {
            // This can throw if the JCC level is too old or the metadata call fails, both at bind
            // time and at static execution.
            boolean doesDatabaseSupportRowsetCursors = doesDatabaseSupportRowsetCursors(databaseMetaData);

            // If it is at bind time, we log if the statement is set to use a rowset cursor and the database does not support rowset cursors.
            // The message is logged only once.
            if (isBindAttempt) {
                if (!doesDatabaseSupportRowsetCursors) {
                    // Set once and never reset, so the FINER message appears at most once per
                    // class load, however many statements or binds follow.
                    if (!hasAlreadyLoggedThatDatabaseDoesNotSupportRowsets) {
                        ToolsLogger.getLogger()
                                   .log(Level.FINER,
                                        "At least one of the SQL statements that are being bound is marked to use a rowset cursor.  However, either the database does not support rowset cursors, or the database driver is not the IBM Data Server Driver for JDBC and SQLJ, so no SQL statements will be bound with rowset cursors.");
                        hasAlreadyLoggedThatDatabaseDoesNotSupportRowsets = true;
                    }
                }
            }

            return doesDatabaseSupportRowsetCursors;

        } else {
            return false;
        }
    }

    /**
     * Method to calculate if database supports rowset cursors.
     * 
     * @param databaseMetaData - the Jdbc meta data about the database.
     * @return a boolean indicating if the database can support rowset cursors.
     */
    private static boolean doesDatabaseSupportRowsetCursors(DatabaseMetaData databaseMetaData) {
        // The db2driver's DatabaseMetaData has the method that determines if the DB supports rowsets.
        // The result is computed once and cached.
        if (null == doesDatabaseSupportRowsetCursors) {

            boolean valueToSet;
            if (Configuration.isJCCPresent_) {
                // rowset support can only be determined through the IBM DB2 JDBC driver, since there is no standard API in JDBC.
                // The driver must be at a level that supports rowset cursors.

                if (!Configuration.checkIfFunctionalityIsAvailableInJCCVersion(57,
                                                                               7)) {
                    // Thrown before the cache is assigned, so the cache stays null and the next
                    // call repeats the version check.
                    throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null,
                                                                                    Messages.getText("ERR_JCC_PREREQUISITE_ROWSETS_NEW",
                                                                                                     Configuration.JCCVersionAsString_,
                                                                                                     "2.2.0.1",
                                                                                                     "3.57",
                                                                                                     "4.7"), null, 10704);
                }

                try {
                    // A metadata object that is not a DB2DatabaseMetaData, or a null one, fails
                    // here. The catch below turns that failure into error 10703 instead of a raw
                    // ClassCastException or NullPointerException.
                    valueToSet = ((DB2DatabaseMetaData) databaseMetaData).supportsSQLRowsetCursors();
                } catch (Exception e) {
                    throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null,
                                                                                    Messages.getText("ERR_DETERMINING_IF_DB_SUPPORTS_ROWSETS"), e, 10703);
                }
            } else {
                // if the JCC driver is not present, then the database is treated as not supporting rowsets.
                valueToSet = false;
            }

            // Only a successful determination is cached; both failure paths above leave the cache
            // unset.
            doesDatabaseSupportRowsetCursors = valueToSet;
        }
        return doesDatabaseSupportRowsetCursors;

    }

    /**
     * Checks whether a SQL statement is updatable.
     * 
     * @param sql - the sql text.
     * @param concurrency - the concurrency.
     * @return true if statement is considered updatable.  This includes the updatable concurrency, plus all SQL matching the FOR UPDATE OF pattern
     */
    public static boolean isSqlUpdatable(String sql,
                                         int concurrency) {
        // The pattern is applied only when concurrency is not CONCUR_UPDATABLE. find() matches
        // anywhere in the text, not just at the start.
        if (ResultSet.CONCUR_UPDATABLE == concurrency
            || StaticProfileConstants.forUpdateOfPat.matcher(sql).find()) {
            return true;
        } else {
            return false;
        }
    }
}
