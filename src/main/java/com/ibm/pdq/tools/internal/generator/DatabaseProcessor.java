/*
 * Fills each MethodInfo of a ClassInfo with metadata obtained by preparing its SQL on a live
 * connection. getConnection opens that connection from the options, or returns null, in which case
 * processInfo does nothing. processInfo prepares each method's JDBC SQL, reads its parameter and
 * column metadata, converts the JDBC types to DB2 type names and stores them on the method; the
 * first SQL the database won't prepare stops the whole run.
 */
package com.ibm.pdq.tools.internal.generator;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.xml.XmlTags;
import com.ibm.pdq.tools.internal.generator.metadata.ClassInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;
import com.ibm.pdq.tools.internal.optionsProcessing.ArtifactOptionsSet;
import com.ibm.pdq.tools.internal.optionsProcessing.PossibleArgs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the database for the parameter and result column metadata of each method's SQL. The
 * database also rejects SQL that it can't prepare.
 */
public class DatabaseProcessor
{
	private final ClassInfo ci_;
	private final Connection connection_;

	public DatabaseProcessor(ClassInfo ci, ArtifactOptionsSet artifactOptionsSet, Connection connection)
	{
		ci_ = ci;
		connection_ = connection;
	}

	/**
	 * Opens a connection from the url, username, password and driverName options, or returns null
	 * when no url is given.
	 */
	public static Connection getConnection(ArtifactOptionsSet artifactOptionsSet, ClassLoader classLoader)
	{
		// Without a url there is no database work, and the null return makes processInfo skip
		// everything.
		String url = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.URL);
		if (null == url)
		{
			return null;
		}
		String driverName = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.DRIVER_NAME);
		String password = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.PASSWORD);
		// The password option falls back to the deprecated generator password option.
		if (null == password)
		{
			password = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.DEPRECATED_PASSWORD_GENERATOR);
		}
		try
		{
			if (null != driverName)
			{
				// Loading and initializing the driver class through the given class loader lets a
				// driver that is not on the tool's own class path register with DriverManager.
				Class.forName(driverName, true, classLoader);
			}
			return DriverManager.getConnection(url, artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.USERNAME), password);
		}
		catch (SQLException | ClassNotFoundException e)
		{
			throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_CONN", url), e, 10910);
		}
	}

	public void processInfo()
	{
		if (null == connection_)
		{
			return;
		}
		for (MethodInfo mi : ci_.getMethods())
		{
			if (null == mi.getJdbcSql())
			{
				continue;
			}
			try
			{
				// CALL statements are prepared as callable statements; all others are prepared as
				// plain prepared statements.
				PreparedStatement statement = (MethodInfo.StatementType.CALL == mi.getStatementType())
					? connection_.prepareCall(mi.getJdbcSql()) : connection_.prepareStatement(mi.getJdbcSql());
				try
				{
					List<String> parameterTypes = new ArrayList<String>();
					ParameterMetaData parameters = statement.getParameterMetaData();
					// JDBC parameter and column indexes start at 1.
					for (int i = 1; i <= parameters.getParameterCount(); i++)
					{
						// Each JDBC type code and type name are turned into a DB2 type number, and
						// that number into its DB2 type name.
						parameterTypes.add(XmlTags.getDB2NameFromDB2TypeNumber(XmlTags.getDB2TypeNumberFromJdbcType(parameters.getParameterType(i), parameters.getParameterTypeName(i))));
					}
					mi.setParameterJdbcTypes(parameterTypes);
					ResultSetMetaData columns = statement.getMetaData();
					// JDBC drivers may return null here when the statement has no result set or
					// its shape is unknown; in that case no columns are set.
					if (null != columns)
					{
						List<String> names = new ArrayList<String>();
						List<String> types = new ArrayList<String>();
						for (int i = 1; i <= columns.getColumnCount(); i++)
						{
							names.add(columns.getColumnLabel(i));
							types.add(XmlTags.getDB2NameFromDB2TypeNumber(XmlTags.getDB2TypeNumberFromJdbcType(columns.getColumnType(i), columns.getColumnTypeName(i))));
						}
						mi.setColumns(names, types);
					}
				}
				finally
				{
					// The statement is closed even when reading its metadata fails.
					statement.close();
				}
			}
			catch (SQLException e)
			{
				// The first failure ends processing of all remaining methods; the exception
				// carries the method and its SQL node for reporting.
				throw ExceptionFactory.createGenerationExceptionForToolsOnly(Messages.getText("ERR_PARSE_SQL", mi.getSql()), e, 10911, mi.getSqlNode(), mi);
			}
		}
	}
}
