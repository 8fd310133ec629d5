/*
 * Builds the capture file XML for a generated class in memory and writes it in one step. Each
 * method of the ClassInfo becomes a statement holding its JDBC SQL, the parameter types set
 * earlier by DatabaseProcessor or the offline processor, its result columns if any, and a named
 * query giving the interface, the method signature and where the method is declared. The statement
 * set is named with CodeDumper's generated class name.
 */
package com.ibm.pdq.tools.internal.generator;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.internal.generator.metadata.ClassInfo;
import com.ibm.pdq.tools.internal.generator.metadata.MethodInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * Writes the metadata of the generated class as a capture file: one statement per method with
 * its SQL, its parameter and result column metadata, and in its statementMetadata the method it is
 * defined in.
 */
public class MetadataPrinterImpl
{
	/**
	 * Writes to writer, or to the file metadataFile when writer is null.
	 */
	public void print(ClassInfo classInfo, CodeDumper codeDumper, Writer writer, String metadataFile)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<programSet>\n<statementSet name=\"").append(escape(codeDumper.getGeneratedClassName())).append("\">\n");
		// Line and column numbers come from the compilation unit that holds the interface's type
		// declaration.
		CompilationUnit unit = (CompilationUnit) classInfo.getTypeDeclaration().getRoot();
		for (MethodInfo mi : classInfo.getMethods())
		{
			sb.append("  <statement>\n    <statementDescriptor>\n");
			sb.append("      <processedSql>").append(escape(mi.getJdbcSql())).append("</processedSql>\n");
			sb.append("      <parameterMetadata>\n");
			List<String> parameterTypes = mi.getParameterJdbcTypes();
			// The number of parameters follows the method's marker parameters, not the stored
			// types; a missing type becomes OTHER. For example, three markers with two stored
			// types give a third parameter of OTHER.
			for (int i = 0; i < mi.getMarkerParameters().size(); i++)
			{
				String type = null != parameterTypes && i < parameterTypes.size() ? parameterTypes.get(i) : "OTHER";
				sb.append("        <parameter jdbcType=\"").append(escape(type)).append("\" parameterMode=\"IN\"/>\n");
			}
			sb.append("      </parameterMetadata>\n");
			// The result set section appears only when column names were set on the method.
			if (null != mi.getColumnNames())
			{
				sb.append("      <resultSetMetadata>\n");
				for (int i = 0; i < mi.getColumnNames().size(); i++)
				{
					// Column names and types are parallel lists read with the same index.
					sb.append("        <column columnName=\"").append(escape(mi.getColumnNames().get(i))).append("\" jdbcType=\"")
						.append(escape(mi.getColumnTypes().get(i))).append("\"/>\n");
				}
				sb.append("      </resultSetMetadata>\n");
			}
			int position = mi.getDeclaration().getStartPosition();
			sb.append("    </statementDescriptor>\n    <statementMetadata>\n    <namedQuery>\n");
			sb.append("      <name>").append(escape(classInfo.getQualifiedInterfaceName() + "#" + mi.getSignature())).append("</name>\n");
			// getColumnNumber counts from 0, so 1 is added; the line number is used as given.
			sb.append("      <definedInClass line=\"").append(unit.getLineNumber(position)).append("\" column=\"").append(unit.getColumnNumber(position) + 1)
				.append("\">").append(escape(classInfo.getQualifiedInterfaceName())).append("</definedInClass>\n");
			sb.append("    </namedQuery>\n    </statementMetadata>\n  </statement>\n");
		}
		sb.append("</statementSet>\n</programSet>\n");
		try
		{
			// A writer that is passed in is flushed but not closed, leaving that to its owner; a
			// file opened here is closed in finally.
			if (null != writer)
			{
				writer.write(sb.toString());
				writer.flush();
			}
			else
			{
				Writer out = new OutputStreamWriter(new FileOutputStream(metadataFile), StandardCharsets.UTF_8);
				try
				{
					out.write(sb.toString());
				}
				finally
				{
					out.close();
				}
			}
		}
		catch (IOException e)
		{
			throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_WRITING_PUREQUERYXML_FILE", metadataFile), e, 10913);
		}
	}

	/**
	 * Escapes the characters XML forbids in text and in double-quoted attributes. & is replaced
	 * first, so the entities added afterwards are not escaped again: a<"b"&c becomes
	 * a&lt;&quot;b&quot;&amp;c.
	 */
	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
