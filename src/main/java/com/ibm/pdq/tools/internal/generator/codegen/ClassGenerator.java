/*
 * Generates the Java source of the implementing class as one string. generate writes the package
 * line, one SQL_n constant per method (the JDBC SQL as a string literal), a connection field and
 * constructor, one body per method from method, and a row helper only when some method returns
 * Maps. method binds the k-th ? to the parameter given by the k-th marker entry and chooses the
 * execute call by statement type. isSupportedReturnType defines exactly the return types that
 * method and value can produce, and Validator rejects any other.
 */
package com.ibm.pdq.tools.internal.generator.codegen;

import com.ibm.pdq.tools.internal.generator.GeneratorImpl;
import com.ibm.pdq.tools.internal.generator.metadata.ClassInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;

import java.util.Arrays;
import java.util.List;

/**
 * Writes the source of the class that implements the interface over JDBC. Each method runs its
 * SQL on the connection the class is made with, passing its parameters in marker order. A Select
 * returns the first column of the first row as a simple type, the first row as a Map, or all rows
 * as a List of either; an Update or Call returns its update count or nothing.
 */
public class ClassGenerator
{
	/**
	 * This must match the return type text exactly, with no spaces, for both the single-row and
	 * List cases to be recognised.
	 */
	private static final String ROW_MAP = "java.util.Map<java.lang.String,java.lang.Object>";
	private static final String LIST = "java.util.List<";
	private static final List<String> PRIMITIVES = Arrays.asList("int", "long", "short", "byte", "double", "float", "boolean");
	/**
	 * GETTERS is index-aligned with PRIMITIVES: "long" is at index 1 in both and is read with
	 * getLong.
	 */
	private static final List<String> GETTERS = Arrays.asList("getInt", "getLong", "getShort", "getByte", "getDouble", "getFloat", "getBoolean");
	/**
	 * These types are read with getObject(1, Type.class). Primitives are allowed only as single
	 * values, because a List element must be one of these or a row Map.
	 */
	private static final List<String> OBJECTS = Arrays.asList("java.lang.String", "java.lang.Integer", "java.lang.Long", "java.lang.Short",
		"java.lang.Byte", "java.lang.Double", "java.lang.Float", "java.lang.Boolean", "java.math.BigDecimal", "java.math.BigInteger",
		"java.sql.Date", "java.sql.Time", "java.sql.Timestamp", "byte[]", "java.lang.Object");

	private final ClassInfo ci_;

	public ClassGenerator(ClassInfo ci, GeneratorImpl generatorImpl)
	{
		ci_ = ci;
	}

	/** Whether the generated code can return the method's return type for its kind of statement **/
	public static boolean isSupportedReturnType(MethodInfo mi)
	{
		String type = mi.getReturnType();
		if (MethodInfo.StatementType.SELECT != mi.getStatementType())
		{
			// This also covers methods with no statement type, whose SQL came only from XML.
			return "void".equals(type) || "int".equals(type);
		}
		if (type.startsWith(LIST) && type.endsWith(">"))
		{
			// For "java.util.List<java.lang.Integer>" this leaves "java.lang.Integer".
			type = type.substring(LIST.length(), type.length() - 1);
			return OBJECTS.contains(type) || ROW_MAP.equals(type);
		}
		return PRIMITIVES.contains(type) || OBJECTS.contains(type) || ROW_MAP.equals(type);
	}

	public String generate()
	{
		StringBuilder sb = new StringBuilder();
		// Interfaces in the default package have "" here, so no package line is written.
		if (ci_.getPackageName().length() > 0)
		{
			sb.append("package ").append(ci_.getPackageName()).append(";\n\n");
		}
		sb.append("/**\n * Implementation of ").append(ci_.getQualifiedInterfaceName()).append(" over JDBC, generated from the SQL of its methods.\n */\n");
		sb.append("public class ").append(ci_.getImplClassName()).append(" implements ").append(ci_.getInterfaceName()).append(" {\n\n");
		List<MethodInfo> methods = ci_.getMethods();
		for (int m = 0; m < methods.size(); m++)
		{
			sb.append("/** ").append(methods.get(m).getSignature()).append(" */\n");
			// Constants are numbered by method position, and method() refers to SQL_m with the
			// same index m.
			sb.append("public static final String SQL_").append(m).append(" = ").append(literal(methods.get(m).getJdbcSql())).append(";\n");
		}
		sb.append("\nprivate final java.sql.Connection connection_;\n\n");
		sb.append("public ").append(ci_.getImplClassName()).append("(java.sql.Connection connection) {\nconnection_ = connection;\n}\n");
		boolean rowsAsMaps = false;
		for (int m = 0; m < methods.size(); m++)
		{
			MethodInfo mi = methods.get(m);
			// contains() is true for both a Map and a List of Maps, and the row helper is written
			// only when one of these occurs.
			rowsAsMaps |= mi.getReturnType().contains(ROW_MAP);
			sb.append('\n').append(method(mi, m));
		}
		if (rowsAsMaps)
		{
			sb.append("\nprivate static ").append(ROW_MAP).append(" row(java.sql.ResultSet rs) throws java.sql.SQLException {\n");
			sb.append("java.sql.ResultSetMetaData md = rs.getMetaData();\n");
			sb.append(ROW_MAP).append(" row = new java.util.LinkedHashMap<java.lang.String,java.lang.Object>();\n");
			// The keys are column labels, and LinkedHashMap keeps the column order. JDBC columns
			// start at 1.
			sb.append("for (int i = 1; i <= md.getColumnCount(); i++) {\nrow.put(md.getColumnLabel(i), rs.getObject(i));\n}\nreturn row;\n}\n");
		}
		sb.append("}\n");
		return sb.toString();
	}

	private String method(MethodInfo mi, int m)
	{
		StringBuilder sb = new StringBuilder("public ").append(mi.getReturnType()).append(' ').append(mi.getName()).append('(');
		for (int p = 0; p < mi.getParameterNames().size(); p++)
		{
			sb.append(p == 0 ? "" : ", ").append(mi.getParameterTypes().get(p)).append(' ').append(mi.getParameterNames().get(p));
		}
		boolean call = MethodInfo.StatementType.CALL == mi.getStatementType();
		sb.append(") {\ntry (java.sql.").append(call ? "CallableStatement" : "PreparedStatement").append(" stmt = connection_.")
			.append(call ? "prepareCall" : "prepareStatement").append("(SQL_").append(m).append(")) {\n");
		// JDBC positions start at 1. For "a = :x or b = :x" with parameter x, this writes
		// setObject(1, x) and setObject(2, x). Every entry must be a valid parameter index; an
		// entry of -1 would fail in get.
		for (int k = 0; k < mi.getMarkerParameters().size(); k++)
		{
			sb.append("stmt.setObject(").append(k + 1).append(", ").append(mi.getParameterNames().get(mi.getMarkerParameters().get(k))).append(");\n");
		}
		String type = mi.getReturnType();
		if (MethodInfo.StatementType.SELECT == mi.getStatementType())
		{
			sb.append("try (java.sql.ResultSet rs = stmt.executeQuery()) {\n");
			if (type.startsWith(LIST))
			{
				String element = type.substring(LIST.length(), type.length() - 1);
				sb.append(type).append(" result = new java.util.ArrayList<").append(element).append(">();\n");
				sb.append("while (rs.next()) {\nresult.add(").append(value(element)).append(");\n}\nreturn result;\n");
			}
			else
			{
				int primitive = PRIMITIVES.indexOf(type);
				// When no row is found, the method returns null for object types, false for
				// boolean, and a cast zero such as (int) 0 for other primitives.
				String none = primitive < 0 ? "null" : ("boolean".equals(type) ? "false" : "(" + type + ") 0");
				sb.append("return rs.next() ? ").append(value(type)).append(" : ").append(none).append(";\n");
			}
			sb.append("}\n");
		}
		else if (call)
		{
			// A Call returns getUpdateCount when the return type is int.
			sb.append("stmt.execute();\n").append("void".equals(type) ? "" : "return stmt.getUpdateCount();\n");
		}
		else
		{
			// This writes either "return stmt.executeUpdate();" or only the call when the return
			// type is void.
			sb.append("void".equals(type) ? "" : "return ").append("stmt.executeUpdate();\n");
		}
		// SQLException is wrapped in a runtime exception, so the generated methods match interface
		// methods that declare no checked exceptions.
		sb.append("} catch (java.sql.SQLException e) {\n");
		sb.append("throw com.ibm.pdq.runtime.exception.ExceptionFactory.createDataRuntimeExceptionForRuntimeOnlyNoLogging(e.getMessage(), e, 10920);\n");
		return sb.append("}\n}\n").toString();
	}

	/** The expression reading a value of the type from the current row **/
	private static String value(String type)
	{
		if (ROW_MAP.equals(type))
		{
			return "row(rs)";
		}
		int primitive = PRIMITIVES.indexOf(type);
		// "int" gives rs.getInt(1), and "java.sql.Date" gives rs.getObject(1,
		// java.sql.Date.class).
		return primitive < 0 ? "rs.getObject(1, " + type + ".class)" : "rs." + GETTERS.get(primitive) + "(1)";
	}

	private static String literal(String s)
	{
		StringBuilder sb = new StringBuilder("\"");
		// Escaping quotes, backslashes and line breaks keeps multi-line SQL a valid single Java
		// string literal.
		for (char c : s.toCharArray())
		{
			switch (c)
			{
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default: sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
