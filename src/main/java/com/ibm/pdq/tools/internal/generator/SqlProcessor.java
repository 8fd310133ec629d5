/*
 * Rewrites each method's SQL into JDBC form and records which method parameter feeds each
 * parameter marker. processSql passes every method that has SQL to processMethod. processMethod
 * scans the text once, copying quoted text and comments unchanged and writing each marker as ?.
 * For each marker it calls addMarker, so the method's marker list stays in the same order as the ?
 * marks of the new text. Validator reads that list and the unresolved markers, and ClassGenerator
 * binds parameters by position from it.
 */
package com.ibm.pdq.tools.internal.generator;

import com.ibm.pdq.tools.internal.generator.metadata.ClassInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;
import com.ibm.pdq.tools.internal.optionsProcessing.ArtifactOptionsSet;

/**
 * Finds the parameter markers of each method's SQL and ties them to the method's parameters: ?
 * takes the parameters in order, ?n the n-th parameter and :name the parameter of that name.
 * Markers inside quotes and comments are SQL text.
 */
public class SqlProcessor
{
	private final ClassInfo ci_;

	public SqlProcessor(ClassInfo ci, ArtifactOptionsSet artifactOptionsSet)
	{
		ci_ = ci;
	}

	public void processSql()
	{
		for (MethodInfo mi : ci_.getMethods())
		{
			// Methods without SQL are skipped, so their JDBC SQL and marker lists stay unset and
			// empty.
			if (null != mi.getSql())
			{
				processMethod(mi);
			}
		}
	}

	private void processMethod(MethodInfo mi)
	{
		String sql = mi.getSql();
		StringBuilder jdbcSql = new StringBuilder();
		// Only bare ? marks advance this counter, so "? ?2 ?" maps to parameters 0, 1 and 1.
		int nextPositional = 0;
		int i = 0;
		while (i < sql.length())
		{
			char c = sql.charAt(i);
			if (c == '\'' || c == '"')
			{
				// An unclosed quote copies the rest of the SQL as text. A doubled quote such as
				// 'it''s' is read as two adjacent quoted runs, which gives the same output.
				int end = sql.indexOf(c, i + 1);
				end = end < 0 ? sql.length() : end + 1;
				jdbcSql.append(sql, i, end);
				i = end;
			}
			else if (c == '-' && sql.startsWith("--", i))
			{
				// The comment runs up to the newline but not through it; the final else branch
				// copies the newline.
				int end = sql.indexOf('\n', i);
				end = end < 0 ? sql.length() : end;
				jdbcSql.append(sql, i, end);
				i = end;
			}
			else if (c == '/' && sql.startsWith("/*", i))
			{
				int end = sql.indexOf("*/", i + 2);
				end = end < 0 ? sql.length() : end + 2;
				jdbcSql.append(sql, i, end);
				i = end;
			}
			else if (c == '?')
			{
				int end = i + 1;
				while (end < sql.length() && Character.isDigit(sql.charAt(end)))
				{
					end++;
				}
				// Digits after ? are 1-based, so ?3 becomes index 2 and ?0 becomes -1. Indexes at
				// or past the parameter count are turned into -1 on the next line, which marks the
				// marker unresolved.
				int parameter = (end > i + 1) ? Integer.parseInt(sql.substring(i + 1, end)) - 1 : nextPositional++;
				addMarker(mi, sql.substring(i, end), parameter < mi.getParameterNames().size() ? parameter : -1);
				jdbcSql.append('?');
				i = end;
			}
			else if (c == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))
			         && (i == 0 || sql.charAt(i - 1) != ':'))
			{
				int end = i + 1;
				while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end)))
				{
					end++;
				}
				// indexOf gives -1 when no parameter has that name, which addMarker records as
				// unresolved.
				addMarker(mi, sql.substring(i, end), mi.getParameterNames().indexOf(sql.substring(i + 1, end)));
				jdbcSql.append('?');
				i = end;
			}
			else
			{
				jdbcSql.append(c);
				i++;
			}
		}
		mi.setJdbcSql(jdbcSql.toString());
	}

	private static void addMarker(MethodInfo mi, String marker, int parameter)
	{
		// Unresolved markers are added too, so this list always has one entry per ? in the JDBC
		// SQL.
		mi.getMarkerParameters().add(parameter);
		if (parameter < 0)
		{
			mi.getUnresolvedMarkers().add(marker);
		}
	}
}
